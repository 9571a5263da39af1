import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Single stage from the play-modes menu: the chosen stage, its best score, back to the list. */
public class StageTest {
    @Test
    public void aSingleStageGameStoresItsBestAndGoesBackToTheList() throws Exception {
        Emu.startAtMenu();
        Emu.call(null, "setSaveByte", 131, 2); // two stages open, as an arcade game leaves them
        Emu.openMode(3);
        assertEquals(25, Emu.waitFor("screen", 25, 2000));
        Thread.sleep(500);
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        assertEquals(4, Emu.waitFor("screen", 4, 5000));
        assertEquals(3, Emu.i("gameMode"));
        assertEquals(1, Emu.i("themeIndex"));
        // Stage 1's backdrop sheet (11 + stage) is loaded.
        Object sheet = ((Object[]) Emu.get("sprites"))[12];
        assertTrue(Emu.field(sheet.getClass(), "images").get(sheet) != null);
        // DOWN is pressed at most 60 times, until play leaves screen 4, so a game that never ends
        // fails at the wait below instead of looping.
        for (int i = 0; i < 60 && Emu.i("screen") == 4; i++) {
            Emu.key(Emu.DOWN);
        }
        assertEquals(9, Emu.waitFor("screen", 9, 3000));
        int score = Emu.i("playerScore");
        assertTrue(score > 0);
        // This is longer than the result's 1.5 s hold, so FIRE is not dropped.
        Thread.sleep(1600);
        Emu.key(Emu.FIRE);
        // Back at the list with stage 1 under the cursor; choosing it again shows the best.
        assertEquals(25, Emu.waitFor("screen", 25, 2000));
        assertEquals(1, Emu.i("stageIndex"));
        // Stage s keeps its best at 83 + 4 * s, which is 87 for stage 1.
        assertEquals(score, Emu.call(null, "getSaveInt", 83 + 4));
        Emu.key(Emu.FIRE);
        assertEquals(4, Emu.waitFor("screen", 4, 5000));
        assertEquals(score, Emu.i("bestScore"));
        Emu.stop();
    }
}
