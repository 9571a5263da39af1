import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {

    public static boolean running = true;
    public static boolean paused = false;
    public static long elapsedTime = 0L;
    private static boolean initialized;
    private static long clock;
    public static long elapsedTime2;
    public static Graphics graphics;
    public static int screen = 0;
    private static int lastSceneId;
    private static int nextScreen;
    public static int animFrame2;
    public static boolean introDone = false;
    private static int viewStart = 0;
    private static int viewSize = 4;
    public static boolean busy;
    private static int lastMenu;
    private static int gridSize;
    private static int difficulty;
    private static short[] animData;
    private static short[] cellFlags;
    private static short[] colY;
    private static short[] blockX2;
    private static short[] blockY2;
    private static short[] blockRot;
    private static short[] blockLen;
    private static byte[][] bitmapData = new byte[20][];
    public static SpriteSheet[] sprites;
    public static Image[] images;
    private static int maxUnlocked;
    private static int bestLevel;
    private static int pendingAction;
    private static boolean confirmed;
    public static int currentLevel;
    public static int dataOffset;
    public static int difficulty2 = 1;
    public static int level;
    public static int linesCleared;
    public static int blockOffset;
    public static int bonusIndex;
    public static int maxCol;
    public static int lives;
    public static int pendingSelection = -1;
    public static boolean animating;
    private static boolean musicFlag = false;
    private static int menuScroll;
    private static int delayCounter = 0;
    private static int prevState;
    private static int[] depthStack = new int[11];
    public static int gameState;
    private static int anim1;
    private static int menuState;
    private static int flashTimer;
    private static boolean gameOver;
    private static boolean inputLocked2;
    private static int maxRetries = 2;
    private static boolean clearBackground;
    private static boolean bonusPending;
    private static int bonusCount;
    private static int inputHoldTicks;
    private static long levelElapsed;
    private static long checkpointElapsed;
    private static long lastInputTime;
    public static int scrollY;
    private static int costLimit;
    private static int bestLines;
    private static int baseY;
    private static int colIndex;
    private static int displayProgress;
    private static boolean blinkOn;
    private static boolean showHint;
    private static int flashStep = 0;
    private static int choice;
    private static boolean flashing;
    private static String[] strings;
    private static boolean bonusEnabled;
    private static String statusText;
    private static int cursor;
    private static int bestScore;
    private static int bestRank = -1;
    private static int hoverIndex = -1;
    public static int currentRow;
    private static int coins;
    private static int blockX;
    private static int blockY;
    private static int ghostY;
    private static int levelY;
    private static int cellScore;
    static int animIndex = 0;
    private static int lineHeight;
    private static boolean keyboardEnabled;

    private static void drawStartScreen() {
        sprites[36].stepSequence(16, 0, 65, 65, false);
        sprites[36].stepSequence(14, 0, 4, 27, false);
        sprites[39].selectImage(0);
        drawLines(new StringBuffer().append(strings[3]).append(" (").append(strings[42 + difficulty]).append(")").toString(), 0, 30, 0);
        sprites[37].advanceTimed(0 + bestRank * 2, 1, 65, 115, true);
        drawLines(statusText, 0, 125, 0);
        sprites[39].selectImage(1);
        // confirmPrompt returns true while waiting, so this runs once, on the frame a key answers
        // it. Confirming resets cursor to 0, any other answer advances it.
        if (!GameScreen.confirmPrompt(2)) {
            if (confirmed) {
                cursor = 0;
            } else {
                cursor++;
            }

            setSaveByte(11, cursor);
            bonusPending = !confirmed;
            setScreen(20);
        }

    }

    private static void advancePhase() {
        ++level;
        // Values below 1 only count up, so a negative start works as a delay of that many calls.
        if (level < 1) return;
        if (level == 1) {
            GameScreen.advanceLevel();
            return;
        }
        // Steps 2 to 9 load one asset group per call (loadStageImages cases 1 to 8), and the bar
        // shows level - 1 of 7. Example: level 5 fills 130 * 4 / 7 = 74 pixels.
        if (level <= 9) {
            loadStageImages(currentLevel);
            String s = null;
            // s stays null for gameState 5 with a nonzero blockOffset and a negative bonusIndex;
            // drawProgressScreen then puts the second line at y 74.
            if (blockOffset == 0 || gameState == 5 && bonusIndex >= 0 || gameState == 0) {
                s = strings[94];
            } else if (gameState != 5) {
                s = strings[95];
            }
            int i = -1;
            if (pendingSelection == 71 || pendingSelection == 75) {
                i = 144;
            } else if (pendingSelection == 72) {
                i = 145;
            }
            drawProgressScreen(level - 1, 7, s, pendingSelection, i);
            return;
        }
        if (level <= 10) {
            if (flashTimer > 1) {
                flashTimer = 1;
                initRound();
            } else {
                advanceTurn();
            }
            pendingSelection = -1;
            // Screen 21 with a 120 timer is taken for gameState 0, for gameState 6 while anim1 is
            // 0 and cursor is under 2, and for some gameState 5 cases at blockOffset 0; every
            // other case goes to screen 11.
            if (gameState != 0 && (gameState != 6 || anim1 != 0 || cursor >= 2)
                    && (gameState != 5 || blockOffset != 0 || (bonusIndex < 0 || bonusPending) && (bonusIndex != -1 || cursor >= 2))) {
                setScreen(11);
            } else {
                startTiming(120, clock);
                setScreen(21);
            }
            menuScroll = 0;
        }
    }

    private static void runLevelSelect() {
        sprites[36].stepSequence(16, 0, 65, 65, false);
        sprites[39].selectImage(0);
        drawBars(100, 0);
        drawChoice(-1, 14, 123);
        drawStringById(138, 0, 8, 0);
        if (blockOffset < bestLevel - 1) {
            sprites[36].advanceTimed(8, 1, 65, 22, true);
        }
        if (blockOffset > maxUnlocked + 0) {
            sprites[36].advanceTimed(9, 1, 65, 92, true);
        }
        SpriteSheet.setClipRect(0, 27, 130, 87);
        int i = -2;
        do {
            if (i > 2) break;
            // Only levels from maxUnlocked to bestLevel - 1 are listed; the arrows above show
            // whether a move is possible each way.
            if (blockOffset + i >= maxUnlocked && blockOffset + i < bestLevel) {
                drawRowHighlight(blockOffset + i, pendingAction - 40 * i - 18);
            }
            ++i;
        } while (true);
        if (pendingAction > 0) {
            pendingAction -= 10;
            return;
        }
        if (pendingAction < 0) {
            pendingAction += 10;
            return;
        }
        // Scrolling: a move sets pendingAction to 40 or -40 and each call eases it 10 toward 0, so
        // a scroll lasts 4 frames and keys are read only once it reaches 0.
        if (isKeyHeld(33024)) {
            if (blockOffset > maxUnlocked + 0) {
                --blockOffset;
                pendingAction = 40;
                return;
            }
        } else if (isKeyHeld(16388)) {
            if (blockOffset < bestLevel - 1) {
                // Row offset is pendingAction - 40 * i, so with -40 the row that was centred (now
                // i = -1) is drawn at 0 and then slides away.
                ++blockOffset;
                pendingAction = -40;
                return;
            }
        } else if (isKeyPressed(0x50020)) {
            if (hoverIndex >= 0) {
                setScreen(12);
                return;
            }

            setScreen(2);
        }
    }

    private static void runStageSelect() {
        if (pendingAction > 0) {
            pendingAction -= 10;
        } else if (pendingAction < 0) {
            pendingAction += 10;
        } else {
            if (isKeyPressed(0x50020)) {
                inputLocked2 = true;
                currentLevel = blockOffset;
                // Save ints take 4 bytes per stage from offset 83; puzzle scores use offset 203.
                bestScore = getSaveInt(83 + currentLevel * 4);
                gameState = 3;
                difficulty = 1;
                GameScreen.loadLayout(difficulty);
                setScreen(3);
                // pendingSelection is a string id; strings 71 onward name the stages and
                // drawProgressScreen prints it.
                pendingSelection = 71 + currentLevel;
            } else if (isKeyPressed(0x20000)) {
                setScreen(2);
            } else if (isKeyHeld(33024)) {
                if (blockOffset > 0) {
                    --blockOffset;
                    pendingAction = 40;
                }
            } else if (isKeyHeld(16388) && blockOffset < difficulty2 - 1 && blockOffset < 7) {
                ++blockOffset;
                pendingAction = -40;
            }
            // A true result unlocks all 8 stages.
            if (GameScreen.updateMenuCursor()) difficulty2 = 8;
        }
        sprites[36].stepSequence(16, 0, 65, 65, false);
        sprites[36].stepSequence(0, 0, 4, 27, false);
        sprites[39].selectImage(0);
        drawLines(strings[48], 20, 30, 0);
        if (blockOffset < difficulty2 - 1) {
            sprites[36].advanceTimed(8, 1, 65, 40, true);
        }
        if (blockOffset > 0) {
            sprites[36].advanceTimed(9, 1, 65, 110, true);
        }
        SpriteSheet.setClipRect(0, 45, 130, 105);
        int i = -2;
        do {
            if (i > 2) break;
            if (blockOffset + i < difficulty2) {
                drawRowHighlight(blockOffset + i, pendingAction - 40 * i);
            }
            ++i;
        } while (true);
        SpriteSheet.resetClip();
        sprites[39].selectImage(1);
        drawChoice(13, 11, 123);
    }

    private static void drawRowHighlight(int i, int j) {
        // Only rows 0 to 7 exist; other indices draw nothing.
        if (i < 8 && i >= 0) {
            // An offset of 0 means the row has settled at the centre; its frame then blinks,
            // switching colours every 3 frames.
            if (j == 0) {
                int k;
                int l;
                if (animFrame2 % 6 < 3) {
                    k = 4718079;
                    l = 51927;
                } else {
                    k = 16494429;
                    l = 15366656;
                }
                graphics.setColor(l);
                graphics.drawRect(27, 67 + j - 2, 79, 18);
                graphics.setColor(k);
                graphics.drawRect(28, 67 + j - 1, 77, 16);
            } else {
                graphics.setColor(3355443);
                graphics.drawRect(27, 67 + j - 2, 79, 18);
                graphics.setColor(4473924);
                graphics.drawRect(28, 67 + j - 1, 77, 16);
            }
            sprites[36].stepSequence(38 + i, 0, 29, 67 + j, false);
        }
    }

    private static void runPuzzleMenu() {
        GameScreen.advanceTick(bonusEnabled);
        if (pendingAction > 0) {
            pendingAction -= 10;
        } else if (pendingAction < 0) {
            pendingAction += 10;
        } else if (animating) {
            // Unlock animation: at frame 10 the list steps down one entry, from frame 20 sprite 27
            // is drawn over three columns, and at frame 30 maxCol catches up to the new entry. It
            // is cancelled early if maxCol is already past bonusIndex.
            if (animFrame2 < 10 && maxCol > bonusIndex) {
                animating = false;
            } else if (animFrame2 == 30) {
                animating = false;
                maxCol = bonusIndex;
            } else if (animFrame2 == 10) {
                ++bonusIndex;
                if (bonusIndex < 12) pendingAction = -40;
            }
        } else {
            if (isKeyPressed(0x50020)) {
                inputLocked2 = true;
                if (bonusIndex % 3 == 2) {
                    GameScreen.initStage();
                    blockOffset = bonusIndex / 3;
                    gameState = 5;
                } else {
                    blockOffset = bonusIndex / 3 * 2 + bonusIndex % 3;
                    // One below the chosen id; the default branch of advanceLevel advances it by
                    // one, modulo gridSize.
                    currentLevel = blockOffset - 1;
                    currentRow = findNodeIndex(blockOffset) - 1;
                    coins = 0;
                }
                GameScreen.resetRound();
                lives = -1;
                GameScreen.setScreen(7);
                // Remembers the menu position per difficulty; maxCol is kept at 16 + difficulty.
                setSaveByte(13 + difficulty, bonusIndex);
                bestScore = getSaveInt(203 + blockOffset * 4);
            } else if (!animating && isKeyPressed(0x20000)) {
                GameScreen.setScreen(2);
                setSaveByte(13 + difficulty, bonusIndex);
            } else if (isKeyHeld(33024)) {
                if (bonusIndex > 0) {
                    --bonusIndex;
                    pendingAction = 40;
                }
            } else if (isKeyHeld(16388) && bonusIndex < maxCol && bonusIndex < 11) {
                ++bonusIndex;
                pendingAction = -40;
            }
            if (GameScreen.updateMenuCursor()) {
                maxCol = 11;
                setSaveByte(16 + difficulty, maxCol);
            }
        }
        sprites[36].stepSequence(16, 0, 65, 65, false);
        sprites[39].selectImage(0);
        drawLines(new StringBuffer().append(strings[45]).append(" (").append(strings[42 + difficulty]).append(")").toString(), 0, 125, 0);
        sprites[39].selectImage(1);
        SpriteSheet.setClipRect(0, 30, 130, 112);
        int i = -2;
        do {
            if (i > 2) break;
            drawEntry(bonusIndex + i, pendingAction - 40 * i);
            ++i;
        } while (true);
        if (animating && animFrame2 >= 20) {
            int j = -1;
            do {
                if (j > 1) break;
                sprites[34].stepSequence(27, animFrame2 - 20, 60 + j * 40, 88, false);
                ++j;
            } while (true);
        }
        SpriteSheet.resetClip();
        graphics.setClip(0, 0, 130, 130);
        if (!animating && screen != 7) {
            drawChoice(animating ? -1 : 13, 11, 118);
        }
    }

    private static void drawEntry(int index, int yOffset) {
        if (index >= 12 || index < 0) return;

        // Maps a menu index to a level id, skipping every third entry, which is a bonus stage.
        // Example: index 4 gives 4 / 3 * 2 + 1 = 3; indices 2, 5, 8 and 11 are bonus entries 0 to
        // 3.
        int j1 = index / 3 * 2 + index % 3;
        
        if (yOffset == 0) {
            int frameColor = animFrame2 % 6 < 3 ? 4718079 : 16494429;
            int borderColor = animFrame2 % 6 < 3 ? 51927 : 15366656;
            graphics.setColor(borderColor);
            graphics.drawRect(23, 80 + yOffset - 2, 79, 18);
            graphics.setColor(frameColor);
            graphics.drawRect(24, 80 + yOffset - 1, 77, 16);
        } else {
            graphics.setColor(0x333333);
            graphics.drawRect(23, 80 + yOffset - 2, 79, 18);
            graphics.setColor(0x444444);
            graphics.drawRect(24, 80 + yOffset - 1, 77, 16);
        }
        
        if (index > maxCol) {
            graphics.setColor(0x666666);
            graphics.fillRect(25, 80 + yOffset, 76, 15);
            sprites[36].stepSequence(18, 0, 25, 80 + yOffset, false);
        } else if (index % 3 == 2) {
            sprites[36].stepSequence(47 + index / 3, 0, 25, 80 + yOffset, false);
            // blockRot holds 7 shorts per bonus stage; this reads the field at 34, and
            // advanceLevel reads the one at 30 of the same record.
            sprites[37].advanceTimed(blockRot[34 + index / 3 * 7] * 2 + (yOffset == 0 ? 0 : 1), 1, 117, 80 + 10 + yOffset, true);
        } else {
            sprites[36].stepSequence(38 + j1, 0, 25, 80 + yOffset, false);
        }
        
        if (index % 3 == 2) {
            sprites[36].stepSequence(34 + index / 3, 0, 23, 100 + yOffset, false);
        } else {
            sprites[36].stepSequence(25 + j1, 0, 23, 100 + yOffset, false);
            int k1 = animFrame2 % 20;
            int firstIdx = findNodeIndex(j1);
            int last = findNodeIndex(j1 + 1);
            int count = last - firstIdx;

            // Draws one icon per entry of group j1 from right to left, 11 pixels apart, and stops
            // at the entry flagged as the group end.
            for (int k = count - 1; k >= 0; --k) {
                // Save bytes hold 20 slots per difficulty, starting at 19.
                int idx = getSaveByte(19 + difficulty * 20 + firstIdx);
                sprites[36].stepSequence(20 + idx, k1, 115 - k * 11, 98 + yOffset, true);
                if (cellFlags[firstIdx * 19 + 2] == 1) {
                    break;
                }
                ++firstIdx;
            }
        }
    }

    // Skips i entries that end a group and returns the index after the last one
    private static int findNodeIndex(int i) {
        int j = 0;
        while (i != 0) {
            if (cellFlags[j * 19 + 2] == 1) --i;
            ++j;
        }
        return j;
    }

    /**
     * Returns true while no key is pressed and sets menuState to 4 for that time; either key
     * clears menuState and returns false, with confirmed true only for mask 0x50020.
     */
    private static boolean confirmPrompt(int i) {
        sprites[39].selectImage(1);
        GameScreen.drawProgressScreen(0, 1, strings[i], 0, screen == 23 ? 0 : -1);
        drawChoice(8, 7, 83);
        confirmed = false;
        if (isKeyPressed(0x50020)) {
            confirmed = true;
        } else if (!isKeyPressed(0x20000)) {
            GameScreen.menuState = 4;
            return true;
        }
        GameScreen.menuState = 0;
        return false;
    }

    /**
     * Three bands centred on y 65: black i tall, white i - 6, grey i - 8. Example: i = 130 gives
     * white from y 3 and grey from y 4.
     */
    public static final void drawFadeBars(int i) {
        graphics.setClip(0, 0, 130, 130);
        graphics.setColor(0);
        graphics.fillRect(0, (130 - i) / 2 + 0, 130, i);
        i -= 6;
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, (130 - i) / 2 + 0, 130, i);
        i -= 2;
        graphics.setColor(0xC0C0C0);
        graphics.fillRect(0, (130 - i) / 2 + 0, 130, i);
    }

    private static void runStatsScreen() {
        sprites[39].selectImage(0);
        drawBars(-20, 0);
        drawStats(5);
        drawFadeBars(130);
        graphics.setColor(7039339);
        graphics.fillRect(10, 20, 110, 10);
        graphics.fillRect(10, 70, 110, 10);
        graphics.fillRect(10, 100, 110, 10);
        graphics.setColor(0);
        graphics.drawRect(10, 20, 110, 80);
        graphics.drawRect(10, 30, 110, 80);
        graphics.drawRect(10, 70, 110, 10);
        drawStringById(17, 0, 23, 0);
        drawStringById(135, 0, 73, 0);
        drawStringById(24, 18, 103, 0);
        sprites[39].selectImage(1);
        drawStringById(18, 18, 36, 0);
        drawStringById(19, 18, 44, 0);
        drawStringById(23, 18, 52, 0);
        drawStringById(20, 18, 60, 0);
        sprites[36].advanceTimed(20 + ghostY, 1, 18, 88, true);
        GameScreen.drawNumberProportional(colIndex, 112, 36, true, 27);
        // Elapsed milliseconds turned into whole seconds.
        GameScreen.drawTime((int) ((levelElapsed - checkpointElapsed) / 1000L), 112, 44, 27);
        // drawNumberProportional returns the left x of what it drew, so the glyph and bestLines
        // are chained leftward from the score.
        int j = GameScreen.drawNumberProportional(cellScore, 112, 52, false, 7);
        j -= 2;
        sprites[22].stepSequence(5, 0, j, 52, false);
        j -= 6;
        GameScreen.drawNumberProportional(bestLines, j, 52, true, 27);
        // Shows what is left of coins after blockX, blockY and bestLines * cellScore are taken
        // out.
        GameScreen.drawNumberProportional(coins - blockX - blockY - bestLines * cellScore, 112, 60, true, 27);
        GameScreen.drawNumberProportional(blockY, 112, 88, true, 27);
        GameScreen.drawNumberProportional(coins - blockX, 112, 103, true, 27);
        sprites[39].selectImage(0);
    }

    public static final void drawProgressScreen(int i, int j, String s, int k, int l) {
        sprites[39].selectImage(1);
        graphics.setClip(0, 0, 130, 130);
        graphics.setColor(0);
        graphics.fillRect(0, 56, 130, 3);
        graphics.fillRect(0, 96, 130, 3);
        graphics.setColor(0xFFFFFF);
        graphics.drawLine(0, 59, 130, 59);
        graphics.drawLine(0, 95, 130, 95);
        graphics.setColor(0xC0C0C0);
        graphics.fillRect(0, 60, 130, 35);
        graphics.setColor(0xFFCC00);
        // The fill is i / j of the width, so j must not be 0.
        graphics.fillRect(0, 60, 130 * i / j, 35);
        int i1;
        if (k == -1) {
            i1 = 74;
        } else if (l == -1) {
            i1 = 70;
        } else {
            i1 = 64;
        }
        drawLines(s, 0, i1, 0);
        if (s == null) {
            i1 = 74;
        } else if (l == -1) {
            i1 = 80;
        } else {
            i1 = 71;
        }
        if (k == 98) {
            // Adds blockOffset + 1 so the number shown starts at 1.
            drawLines(new StringBuffer().append(strings[98]).append(" ").append(blockOffset + 1).toString(), 0, i1, 0);
        } else {
            drawStringById(k, 0, i1, 0);
        }
        if (l != -1) {
            drawStringById(l, 0, 78, 0);
        }
    }

    public static final void advanceLevel() {
        if (gameState == 3 || gameState == 4 || gameState == 6 || gameState == 7) {
            // Setting level to 9 makes the next advancePhase call go straight to step 10, so no
            // assets are loaded again.
            if (blockOffset > 0) level = 9;
        } else {
            // Keep the old id before releaseImages, which sets currentLevel to -1; random mode
            // compares against it so the same level is never picked twice in a row.
            int i = currentLevel;
            releaseImages();
            if (gameState == 2) {
                do {
                    currentLevel = GameScreen.nextRandom(difficulty2);
                } while (i == currentLevel);
                pendingSelection = 71 + currentLevel;
            } else if (gameState == 5) {
                flashTimer = 2;
                currentLevel = blockRot[30 + blockOffset * 7];
                if (bonusIndex >= 0) pendingSelection = 98;
                else if (blockOffset > 0) pendingSelection = 96;
            } else {
                currentLevel = musicFlag ? 0 : (i + 1) % gridSize;
                pendingSelection = 71 + currentLevel;
                musicFlag = false;
            }
        }
        saveCheckpoint();
    }

    private static void loadSpriteImages(int i, int j) {
        // images is shared by image id across sheets, so an image is loaded once; a failed load
        // leaves null and is retried on the next call.
        int k = sprites[i].spriteCount;
        Image[] aimage = new Image[k];
        for (int l = 0; l < k; ++l) {
            if (j == -1 || j == l) {
                if (images[sprites[i].imageIds[l]] == null) {
                    images[sprites[i].imageIds[l]] = loadImage(sprites[i].imageIds[l], false);
                }
                aimage[l] = images[sprites[i].imageIds[l]];
            }
        }
        // With one slot asked for and images already set, only that slot is replaced; otherwise
        // the whole array is set, leaving unloaded slots null.
        if (j >= 0 && sprites[i].images != null) {
            sprites[i].setImage(j, aimage[j]);
        } else {
            sprites[i].setImages(aimage);
        }
    }

    public static final void loadStageImages(int i) {
        int j;
        switch (j = level - 1) {
            case 1: {
                sprites[36].setImage(1, null);
                sprites[36].setImage(2, null);
                // colY holds 20 shorts per level; cases 4 and 5 read fields 4 and 1 of this
                // record.
                GameScreen.dataOffset = currentLevel * 20;
                break;
            }

            case 2: {
                if (clearBackground && gameState != 6) {
                    break;
                }
                loadSpriteImages(0 + i, -1);
                break;
            }

            case 3: {
                if (clearBackground && gameState != 6) {
                    i = 19;
                } else {
                    i += 11;
                }
                loadSpriteImages(i, -1);
                break;
            }

            case 4: {
                GameScreen.animIndex = 0;
                levelY = colY[dataOffset + 4];
                GameScreen.loadMusic(levelY);
                break;
            }

            case 5: {
                linesCleared = colY[dataOffset + 1];
                loadSpriteImages(35, linesCleared);
                sprites[35].selectImage(linesCleared);
                // This order matters: the first call fills only slot linesCleared when the sheet
                // has no images yet, and this second call then sets only the last slot on the
                // existing array.
                loadSpriteImages(35, sprites[35].spriteCount - 1);
                break;
            }

            case 6: {
                loadSpriteImages(22, -1);
                break;
            }

            case 7: {
                if (i < 9) {
                    loadSpriteImages(25 + i, -1);
                }
                break;
            }

            case 8: {
                if (gameState == 5) {
                    loadSpriteImages(24, -1);
                } else if (gameState == 4) {
                    loadSpriteImages(23, -1);
                }
                if (gameState >= 4) {
                    loadSpriteImages(38, -1);
                }
                sprites[34].clearTimers();
            }
        }
    }

    public static final void nextStage() {
        if (gameState == 1 || gameState == 2) {
            GameScreen.ensureStarted();
        }
        GameScreen.level = 0;
        GameScreen.resetRound();
        if (gameState != 0) {
            ++blockOffset;
            lives = -1;
            GameScreen.setScreen(7);
        }
    }

    public static final void releaseImages() {
        // -1 marks that nothing is loaded, so a second call does nothing.
        if (currentLevel == -1) return;
        GameScreen.resetRound();
        sprites[38].setImages((Image[]) null);
        sprites[22].setImages((Image[]) null);
        sprites[23].setImages((Image[]) null);
        sprites[24].setImages((Image[]) null);
        sprites[35].setImages((Image[]) null);
        if (currentLevel < 8) sprites[25 + currentLevel].setImages((Image[]) null);
        // Must use the same condition as case 3 of loadStageImages, so the sheet that was loaded
        // (19 or 11 + currentLevel) is the one released.
        sprites[clearBackground && gameState != 6 ? 19 : 11 + currentLevel].setImages((Image[]) null);
        sprites[0 + currentLevel].setImages((Image[]) null);
        currentLevel = -1;
    }

    private static Image loadImage(int i, boolean flag) {
        try {
            String s;
            if (flag) {
                // resource name packed as two characters in the id
                s = new StringBuffer().append("/").append((char) (i >> 8 & 0xFF)).append((char) (i & 0xFF)).toString();
            } else {
                // A null result on failure is returned, not thrown.
                s = new StringBuffer().append("/").append(strings[172 + i]).toString();
            }
            return Image.createImage(s);
        } catch (Exception ex) {
        }
        return null;
    }

    public static final void startGame() {
        GameScreen.advanceTick(bonusEnabled);
        // flashing makes this setup run once per round; drawResultScreen clears it again.
        if (!flashing && keyboardEnabled) {
            if (choice != 0) {
                GameScreen.resetRound();
                GameScreen.loadMusic(levelY);
            }
            // Music is started only when bonusEnabled is off.
            if (!bonusEnabled) {
                GameScreen.playMusic();
            }
            GameScreen.initialized = true;
            GameScreen.startBeat();
            flashing = true;
            lineHeight = 0;
            baseY = 0;
            GameScreen.animIndex = 0;
        }
        GameScreen.stepBoard();
        drawFrame2();
    }

    private static void drawResultScreen() {
        // Runs once when animFrame2 is 1. Timers are kept in gameStates 1 and 2 so their time adds
        // up across levels.
        if (GameScreen.animFrame2 == 1) {
            if (gameState != 1 && gameState != 2) {
                levelElapsed = 0L;
                checkpointElapsed = 0L;
            }
            GameScreen.requestRestart();
            startTiming(144, clock);
            sprites[38].clearTimers();
            sprites[37].clearTimers();
            if (gameState == 4) {
                sprites[21].clearTimers();
            } else {
                sprites[11 + currentLevel].clearTimers();
            }
        }
        GameScreen.advanceTick(false);
        // scrollY is used once per frame and reset to 0.
        int k = scrollY;
        scrollY = 0;
        boolean flag = false;
        if (gameState >= 4) {
            drawFrame2();
            sprites[38].advanceTimed(0, k, 65, 65, false);
            if (gameState == 5) {
                sprites[38].advanceTimed(2, k, 65, 65, true);
                graphics.setColor(15728640);
                graphics.fillRect(16, 93, 38, 14);
                graphics.setColor(29424);
                graphics.fillRect(74, 93, 38, 14);
                graphics.setColor(0);
                graphics.drawRect(16, 93, 38, 14);
                graphics.drawRect(74, 93, 38, 14);
                GameScreen.drawLines(statusText, 0, 99, -29);
                drawStringById(102, 0, 99, 29);
            }
            flag = sprites[38].advanceTimed(1, k, 65, 65, false);
        }
        // Below gameState 4 flag stays false and the screen ends at once; otherwise it lasts until
        // sequence 1 of sprite 38 ends.
        if (!flag) {
            flashing = false;
            if (flashTimer > 0) {
                flashTimer = 0;
                GameScreen.finishFlash();
            } else if (gameState != 1 && gameState != 2) {
                lastInputTime = clock;
                levelElapsed = 0L;
                checkpointElapsed = 0L;
            }
            GameScreen.applyLevelSettings();
            GameScreen.setScreen(4);
        }
        if (isKeyPressed(0x40000)) {
            GameScreen.ensureStarted();
            prevState = GameScreen.delayCounter;
            GameScreen.delayCounter = 3;
            GameScreen.depthStack[GameScreen.delayCounter] = 0;
            // Keeps the current screen so screen 5 can return to it, with delayCounter saved in
            // prevState.
            lastSceneId = screen;
            GameScreen.setScreen(5);
        }
    }
    
}
