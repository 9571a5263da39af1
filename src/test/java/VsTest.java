import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** VS CPU from the play-modes menu: bouts lost and won, the divider and the CPU's plan. */
public class VsTest {
    /** A VS bout: the first one shows its briefing (21), FIRE starts it. */
    static void startVs() throws Exception {
        Emu.startAtMenu();
        Emu.openMode(2);
        assertEquals(21, Emu.waitFor("screen", 21, 5000));
        Emu.key(Emu.FIRE);
        assertEquals(4, Emu.waitFor("screen", 4, 3000));
        assertEquals(5, Emu.i("gameMode"));
    }

    /** The type (colour, 10 empty) of board cell i, set to t unless t is negative. */
    static int type(int i, int t) throws Exception {
        Object c = ((Object[]) Emu.get("boardCells"))[i];
        if (t >= 0) {
            Emu.field(c.getClass(), "type").setInt(c, t);
        }
        return Emu.field(c.getClass(), "type").getInt(c);
    }

    /** Gives the named piece colour 0, or for mixed 1 two cells of each colour. */
    static void colour(String name, int mixed) throws Exception {
        Object piece = Emu.get(name);
        Object[] cells = (Object[]) Emu.field(piece.getClass(), "segments").get(piece);
        for (int i = 0; i < 4; i++) {
            // This reads as (mixed * i) % 2, so mixed 0 gives all 0 and mixed 1 gives 0, 1, 0, 1.
            Emu.field(cells[i].getClass(), "type").setInt(cells[i], mixed * i % 2);
        }
    }

    static void cheatWin() throws Exception {
        Emu.enterCode();
        assertEquals(9, Emu.waitFor("screen", 9, 2000));
        assertTrue((Boolean) Emu.get("roundWon"));
    }

    @Test
    public void aVsBoutIsLostThenWonAndTheLastOpponentEndsOnScreen28() throws Exception {
        startVs();
        // The CPU's pieces land on its side of the divider.
        boolean cpuLanded = false;
        for (int i = 0; i < 60 && !cpuLanded; i++) {
            int divider = Emu.i("dividerColumn");
            // The 160 cells are 10 rows of 16, and c % 16 at or past the divider is the CPU's
            // side.
            for (int c = 0; c < 160; c++) {
                cpuLanded |= c % 16 >= divider && type(c, -1) != 10;
            }
            Thread.sleep(250);
        }
        assertTrue(cpuLanded);
        for (int i = 0; i < 40 && Emu.i("screen") == 4; i++) {
            Emu.key(Emu.DOWN);
        }
        assertEquals(9, Emu.waitFor("screen", 9, 3000));
        assertFalse((Boolean) Emu.get("roundWon"));
        // The retry question (113): FIRE plays the same opponent again.
        Thread.sleep(1500);
        Emu.key(Emu.FIRE);
        assertEquals(4, Emu.waitFor("screen", 4, 3000));
        // A retry keeps the same opponent, stage 0.
        assertEquals(0, Emu.i("stageIndex"));
        // A win (cheat 1-3-6-0) opens avatar cell 4, then the next opponent is loaded (7).
        cheatWin();
        assertEquals(5, Emu.i("avatarsUnlocked"));
        Thread.sleep(2000);
        Emu.key(Emu.FIRE);
        assertEquals(4, Emu.waitFor("screen", 4, 5000));
        assertEquals(1, Emu.i("stageIndex"));
        Emu.set("stageIndex", 4); // straight to the last opponent
        cheatWin();
        Thread.sleep(2000);
        Emu.key(Emu.FIRE);
        assertEquals(28, Emu.waitFor("screen", 28, 2000));
        Emu.key(Emu.FIRE);
        assertEquals(2, Emu.waitFor("screen", 2, 2000));
        Emu.stop();
    }

    @Test
    public void theDividerMovesTowardTheSideThatClearedFewerAndTheCpuPlansOnItsSide() throws Exception {
        startVs();
        // The CPU held (aiEnabled off: no runAi) with a two-colour piece that cannot clear, the
        // player's piece made one colour and dropped: the divider moves to the CPU's side.
        Emu.set("aiEnabled", false);
        colour("opponentPiece", 1);
        colour("playerPiece", 0);
        Thread.sleep(300);
        Emu.key(Emu.DOWN);
        // Waits for up to 25 s for the player's piece to land and its clear to be counted.
        assertEquals(9, Emu.waitFor("dividerColumn", 9, 25000));
        // The CPU plays and clears while the player does nothing: the divider comes back.
        Emu.set("aiEnabled", true);
        int divider = Emu.waitFor("dividerColumn", 8, 30000);
        // Any column left of 9 shows the divider has moved back.
        assertTrue(divider < 9);

        // Paused, the CPU's side is filled but for columns 13 and 14: the plan takes that gap,
        // not the emptier player's side.
        Emu.key(Emu.SOFT2);
        // While paused (screen 5), the loop leaves the board and piece as set here for
        // planPlacement.
        assertEquals(5, Emu.waitFor("screen", 5, 2000));
        for (int i = 0; i < 160; i++) {
            // Columns from the divider onward, except 13 and 14, are filled with colour 1, and the
            // player's side is emptied.
            type(i, i % 16 >= divider && i % 16 != 13 && i % 16 != 14 ? 1 : 10);
        }
        Object cpu = Emu.get("opponentPiece");
        Emu.field(cpu.getClass(), "row").setInt(cpu, -2);
        // Column 0's entry keeps a higher score from an earlier plan: it lies outside the range.
        ((int[]) Emu.get("candidateScores"))[2] = 999;
        Emu.call(null, "planPlacement", cpu);
        assertEquals(13, Emu.i("aiTargetX"));
        Emu.stop();
    }
}
