import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Challenge mode: the map, a stage to its clear and stars, the retry, continue, and shuffle. */
public class ChallengeTest {
    /** Keys fire until the screen is reached (briefing pages, prompts, loading). */
    static void fireUntil(int screen) throws Exception {
        // At most 12 presses, 300 ms apart; the assert fails if the screen was never reached.
        for (int i = 0; i < 12 && Emu.i("screen") != screen; i++) {
            Emu.key(Emu.FIRE);
            Thread.sleep(300);
        }
        assertEquals(screen, Emu.i("screen"));
    }

    static byte save(int offset) throws Exception {
        return (Byte) Emu.call(null, "getSaveByte", offset);
    }

    /**
     * Clears the stage as if played for the given seconds: the count is set one short of the
     * target and a piece of one colour is dropped into a square; the next piece that comes in
     * ends the stage (19).
     */
    static void clearStage(int seconds) throws Exception {
        assertEquals(4, Emu.waitFor("screen", 4, 5000));
        // One short of clearTarget, so the single square dropped next reaches the target.
        Emu.set("clearedCount", Emu.i("clearTarget") - 1);
        // Moving playStartTime back by the seconds makes the stage read as that long, which sets
        // its stars.
        Emu.set("playStartTime", ((Number) Emu.get("clock")).longValue() - seconds * 1000L);
        Emu.dropOneColourSquare();
        assertTrue(waitTrue("levelComplete", 25000));
        Emu.key(Emu.DOWN);
        assertEquals(19, Emu.waitFor("screen", 19, 5000));
    }

    static boolean waitTrue(String name, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Polls every 20 ms until true or the deadline, then returns the last value for the caller
        // to assert.
        while (!(Boolean) Emu.get(name) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return (Boolean) Emu.get(name);
    }

    /** Play › a difficulty › hints yes, to the map. */
    static void toMap(int difficulty) throws Exception {
        // Fire opens the difficulty list, and each down moves one difficulty further.
        Emu.key(Emu.FIRE);
        for (int i = 0; i < difficulty; i++) {
            Emu.key(Emu.DOWN);
        }
        fireUntil(20);
    }

    @Test
    public void aStageFromTheMapIsClearedAndItsStarsStandOnTheMapAfterARestart() throws Exception {
        Emu.startAtMenu();
        toMap(0);
        // Only the first entry is open (up goes on to the next).
        Emu.key(Emu.UP);
        assertEquals(0, Emu.i("mapEntry"));
        Emu.key(Emu.FIRE);
        // Entry 0 holds rows 0 to 2; the stars come from the seconds taken against 30, 60, 90.
        int[] seconds = {5, 45, 100};
        int[] stars = {4, 3, 1};
        for (int row = 0; row < 3; row++) {
            fireUntil(4);
            assertEquals(row, Emu.i("levelIndex"));
            clearStage(seconds[row]);
            assertEquals(stars[row], save(19 + row));
            Thread.sleep(300);
            // Fire leaves the stage end for the next row.
            Emu.key(Emu.FIRE);
        }
        // The group's end goes back to the map, where entry 1 opens.
        assertEquals(20, Emu.waitFor("screen", 20, 5000));
        assertEquals(1, Emu.waitFor("mapProgress", 1, 5000));
        assertEquals(1, save(16));
        Emu.stop();

        Emu.start(false);
        Thread.sleep(800);
        assertEquals(4, save(19));
        assertEquals(3, save(20));
        assertEquals(1, save(21));
        toMap(0);
        assertEquals(1, Emu.i("mapEntry"));
        // Entry 1 begins after the group end at row 2.
        fireUntil(4);
        assertEquals(3, Emu.i("levelIndex"));
        // Entry 1's group end opens stage 2; the count is raised in memory with its byte, so a
        // lower stage cleared next can't lower it.
        Emu.set("levelIndex", 5);
        clearStage(5);
        assertEquals(2, save(131));
        assertEquals(2, Emu.i("themesUnlocked"));
        Emu.stop();
    }

    @Test
    public void aLostStageOffersTheRetryOrGoesBackToTheMap() throws Exception {
        Emu.startAtMenu();
        toMap(0);
        for (int round = 0; round < 2; round++) {
            fireUntil(4);
            int levelInStage = Emu.i("levelInStage");
            // Up to 80 drops stack pieces until the stage is lost.
            for (int i = 0; i < 80 && Emu.i("screen") == 4; i++) {
                Emu.key(Emu.DOWN);
            }
            assertEquals(9, Emu.waitFor("screen", 9, 3000));
            assertTrue(waitTrue("retryPromptOpen", 5000));
            if (round == 0) {
                // Yes: the same row again, its life spent and its turn counted again.
                Emu.key(Emu.FIRE);
                assertEquals(4, Emu.waitFor("screen", 4, 5000));
                assertEquals(0, Emu.i("levelIndex"));
                assertEquals(levelInStage, Emu.i("levelInStage"));
            } else {
                Emu.key(Emu.SOFT1);
                assertEquals(20, Emu.waitFor("screen", 20, 5000));
            }
        }
        Emu.stop();
    }

    @Test
    public void continueReturnsToTheSavedDifficultyAndMapPosition() throws Exception {
        Emu.startAtMenu();
        toMap(1);
        // The 1-3-6-0 code opens every entry of the map; back stores the position.
        Emu.enterCode();
        // 11 is the last entry, the one the bout test reaches with eleven ups.
        assertEquals(11, Emu.i("mapProgress"));
        Emu.key(Emu.SOFT1);
        assertEquals(2, Emu.waitFor("screen", 2, 2000));
        Emu.stop();

        Emu.start(false);
        Thread.sleep(800);
        // Play goes straight to the saved difficulty's map.
        fireUntil(20);
        // Difficulty 1 and entry 11 come from the record, since toMap(1) chose the second
        // difficulty before the restart.
        assertEquals(1, Emu.i("difficulty"));
        assertEquals(11, Emu.i("mapEntry"));
        // Back to the difficulty page: easy opens at its own position.
        Emu.key(Emu.SOFT1);
        assertEquals(1, Emu.waitFor("menuPage", 1, 2000));
        Thread.sleep(300);
        fireUntil(20);
        assertEquals(0, Emu.i("difficulty"));
        // The code was entered under difficulty 1 only, so difficulty 0 is still at entry 0.
        assertEquals(0, Emu.i("mapEntry"));
        Emu.stop();
    }

    @Test
    public void shuffleIsShownOnceStagesAreOpenAndPlaysAnotherStageAfterEach() throws Exception {
        Emu.startAtMenu();
        // Modes › stages: the 1-3-6-0 code opens all stages, which shows shuffle on the modes page.
        Emu.openMode(3);
        assertEquals(25, Emu.waitFor("screen", 25, 2000));
        Emu.enterCode();
        Emu.key(Emu.SOFT1);
        assertEquals(2, Emu.waitFor("screen", 2, 2000));
        // Three downs from the first item reach the shuffle entry.
        for (int i = 0; i < 3; i++) {
            Emu.key(Emu.DOWN);
        }
        Emu.key(Emu.FIRE);
        assertEquals(4, Emu.waitFor("screen", 4, 8000));
        assertEquals(2, Emu.i("gameMode"));
        int stage = Emu.i("themeIndex");
        // The stage's target reached: the next stage is another one of those open.
        Emu.set("clearedCount", Emu.i("clearTarget") - 1);
        Emu.dropOneColourSquare();
        // stageIndex turning 1 marks the change to the next stage.
        assertEquals(1, Emu.waitFor("stageIndex", 1, 25000));
        Thread.sleep(500);
        assertEquals(4, Emu.waitFor("screen", 4, 8000));
        assertNotEquals(stage, Emu.i("themeIndex"));
        // The next stage is drawn from the 8 open ones, so its index stays below 8 and differs
        // from the first.
        assertTrue(Emu.i("themeIndex") < 8);
        Emu.stop();
    }

    @Test
    public void theLastEntryIsABoutWhoseWinEndsTheDifficultyOn26() throws Exception {
        Emu.startAtMenu();
        toMap(0);
        Emu.enterCode();
        Thread.sleep(300);
        // With every entry open, each up moves one entry; eleven reach the last, the bout
        // (gameMode 5).
        for (int i = 0; i < 11; i++) {
            Emu.key(Emu.UP);
            Thread.sleep(200);
        }
        assertEquals(11, Emu.i("mapEntry"));
        fireUntil(4);
        assertEquals(5, Emu.i("gameMode"));
        // The CPU's side filled up: its next piece has no room and the bout is won.
        for (int x = 8; x < 16; x++) {
            for (int y = 0; y < 10; y++) {
                Emu.call(null, "setCell", x, y, Emu.make("Cell", (x + y) % 2));
            }
        }
        assertEquals(9, Emu.waitFor("screen", 9, 8000));
        // Winning the last entry stores 12 as the map progress byte.
        assertEquals(12, save(16));
        // Fire through the result and the screens after it, at most 20 presses, until screen 26.
        for (int i = 0; i < 20 && Emu.i("screen") != 26; i++) {
            Emu.key(Emu.FIRE);
            Thread.sleep(300);
        }
        assertEquals(26, Emu.i("screen"));
        Emu.key(Emu.FIRE);
        assertEquals(20, Emu.waitFor("screen", 20, 3000));
        assertEquals(0, Emu.i("gameMode"));
        Emu.stop();
    }
}
