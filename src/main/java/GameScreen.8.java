import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {

    public static boolean running = true;
    public static boolean paused = false;
    public static long elapsedTime = 0L;
    private static long clock;
    public static Graphics graphics; // The graphic context
    public static int screen = 0; // current screen
    public static int tickCount;
    private static short[] cellFlags;
    private static short[] blockYOffsets;
    private static short[] layoutHard;
    // Per-level parameter table, 7 entries per level
    private static short[] blockRot;
    private static short[] blockLen;
    private static short[] columnHeight;
    public static Sprite[] sprites; // Array of all sprites
    public static int currentLevel;
    public static int dataOffset;
    public static int blockOffset;
    public static Image backgroundImage; // Current background image
    private static int delayCounter = 0;
    private static int[] cursorPos = new int[11];
    public static int gameState;
    private static int highScoreSlot;
    private static int retryLimit = 2;
    private static StringBuffer textBuffer;

    public static int scrollY;
    private static int bestLines;
    private static int baseX;
    private static int colIndex;

    private static int animFrame = 0;
    private static int keysPressedNow = 0;
    private static int digitBuffer = 0;
    private static int animSpeed = 0;
    private static int flashStep = 0;

    private static int dropSpeedSetting = 2;

    private static int choice;

    private static int lastChoice;
    private static int playerSkin = -1;

    private static int columnIndex;

    private static int comboCount;

    private static boolean leftSideActive;
    private static int bonusCell;

    public static Creature leftPanel = new Creature();

    private static Creature opponentPiece = new Creature();
    private static Cell[] buttons = new Cell[12];
    private static Cell[] boardCells;
    private static int blinkTimer;

    // Download links read from the application properties
    private static final String[] serverUrls = new String[]{
            LuminesMIDlet.instance.getAppProperty("URL-BBRK"), LuminesMIDlet.instance.getAppProperty("URL-MDPL"),
            LuminesMIDlet.instance.getAppProperty("URL-ASP2"), LuminesMIDlet.instance.getAppProperty("URL-OPERATOR")};

    private static int cursorX = 0;

    private static int lineCounter;
    private static int collectAnim;
    private static int cursorY;

    // Ring of 12 flying effects: timer, x, y
    private static int[] bitmapPalette = new int[36];
    private static boolean aiEnabled;
    private static boolean aiMoving;
    private static boolean aiDropping;

    private static int dropDelay;
    private static int targetTime;
    private static int dropTimer;
    private static int aiCounter;
    private static int aiTargetX;
    private static int aiTargetRot;
    private static int[] boardCopy = new int[160];
    // Topmost free row of each column in boardCopy
    private static int[] colorCache = new int[16];
    private static int[] candidateScores = new int[192];
    private static int[] candidateTemp = new int[12];

    private static int aiBestX;
    private static int aiBestRot;
    private static int beatProgress; // beat position in 8.8 fixed point
    private static int beatColumn;
    private static int bonusMarker;
    private static int beatScore;
    private static int beatCounter;
    private static long lastTapTime;
    private static long lastBeatClock;
    private static long beatPeriod;

    private static boolean needsReset;
    private static boolean keyboardEnabled;
    private static boolean soundReady;
    private static int frameRate;
    private static int blinkTicks = 0;

    private static void drawSlideHighlight() {
        Sprite lc = GameScreen.sprites[34];
        Sprite lc1 = GameScreen.sprites[37];
        Sprite.setClip(31, 0, 7 + GameScreen.columnIndex * 7, 130);
        if (GameScreen.bonusCell >= 0 && GameScreen.leftSideActive) {
            if (GameScreen.tickCount % 2 == 0) {
                GameScreen.sprites[24].drawAnimFrame(1, 0, 65, 65, false);
            } else {
                GameScreen.graphics.setColor(15122110);
                GameScreen.graphics.fillRect(31, 184, 7 + GameScreen.columnIndex * 7 - 31, 7);
            }
        } else {
            GameScreen.sprites[24].drawAnimFrame(1, 0, 65, 65, false);
        }
        Sprite.setClip(7 + GameScreen.columnIndex * 7, 0, 193, 130);
        if (GameScreen.bonusCell >= 0 && !GameScreen.leftSideActive) {
            if (GameScreen.tickCount % 2 == 0) {
                GameScreen.sprites[24].drawAnimFrame(2, 0, 65, 65, false);
            } else {
                GameScreen.graphics.setColor(12570111);
                GameScreen.graphics.fillRect(7 + GameScreen.columnIndex * 7, 184, 162, 7);
            }
        } else {
            GameScreen.sprites[24].drawAnimFrame(2, 0, 65, 65, false);
        }
        Sprite.resetClip();
        int i1 = 0;
        i1 += GameScreen.playerSkin * 2;
        int i2 = blockRot[34 + blockOffset * 7];
        i2 *= 2;
        lc1.drawAnimated(i1, GameScreen.scrollY, (7 + GameScreen.columnIndex * 7 + 31 >> 1) + (GameScreen.leftSideActive ? GameScreen.comboCount : 0), 124, true);
        // When both markers share one animation, one scrollY step is taken back so the shared
        // timer does not advance twice in a frame.
        if (i1 == i2) {
            lc1.animTimers[i2] -= GameScreen.scrollY;
        }
        lc1.drawAnimated(i2, GameScreen.scrollY, (7 + GameScreen.columnIndex * 7 + 31 + 68 >> 1) - (GameScreen.leftSideActive ? 0 : GameScreen.comboCount), 124, true);
        int i3 = GameScreen.columnIndex * 7 + 3;
        int i4 = 0;
        // The bonus animation keeps stepping until its frames run out, and it is cleared only once
        // the combo offset is back to 0.
        if (GameScreen.bonusCell >= 0 && !lc.drawAnimFrame(27, GameScreen.bonusCell++, i3, 121, false) && GameScreen.comboCount == 0) {
            GameScreen.bonusCell = -1;
        }
        if (GameScreen.comboCount != 0) {
            // The combo offset shrinks by 6 per frame and never goes below 0.
            GameScreen.comboCount -= 6;
            if (GameScreen.comboCount <= 0) {
                GameScreen.comboCount = 0;
            }
        }
    }

    private static void queueEffect(Cell cell) {
        // Steps through 12 slots of 3 ints and wraps after slot 11, overwriting the oldest effect.
        GameScreen.cursorY = (GameScreen.cursorY + 3) % 36;
        GameScreen.bitmapPalette[GameScreen.cursorY + 0] = 0;
        GameScreen.bitmapPalette[GameScreen.cursorY + 1] = cell.x;
        GameScreen.bitmapPalette[GameScreen.cursorY + 2] = cell.y;
    }

    private static void drawClearEffects() {
        int i1 = 12;
        if (GameScreen.screen == 21) {
            i1 += 72;
        }
        if (getCellValue(10) == 0) {
            return;
        }
        GameScreen.sprites[22].drawAnimFrame(1, 0, 110, i1, false);
        if (GameScreen.lineCounter >= 0) {
            if (GameScreen.lineCounter >= 4) {
                GameScreen.lineCounter = 3;
            }
            // Four collected pieces are spent to start the collect animation, but only while
            // buttons[0] has not yet been set to 9.
            if (GameScreen.collectAnim == 0 && GameScreen.cursorX >= 4 && GameScreen.buttons[0].color != 9) {
                GameScreen.cursorX -= 4;
                GameScreen.collectAnim = 1;
            }
            GameScreen.sprites[35].drawAnimated(302 + GameScreen.lineCounter, 1, 110, i1, true);
        }
        if (GameScreen.collectAnim > 0) {
            // On screen 21 the counter is pinned, so the icon stays at its start point and the
            // finishing step below never runs.
            if (GameScreen.screen == 21) {
                GameScreen.collectAnim = 7;
            }
            if (GameScreen.collectAnim++ == 8) {
                GameScreen.lineCounter = GameScreen.cursorX - 1;
            }
            if (GameScreen.collectAnim >= 8) {
                // Over frames 8..20 the icon slides from x 110 to x 25. At frame 14: 110 + (-85 *
                // 6) / 12 = 68.
                int i2 = 110 + -85 * (GameScreen.collectAnim - 8) / 12;
                int i3 = i1 + (10 - i1) * (GameScreen.collectAnim - 8) / 12;
                GameScreen.sprites[35].drawAnimFrame(288, 0, i2, i3, false);
                if (GameScreen.collectAnim >= 20 && GameScreen.screen != 21) {
                    GameScreen.buttons[0].color = 9;
                    GameScreen.buttons[0].flags |= 0x8000;
                    GameScreen.buttons[0].setPosition(0, 0);
                    GameScreen.buttons[1].setPosition(7, 0);
                    GameScreen.buttons[2].setPosition(0, 7);
                    GameScreen.buttons[3].setPosition(7, 7);
                    GameScreen.collectAnim = 0;
                }
            }
        }
        // A negative cursor means no effect is queued. -3 makes the next queueEffect start again
        // at slot 0.
        if (GameScreen.cursorY < 0) {
            return;
        }
        for (int i2 = 0; i2 < 36; i2 += 3) {
            if (GameScreen.bitmapPalette[i2 + 0] >= 0) {
                // Timer 0..12 moves the effect linearly from its cell to the counter. For example,
                // x = 20 at timer 6 gives 27 + (118 - 27) * 6 / 12 = 72.
                if (GameScreen.bitmapPalette[i2 + 0] <= 12) {
                    int i3;
                    int i4 = (i3 = 7 + GameScreen.bitmapPalette[i2 + 1]) + (118 - i3) * GameScreen.bitmapPalette[i2 + 0] / 12;
                    int i5;
                    int i6 = (i5 = 44 + GameScreen.bitmapPalette[i2 + 2]) + (i1 + 8 - i5) * GameScreen.bitmapPalette[i2 + 0] / 12;
                    GameScreen.sprites[34].drawAnimFrame(31, GameScreen.bitmapPalette[i2 + 0], i4, i6, true);
                } else {
                    GameScreen.sprites[35].drawAnimated(302 + (GameScreen.lineCounter + 1 > 3 ? 3 : GameScreen.lineCounter + 1), 1, 110, i1, false);
                    if (!GameScreen.sprites[34].drawAnimFrame(27, GameScreen.bitmapPalette[i2 + 0] - 12, 110 + (GameScreen.lineCounter + 1) % 2 * 8,
                            i1 + (GameScreen.lineCounter + 1) / 2 * 8, false)) {
                        GameScreen.cursorX++;
                        GameScreen.lineCounter++;
                        // -2 becomes -1 after the increment below, which the >= 0 test treats as
                        // an inactive slot.
                        GameScreen.bitmapPalette[i2 + 0] = -2;
                        if (GameScreen.cursorY == i2) {
                            GameScreen.cursorY = -3;
                        }
                    }
                }
                GameScreen.bitmapPalette[i2 + 0]++;
            }
        }
    }

    /**
     * targetTime is the wait before a placement is planned; dropDelay is the wait before dropping
     * starts.
     */
    private static void setTimings(int targetValue, int reactionValue) {
        targetTime = targetValue;
        dropDelay = reactionValue;
    }

    public static final void updateAiHold(boolean flag, Creature creature) {
        if (!aiEnabled) {
            return;
        }
        // In state 5 the left panel is never driven from here.
        if (gameState == 5 && creature == GameScreen.leftPanel) {
            return;
        }
        // Holding sets the counter to targetTime, so the next runAi frame plans at once. Releasing
        // restarts the full delay.
        if (flag) {
            aiCounter = targetTime;
            return;
        }
        aiCounter = 0;
    }

    private static void runAi() {
        Creature target;
        if (gameState == 5) {
            target = opponentPiece;
        } else {
            target = GameScreen.leftPanel;
        }
        // aiCounter builds up by scrollY per frame until it reaches targetTime, which triggers one
        // plan. The piece only moves once the counter has passed targetTime.
        if (aiCounter <= targetTime) {
            aiCounter += scrollY;
            if (aiCounter >= targetTime) {
                planPlacement(target);
            }
            return;
        }
        if (!aiMoving) {
            return;
        }
        int targetCol = target.col;
        // Only one action is taken per frame: rotations first, then column shifts, then dropping.
        // A remaining count of 3 becomes a single rotation the other way, since (3 + 1) % 4 is 0.
        if (aiTargetRot != 0) {
            if (aiTargetRot <= 2) {
                aiTargetRot--;
                target.rotate(false);
                return;
            }
            aiTargetRot = (aiTargetRot + 1) % 4;
            target.rotate(true);
            return;
        }
        if (aiTargetX < targetCol) {
            target.moveSteps(-1, 0);
            return;
        }
        if (aiTargetX > targetCol) {
            target.moveSteps(1, 0);
            return;
        }
        if (aiDropping) {
            dropTimer += scrollY;
            if (dropTimer >= dropDelay) {
                // The piece is dropped only when the sweep column is more than one column away
                // from the piece's column.
                if (getBeatRow() - targetCol > 1 || getBeatRow() - targetCol < -1) {
                    target.countDrop(true);
                }
            }
        }
    }

    public static final void planPlacement(Creature S) {
        int targetCol = S.col;
        int row = S.row + 1;
        if (row > 9) {
            row = 9;
        }
        int fromCol;
        int toCol;
        if (gameState == 5) {
            fromCol = columnIndex;
            toCol = 15;
        } else {
            fromCol = 0;
            toCol = 15;
        }
        // Narrows the range to the run of empty cells (color 10) on the row below the piece. With
        // fewer than two columns there is no plan, and the previous targets stay.
        if (row >= 0) {
            int i3;
            for (i3 = targetCol; i3 <= 15 && boardCells[i3 + row * 16].color == 10; i3++) {
            }
            toCol = i3 - 1;
            int i4;
            for (i4 = targetCol; i4 >= fromCol && boardCells[i4 + row * 16].color == 10; i4--) {
            }
            fromCol = i4 + 1;
            if (toCol <= fromCol) {
                return;
            }
        }
        for (int i3 = 0; i3 < 160; i3++) {
            boardCopy[i3] = boardCells[i3].color;
        }
        for (int i3 = 0; i3 < 16; i3++) {
            int i4;
            for (i4 = 0; i4 < 10 && boardCopy[i3 + i4 * 16] == 10; i4++) {
            }
            // Counts the empty cells from row 0 down. For example, rows 0..6 empty and row 7
            // filled gives 6; a filled row 0 gives -1; an all-empty column gives 9.
            colorCache[i3] = i4 - 1;
        }

        evaluateColumns(fromCol, toCol, S);

        aiTargetX = aiBestX;
        aiTargetRot = aiBestRot;
        aiMoving = true;
        aiDropping = true;
    }

    private static void evaluateColumns(int fromCol, int toCol, Creature creature) {
        for (int i3 = fromCol; i3 <= toCol; i3++) {
            for (int i4 = 0; i4 < 4; i4++) {
                int i5 = 0;
                int i6 = 0;
                // Each segment is placed at this column and rotation. A segment falling outside
                // columns 0..15, or into a full column, rejects the candidate with score 0.
                for (int i7 = 0; i7 < 4; i7++) {
                    int[] cand = candidateTemp;
                    int i8 = creature.segments[i7].getCol() + i3;
                    cand[i7 * 3 + 0] = i8;
                    int i9 = i8;
                    candidateTemp[i7 * 3 + 1] = creature.segments[i7].getRow() + creature.row;
                    candidateTemp[i7 * 3 + 2] = creature.segments[i7].color;
                    if (i9 < 0 || i9 > 15 || colorCache[i9] < 0) {
                        i6 = 1;
                        break;
                    }
                    // Sorts the segments by row, lowest on screen first, so a lower segment takes
                    // the deeper landing slot of its column before one above it.
                    for (int i10 = 0; i10 < i7; i10++) {
                        if (candidateTemp[i7 * 3 + 1] > candidateTemp[i10 * 3 + 1]) {
                            int i11 = candidateTemp[i7 * 3 + 0];
                            candidateTemp[i7 * 3 + 0] = candidateTemp[i10 * 3 + 0];
                            candidateTemp[i10 * 3 + 0] = i11;
                            int i12 = candidateTemp[i7 * 3 + 1];
                            candidateTemp[i7 * 3 + 1] = candidateTemp[i10 * 3 + 1];
                            candidateTemp[i10 * 3 + 1] = i12;
                            int i13 = candidateTemp[i7 * 3 + 2];
                            candidateTemp[i7 * 3 + 2] = candidateTemp[i10 * 3 + 2];
                            candidateTemp[i10 * 3 + 2] = i13;
                        }
                    }
                }
                if (i6 == 0) {
                    for (int i7 = 0; i7 < 4; i7++) {
                        int i8 = candidateTemp[i7 * 3 + 0];
                        int[] cand = candidateTemp;
                        int i9 = colorCache[i8];
                        cand[i7 * 3 + 1] = i9;
                        int i10 = i9;
                        colorCache[i8]--;
                        if (colorCache[i8] >= 0) {
                            boardCopy[i8 + i10 * 16] = candidateTemp[i7 * 3 + 2];
                        }
                    }
                    i5 = 0;
                    i5 += scorePlacement(fromCol, toCol);
                    // Undoes the trial drop so every candidate is scored against the same
                    // boardCopy and colorCache.
                    for (int i7 = 0; i7 < 4; i7++) {
                        int i8 = candidateTemp[i7 * 3 + 0];
                        int i9 = candidateTemp[i7 * 3 + 1];
                        colorCache[i8]++;
                        if (i9 >= 0) {
                            boardCopy[i8 + i9 * 16] = 10;
                        }
                    }
                }
                // candidateScores holds 16 columns × 4 rotations × 3 ints (column, rotation,
                // score), which is 192 entries.
                int i7 = (i3 * 4 + i4) * 3;
                candidateScores[i7 + 0] = i3;
                candidateScores[i7 + 1] = i4;
                candidateScores[i7 + 2] = i5;
                // Four rotate(false) calls per column bring the piece back to its starting
                // orientation. The stored rotation count is therefore the number of rotate(false)
                // steps runAi must apply.
                creature.rotate(false);
            }
        }
        int i3 = 0;
        for (int i4 = fromCol * 4; i4 < (toCol + 1) * 4; i4++) {
            // With >=, ties go to the later candidate: the higher rotation, then the column
            // further right.
            if (candidateScores[i4 * 3 + 2] >= candidateScores[i3 * 3 + 2]) {
                i3 = i4;
            }
        }
        // In state 5 the choice is sometimes moved to a neighbouring rotation in the same column.
        // This happens when the index, taken modulo the level value, matches a random draw. The
        // level value must not be zero.
        if (gameState == 5) {
            short s1 = blockRot[31 + blockOffset * 7];
            if (i3 % s1 == nextRandom(s1)) {
                if (i3 % 4 < 2) {
                    i3++;
                } else {
                    i3--;
                }
            }
        }
        aiBestX = candidateScores[i3 * 3 + 0];
        aiBestRot = candidateScores[i3 * 3 + 1];
    }

    /**
     * For each landed segment, a same-coloured neighbour above or below scores 1. Together with a
     * same-coloured side neighbour it scores 6, or 16 when the diagonal also matches and completes
     * a 2×2 square. Side neighbours alone score 1 each. The landing row is added, so deeper
     * placements win ties.
     */
    private static int scorePlacement(int fromCol, int toCol) {
        int score = 0;
        for (int i4 = 0; i4 < 4; i4++) {
            int i5;
            // A segment left without a landing row (-1) gives a negative index and is skipped.
            if ((i5 = candidateTemp[i4 * 3 + 0] + candidateTemp[i4 * 3 + 1] * 16) >= 0) {
                int i6 = (candidateTemp[i4 * 3 + 1] > 0 && boardCopy[i5] == boardCopy[i5 - 16]) ? 1 : 0;
                int i7 = (candidateTemp[i4 * 3 + 0] > fromCol && boardCopy[i5] == boardCopy[i5 - 1]) ? 1 : 0;
                int i8 = (candidateTemp[i4 * 3 + 1] < 9 && boardCopy[i5] == boardCopy[i5 + 16]) ? 1 : 0;
                int i9 = (candidateTemp[i4 * 3 + 0] < toCol && boardCopy[i5] == boardCopy[i5 + 1]) ? 1 : 0;
                if (i6 != 0) {
                    if (i7 != 0) {
                        if (boardCopy[i5] == boardCopy[i5 - 16 - 1]) {
                            score += 16;
                        } else {
                            score += 6;
                        }
                    } else {
                        score++;
                    }
                    if (i9 != 0) {
                        if (boardCopy[i5] == boardCopy[i5 - 16 + 1]) {
                            score += 16;
                        } else {
                            score += 6;
                        }
                    } else {
                        score++;
                    }
                } else {
                    if (i7 != 0) {
                        score++;
                    }
                    if (i9 != 0) {
                        score++;
                    }
                }
                if (i8 != 0) {
                    if (i7 != 0) {
                        if (boardCopy[i5] == boardCopy[i5 + 16 - 1]) {
                            score += 16;
                        } else {
                            score += 6;
                        }
                    } else {
                        score++;
                    }
                    if (i9 != 0) {
                        if (boardCopy[i5] == boardCopy[i5 + 16 + 1]) {
                            score += 16;
                        } else {
                            score += 6;
                        }
                    } else {
                        score++;
                    }
                } else {
                    if (i7 != 0) {
                        score++;
                    }
                    if (i9 != 0) {
                        score++;
                    }
                }
                score += candidateTemp[i4 * 3 + 1];
            }
        }
        return score;
    }

    /**
     * Reset beat tracking state and allow input.
     */
    private static void resetBeat() {
        needsReset = false;
        beatColumn = -1;
        bonusMarker = -1;
        beatCounter = 0;
        beatProgress = 0;
        beatScore = 0;
        lastBeatClock = clock;
        keyboardEnabled = true;
    }

    private static void startBeat() {
        beatProgress = 0;
        beatScore = 0;
        lastBeatClock = clock;
        needsReset = true;
    }

    private static int getBeatProgress() {
        return beatProgress >> 8;
    }

    private static int getBeatRow() {
        return (beatProgress >> 8) / 7;
    }

    private static long getTempoRatio() {
        long l1 = beatPeriod / 8L;
        // Returns a digit 0..9: the tenth reached within the current eighth of beatPeriod.
        // beatPeriod must be at least 8, or l1 is zero.
        return (clock - lastTapTime) * 10L / l1 % 10L;
    }

    private static void startTiming(int bpm, long time) {
        beatPeriod = 960000 / bpm;
        lastTapTime = time;
        beatCounter = 0;
    }

    private static void updateBeat() {
        if (!needsReset) {
            return;
        }
        // 28672 is 112 << 8, so beatProgress reaches 112 whole units (16 columns of 7) exactly
        // when one beatPeriod has passed. At bpm 120, beatPeriod is 8000 clock units.
        beatProgress = (int) (28672L * (clock - lastBeatClock) / beatPeriod);
        keyboardEnabled = false;
        if (beatProgress >> 8 >= 112) {
            if (colIndex - baseX >= 10) {
                bonusMarker = 0;
            }
            GameScreen.addScore(GameScreen.beatScore);
            // Advancing by one period instead of jumping to clock keeps the overshoot. The
            // recomputed progress then starts the new sweep part-way rather than at zero.
            lastBeatClock += beatPeriod;
            beatProgress = (int) (28672L * (clock - lastBeatClock) / beatPeriod);
            GameScreen.beatScore = 0;
            if (colIndex - baseX > bestLines && blinkTimer == 0) {
                bestLines = colIndex - baseX;
            }
            baseX = colIndex;
            keyboardEnabled = true;
        }
        int i1 = (beatProgress >> 8) / 7 % 16;
        // Catches up over every column passed since the last frame, so each of the 16 columns is
        // resolved once per sweep even when a frame skips several. beatColumn starts at -1 after
        // resetBeat, so column 0 is included.
        while (i1 != GameScreen.beatColumn) {
            GameScreen.beatColumn = (GameScreen.beatColumn + 1) % 16;
            int columnValue = resolveColumn(GameScreen.beatColumn);
            GameScreen.beatScore += columnValue;
            if (GameScreen.gameState != 0) {
                GameScreen.colIndex += columnValue;
            }
        }
    }

    private static void drawLinkMenu() {
        // Draws the download link menu and, when no confirmation is open, a blinking prompt
        sprites[39].selectImage(0);
        if (backgroundImage == null) {
            backgroundImage = GameScreen.loadImage(31354, true);
        }
        // Only entries 0..2 have their own images (slots 3..5). They are loaded when shown and
        // released when the selection moves.
        if (frameRate < 3 && sprites[36].images[3 + frameRate] == null) {
            GameScreen.loadSpriteImages(36, 3 + frameRate);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 130, 130);
        if (frameRate == 3) {
            graphics.drawImage(backgroundImage, 65, 3, 17);
        }
        sprites[36].drawAnimated(52 + frameRate, 1, 65, 65, true);
        sprites[39].selectImage(0);
        drawStringById(165 + frameRate, 0, frameRate < 3 ? 100 : 50, 0);
        // getAppProperty gives null for a missing property, so an entry is offered only when its
        // URL is present and longer than one character.
        if (!soundReady && (serverUrls[frameRate] != null) && (serverUrls[frameRate].length() > 1)) {
            // Blinks: shown for 5 of every 10 ticks.
            if ((blinkTicks++) % 10 >= 5) {
                graphics.setColor(16711680);
                int i1 = (frameRate == 3) ? 33 : 0;
                graphics.fillRect(27, 60 + i1, 76, 19);
                drawStringById(frameRate < 3 ? 171 : 169, 0, 62 + i1, 0);
            }
        }
    }

    private static void updateLinkMenu() {
        // Handles navigation in the download link menu and the confirmation before opening a link
        if (soundReady) {
            drawFadeBars(50);
            sprites[39].selectImage(1);
            drawStringById(170, 0, 50, 0);
            drawChoice(8, 7, 81);
            if (isKeyPressed(327712)) {
                soundReady = false;
                backgroundImage = null;
                // Music is stopped and the session reset before the platform request, so the game
                // is already on screen 6 if the request fails or the application is left.
                GameScreen.stopMusic();
                Thread.yield();
                GameScreen.resetSession();
                setScreen(6);
                try {
                    LuminesMIDlet.instance.platformRequest(serverUrls[frameRate]);
                } catch (Exception ex) {
                    // do nothing
                }
            } else if (isKeyPressed(131072)) {
                soundReady = false;
            }
            return;
        }
        if (isKeyPressed(4112)) {
            // Navigate up
            if (frameRate < 3) {
                sprites[36].setImage(3 + frameRate, null);
            }
            // Adding 4 before the modulo wraps entry 0 to entry 3.
            frameRate = (frameRate + 4 - 1) % 4;

        } else if (isKeyPressed(0x2040)) {

            // Navigate down
            if (frameRate < 3) {
                sprites[36].setImage(3 + frameRate, null);
            }
            frameRate = (frameRate + 1) % 4;
        } else if (isKeyPressed(262144)) {
            if (frameRate < 3) {
                sprites[36].setImage(3 + frameRate, null);
            }
            delayCounter = 10;
            GameScreen.cursorPos[10] = 0;
            GameScreen.setScreen(2);
        }
        drawLinkMenu();
        if (isKeyPressed(196640) && (serverUrls[frameRate] != null) && (GameScreen.serverUrls[frameRate].length() > 1)) {
            backgroundImage = null;
            try {
                GameScreen.soundReady = true;
            } catch (Exception ex) {
                ;
            }
        }
        sprites[36].drawAnimFrame(56, 0, 65, 65, true);
        if (serverUrls[frameRate] != null && (serverUrls[frameRate].length() > 1)) {
            sprites[36].drawAnimFrame(57, 0, 65, 65, true);
        }
        return;
    }

}
