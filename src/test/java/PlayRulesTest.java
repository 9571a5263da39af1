import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play's rules on the booted game's board and record, while its loop waits on screen 13. */
public class PlayRulesTest {
    static int f(Object o, String name) throws Exception {
        return Emu.field(o.getClass(), name).getInt(o);
    }

    /** Read as an array: a method called by reflection over 15 times fails here. */
    static Object cell(int x, int y) throws Exception {
        // Cells are stored row by row, 16 to a row: column 5 of row 8 is index 8 * 16 + 5 = 133.
        return ((Object[]) Emu.get("boardCells"))[y * 16 + x];
    }

    static boolean falling(Object c) throws Exception {
        return Emu.field(c.getClass(), "falling").getBoolean(c);
    }

    static void put(int x, int y, int type) throws Exception {
        Emu.call(null, "setCell", x, y, Emu.make("Cell", type));
    }

    /** Segments of colour 0 in the game's layout of a shape (a row of three empties one). */
    static void shape(Object piece, int shape, int col) throws Exception {
        Object[] s = (Object[]) Emu.field(piece.getClass(), "segments").get(piece);
        for (int i = 0; i < 4; i++) {
            Emu.field(s[i].getClass(), "type").setInt(s[i], 0);
        }
        Emu.call(null, "setPieceShape", shape, s, 0);
        Emu.call(piece, "spawn", 0, null);
        Emu.call(piece, "setPosition", col, 3);
    }

    static String cols(Object piece) throws Exception {
        Object[] s = (Object[]) Emu.field(piece.getClass(), "segments").get(piece);
        String r = "";
        for (int i = 0; i < 4; i++) {
            // A segment's x is an offset of 7 per column from the piece's col: x 14 with col 3
            // gives column 5.
            r += (f(s[i], "x") / 7 + f(piece, "col")) + ",";
        }
        return r;
    }

    @Test
    public void aRotationThatLeavesTheBoardIsKickedOneColumnInOrRefused() throws Exception {
        Emu.start(true);
        Object piece = Emu.make("Creature");
        // With bounds of 0 and 16, the walls are columns 0 and 15, as the right-wall case shows.
        Emu.call(piece, "initBounds", 0, 16);
        // A row of three (shape 6) stands upright in the piece's second column, so the piece
        // may go to -1; laid flat there it is moved one column in.
        shape(piece, 6, 0);
        Emu.call(piece, "rotate", true);
        assertEquals("1,1,1,1,", cols(piece));
        assertTrue((Boolean) Emu.call(piece, "tryMove", -1, 0));
        Emu.call(piece, "rotate", true);
        assertEquals("2,1,0,1,", cols(piece));

        // Shape 1 upright at the right wall; laid flat it is moved one column in.
        shape(piece, 1, 14);
        Emu.call(piece, "rotate", true);
        assertEquals("14,14,15,15,", cols(piece));
        Emu.call(piece, "rotate", false);
        assertEquals("13,14,14,15,", cols(piece));
        // With a cell where the kicked piece would stand, the turn is undone.
        Emu.call(piece, "setPosition", 14, 3);
        Emu.call(piece, "rotate", true);
        // Column 13 is the one column the kicked piece adds (13,14,14,15 against 14,14,15,15), so
        // a cell there blocks the kick.
        put(13, 4, 0);
        Emu.call(piece, "rotate", false);
        assertEquals("14,14,15,15,", cols(piece));
        Emu.stop();
    }

    @Test
    public void aOneColourSquareIsMarkedAndCellsAboveAClearedSquareFallToRest() throws Exception {
        Emu.start(true);
        // Columns 0-1: a square of colour 0 under one of colour 1; 4-5: one of two colours.
        for (int y = 6; y < 10; y++) {
            put(0, y, y < 8 ? 1 : 0);
            put(1, y, y < 8 ? 1 : 0);
            // This lays the mixed square: y 6 gives (4,8) and y 7 gives (5,8), both colour 0; y 8
            // gives (4,9) in colour 1; y 9 gives (5,9) in colour 0.
            put(4 + y % 2, 8 + y / 8, y == 8 ? 1 : 0);
        }
        Emu.call(null, "stepBoard");
        for (int i = 0; i < 24; i++) {
            // i runs over columns 0-5 of rows 6-9; 0x200 is set only in columns 0-1, so the mixed
            // square at 4-5 stays unmarked.
            assertEquals(i + "", i % 6 < 2, (f(cell(i % 6, 6 + i / 6), "flags") & 0x200) != 0);
        }

        // The sweep marks the lower square for removal (0x1000) and ends (chainFinished): it is
        // cleared, and the square above falls a row a tick to the floor.
        for (int i = 0; i < 4; i++) {
            Object c = cell(i % 2, 8 + i / 2);
            Emu.field(c.getClass(), "flags").setInt(c, f(c, "flags") | 0x1000);
        }
        Emu.set("chainFinished", true);
        Emu.call(null, "stepBoard");
        // Type 10 is an empty cell, so the lower square is gone after this step.
        assertEquals(10, f(cell(0, 9), "type"));
        assertTrue(falling(cell(0, 7)));
        Emu.call(null, "stepBoard");
        // Still falling, its mark is dropped until it rests.
        assertEquals(1, f(cell(1, 8), "type"));
        assertEquals(0, f(cell(1, 8), "flags") & 0x200);
        Emu.call(null, "stepBoard");
        for (int y = 6; y < 10; y++) {
            // Two steps later the upper square rests in rows 8-9, and rows 6-7 are empty.
            assertEquals(y < 8 ? 10 : 1, f(cell(1, y), "type"));
            assertFalse(falling(cell(1, y)));
        }
        // Come to rest, the fallen square is marked in its turn.
        assertEquals(0x200, f(cell(1, 9), "flags") & 0x200);
        Emu.stop();
    }

    @Test
    public void aRowAndColumnTileWhoseRowHoldsABombStillClearsItsColumnAndIsCountedOnce() throws Exception {
        Emu.start(true);
        // A row-and-column tile (6), a bomb (3) beside it in its row and two blocks below it in its column.
        put(5, 5, 6);
        put(6, 5, 3);
        put(5, 8, 0);
        put(5, 9, 0);
        int before = Emu.i("clearedCount");
        Emu.call(null, "chainExplode", 5, 5);
        // Column 5 is cleared below the tile even though its row also sets off the bomb at (6,5).
        assertEquals(10, f(cell(5, 8), "type"));
        assertEquals(10, f(cell(5, 9), "type"));
        // The bomb, the two blocks and the tile itself, each once.
        assertEquals(4, Emu.i("clearedCount") - before);
        Emu.stop();
    }

    @Test
    public void aNewScoreTakesItsPlaceInTheTopSevenAndALowerOneIsNotEntered() throws Exception {
        Emu.start(true);
        // Filled here to reach the state quickly: 10 (seventh) up to 70 (first).
        for (int k = 0; k < 7; k++) {
            // Scores sit at 133 + 4k and names at 161 + 6k, with k 0 the seventh place and k 6
            // (name at 197) the first. 35 ranks fifth under 70, 60, 50 and 40, and 10P0 drops out.
            Emu.call(null, "setSaveInt", 133 + 4 * k, 10 * (k + 1));
            Emu.call(null, "setSaveString", 161 + 6 * k, "P" + k);
        }
        Emu.set("playerName", "NEW");
        assertEquals(5, Emu.call(null, "insertScore", 35));
        String t = "";
        for (int k = 0; k < 7; k++) {
            t += Emu.call(null, "getSaveInt", 133 + 4 * k) + "" + Emu.call(null, "getSaveString", 161 + 6 * k) + " ";
        }
        assertEquals("20P1 30P2 35NEW 40P3 50P4 60P5 70P6 ", t);
        // Equal to the seventh does not pass it; above the first takes first place.
        assertEquals(-1, Emu.call(null, "insertScore", 20));
        // 20 ties the seventh score and is refused, so slot 133 keeps its 20.
        assertEquals(20, Emu.call(null, "getSaveInt", 133));
        Emu.set("playerName", "TOP");
        assertEquals(1, Emu.call(null, "insertScore", 99));
        assertEquals("TOP", Emu.call(null, "getSaveString", 197));
        // 99 pushes 20P1 out, so P2's 30 becomes the seventh entry.
        assertEquals("P2", Emu.call(null, "getSaveString", 161));
        Emu.stop();
    }
}
