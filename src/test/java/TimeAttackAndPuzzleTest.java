import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Time attack and puzzle, from their items on the modes page to their results. */
public class TimeAttackAndPuzzleTest {
    /** Main menu › modes (page 2) › item, to the page that lists its entries. */
    static void openModesItem(int item) throws Exception {
        Emu.openMode(item);
        assertEquals(item, Emu.waitFor("menuPage", item, 2000));
        Thread.sleep(300);
    }

    /** Moves the game's own start of play back, instead of waiting seconds of play. */
    static void playedFor(long ms) throws Exception {
        // Elapsed play is clock minus playStartTime, so at the next reading it is at least ms:
        // 60000 means 60 s or more.
        Emu.set("playStartTime", (Long) Emu.get("clock") - ms);
    }

    @Test
    public void aTimeAttackEndsWhenItsTimeIsUpAndItsBestShowsInRecords() throws Exception {
        Emu.startAtMenu();
        openModesItem(4);
        Emu.key(Emu.FIRE);
        assertEquals(4, Emu.waitFor("screen", 4, 8000));
        assertEquals(4, Emu.i("gameMode"));
        Emu.dropOneColourSquare();
        long end = System.currentTimeMillis() + 30000;
        // Polls for up to 30 s for the sweep to count the dropped square.
        while (Emu.i("blockTotal") == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(1, Emu.i("blockTotal"));
        // A sweep counts the square. Entry 0 lasts timeAttackTable[0] = 60 s: 59 s goes on, 60 s ends.
        playedFor(59000);
        // This gives the loop time to read the clock; at 59 s play must still be on screen 4.
        Thread.sleep(300);
        assertEquals(4, Emu.i("screen"));
        playedFor(60000);
        assertEquals(9, Emu.waitFor("screen", 9, 2000));
        assertEquals(true, Emu.get("roundWon"));
        // The result waits 1.5 s for a key, then play gives way to the durations page.
        Thread.sleep(1800);
        Emu.key(Emu.FIRE);
        assertEquals(2, Emu.waitFor("screen", 2, 3000));
        assertEquals(4, Emu.i("menuPage"));
        Emu.stop();

        // The second boot reads what the first run saved: slot 115 holds the best of 1 block, and
        // 283 holds the default name.
        Emu.start(false);
        assertEquals(2, Emu.waitFor("screen", 2, 3000));
        assertEquals(1, Emu.call(null, "getSaveInt", 115));
        assertEquals("PLAYER", Emu.call(null, "getSaveString", 283));
        Thread.sleep(800);
        // Five DOWNs reach the menu item that opens the records (screen 12).
        for (int i = 0; i < 5; i++) {
            Emu.key(Emu.DOWN);
        }
        Emu.key(Emu.FIRE);
        assertEquals(12, Emu.waitFor("screen", 12, 2000));
        // Left from the first table wraps to the time-attack table, which shows that best.
        Emu.key(Emu.LEFT);
        assertEquals(2, Emu.i("recordsTable"));
        Emu.stop();
    }

    @Test
    public void aPuzzleSolvedOpensTheNextAndOneOutOfTimeFails() throws Exception {
        Emu.startAtMenu();
        openModesItem(5);
        Emu.key(Emu.FIRE);
        // The first puzzle shows its briefing (21) before play.
        assertEquals(21, Emu.waitFor("screen", 21, 8000));
        Thread.sleep(500);
        Emu.key(Emu.FIRE);
        assertEquals(4, Emu.waitFor("screen", 4, 8000));
        Emu.dropOneColourSquare();
        assertEquals(9, Emu.waitFor("screen", 9, 20000));
        assertEquals(true, Emu.get("roundWon"));
        // Save byte 132 counts the puzzles solved; the failure later leaves it at 1.
        assertEquals((byte) 1, Emu.call(null, "getSaveByte", 132));
        // The result gives way to the puzzle list, which now opens the second puzzle.
        Thread.sleep(1800);
        Emu.key(Emu.FIRE);
        assertEquals(2, Emu.waitFor("screen", 2, 3000));
        assertEquals(5, Emu.i("menuPage"));
        Thread.sleep(500);
        Emu.key(Emu.DOWN);
        // menuCursors keeps one cursor per menu page, and page 5's cursor at 1 picks the second
        // puzzle.
        assertEquals(1, ((int[]) Emu.get("menuCursors"))[5]);
        Emu.key(Emu.FIRE);
        assertEquals(4, Emu.waitFor("screen", 4, 8000));
        assertEquals(1, Emu.i("timedEntryIndex"));
        // Its limit is puzzleHeader[1] = 90 s.
        playedFor(90000);
        assertEquals(9, Emu.waitFor("screen", 9, 2000));
        assertEquals(false, Emu.get("roundWon"));
        // Failed: after its animation the result asks to retry; back declines it.
        assertEquals(4, Emu.waitFor("menuState", 4, 8000));
        Emu.key(Emu.SOFT1);
        assertEquals(2, Emu.waitFor("screen", 2, 3000));
        assertEquals((byte) 1, Emu.call(null, "getSaveByte", 132));
        Emu.stop();
    }

    @Test
    public void thePuzzlePatternIsMarkedOnlyWhereItsCellsShareOneColour() throws Exception {
        Emu.start(true);
        Emu.waitFor("screen", 13, 3000);
        // Puzzle 0 asks for a 2x2 of one colour: one at columns 0-1, a mixed one at columns 4-5.
        int[] types = {0, 0, 0, 0, 1, 1, 1, 2};
        for (int i = 0; i < 8; i++) {
            // i 0-3 fill (0,8), (1,8), (0,9), (1,9) and i 4-7 fill the same shape at columns 4-5,
            // with types 1, 1, 1 and 2.
            Emu.call(null, "setCell", (i / 4) * 4 + i % 2, 8 + i % 4 / 2, Emu.make("Cell", types[i]));
        }
        Emu.set("timedEntryIndex", 0);
        Emu.call(null, "markMatches");
        Object[] board = (Object[]) Emu.get("boardCells");
        for (int i = 0; i < 8; i++) {
            Object cell = board[(8 + i % 4 / 2) * 16 + (i / 4) * 4 + i % 2];
            // Flag 2 is the pattern mark, separate from the 0x200 used in play.
            assertEquals(i < 4, (Emu.field(cell.getClass(), "flags").getInt(cell) & 2) != 0);
        }
        Emu.stop();
    }
}
