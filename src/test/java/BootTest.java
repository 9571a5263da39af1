import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet boots to its menus, and the save record is read back at the next start. */
public class BootTest {
    @Test
    public void firstRunAsksTheNameThenTheMainMenuMovesAndSavesTheRecord() throws Exception {
        // A fresh start removes the record store, so the first-run name entry appears.
        Emu.start(true);
        // First run: no record yet, so the name entry (13) comes first, then the avatar (14).
        assertEquals(13, Emu.waitFor("screen", 13, 3000));
        assertEquals("PLAYER", Emu.get("playerName"));
        Emu.key(Emu.SOFT2);
        assertEquals(14, Emu.waitFor("screen", 14, 2000));
        // Right moves the avatar off index 0, so the restart check below can tell a read-back
        // value from 0.
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.FIRE);
        assertEquals(2, Emu.waitFor("screen", 2, 2000));
        assertEquals(0, Emu.i("menuPage"));
        int[] cursors = (int[]) Emu.get("menuCursors");
        assertEquals(0, cursors[0]);
        Emu.key(Emu.DOWN);
        assertEquals(1, cursors[0]);
        Emu.key(Emu.UP);
        assertEquals(0, cursors[0]);
        // Confirm opens the play menu (page 1), back returns to the main menu (page 0).
        Emu.key(Emu.FIRE);
        assertEquals(1, Emu.waitFor("menuPage", 1, 2000));
        Emu.key(Emu.SOFT1);
        assertEquals(0, Emu.waitFor("menuPage", 0, 2000));
        int avatar = Emu.i("avatarIndex");
        Emu.stop();

        // The next start reads the record: straight to the main menu, with the chosen avatar.
        Emu.start(false);
        assertEquals(2, Emu.waitFor("screen", 2, 3000));
        assertEquals(avatar, Emu.i("avatarIndex"));
        assertTrue(avatar != 0);
        Thread.sleep(500);
        // Up from the first item wraps to exit; its question answered yes ends the program.
        Emu.key(Emu.UP);
        // Up from item 0 wraps to item 7, the last one.
        assertEquals(7, ((int[]) Emu.get("menuCursors"))[0]);
        Emu.key(Emu.FIRE);
        assertEquals(4, Emu.waitFor("menuState", 4, 2000));
        assertEquals(true, Emu.get("running"));
        Emu.key(Emu.FIRE);
        assertEquals(6, Emu.waitFor("screen", 6, 2000));
        Thread.sleep(300);
        // running turns false only a little after the exit screen (6) shows, hence the sleep.
        assertEquals(false, Emu.get("running"));
    }
}
