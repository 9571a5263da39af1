/**
 * Holds one board square or one piece segment: a type code, pixel offsets in steps of 7, a
 * bit-flag word that picks its overlay sprite, and per-cell animation and floating score label
 * state. Type 10 with flag 0x01 is the cleared default, and types 3 to 8 act as wildcards when
 * matching. Creature moves and rotates these as segments, SpriteSheet reads type and flags to
 * choose draw sequences, and update advances the animation and label each frame once setAction has
 * started them.
 */
public final class Cell {
    public int type;
    public int x;
    public int y;
    public int labelPoints;
    public int flags;
    public byte animFrame;
    public byte labelTimer;
    public byte state;
    public boolean falling;

    public Cell() {
        reset();
    }

    /**
     * Clears the 0x01 bit that reset set, so a cell built with any type, even 10, starts with
     * flags 0.
     */
    public Cell(int cellType) {
        reset();
        type = cellType;
        flags &= ~0x01;
    }

    public final void reset() {
        type = 10;
        flags = 1;
        labelPoints = 0;
        x = 0;
        y = 0;
        animFrame = -1;
        labelTimer = -1;
        state = 0;
    }

    /**
     * Copies only type, flags, offset and falling; animation frame, label timer, score and state
     * keep this cell's own values.
     */
    public final void copyFrom(Cell cell) {
        type = cell.type;
        flags = cell.flags;
        x = cell.x;
        y = cell.y;
        falling = cell.falling;
    }

    public final boolean matchesType(int cellType) {
        // Types 3 to 8 match any requested type; a falling cell never matches.
        if ((type != cellType) && (type < 3 || type > 8)) {
            return false;
        }
        if (falling) {
            return false;
        }
        return true;
    }

    /**
     * Same test as matchesType, but any cell with the 0x80 flag set is rejected first.
     */
    public final boolean matchesUnvisited(int cellType) {
        if ((flags & 0x80) != 0) {
            return false;
        }
        if (type == cellType || (type >= 3 && type <= 8)) {
            if (!falling) {
                return true;
            }
        }
        return false;
    }

    public final void setPosition(int px, int py) {
        x = px;
        y = py;
        falling = false;
    }

    /**
     * Offsets are pixels at 7 per cell, so x 14 gives column 2.
     */
    public final int getCol() {
        return x / 7;
    }

    public final int getRow() {
        return y / 7;
    }

    /**
     * Codes up to 11 set the type directly, with flags 1 for type 10, 32 for other types of 3 and
     * up, and 0 otherwise; larger codes store code minus 12 with flags 64, so 13 gives type 1.
     */
    public final void setType(int cellType) {
        if (cellType <= 11) {
            type = cellType;
            if (type == 10) {
                flags = 1;
            } else if (type >= 3) {
                flags = 32;
            } else {
                flags = 0;
            }
        } else {
            type = cellType - 12;
            flags = 64;
        }
    }

    // Rotates the offset by 90 degrees about the centre of the 2x2 block, using doubled coordinates
    final void rotate(boolean clockwise) {
        // Worked case: offset (0,0) doubles to (-7,-7), a clockwise turn gives (7,-7), and adding
        // 7 then halving yields (7,0); the next clockwise turn takes (7,0) to (7,7).
        x = (x << 1) - 7;
        y = (y << 1) - 7;
        int px = x;
        if (clockwise) {
            x = -y;
            y = px;
        } else {
            x = y;
            y = -px;
        }
        x = (x + 7) >> 1;
        y = (y + 7) >> 1;
    }

    /**
     * Thresholds are tested from the highest down, so the largest flag tier present decides the
     * sprite; wildcard types get their own ranges in several tiers, and -1 means no overlay
     * sprite.
     */
    public final int getSpriteIndex() {
        if (flags >= 4096) {
            return 268;
        }
        if (flags >= 512) {
            if (type >= 3) {
                return 269 + (type - 3);
            }
            if (flags >= 2048) {
                return 259 + type;
            }
            if (flags >= 1024) {
                return 262 + type;
            }
        } else if (flags >= 128) {
            if (type >= 3 && type <= 8) {
                return 275 + (type - 3);
            }
            if (flags >= 256) {
                return 287;
            }
            return 265 + type;
        } else if (flags >= 64) {
            return 256 + type;
        } else if (type >= 3) {
            return 281 + (type - 3);
        }
        return -1;
    }

    /**
     * Called each frame: while animFrame is non-negative, the low nibble of state picks which
     * timing sequences of sheet 34 to draw at the cell's board position, and animFrame advances
     * until stepSequence reports the end, which calls stopAction.
     */
    public final void update() {
        SpriteSheet sprite = GameScreen.sprites[34];
        if (animFrame >= 0) {
            switch (state & 0x0F) {
                case 1:
                    if (!sprite.stepSequence(1, animFrame++, x + 7, y + 44, false)) {
                        stopAction();
                    }
                    break;
                case 2:
                    if (!sprite.stepSequence(0, animFrame++, x + 7, y + 44, false)) {
                        stopAction();
                    }
                    break;
                case 4:
                    sprite.stepSequence(28, animFrame, x + 7, y + 44, false);
                    if (!sprite.stepSequence(27, animFrame++, x + 7, y + 44, false)) {
                        stopAction();
                    }
                    break;
                // Case 6 falls through to 5 and then 3, so action 6 layers sequences 28, 29 and 27
                // and action 5 layers 29 and 27.
                case 6:
                    sprite.stepSequence(28, animFrame, x + 7, y + 44, false);
                case 5:
                    sprite.stepSequence(29, animFrame, x + 7, y + 44, false);
                case 3:
                    if (!sprite.stepSequence(27, animFrame++, x + 7, y + 44, false)) {
                        stopAction();
                    }
                    break;
                case 7:
                    if (!sprite.stepSequence(26, animFrame++, x + 7, y + 44, false)) {
                        stopAction();
                    }
                    break;
            }
        }
        // The label rises 2 pixels per tick and clears once phase passes 15. Started at 50 by
        // action 32, the timer is at least 50 after the increment, so 27 is passed instead of 7.
        if (labelTimer >= 0 && GameScreen.gameMode != 7) {
            int phase = labelTimer++ % 50;
            GameScreen.drawDigits(labelPoints, x + 7 + 13, (y + 44) - (phase * 2), 4, labelTimer >= 50 ? 27 : 7, GameScreen.sprites[22]);
            if (phase > 15) {
                labelPoints = 0;
                labelTimer = -1;
                state &= 0x0F;
            }
        }
    }

    /**
     * Actions 16 and 32 lie in the kept 0x30 bits, so they start a score label (timer 0 or 50) and
     * leave the low nibble 0; any other action replaces the low nibble and restarts the animation
     * at frame 0.
     */
    public final void setAction(int action) {
        state = (byte) (action | (state & 0x30));
        if (action == 16) {
            labelTimer = 0;
        } else if (action == 32) {
            labelTimer = 50;
        } else {
            animFrame = 0;
        }
    }

    public final void stopAction() {
        animFrame = -1;
        state &= 0x30;
    }

    /**
     * Empty cells draw nothing; flags of 64 and up use 256 + type, wildcards start at 281, and
     * plain types use 64 * (type + 1), so type 0 draws sequence 64.
     */
    public final void draw(SpriteSheet sheet, int ox, int oy) {
        if (type == 10) {
            return;
        }
        int frameIndex;
        if (flags >= 64) {
            frameIndex = 256 + type;
        } else if (type >= 3) {
            frameIndex = 281 + (type - 3);
        } else {
            frameIndex = 64 * (type + 1);
        }
        sheet.drawSequence(frameIndex, ox + x, oy + y);
    }

    /**
     * Same choice among preview sequences, placed on a 6-pixel grid: offset (14, 7) lands at (12,
     * 6).
     */
    public final void drawPreview(SpriteSheet sheet, int ox, int oy) {
        if (type == 10) {
            return;
        }
        int frameIndex;
        if (flags >= 64) {
            frameIndex = 296 + type;
        } else if (type >= 3) {
            frameIndex = 289 + (type - 3);
        } else {
            frameIndex = 299 + type;
        }
        sheet.drawSequence(frameIndex, ox + (x / 7) * 6, oy + (y / 7) * 6);
    }
}
