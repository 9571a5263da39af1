import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Help and about, the more-games links, the pause menu and the 1-3-6-0 code. */
public class MenusTest {
    /** Moves the cursor of a fresh menu page down n items and confirms. */
    static void pick(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            Emu.key(Emu.DOWN);
        }
        Emu.key(Emu.FIRE);
    }

    /** Holds a key for ms. */
    static void hold(int code, int ms) throws Exception {
        // Unlike Emu.key, the key stays down for the whole ms, which the scrolling tests need.
        DisplayAccess d = MIDletBridge.getMIDletAccess(Emu.midlet).getDisplayAccess();
        d.keyPressed(code);
        Thread.sleep(ms);
        d.keyReleased(code);
        Thread.sleep(150);
    }

    @Test
    public void helpScrollsAndBackReturnsToItsPageAboutShowsTheVersion() throws Exception {
        Emu.startAtMenu();
        Thread.sleep(500);
        // Four downs on the main menu reach help and about (page 9).
        pick(4);
        assertEquals(9, Emu.waitFor("menuPage", 9, 2000));
        Emu.key(Emu.FIRE);
        assertEquals(16, Emu.waitFor("screen", 16, 2000));
        // The text starts at y 50 and moves up, so a smaller y means scrolled further down.
        assertEquals(50, Emu.waitFor("scrollTextY", 50, 1000));
        // Down scrolls to the last line and stops there; up scrolls back to the top.
        hold(Emu.DOWN, 2000);
        int end = Emu.i("scrollTextY");
        assertTrue(end < 50);
        // Another 300 ms of down leaves y unchanged, because scrolling stops at the last line.
        hold(Emu.DOWN, 300);
        assertEquals(end, Emu.i("scrollTextY"));
        hold(Emu.UP, 3000);
        assertEquals(50, Emu.i("scrollTextY"));
        Emu.key(Emu.SOFT1);
        assertEquals(2, Emu.waitFor("screen", 2, 2000));
        assertEquals(9, Emu.i("menuPage"));
        Emu.key(Emu.SOFT1);
        assertEquals(0, Emu.waitFor("menuPage", 0, 2000));
        pick(2);
        assertEquals(16, Emu.waitFor("screen", 16, 2000));
        int y = Emu.i("scrollTextY");
        Thread.sleep(300);
        // This text scrolls without any key: y drops within 300 ms.
        assertTrue(Emu.i("scrollTextY") < y);
        // The JAD's MIDlet-Version stands in place of the '~' of the about text.
        String about = ((String[]) Emu.get("strings"))[106];
        assertTrue(about, about.indexOf('~') < 0 && about.endsWith(" 1.0.0"));
        Emu.key(Emu.SOFT1);
        assertEquals(2, Emu.waitFor("screen", 2, 2000));
        assertEquals(0, Emu.i("menuPage"));
        Emu.stop();
    }

    @Test
    public void moreGamesMovesBetweenEntriesAndOpensALinkThroughPlatformRequest() throws Exception {
        final StringBuffer seen = new StringBuffer();
        // The text of every message the emulator shows is collected; the link that platformRequest
        // opened turns up there.
        Message.addListener((level, title, text, t) -> seen.append(text));
        Emu.startAtMenu();
        Thread.sleep(500);
        pick(2);
        assertEquals(23, Emu.waitFor("screen", 23, 2000));
        Emu.key(Emu.RIGHT);
        assertEquals(1, Emu.i("linkIndex"));
        Emu.key(Emu.LEFT);
        Emu.key(Emu.LEFT);
        // Left from entry 1 goes to 0, then wraps to 3, the last of four.
        assertEquals(3, Emu.i("linkIndex"));
        // Right soft key leaves for the menu's pop-up page 10; its back returns to the links.
        Emu.key(Emu.SOFT2);
        assertEquals(2, Emu.waitFor("screen", 2, 2000));
        assertEquals(10, Emu.i("menuPage"));
        Emu.key(Emu.SOFT1);
        assertEquals(23, Emu.waitFor("screen", 23, 2000));
        Emu.key(Emu.FIRE);
        assertTrue((Boolean) Emu.get("linkConfirmOpen"));
        Emu.key(Emu.FIRE);
        // Polls for up to 2 s.
        for (int i = 0; i < 50 && seen.indexOf("http://localhost/operator") < 0; i++) {
            Thread.sleep(40);
        }
        assertTrue(seen.toString(), seen.indexOf("http://localhost/operator") >= 0);
        // Opening the link leaves running false.
        assertEquals(false, Emu.get("running"));
    }

    @Test
    public void pauseResumesRetriesAndQuitsPlay() throws Exception {
        Emu.startAtMenu();
        Thread.sleep(500);
        ArcadeTest.startArcade();
        Emu.key(Emu.SOFT2);
        assertEquals(5, Emu.waitFor("screen", 5, 2000));
        Thread.sleep(300);
        Emu.key(Emu.FIRE);
        assertEquals(4, Emu.waitFor("screen", 4, 2000));
        // The screen hidden (a call coming in) pauses; shown again, it stays in the pause menu.
        Emu.call(Emu.screen, "hideNotify");
        assertEquals(5, Emu.i("screen"));
        Emu.call(Emu.screen, "showNotify");
        Thread.sleep(1000);
        assertEquals(5, Emu.i("screen"));
        // A retried game's score is ranked and written, so the next game's quit keeps it.
        Emu.set("playerScore", 17);
        // Pause item 1 is the retry, and its question shows as menuState 4.
        pick(1);
        assertEquals(4, Emu.waitFor("menuState", 4, 2000));
        Emu.key(Emu.FIRE);
        // Screen 3 comes before play returns.
        assertEquals(3, Emu.waitFor("screen", 3, 2000));
        assertEquals(4, Emu.waitFor("screen", 4, 5000));
        Emu.key(Emu.SOFT2);
        assertEquals(5, Emu.waitFor("screen", 5, 2000));
        Thread.sleep(300);
        // Pause item 2 quits.
        pick(2);
        assertEquals(4, Emu.waitFor("menuState", 4, 2000));
        Emu.key(Emu.FIRE);
        // An arcade game quit ends on its result, then the menu.
        assertEquals(9, Emu.waitFor("screen", 9, 3000));
        for (int i = 0; i < 20 && Emu.i("screen") != 2; i++) {
            Emu.key(Emu.FIRE);
        }
        assertEquals(2, Emu.i("screen"));
        String top = " ";
        // Seven ranking ints at 133, 137, … 157, four bytes apart. The padded string lets " 17 "
        // match only a whole entry.
        for (int k = 0; k < 7; k++) {
            top += Emu.call(null, "getSaveInt", 133 + 4 * k) + " ";
        }
        assertTrue(top, top.contains(" 17 "));
        // Left by the pause menu, the menus are the menus again: back from modes leads to the
        // main menu, not to the pause menu.
        Emu.key(Emu.FIRE);
        assertEquals(2, Emu.waitFor("menuPage", 2, 2000));
        Emu.key(Emu.SOFT1);
        assertEquals(0, Emu.waitFor("menuPage", 0, 2000));
        Emu.stop();
    }

    @Test
    public void theCodeUnlocksAllStagesAndAnotherKeyStartsItAgain() throws Exception {
        Emu.startAtMenu();
        Thread.sleep(500);
        Emu.openMode(3);
        assertEquals(25, Emu.waitFor("screen", 25, 2000));
        assertEquals(1, Emu.i("themesUnlocked"));
        // The 9 breaks the sequence, so nothing unlocks.
        for (char c : "13960".toCharArray()) {
            Emu.key(c);
        }
        assertEquals(1, Emu.i("themesUnlocked"));
        // A new 1-3-6-0 typed after it still unlocks all 8.
        for (char c : "1360".toCharArray()) {
            Emu.key(c);
        }
        assertEquals(8, Emu.i("themesUnlocked"));
        Emu.stop();
    }
}
