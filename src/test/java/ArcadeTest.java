import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Arcade play from the play menu: pieces, the sweep, pause, the end, the ranking and Records. */
public class ArcadeTest {
    /** Main menu › play modes (page 2) › arcade, to play (screen 4). */
    static void startArcade() throws Exception {
        Emu.openMode(1);
        assertEquals(4, Emu.waitFor("screen", 4, 5000));
        assertEquals(1, Emu.i("gameMode"));
    }

    /**
     * True only when every cell of the board has type 10, the type this check counts as empty; any
     * other type means a piece lies on the board.
     */
    static boolean boardEmpty() throws Exception {
        Object[] board = (Object[]) Emu.get("boardCells");
        for (int i = 0; i < board.length; i++) {
            if (Emu.field(board[i].getClass(), "type").getInt(board[i]) != 10) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void aOneColourSquareIsClearedByTheSweepAndPauseResumesPlay() throws Exception {
        Emu.startAtMenu();
        startArcade();
        Emu.key(Emu.SOFT2);
        assertEquals(5, Emu.waitFor("screen", 5, 2000));
        // Fire is sent a moment after the pause screen shows, before it confirms the resume.
        Thread.sleep(300);
        Emu.key(Emu.FIRE);
        assertEquals(4, Emu.waitFor("screen", 4, 2000));

        // Left moves the falling piece; given one colour, down drops it onto the floor.
        Object piece = Emu.get("playerPiece");
        int col = Emu.field(piece.getClass(), "col").getInt(piece);
        Emu.key(Emu.LEFT);
        assertEquals(col - 1, Emu.field(piece.getClass(), "col").getInt(piece));
        int score = Emu.i("playerScore");
        Emu.dropOneColourSquare();
        // The piece lands (down moves it three rows a frame while held, then it falls on its
        // own); the sweep line crosses the board within one beat period and clears the square.
        long end = System.currentTimeMillis() + 12000;
        // Wait first for the square to land, since the board is empty before it lands and the
        // clear check would otherwise pass with nothing placed.
        while (boardEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(!boardEmpty());
        end = System.currentTimeMillis() + 12000;
        // Then wait for the sweep to clear it. Both waits stop at 12 s, so a stuck game fails the
        // asserts instead of hanging.
        while (!boardEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(boardEmpty());
        assertEquals(1, Emu.i("clearedCount"));
        assertTrue(Emu.i("playerScore") > score);
        Emu.stop();
    }

    @Test
    public void aGamePlayedToItsEndEntersTheRankingThatRecordsShowAfterARestart() throws Exception {
        Emu.startAtMenu();
        startArcade();
        // Repeated drops stack pieces until the game ends. The loop stops once the screen leaves
        // play, or after 60 presses.
        for (int i = 0; i < 60 && Emu.i("screen") == 4; i++) {
            Emu.key(Emu.DOWN);
        }
        assertEquals(9, Emu.waitFor("screen", 9, 3000));
        int score = Emu.i("playerScore");
        assertTrue(score > 0);
        // The result gives way to Records (12), with the new score in the arcade table.
        Emu.waitFor("screen", 12, 8000);
        Emu.key(Emu.FIRE);
        Emu.waitFor("screen", 12, 8000);
        assertEquals(12, Emu.i("screen"));
        Emu.stop();

        Emu.start(false);
        assertEquals(2, Emu.waitFor("screen", 2, 3000));
        // After the restart, the record holds the score at int offset 157 and the name at string
        // offset 197.
        assertEquals(score, Emu.call(null, "getSaveInt", 157));
        assertEquals("PLAYER", Emu.call(null, "getSaveString", 197));
        Thread.sleep(800);
        // Five downs from the first main menu item reach Records.
        for (int i = 0; i < 5; i++) {
            Emu.key(Emu.DOWN);
        }
        Emu.key(Emu.FIRE);
        assertEquals(12, Emu.waitFor("screen", 12, 2000));
        int table = Emu.i("recordsTable");
        Emu.key(Emu.RIGHT);
        assertTrue(Emu.i("recordsTable") != table);
        Emu.key(Emu.SOFT1);
        assertEquals(2, Emu.waitFor("screen", 2, 2000));
        Emu.stop();
    }
}
