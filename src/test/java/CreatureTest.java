import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of a falling piece against the board, through the booted game's own board. */
public class CreatureTest {
    @Test
    public void aPieceIsBlockedByTheWallsAndByCellsOnTheBoard() throws Exception {
        Emu.start(true);
        Object piece = Emu.make("Creature");
        Emu.call(piece, "initBounds", 0, 16);
        Emu.call(piece, "setPosition", 0, 3);
        // At column 0, a step left leaves the board.
        assertFalse((Boolean) Emu.call(piece, "canMove", -1, 0));
        assertTrue((Boolean) Emu.call(piece, "canMove", 1, 0));
        // A cell of colour 0 placed on the board blocks the move into it; rows above stay free.
        Emu.call(null, "setCell", 1, 3, Emu.make("Cell", 0));
        assertFalse((Boolean) Emu.call(piece, "canMove", 1, 0));
        assertTrue((Boolean) Emu.call(piece, "canMove", 0, -5));
        // Dropping stops on the bottom row.
        Emu.call(piece, "setPosition", 5, 0);
        Emu.call(piece, "moveSteps", 0, 20);
        // 20 steps down from row 0 stop at row 9, the bottom row of the 10 rows.
        assertEquals(9, Emu.field(piece.getClass(), "row").getInt(piece));
        Emu.stop();
    }
}
