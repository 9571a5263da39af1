/*
 * Drives one falling four-segment piece over the shared GameScreen board: col and row locate the
 * piece, and each Cell in segments holds a pixel offset inside it. Moves go through tryMove or
 * canMove, which test each segment's square against the column bounds and for an empty type 10
 * cell, treating negative rows as free. updateFall lowers it on a timer and the move methods shift
 * it on input; a blocked downward step commits the segments into the board and asks GameScreen for
 * the next piece, or takes one of tryMove's special branches. spawn resets row, timers and flags
 * before each new piece.
 */
import javax.microedition.lcdui.Graphics;

public final class Creature {
    public static Graphics graphics;

    public int col;
    public int row;
    /**
     * Four cells are created; a segment of type 10 is an empty slot, and tailEmpty records whether
     * the last one is.
     */
    public Cell[] segments;
    private int timer;
    private int fallInterval;
    private int firstFallDelay;
    private int pendingFrame;
    public boolean autoMove;
    private int moveDelay;
    public boolean tailEmpty;
    private int minCol;
    private int maxCol;
    private int leftBound;
    private int rightBound;
    private boolean climbing;
    private int probeCol;
    private int probeRow;

    public Creature() {
        segments = new Cell[4];
        for (int i = 0; i < 4; i++) {
            segments[i] = new Cell();
        }
    }

    public final void initBounds(int leftBound, int rightBound) {
        timer = 0;
        this.leftBound = leftBound;
        this.rightBound = rightBound;
    }

    /**
     * Pulls col back inside the new bounds, then keeps the piece in place, nudges it one column
     * right or left, or commits it when none of these fits.
     */
    public final void clampAndMove(int leftBound, int rightBound) {
        this.leftBound = leftBound;
        this.rightBound = rightBound;
        if (col < this.leftBound - 1) {
            col = this.leftBound - 1;
        }
        if (col > this.rightBound - 1) {
            col = this.rightBound - 1;
        }
        if (canMove(0, 0)) {
            return;
        }
        if (canMove(1, 0)) {
            col++;
        } else if (canMove(-1, 0)) {
            col--;
        } else {
            commit();
        }
    }

    public final void setPosition(int col, int row) {
        this.col = col;
        this.row = row;
    }

    /**
     * Both values are scaled by 100 into the units frameDelta adds to timer, so setSpeed(5, 2)
     * gives a 500-unit interval and a 200-unit first delay.
     */
    public final void setSpeed(int interval, int firstDelay) {
        fallInterval = interval * 100;
        firstFallDelay = firstDelay * 100;
    }

    /**
     * When the last segment is empty each turned offset is shifted one cell, right for clockwise
     * and down for counterclockwise. The turned piece stays if it fits in place, one column right
     * or one column left; otherwise the segments are turned back with the shift for that reverse
     * turn and col is unchanged.
     */
    public final void rotate(boolean clockwise) {
        for (int i = 0; i < 4; i++) {
            segments[i].rotate(clockwise);
            if (tailEmpty) {
                if (clockwise) {
                    segments[i].x += 7;
                } else {
                    segments[i].y += 7;
                }
            }
        }
        if (canMove(0, 0)) {
            return;
        }
        if (canMove(1, 0)) {
            col++;
            return;
        }
        if (canMove(-1, 0)) {
            col--;
            return;
        }
        for (int i = 0; i < 4; i++) {
            segments[i].rotate(!clockwise);
            if (tailEmpty) {
                if (!clockwise) {
                    segments[i].x += 7;
                } else {
                    segments[i].y += 7;
                }
            }
        }
    }

    /**
     * Uses probeCol and probeRow as scratch fields; a square is blocked when its column lies
     * outside leftBound to rightBound - 1 or when a row of 0 or more holds a non-empty cell.
     */
    public final boolean canMove(int dx, int dy) {
        for (int i = 0; i < 4; i++) {
            probeCol = segments[i].getCol() + dx + col;
            probeRow = segments[i].getRow() + dy + row;
            if (probeCol < leftBound || probeCol >= rightBound || (probeRow >= 0 && GameScreen.getCell(probeCol, probeRow).type != 10)) {
                return false;
            }
        }
        return true;
    }

    /**
     * At the spawn row -2 nothing moves unless resetRow is set; otherwise the piece falls up to 3
     * rows and the count is returned.
     */
    public final int softDrop(boolean resetRow) {
        if (!resetRow && row == -2) {
            return 0;
        }
        return moveSteps(0, 3);
    }

    /**
     * One immediate step, then moveDelay 2 makes moveSteps skip the next two horizontal calls: it
     * counts down to 1, then 0, and moves only at -1, then on every later call.
     */
    public final void moveLeft() {
        tryMove(-1, 0);
        moveDelay = 2;
    }

    public final void moveRight() {
        tryMove(1, 0);
        moveDelay = 2;
    }

    /**
     * Horizontal moves repeat one column at a time until reaching dx or blocked and return the
     * signed count; vertical moves fall up to maxSteps rows. Second and later steps set
     * pendingFrame (4 right, 5 left, 3 down) for drawTrail.
     */
    public final int moveSteps(int dx, int maxSteps) {
        if (dx != 0) {
            moveDelay--;
            if (moveDelay >= 0) {
                return 0;
            }
            int dir = dx > 0 ? 1 : -1;
            int steps = 0;
            while (steps != dx && tryMove(dir, 0)) {
                if (steps != 0) {
                    pendingFrame = dir > 0 ? 4 : 5;
                }
                steps += dir;
            }
            return steps;
        }
        int steps;
        for (steps = 0; steps < maxSteps && tryMove(0, 1); steps++) {
            if (steps != 0) {
                pendingFrame = 3;
            }
        }
        return steps;
    }

    /**
     * A column outside the bounds returns false at once, with no blocked-move handling.
     * exposedCount counts segments whose target row is greater than 0; a blocked downward step
     * with any such segment commits, while one with none first tries one column right or left at
     * row -1 and otherwise ends the game.
     */
    public final boolean tryMove(int dx, int dy) {
        boolean allFree = true;
        int exposedCount = 0;
        for (int i = 0; i < 4; i++) {
            probeCol = segments[i].getCol() + dx + col;
            if (probeCol < leftBound || probeCol >= rightBound) {
                return false;
            }
            probeRow = segments[i].getRow() + dy + row;
            if (probeRow > 0) {
                exposedCount++;
            }
            if (probeRow >= 0 && GameScreen.getCell(probeCol, probeRow).type != 10) {
                allFree = false;
            }
        }
        // While climbing no free move is taken, so a type 9 piece keeps settling through
        // GameScreen.detonate.
        if (allFree && !climbing) {
            col += dx;
            row += dy;
            return true;
        } else if (dy > 0) {
            if (segments[0].type == 9) {
                if (GameScreen.detonate(col, row, row >= 7)) {
                    climbing = true;
                    row += dy;
                    timer = fallInterval - 2;
                }
            } else if (exposedCount > 0) {
                commit();
            } else if (canMove(dx + 1, dy)) {
                col++;
                moveDelay = 0;
                row = -1;
                return true;
            } else if (canMove(dx - 1, dy)) {
                col--;
                moveDelay = 0;
                row = -1;
                return true;
            } else {
                GameScreen.endGame(false, this);
            }
        } else {
            // Any other blocked move, such as a sideways one or any non-downward move while
            // climbing, drops the trail frame and hands this piece to GameScreen.scheduleAiPlan.
            pendingFrame = -1;
            GameScreen.scheduleAiPlan(true, this);
        }
        return false;
    }

    public final void updateFall() {
        // The fall timer accumulates GameScreen.frameDelta and moves one row each time it reaches
        // fallInterval.
        timer += GameScreen.frameDelta;
        if (timer >= fallInterval) {
            // Resetting to 0 discards any overshoot, so at most one row is fallen per call however
            // large frameDelta is.
            timer = 0;
            moveSteps(0, 1);
        }
    }

    /**
     * A null pieces array keeps the current segments. Row -2 puts segments with row offsets 0 and
     * 1 on rows -2 and -1, which commit skips.
     */
    public final void spawn(int col, Cell[] pieces) {
        this.col = col;
        row = -2;
        moveDelay = 2;
        if (this == GameScreen.playerPiece) {
            GameScreen.clearKeys();
        }
        if (pieces != null) {
            for (int i = 0; i < 4; i++) {
                segments[i].copyFrom(pieces[i]);
            }
        }
        tailEmpty = segments[3].type == 10;
        // Starting at fallInterval - firstFallDelay makes the first drop come after firstFallDelay
        // units.
        timer = fallInterval - firstFallDelay;
        pendingFrame = -1;
        // Example: level 5 in mode 0, stage 0 gives 34 + 2 / 2 = 35; other modes and stages clear
        // cursorEffect.
        if (GameScreen.gameMode == 0 && GameScreen.stageIndex == 0 && GameScreen.levelIndex < 9) {
            GameScreen.cursorEffect = 34 + (GameScreen.levelIndex - 3) / 2;
        } else {
            GameScreen.cursorEffect = 0;
        }
        climbing = false;
    }

    /**
     * Segments still on negative rows are not written, and spawnNextPiece runs unconditionally
     * afterwards, so this ends the current piece.
     */
    public final void commit() {
        for (int i = 0; i < 4; i++) {
            probeRow = segments[i].getRow() + row;
            if (probeRow >= 0) {
                GameScreen.setCell(segments[i].getCol() + col, probeRow, segments[i]);
            }
        }
        GameScreen.spawnNextPiece(this);
    }

    /**
     * Drawing is clipped to a 130 by 130 area starting at y 10. At spawn row -2 a positive
     * highlightMode outlines and fills each non-empty segment, mode 1 with one colour pair and
     * other modes with another, before the segment sprites; if the first segment has flag 0x8000
     * the piece is drawn instead as one 14 by 14 block and sequence 288 of sheet 35.
     */
    public final void draw(SpriteSheet sprites, int worldX, int worldY, int highlightMode) {
        graphics.setClip(0, 10, 130, 130);
        if ((segments[0].flags & 0x8000) == 0) {
            if (row == -2 && highlightMode > 0) {
                if (highlightMode == 1) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(30975);
                }
                for (int i = 0; i < 4; i++) {
                    if (segments[i].type != 10) {
                        graphics.drawRect(worldX + segments[i].x - 1, worldY + segments[i].y - 1, 10, 10);
                    }
                }
                if (highlightMode == 1) {
                    graphics.setColor(6553600);
                } else {
                    graphics.setColor(100);
                }
                for (int i = 0; i < 4; i++) {
                    if (segments[i].type != 10) {
                        graphics.fillRect(worldX + segments[i].x, worldY + segments[i].y, 9, 9);
                    }
                }
            }
            for (int i = 0; i < 4; i++) {
                segments[i].draw(sprites, worldX, worldY);
            }
        } else {
            if (row == -2 && highlightMode > 0) {
                if (highlightMode == 1) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(30975);
                }
                graphics.drawRect(worldX - 1, worldY - 1, 16, 16);
                if (highlightMode == 1) {
                    graphics.setColor(6553600);
                } else {
                    graphics.setColor(100);
                }
                graphics.fillRect(worldX, worldY, 14, 14);
            }
            GameScreen.sprites[35].drawSequence(288, worldX, worldY);
        }
    }

    /**
     * Board origin is (7, 44) with 7 pixels per cell, matching Cell.update and
     * SpriteSheet.drawCellMap.
     */
    public final void drawAt(SpriteSheet sprites, int highlightMode) {
        draw(sprites, 7 + (col * 7), 44 + (row * 7), highlightMode);
    }

    /**
     * Draws frame 0 of the pending trail sequence at most once per move, only for automatically
     * moved pieces, then clears it.
     */
    public final void drawTrail(SpriteSheet sprites) {
        if (autoMove && pendingFrame > 0 && sprites != null) {
            sprites.stepSequence(pendingFrame, 0, 7 + (col * 7), 44 + (row * 7), false);
            pendingFrame = -1;
        }
    }

    /**
     * Stores the smallest and largest segment column in minCol and maxCol, relative to col.
     */
    public final void computeColumnRange() {
        minCol = segments[0].getCol();
        maxCol = minCol;
        for (int i = 1; i < 4; i++) {
            probeCol = segments[i].getCol();
            if (minCol > probeCol) {
                minCol = probeCol;
            }
            if (maxCol < probeCol) {
                maxCol = probeCol;
            }
        }
    }
}
