import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import java.io.DataInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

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
    private static short[]   obstacleTypes;
    private static short[]   obstacleProgress;
    private static short[]   pageTextIds = new short[66];
    private static byte[][]  pageScripts = new byte[62][];
    private static boolean   turnActive = true;
    private static byte[]    activeScript;
    private static Creature  scriptPiece = new Creature();
    private static int       baseCost;
    private static int       baseX;
    private static boolean   animating2;
    private static int       pendingAnim = 0;
    private static int       animDelay = 0;
    private static boolean   boardDirty;
    private static boolean   patternCleared;
    private static boolean   boardVisible;
    private static boolean   chainActive;
    private static boolean   levelComplete;
    private static boolean   doubleSpeed;
    private static int       columnIndex;
    private static int       frames;
    public static Creature   leftPanel = new Creature();
    private static Creature  opponentPiece = new Creature();
    private static Cell[]    boardCells;
    private static int       comboFlash = 0;
    private static int       dragY = 0;
    private static int       hitCount;
    private static int       bottomHits;
    private static int       cursorX = 0;
    private static int       lineCounter;
    private static int       collectAnim;
    private static int       cursorY;
    private static int[]     bitmapPalette = new int[36];
    private static long      lastTapTime;
    private static long      lastBeatClock;
    private static long      beatPeriod;
    private static boolean   needsReset;
    private static short[] frameTable;
    private static short[] spriteFrames;
    private static short[] layoutHard;
    public static boolean extrasUnlocked;
    public static Image backgroundImage;

  // first 11 entries: item count per menu page, next 11: first string of each page, then page titles
    private static final int[] levelLayout = {8, 3, 7, 6, 4, 9, 11, 6, 1, 2, 2,
      31, 42, 45, 52, 58, 62, 71, 80, 86, 39, 163, 54, 41, 32, 30, 49, 50, 48,
      34, 80, 35, 0};
    private static int menuAnimFrame;
    private static int choiceIdx;
    private static int menuBackFlag;
    private static boolean introPlaying;
    private static boolean cycleBackward;
    public static boolean paletteDirty;
    private static int bgOffset = 106;
    private static int lastChoice;
    private static Player player;
    private static int bestLines2;
    private static int keyDownTimer;
    private static int bonusScore;
    private static int dragStartX;
    private static int completeBonus;
    private static int dragCount;
    private static boolean extrasVisited;
    private static int[] keyStates = new int[2];
    private static short[][] animationTable;
    private static int animCount;
    public static int menuMode;
    private static StringBuffer textBuffer;
    private static long fadeTime;
    private static boolean needsRedraw;
    private static boolean nameDone;

    /**
     * bestRank -1 means no level picked yet. lastSelected is how many level-select cells are open,
     * four at the start. hoverIndex -1 means no score row flashes.
     */
    private static int lastSelected = 4;
    private static int bestCoins;
    private static int blinkTimer, overlayMode;
    private static boolean inputLocked;


	// Keys
    public static final int KEY_SOFT1 = 1 << 17;
    public static final int KEY_SOFT2 = 1 << 18;
    public static final int KEY_0 = 1 << 0;
    public static final int KEY_1 = 1 << 1;
    public static final int KEY_2 = 1 << 2;
    public static final int KEY_3 = 1 << 3;
    public static final int KEY_4 = 1 << 4;
    public static final int KEY_5 = 1 << 5;
    public static final int KEY_6 = 1 << 6;
    public static final int KEY_7 = 1 << 7;
    public static final int KEY_8 = 1 << 8;
    public static final int KEY_9 = 1 << 9;
    public static final int KEY_POUND = 1 << 10;
    public static final int KEY_STAR = 1 << 11;
    public static final int KEY_LEFT = 1 << 12;
    public static final int KEY_RIGHT = 1 << 13;
    public static final int KEY_UP = 1 << 14;
    public static final int KEY_DOWN = 1 << 15;
    public static final int KEY_FIRE = 1 << 16;


	// Files and store info
    private static final String STORE_FILE = "/lumines.sav";
    private static short[] columnHeight;
    private static byte[] levelData;
    private static long lockTime;
    private static boolean fastDrop = false;
    private static int dropCounter;
    private static int anchorY;
    private static int animFrame = 0;
    private static int keysPressedNow = 0;
    private static int digitBuffer = 0;
    private static int animSpeed = 0;

	/**
	 * Holds the next key expected by updateMenuCursor; any other key resets it to KEY_1.
	 */
    private static int dropSpeedSetting = KEY_1;
    private static int stringCount;
    private static int frameRate;


	/*********************************
	 * Store methods
	 **********************************/
    private static final byte[] buff_store_init1 = new byte[ 32 * 10 ];


   //==========================================================================
   // Game Constants
   //==========================================================================
    private static final int COLS = 16;
    private static final int ROWS = 10;
    private static final int CELL_COUNT = COLS * ROWS;
    private static final int TILE_SIZE = 7;


   // Cell type of a cleared slot
    private static final int CELL_EMPTY = 10;
    private static long currentTick = 0;
    private static long introTime = 0;
    private static boolean rightHeld;
    public static int mapPos;
    private static int comboBonus;
    private static int holdX;
    private static int nextX;
    private static int savedBest;
    private static int dropCount;
    private static int bonusCell;
    private static int garbageCount;
    private static int garbageRow;
    private static Cell[] nextCells = new Cell[12];
    private static Cell[] opponentCells = new Cell[4];
    private static int bonusCounter = 0;
    private static int lineBonusCounter = 0;
    private static int flashColor = 0;

   /** State of the pseudo-random generator. */
    private static int dragStyle = 0;


   // Direction constants for board traversal
    static final int[] directionDeltas = {
      -1, -1, -1, 0, -1, 1,
      0, -1, 0, 1,
      1, -1, 1, 0, 1, 1
   };
    private static boolean aiMoving = false;
    private static boolean aiDropping = false;
    private static int dropTimer = 0;
    private static int aiCounter = 0;
    private static byte[][] patternCells;
    private static boolean loaded;
    private static boolean patternFound;
    private static int comboCount;
    private static boolean leftSideActive;
    private static Cell emptyCell = new Cell(11);
    public static int cursorEffect;
    private static int bonusMarker;
    private static int beatScore;
    private static int beatCounter;


    // Download links read from the application properties
    private static final String[] serverUrls = new String[]{
            LuminesMIDlet.instance.getAppProperty("URL-BBRK"), LuminesMIDlet.instance.getAppProperty("URL-MDPL"),
            LuminesMIDlet.instance.getAppProperty("URL-ASP2"), LuminesMIDlet.instance.getAppProperty("URL-OPERATOR")};
    private static int dropDelay;
    private static int targetTime;
    private static int aiTargetX;
    private static int aiTargetRot;
    private static int[] boardCopy = new int[160];

    // Topmost free row of each column in boardCopy
    private static int[] colorCache = new int[16];
    private static int[] candidateScores = new int[192];
    private static int[] candidateTemp = new int[12];
    private static int aiBestX;
    private static int aiBestRot;
    private static int beatProgress;
 // beat position in 8.8 fixed point
    private static int beatColumn;
    private static boolean soundReady;
    private static int blinkTicks = 0;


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
                drawRowHighlight(blockOffset + i, pendingAction - 40 * i);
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
                GameScreen.closePlayer();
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
        GameScreen.closePlayer();
        if (gameState != 0) {
            ++blockOffset;
            lives = -1;
            GameScreen.setScreen(7);
        }
    }


    public static final void releaseImages() {
        // -1 marks that nothing is loaded, so a second call does nothing.
        if (currentLevel == -1) return;
        GameScreen.closePlayer();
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
                GameScreen.closePlayer();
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
                GameScreen.startGame2();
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


	private static void animate() {
		setRedraw(false);
		int     currentX;

		switch (gameState) {
		case 5:
			currentX = 20;
			break;
		case 6:
			currentX = 21;
			if (flashTimer > 0) {
				flashTimer = 0;
				startGame2();
			}
			break;
		default:
			currentX = currentRow;
			break;
		}

		if (bonusPending && (gameState == 0 || (gameState == 5 && bonusIndex >= 0))) {
			if (flashTimer > 0) {
				flashTimer = 0;
				startGame2();
			}
			while (pageTextIds[currentX * 3 + menuScroll] >= 0 && menuScroll < 3) {
				menuScroll++;
			}
		}

		// sin texto pendiente en la pagina actual
		boolean hasGhost = menuScroll == 3 || pageTextIds[currentX * 3 + menuScroll] < 0;

		int topHeight = hasGhost ? 37 : 33;	// alto de la banda superior
		int lineY = hasGhost ? 48 : 50;		// la Y a la que comienza la banda del centro

		graphics.setClip(0, 0, 130, 130);
		graphics.setColor(0x858585);
		graphics.fillRect(0, 17, 130, topHeight);
		graphics.setColor(0xa0a0a0);
		graphics.fillRect(0, lineY, 130, (hasGhost ? 106 : 65));

		if (gameState == 0 && hasGhost) {
			sprites[39].selectImage(1);
			drawStringById(135, 0, 53, 0);
			sprites[39].selectImage(0);
			sprites[40].stepSequence(82, 0, 65, 65, false);

			drawLines(strings[143], 0, 35, 0);

			int  levelValue       = getCellValue(3);
			boolean noExp = levelValue < 200;
			drawDigits(levelValue, noExp ? (levelValue <= 99 ? 73 : 78) : 77, 34, 8, 72, sprites[40]);

			int  i;

			for (i = 0; i < 4; i++) {
				sprites[36].advanceTimed(24 - i, 1, 48, 63 + i * 11, true);
				if (i == 3) {
					sprites[22].stepSequence(37, 0, 82, 65 + i * 11, false);
				} else {
					drawTime(getCellValue(16 + i), 82, 65 + i * 11, 7);
				}
			}
		} else {
			// This shifts the sequence up 2 px and then undoes the shift, so later drawing is not
			// offset.
			graphics.translate(0, -2);
			playSequence();
			graphics.translate(0, 2);
			SpriteSheet.resetClip();

			if (gameState == 6 && ((activeScript[45] & 0xf0) >> 4) == 1) {
				drawProgressScreen(0, 1, strings[29], -1, -1);
			}
		}

		SpriteSheet.setClipRect(0, 0, 130, 130);
		drawBars(100, 0);
		graphics.setColor(0xffffff);	// blanco
		graphics.drawRect(0, 17, 129, 97);
		graphics.drawLine(0, lineY, 130, lineY);

		if (gameState == 5) {
			drawSlideHighlight();
		}

		if (!hasGhost) {
			sprites[39].selectImage(0);
			drawStringById(pageTextIds[currentX * 3 + menuScroll], 0, 23, 0);
			sprites[40].stepSequence(68, 0, 65, 5, false);
		} else {
			drawStats(5);
		}

		if (gameState == 0 && currentRow == 0 && menuScroll == 2) {
			drawTimerBar();
		}

		if (gameState == 5) {
			sprites[24].stepSequence(3, 0, 7 + (columnIndex * 7), 72, false);
		}

		if (gameState == 6 && ((activeScript[45] & 0xf0) >> 4) == 1) {
			drawProgressScreen(0, 1, strings[29], -1, -1);
		}

		sprites[39].selectImage(0);
		drawChoice(gameState == 0 && menuScroll > 0 && !bonusPending ? 13 : -1, ((!hasGhost && gameState == 0) ? 14 : 11), 123);

		// Confirm moves to the next text page while text is pending. Otherwise it accepts and
		// resets the board, counters and mode flags before switching to screen 11.
		if (isKeyPressed(0x50020)) {
			if (!hasGhost && gameState == 0) {
				menuScroll++;
				turnActive = true;
			} else {
				// acepta
				restoreCheckpoint();
				resetBoard();
				setSpeedFromLevel();
				turnActive = true;
				activeScript = null;
				if (gameState == 5) {
					columnIndex = 8;
					leftPanel.clampAndMove(0, columnIndex);
					opponentPiece.clampAndMove(columnIndex, 16);
				}

				frames = 0;
				hitCount = 0;
				bottomHits = 0;
				if (!bonusPending) {
					levelComplete = false;
				}
				comboFlash = 0;
				dragY = 0;
				if (gameState == 6) {
					patternCleared = false;
				}
				setScreen(11);
			}
		} else if (isKeyPressed(0x20000) && menuScroll > 0) {
			// cancel
			menuScroll--;
			turnActive = true;
		}
	}


	private static void playSequence() {
		try {
			if (turnActive) {
				int scriptIndex;
				if (gameState == 0) {
					scriptIndex = currentRow * 3 + menuScroll;
				} else if (gameState == 6) {
					scriptIndex = 61;
					patternCleared = false;
				} else {
					scriptIndex = 60 + menuScroll;
				}

				// The script is copied so the countdowns written into activeScript leave
				// pageScripts intact for the next replay.
				activeScript = new byte[pageScripts[scriptIndex].length];
				System.arraycopy(pageScripts[scriptIndex], 0, activeScript, 0, activeScript.length);

				for (int i = 0; i < 160;) {
					boardCells[i].reset();
					i++;
				}

				scriptPiece.clampAndMove(0, 16);

				turnActive = false;
				chainActive = false;
				needsReset = false;
				boardVisible = false;
				baseCost = getCellValue(3);
				colIndex = getCellValue(3) - 10;
				displayProgress = colIndex;
				animating2 = false;
				baseX = colIndex;

				if (gameState == 5) {
					columnIndex = 8;
				}

				resetBeat();

				sprites[40].clearTimers();
				for (int v0 = 0; v0 < 36; v0++) {
					bitmapPalette[v0] = -1;
				}

				cursorY = 3;
				collectAnim = 0;
				cursorX = 2;

				lineCounter = 1;

				setSpeedFromLevel();
				sprites[35].clearTimers();
			}

			if (activeScript.length == 0) {
				return;
			}

			// cada entrada del guion ocupa 5 bytes
			int length = activeScript.length;
			int i = 0;
			// Entries are 5 bytes and are read in order. A countdown entry that is still running
			// breaks the loop, so later entries wait until the earlier ones finish.
			while (i < length) {
				int kind = (activeScript[i] & 0xf0) >> 4;
				if (kind == 1 && activeScript[i + 4] > 0) {
					// On page 0, frame 2, the countdown pauses while the bitmap animation runs or
					// animCounter is below animThreshold.
					if (currentRow == 0 && menuScroll == 2) {
						if (!animating2 && displayProgress >= colIndex) {
							activeScript[i + 4] -= scrollY;
						}
					} else {
						activeScript[i + 4] -= scrollY;
					}

					if (activeScript[i + 4] < 0) {
						activeScript[i + 4] = 0;
					}
					// When the last entry's countdown reaches zero, turnActive is set and the next
					// frame reloads the script from the start.
					if (i == length - 5 && activeScript[i + 4] == 0) {
						turnActive = true;
					}
					break;
				}

				if (kind == 2) {
					if (!needsReset) {
						chainActive = true;
						startGame2();
						int skip = (activeScript[i + 3] & 0xf0) >> 4;
						startTiming(200, clock);

						// This moves the level window back by skip/16 of its length. For example,
						// a duration of 1600 with skip 4 shifts both ends back by 400.
						lastTapTime -= beatPeriod * skip / 16L;
						lastBeatClock -= beatPeriod * skip / 16L;
						colIndex = baseX;
					}

					// Byte 4 is masked to 0..255 here, so it is compared as an unsigned countdown.
					if ((activeScript[i + 4] & 0xff) <= scrollY) {
						activeScript[i + 4] = 0;
						chainActive = false;
						needsReset = false;
						activeScript[i] = 0x10;
					} else {
						activeScript[i + 4] -= scrollY;
					}
					break;
				} else if (kind == 0 || kind >= 3) {
					// Byte 3 holds the column in its high nibble and the row in its low nibble.
					// The four segment types come from the nibbles of bytes 1 and 2, high nibble
					// first.
					int shape = activeScript[i] & 0xf;
					int col = (activeScript[i + 3] & 0xf0) >> 4;
					int row = activeScript[i + 3] & 0xf;

					for (int seg = 0; seg < 4; seg++) {
						scriptPiece.segments[seg].flags = 0;
						int nibbleIndex = seg / 2 + 1;
						if (seg % 2 == 0) {
							scriptPiece.segments[seg].setType((activeScript[i + nibbleIndex] & 0xf0) >> 4);
						} else {
							scriptPiece.segments[seg].setType(activeScript[i + nibbleIndex] & 0xf);
						}
						if (seg == 4) {
							scriptPiece.segments[seg].reset();
						}
					}

					scriptPiece.setPosition(col, row);
					if (shape <= 6) {
						setPieceShape(shape, scriptPiece.segments, 0);
					}

					// The high nibble of byte 4 is a command: 0xe or 0xd rotates, 0xc drops a
					// bomb, and 0xf only draws. The low nibble is the countdown.
					if ((activeScript[i + 4] & 0xf0) == 0xe0) {
						scriptPiece.rotate(false);
					} else if ((activeScript[i + 4] & 0xf0) == 0xd0) {
						scriptPiece.rotate(true);
					} else if ((activeScript[i + 4] & 0xf0) == 0xc0) {
						scriptPiece.segments[0].flags |= 0x8000;
						scriptPiece.segments[0].type = 9;
						// A low nibble of 15 makes the bomb fall one row per frame. Incrementing
						// byte 3 raises the row nibble until the bomb reaches row 7 and detonates.
						if ((activeScript[i + 4] & 0xf) == 15) {
							if (scriptPiece.row >= 7) {
								detonate(scriptPiece.col, scriptPiece.row, false);
								// Writing 0x10 with a zero byte 4 marks the entry as done. It
								// becomes kind 1 with no countdown, which no branch acts on, so
								// the loop just steps past it.
								activeScript[i] = 0x10;
								activeScript[i + 4] = 0;
							} else {
								scriptPiece.tryMove(0, 1);
								activeScript[i + 3]++;
							}
						} else if ((activeScript[i + 4] & 0xf) <= scrollY) {
							activeScript[i] = 0x10;
							activeScript[i + 4] = 0;
						} else {
							activeScript[i + 4] -= scrollY;
						}
						scriptPiece.drawAt(sprites[35], 0);
						break;
					} else if ((activeScript[i + 4] & 0xf0) == 0xf0) {
						scriptPiece.drawAt(sprites[35], 0);
					} else if ((activeScript[i + 4] & 0xf) <= 0) {
						// Command 0xb ends the entry without committing the piece.
						if ((activeScript[i + 4] & 0xf0) != 0xb0) {
							scriptPiece.commit();
							boardDirty = true;
						}
						activeScript[i] = 0x10;
						activeScript[i + 4] = 0;
					} else {
						// Only the low nibble counts down. The subtraction runs only when that
						// nibble is larger than scrollY, so it never borrows from the command
						// nibble.
						if ((activeScript[i + 4] & 0xf) <= scrollY) {
							activeScript[i + 4] &= (byte)(~0xf);
						} else {
							activeScript[i + 4] -= scrollY;
						}

						if (kind >= 3) {
							int effect = 32 + kind - 3;
							if (effect == 35 && doubleSpeed) {
								if (shape == 7) {
									scriptPiece.rotate(false);
									scriptPiece.rotate(false);
								}
								effect = 37;
							}
							sprites[34].advanceTimed(effect, 1, 7 + col * 7, 44 + row * 7, true);
						}
						scriptPiece.drawAt(sprites[35], 0);
						if (kind == 6 && shape == 7 && doubleSpeed) {
							scriptPiece.rotate(false);
							scriptPiece.rotate(false);
						}
						break;
					}
				}

				i += 5;
			}

			// Byte 45 is the first byte of the tenth entry. While its kind is 1 in state 6, the
			// board is not stepped and the progress screen is drawn.
			if (gameState != 6 || ((activeScript[45] & 0xf0) >> 4) != 1) {
				stepBoard();
			}

			drawScene(graphics);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private static void drawBars(int bg, int ss) {
		int offset = 0;
		// The bars slide in over 20 steps. bg = 0 pushes them 21 px off screen, bg = 10 gives 10
		// px, and |bg| >= 20 leaves them at rest.
		if (bg < 0) {
			if (bg > -20) {
				offset = 21 * (20 + bg) / 20;
			}
		} else if (bg < 20) {
			offset = 21 * (20 - bg) / 20;
		}

		graphics.setClip(0, 0, 130, 130);
		graphics.setColor(0x626262);
		graphics.fillRect(0, 0 - offset, 130, 17);
		graphics.fillRect(0, 115 + offset, 130, 19);

		graphics.setColor(0x000000);			// negro para las lineas

		graphics.fillRect(0, 17 - offset, 130, 2);
		graphics.fillRect(0, 115 + offset - 2, 130, 2);

		if (ss == 1) {
			sprites[40].advanceTimed(58, 1, 65, 65, false);
		} else if (ss == 2) {
			int i = getCellValue(3);
			drawDigits(i, 45, 64, 8, 72, sprites[40]);
			sprites[40].stepSequence(71, -1, 65, 65, false);

			drawStats(5 - offset);
		}
	}


  /**
   * Runs one menu frame. choiceIdx 0 means the menu takes input. When drawMenu ends an animation
   * it increments choiceIdx: 1 becomes 2, and 2 applies the highlighted entry below. Back sets -2,
   * which becomes -1 and returns to the parent page. 3 becomes 4, which flips doubleSpeed. Page 10
   * sets 2 directly, skipping the animation.
   */
  private static void updateMenu() {
    if (choiceIdx == 0) {
      if (isKeyPressed(327712)) {
        choiceIdx = 1;
        menuAnimFrame = 0;
        int menuChoice = depthStack[delayCounter];
        switch (delayCounter) {
          case 0:
            if (menuChoice == 0) {
              menuState = 2;
              byte saveSlot = getSaveByte(12);
              maxCol = getSaveByte(16 + saveSlot);
              // With nothing saved the menu skips straight to page 2, so the sliding animation is
              // used instead of the flash.
              if (saveSlot == 0 && maxCol == 0 && getSaveByte(19) == 0) {
                menuState = 1;
              }
              introPlaying = false;
            } else if (menuChoice == 1) {
              menuBackFlag = 0;
              menuState = 1;
              introPlaying = false;
            } else if (menuChoice == 3) {
              menuState = 1;
            } else if (menuChoice == 4) {
              menuState = 1;
            } else if (menuChoice == 2) {
              menuState = 2;
            } else if (menuChoice == 5) {
              menuState = 2;
            } else if (menuChoice == 6) {
              menuState = 2;
            } else if (menuChoice == 7) {
              menuState = 2;
            }
            break;
          case 1:
            menuState = 2;
            break;
          case 2:
            if (menuChoice == 0) {
              menuState = 1;
            } else if (menuChoice == 2) {
              menuState = 2;
            } else if (menuChoice == 1) {
              menuState = 2;
            } else if (menuChoice == 3) {
              menuState = 2;
            } else if (menuChoice == 4) {
              menuState = 1;
            } else if (menuChoice == 5) {
              menuState = 1;
            } else if (menuChoice == 6) {
              menuState = 2;
            }
            break;
          case 3:
            if (menuChoice == 0) {
              menuState = 2;
            } else if (menuChoice == 1) {
              menuState = 3;
            } else if (menuChoice == 2) {
              menuState = 3;
            } else if (menuChoice == 3) {
              menuState = 1;
            } else if (menuChoice == 4) {
              menuState = 3;
              cycleBackward = false;
            } else if (menuChoice == 5) {
              menuState = 3;
            }
            break;
          case 4:
            menuState = 2;
            break;
          case 5:
            menuState = 2;
            break;
          case 6:
            menuState = 2;
            break;
          case 7:
            if (menuChoice == 0) {
              menuState = 2;
              choiceIdx = 1;
              depthStack[delayCounter] = 0;
            } else if (menuChoice == 1) {
              menuState = 3;
              cycleBackward = false;
            } else if (menuChoice == 2) {
              menuState = 1;
            } else {
              menuState = 3;
            }
            break;
          case 8:
            menuState = 3;
            break;
          case 9:
            if (menuChoice == 0) {
              menuState = 2;
            } else {
              menuState = 2;
            }
            break;
          case 10:
            menuState = 0;
            choiceIdx = 2;
            break;
          default:
             break;
        }
      } else if (isKeyPressed(131072)) {
        if (delayCounter == 3) {
          menuState = 2;
          choiceIdx = 1;
          depthStack[delayCounter] = 0;
        } else if (delayCounter == 10) {
          setScreen(23);
        } else if (delayCounter != 0) {
          if (delayCounter == 7) {
            depthStack[delayCounter] = 0;
          }
          choiceIdx = -2;
          menuAnimFrame = 0;
          menuState = 1;
        }
      } else if (!isKeyPressed(4242) && !isKeyPressed(8776)) {
        moveSelection(getItemCount());
      } else {
        int menuChoice = depthStack[delayCounter];
        if (delayCounter == 8 && menuChoice == 0) {
          choiceIdx = 3;
          menuAnimFrame = 0;
          menuState = 3;
        } else if (delayCounter == 7 && menuChoice == 1 || delayCounter == 3 && menuChoice == 4 || delayCounter == 7 && menuChoice == 4 || delayCounter == 7 && menuChoice == 5) {
          choiceIdx = 1;
          menuAnimFrame = 0;
          menuState = 3;
          // Records which of the two side keys was pressed, so the choice applied later steps
          // backward or forward.
          cycleBackward = isKeyPressed(4242);
        }
      }
    }

    drawMenu();
    if (choiceIdx == 2) {
      choiceIdx = 0;
      int menuChoice = depthStack[delayCounter];
      if (delayCounter == 0 && menuChoice == 0) {
        inputLocked2 = true;
        delayCounter = 1;
        // menuChoice is reused to hold the save slot byte. It then also picks the page 2 entry
        // below.
        menuChoice = getSaveByte(12);
        maxCol = getSaveByte(16 + menuChoice);
        // flashTimer 1 makes back from page 1, and entry 1 of page 2, return to page 0 rather than
        // page 2.
        menuBackFlag = maxCol < 12 ? 2 : 1;
        // No slot, column or byte 19 in the save means nothing to continue, so the difficulty page
        // is skipped in favour of page 2.
        if (menuChoice == 0 && maxCol == 0 && getSaveByte(19) == 0) {
          menuBackFlag = 1;
          delayCounter = 2;
          menuChoice = 0;
          inputLocked2 = false;
        }
        // Save byte 18 equal to 12 overrides the checks above and lands on page 2 with entry 1
        // selected.
        if (getSaveByte(18) == 12) {
          menuBackFlag = 1;
          delayCounter = 2;
          menuChoice = 1;
        }
        depthStack[2] = 0;
      }

      switch (delayCounter) {
        case 0:
          if (menuChoice == 1) {
            delayCounter = 2;
            difficulty2 = getSaveByte(131);
            // Clamped to at least 1 so page 6 always offers one item.
            if (difficulty2 < 1) {
              difficulty2 = 1;
            }

            // Extras need difficulty2 of at least 4. Below that, getItemCount also hides the last
            // entry of page 2.
            extrasUnlocked = difficulty2 >= 4;
          } else if (menuChoice == 3) {
            delayCounter = 7;
          } else if (menuChoice == 4) {
            delayCounter = 9;
          } else if (menuChoice == 2) {
            setScreen(23);
            extrasVisited = true;
            setSaveByte(7, 1);
          } else if (menuChoice == 5) {
            paletteDirty = false;
            setScreen(12);
          } else if (menuChoice == 6) {
            bgOffset = 106;
            setScreen(16);
          } else if (menuChoice == 7) {
            // While confirmDialog returns true the question is still open, so choiceIdx is set
            // back to 2 and this branch runs again next frame. The result is read from confirmed
            // only after the dialog returns false.
            if (confirmPrompt(112)) {
              choiceIdx = 2;
              return;
            }
            if (confirmed) {
              setScreen(6);
            }
            return;
          }
          break;
        case 1:
          difficulty = menuChoice;
          setSaveByte(12, difficulty);
          maxCol = getSaveByte(16 + difficulty);
          // Difficulty 0 uses blockY2, 2 uses layoutHard, and any other value uses blockX2.
          if (difficulty == 0) {
            blockRot = blockY2;
          } else if (difficulty == 2) {
            blockRot = layoutHard;
          } else {
            blockRot = blockX2;
          }

          loadLayout(difficulty);
          gameState = 0;
          initStage();
          blockOffset = 0;
          // A maxCol of 12 takes the start level from the per-difficulty save bytes 13 to 15.
          // Otherwise it resumes at maxCol.
          if (maxCol == 12) {
            bonusIndex = getSaveByte(13 + difficulty);
          } else {
            bonusIndex = maxCol;
          }

          if (cursor >= 2) {
            bonusPending = true;
            setScreen(20);
          } else {
            setScreen(24);
          }
          break;
        case 2:
          if (menuChoice == 0) {
            delayCounter = 1;
          } else if (menuChoice == 2) {
            gameState = 5;
            bonusIndex = -1;
            blockRot = spriteFrames;
            setScreen(3);
          } else if (menuChoice == 1) {
            if (menuBackFlag == 1) {
              delayCounter = 0;
            }
            maxUnlocked = difficulty2;
            gameState = 1;
            bestScore = getSaveInt(157);
            setScreen(3);
          } else if (menuChoice == 3) {
            setScreen(25);
            blockOffset = 0;
          } else if (menuChoice == 4) {
            delayCounter = 4;
          } else if (menuChoice == 5) {
            delayCounter = 5;
            keyDownTimer = getSaveByte(132);
            patternCleared = false;
          } else if (menuChoice == 6) {
            gameState = 2;
            bestScore = getSaveInt(79);
            setScreen(3);
          }

          // Runs after every page 2 entry, so row 1 of frameTable is loaded whichever branch was
          // taken.
          loadLayout(1);
          break;
        case 3: {
          int resumed = 0;
          if (menuChoice == 0) {
            setScreen(lastSceneId);
            requestRestart();
            delayCounter = prevState;
            resumed = 1;
            pendingAnim = 0;
          } else {
            if (menuChoice == 1) {
              if (confirmPrompt(113)) {
                choiceIdx = 2;
                return;
              }
              if (confirmed) {
                if (gameState == 0) {
                  lives--;
                  currentRow--;
                  restoreCheckpoint();
                  advanceTurn();
                  flashTimer = 1;
                  setScreen(11);
                } else if (gameState != 1 && gameState != 2) {
                  initStage();
                  saveCheckpoint();
                  boardDirty = false;
                  initRound();
                  setScreen(11);
                } else {
                  changeState(false, null);
                  syncSaveStore(true);
                  releaseImages();
                  setScreen(3);
                }
                boardDirty = false;
                delayCounter = prevState;
              }
              return;
            }
            if (menuChoice == 2) {
              if (confirmPrompt(114)) {
                choiceIdx = 2;
                return;
              }
              if (confirmed) {
                try {
                  resetSaveData();
                } catch (Exception e) {
                }

                changeState(false, null);
                delayCounter = 0;
                bonusEnabled = false;
                boardDirty = false;
                if (gameState != 1) {
                  setScreen(17);
                }

                boardDirty = false;
              }
              return;
            }
            if (menuChoice == 3) {
              delayCounter = 8;
            } else if (menuChoice == 4) {
              if (cycleBackward) {
                // Adding 4 before the modulo keeps choice in 0 to 3, because Java's % keeps the
                // sign of a negative operand. For example, 0 steps back to 3.
                choice = (choice - 1 + 4) % 4;
              } else {
                choice = (choice + 1) % 4;
              }

              setSaveByte(8, choice);
              syncSaveStore(true);
            } else if (menuChoice == 5) {
              if (confirmPrompt(112)) {
                choiceIdx = 2;
                return;
              }
              if (confirmed) {
                changeState(false, null);
                setScreen(6);
                delayCounter = prevState;
              }
              return;
            }
          }

          // Only a resume from screen 4 reconciles the sound with a choice changed while paused.
          // lastChoice is updated either way.
          if (resumed != 0) {
            if (screen == 4) {
              if (lastChoice != choice) {
                if (lastChoice == 0) {
                  flashing = false;
                } else {
                  resumeMusic();
                  applyVolume();
                }
              } else {
                resumeMusic();
              }
            }

            lastChoice = choice;
          }
          break;
        }
        case 4:
          anim1 = menuChoice;
          // Saved entries are 4 bytes apart. Entry 2 reads from offset 123.
          bestLines2 = getSaveInt(115 + anim1 * 4);
          currentLevel = 10;
          gameState = 4;
          setScreen(3);
          break;
        case 5:
          anim1 = menuChoice;
          currentLevel = 9;
          gameState = 6;
          setScreen(3);
          break;
        case 6:
          currentLevel = menuChoice;
          // Per-level best scores are 4 bytes apart from offset 83. Level 3 reads from 95.
          bestScore = getSaveInt(83 + currentLevel * 4);
          gameState = 3;
          setScreen(3);
          break;
        case 7:
          if (menuChoice == 0) {
            delayCounter = 8;
          } else if (menuChoice == 1) {
            if (cycleBackward) {
              choice = (choice - 1 + 4) % 4;
            } else {
              choice = (choice + 1) % 4;
            }

            setSaveByte(8, choice);
            syncSaveStore(true);
            if (lastChoice == 0) {
              initSound();
            }

            // 400 is the Player STARTED state in the Mobile Media API, so the music is restarted
            // only if it was playing.
            if (player.getState() == 400) {
              applyVolume();
            }

            lastChoice = choice;
          } else if (menuChoice == 2) {
            startNameEntry();
            setScreen(13);
          } else if (menuChoice == 3) {
            if (confirmPrompt(115)) {
              choiceIdx = 2;
              return;
            }
            if (confirmed) {
              resetGame();
            }
            return;
          } else if (menuChoice == 4) {
            clearBackground = !clearBackground;
            setSaveByte(307, clearBackground ? 1 : 0);
            syncSaveStore(true);
          } else if (menuChoice == 5) {
            if (cursor >= 2) {
              cursor = 0;
            } else {
              cursor = 2;
            }

            setSaveByte(11, cursor);
            syncSaveStore(true);
          }
          break;
        case 8:
          setSaveByte(6, doubleSpeed ? 1 : 0);
          syncSaveStore(true);
          delayCounter = bonusEnabled ? 3 : 7;
          break;
        case 9:
          if (menuChoice == 0) {
            bgOffset = 103;
            setScreen(16);
          } else {
            bgOffset = 104;
            setScreen(16);
          }
          break;
        case 10:
          if (menuChoice == 0) {
            setScreen(23);
          } else if (menuChoice == 1) {
            backgroundImage = null;
            delayCounter = 0;
          }
          break;
        default:
           break;
      }
    } else if (choiceIdx == 4) {
      doubleSpeed = !doubleSpeed;
      choiceIdx = 0;
    } else if (choiceIdx == -1) {
      choiceIdx = 0;
      // Back from pages 1, 4, 5 and 6 returns to page 2, or to page 0 when page 1 was entered with
      // flashTimer 1.
      if (delayCounter != 6 && delayCounter != 1 && delayCounter != 4 && delayCounter != 5) {
        if (delayCounter == 8) {
          // Leaving page 8 with back reloads doubleSpeed from save byte 6, discarding unconfirmed
          // toggles. Confirming the page stores it instead.
          doubleSpeed = getSaveByte(6) > 0;
          delayCounter = bonusEnabled ? 3 : 7;
        } else if (bonusEnabled) {
          delayCounter = 3;
        } else {
          delayCounter = 0;
        }
      } else if (menuBackFlag == 1 && delayCounter == 1) {
        delayCounter = 0;
      } else {
        delayCounter = 2;
      }
    }

    if (delayCounter == 3) {
      sprites[39].selectImage(0);
      drawChoice(13, 12, 123);
      return;
    } else if (delayCounter == 10) {
      graphics.setColor(0);
      graphics.fillRect(0, 121, 130, 9);
      sprites[39].selectImage(0);
      drawChoice(13, 12, 123);
      return;
    } else if (delayCounter == 8) {
      if (bonusEnabled) {
        sprites[39].selectImage(0);
        drawChoice(4, 5, 123);
      } else {
        sprites[39].selectImage(1);
        drawChoice(4, 5, 123);
      }
      return;
    } else if (screen != 5 && screen != 4 && screen != 9 && screen != 11) {
      if (screen != 3) {
        sprites[37].advanceTimed(0 + bestRank * 2, scrollY, 65, 115, true);
      }

      sprites[39].selectImage(0);
      drawLines(statusText, 0, 125, 0);
      if (screen != 3) {
        sprites[39].selectImage(1);
        drawChoice(delayCounter == 0 ? -1 : 13, 12, 123);
      }
    }
  }


  private static int getItemCount() {
    if (delayCounter == 6) {
      return difficulty2;
    } else if (delayCounter == 5) {
      // Page 5 lists one more entry than keyDownTimer, capped at 9. A value of 3 gives 4 entries,
      // and 9 gives 9.
      return keyDownTimer == 9 ? keyDownTimer : keyDownTimer + 1;
    } else if (delayCounter == 1) {
      // The third difficulty is listed only when save byte 17 is 12.
      return getSaveByte(17) == 12 ? 3 : 2;
    } else if (delayCounter == 2) {
      // Page 2 lists 7 entries once extras are unlocked, otherwise 6.
      return levelLayout[delayCounter] - (difficulty2 >= 4 ? 0 : 1);
    } else {
      return levelLayout[delayCounter];
    }
  }


  /**
   * Stepping back adds count - 1 before the modulo, so the index never goes negative. With count
   * 5, index 0 becomes 4.
   */
  private static void moveSelection(int count) {
    // An empty page would make the modulo below divide by zero.
    if (count <= 0) {
      return;
    }
    if (isKeyPressed(16388)) {
      depthStack[delayCounter] += count - 1;
    } else {
      if (!isKeyPressed(33024)) {
        return;
      }
      depthStack[delayCounter]++;
    }
    depthStack[delayCounter] %= count;
  }


  /**
   * frameTable holds rows of five values. Index 2 reads entries 10 to 14.
   */
  private static void loadLayout(int index) {
    cellScore = frameTable[index * 5 + 0];
    bonusScore = frameTable[index * 5 + 1];
    dragStartX = frameTable[index * 5 + 2];
    completeBonus = frameTable[index * 5 + 3];
    dragCount = frameTable[index * 5 + 4];
  }


  private static void drawMenu() {
    advanceTick(bonusEnabled);
    if (delayCounter != 3 && delayCounter != 10) {
      if (sprites[36].images[1] != null) {
        sprites[36].stepSequence(16, 0, 65, 65, false);
      } else {
        graphics.setClip(0, 0, 130, 130);
        graphics.setColor(9474192);
        graphics.fillRect(2, 20, 120, 100);
        graphics.setColor(0);
        graphics.drawRect(2, 20, 120, 100);
      }
    } else {
      // the popup box grows over the first five ticks
      if (animFrame2 > 5) {
        animFrame2 = 5;
      }
      // The half sizes scale linearly with animTick. On page 3 at tick 2 the half height is 42 * 2
      // / 5 = 16.
      int halfHeight = (delayCounter == 3 ? 42 : 20) * animFrame2 / 5;
      int halfWidth = (delayCounter == 3 ? 65 : 61) * animFrame2 / 5;
      int boxX = 65 - halfWidth;
      int boxY = (delayCounter == 3 ? 65 : 60) - halfHeight;
      int boxWidth = halfWidth * 2;
      int boxHeight = halfHeight * 2;
      graphics.setColor(9474192);
      graphics.setClip(0, 0, 130, 130);
      graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
      graphics.setColor(0);
      graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
      if (delayCounter == 10) {
        graphics.setColor(0);
        graphics.fillRect(0, 124, 130, 6);
      }
      // Items are drawn only once the box is fully open.
      if (animFrame2 < 5) {
        return;
      }
    }

    if (menuState == 1) {
      sprites[36].stepSequence(1, menuAnimFrame, 4, 27, false);
    } else if (delayCounter != 10) {
      sprites[36].stepSequence(0, 0, 4, 27, false);
    }

    int anim = menuState;
    int firstItem = 0;
    int lastItem = getItemCount();
    int row = 0;
    // at most three items are visible; scroll arrows mark hidden ones
    if (lastItem > 3) {
      firstItem = depthStack[delayCounter] - 1;
      int frames = sprites[36].getDuration(8);
      if (firstItem > lastItem - 3) {
        firstItem = lastItem - 3;
      }
      if (firstItem <= 0) {
        firstItem = 0;
      } else {
        sprites[36].stepSequence(8, animFrame2 % frames, 65, 40, false);
      }
      if (lastItem > firstItem + 3) {
        lastItem = firstItem + 3;
        sprites[36].stepSequence(9, animFrame2 % frames, 65, 100, false);
      }
    }

    sprites[39].selectImage(0);
    for (int item = firstItem; item < lastItem; item++) {
      row = item - firstItem;
      if (anim == 1) {
        sprites[36].stepSequence(3, menuAnimFrame, 4, 48 + 16 * row, false);
      } else {
        sprites[36].stepSequence(2, 0, 4, 48 + 16 * row, false);
      }
      if (anim != 1 && depthStack[delayCounter] == item) {
        graphics.setColor(16739840);
        if (anim == 2 || anim == 3) {
          // The post-increment toggles the highlight colour on every other frame while the flash
          // runs.
          if (menuAnimFrame++ % 2 == 0) {
            graphics.setColor(14916452);
          }
          // The accept flash lasts 2 frames for animation 3 and 4 frames for animation 2. Ending
          // it increments choiceIdx, which hands the choice to the code after drawMenu.
          if (anim == 3 && menuAnimFrame >= 2 || menuAnimFrame >= 4) {
            menuAnimFrame = 0;
            menuState = 0;
            choiceIdx++;
          }
        }
        graphics.fillRect(9, 49 + 16 * row, 106, 9);
        if (anim != 2) {
          sprites[36].advanceTimed(4, 1, 4, 48 + 16 * row, true);
        }
      }
      // Entry 2 of page 0 keeps its own fill colour, with a marker until the extras screen has
      // been visited.
      if (delayCounter == 0 && item == 2 && anim != 1) {
        if (depthStack[delayCounter] != item) {
          graphics.setColor(6333165);
          graphics.fillRect(9, 49 + 16 * row, 106, 9);
        }
        if (!extrasVisited) {
          sprites[36].advanceTimed(51, 1, 93, 48 + 16 * row + 0, true);
        }
      }
    }

    // The length follows the last drawn row; row 2 gives 45. During the slide animation it is
    // divided by a factor that rises to the midpoint and then falls, so the line shrinks and
    // regrows.
    int lineLength = 53 + 16 * row - 40;
    if (anim == 1) {
      int frames = sprites[36].getDuration(3);
      menuAnimFrame++;
      // The page switch fires at the half-way frame, while the list is fully collapsed, so the new
      // page's items grow back in the second half of the same animation.
      if (menuAnimFrame == frames / 2) {
        choiceIdx++;
      } else if (menuAnimFrame == frames) {
        menuState = 0;
        menuAnimFrame = 0;
      }
      if (menuAnimFrame <= frames / 2) {
        lineLength /= menuAnimFrame + 1;
      } else {
        lineLength /= frames - menuAnimFrame + 1;
      }
    } else {
      sprites[39].selectImage(0);
      // The title string index is stored 22 entries into levelLayout. Page 0 uses string 54.
      drawLines(strings[levelLayout[delayCounter + 11 + 11]], delayCounter == 8 ? 0 : 20, 30, 0);
      int firstString = levelLayout[delayCounter + 11];
      sprites[39].selectImage(1);
      for (int item = firstItem; item < lastItem; item++) {
        int itemRow = item - firstItem;
        String label;
        if (delayCounter == 6) {
          label = strings[item + firstString];
        } else {
          label = strings[item + firstString];
        }
        if (depthStack[delayCounter] != item && (delayCounter != 0 || item != 2)) {
          sprites[39].selectImage(1);
        } else {
          sprites[39].selectImage(0);
        }
        drawLines(label, 12, 51 + 16 * itemRow, 0);
        if (delayCounter == 3 && item == 4 || delayCounter == 7 && item == 1) {
          // choice ranges 0 to 3, so the value label is one of strings 87 to 90.
          drawLines(strings[87 + choice], 0, 51 + 16 * itemRow, 23);
          if (depthStack[delayCounter] == item) {
            sprites[36].stepSequence(15, 0, 88, 51 + 16 * itemRow, true);
          }
        }
        if (delayCounter == 7 && item == 5) {
          drawLines(strings[cursor >= 2 ? 10 : 9], 0, 51 + 16 * itemRow, 23);
          if (depthStack[delayCounter] == item) {
            sprites[36].stepSequence(15, 0, 88, 51 + 16 * itemRow, true);
          }
        }
        if (delayCounter == 7 && item == 4) {
          drawLines(strings[clearBackground ? 10 : 9], 0, 51 + 16 * itemRow, 23);
          if (depthStack[delayCounter] == item) {
            sprites[36].stepSequence(15, 0, 88, 51 + 16 * itemRow, true);
          }
        }
        if (delayCounter == 8) {
          int letter = 65;
          if (doubleSpeed) {
            letter = 66;
          }
          // Shows the letter A, or B when doubleSpeed is on.
          drawLines(new StringBuffer().append("").append((char) letter).toString(), 0, 51 + 16 * itemRow, 23);
          sprites[36].stepSequence(15, 0, 88, 51 + 16 * itemRow, true);
          sprites[39].selectImage(1);
          drawStringById(doubleSpeed ? 108 : 107, 0, 60, 0);
        }
      }
    }

    graphics.setClip(0, 0, 130, 130);
    graphics.setColor(4934475);
    if (firstItem != lastItem && delayCounter != 10) {
      graphics.drawLine(4, 40, 4, 40 + lineLength);
    }
  }


  /**
   * The blockOffset and lives sequences both start at 59, so each value selects the frame that
   * many steps past it.
   */
  private static void drawStats(int y) {
    sprites[40].stepSequence(67, 0, 65, y, false);
    sprites[40].stepSequence(59 + blockOffset, 0, 65, y, false);
    sprites[40].stepSequence(59 + lives, 0, 95, y, false);
  }


/**
 * Draws one of three score tables picked by menuMode. In save storage each score is a 4-byte int
 * and each name a 6-byte string.
 */
private static void drawMainMenu()
{
    sprites[36].stepSequence(16, 0, 65, 65, false);
    sprites[36].stepSequence(14, 0, 4, 27, false);
    int ri = 0;
    int si;
    if (menuMode == 0)      si = 136;
    else if (menuMode == 1) si = 137;
    else                    si = 49;

    sprites[39].selectImage(0);
    drawStringById(si, 0, 30, 0);

    if (menuMode == 1)
    {
        // Row 0 is the header. Rows 1..7 read scores at 157, 153, ... 133 and names at 197, 191,
        // ... 161, so the best entry comes first.
        for (int ri2 = 0; ri2 < 8; ri2++)
        {
            if (ri2 == 0)           graphics.setColor(0x737373);
            else if (ri2 % 2 == 1)  graphics.setColor(0xA9A9A9);
            else                    graphics.setColor(0xC7C7C7);
            graphics.fillRect(1, 47 + ri2 * 9, 125, 9);
            // Everywhere but the header, the row at hoverIndex is skipped every third animFrame2,
            // which makes a new entry flash.
            if (ri2 == 0)
            {
                drawStringById(109, 0, 49, -46);
                drawStringById(22, 0, 49, 0);
                drawStringById(111, 0, 49, 40);
            }
            else if (ri2 != hoverIndex || animFrame2 % 3 != 0)
            {
                sprites[39].selectImage(1);
                drawLines(Integer.toString(ri2), 0, 49 + ri2 * 9, -46);
                if (getSaveInt(157 - 4 * (ri2 - 1)) > 0)
                {
                    drawLines(Integer.toString(getSaveInt(157 - 4 * (ri2 - 1))), 47, 49 + ri2 * 9, 0);
                    drawLines(getSaveString(197 - 6 * (ri2 - 1)), 0, 49 + ri2 * 9, 41);
                }
                else
                    drawLines("------", 47, 49 + ri2 * 9, 0);
            }
            graphics.setColor(0x4B4B4B);
            graphics.fillRect(1, 47 + (ri2 + 1) * 9 - 1, 125, 1);
        }
        graphics.drawRect(1, 45, 125, 75);
        graphics.drawRect(2, 46, 123, 73);
        graphics.drawLine(41, 45, 41, 120);
        graphics.drawLine(86, 45, 86, 120);
    }
    else if (menuMode == 0)
    {
        // These key groups flip between the two pages of the eight-entry table: rows 1..5, or rows
        // 6..8 plus the total.
        if (isKeyPressed(0x8100)) { viewStart = 5; viewSize = 8; }
        if (isKeyPressed(0x4004)) { viewStart = 0; viewSize = 4; }

        // This is how much shorter the frame gets. First page: (7-4-1+0)*9 = 18. Second page:
        // (7-8-1+5)*9 = 27.
        int dg = (7 - viewSize - 1 + viewStart) * 9;

        if (viewStart == 0)
            sprites[36].stepSequence(9, 0, 65, 120 - dg + 7, false);
        else
            sprites[36].stepSequence(8, 0, 65, 38, false);

        int scoreSum = 0;
        for (int ri3 = 0; ri3 < 8; ri3++)
        {
            int tmp;
            if ((tmp = getSaveInt(203 + ri3 * 4)) > 0)
                scoreSum += tmp;
        }

        // Row count is viewSize - viewStart + 2. The first page gives 6 rows (header plus 1..5).
        // The second gives 5 rows (header, 6..8, total).
        for (int ri4 = 0; ri4 < viewSize - viewStart + 2; ri4++)
        {
            if (ri4 == 0)           graphics.setColor(0x737373);
            else if (ri4 % 2 == 1)  graphics.setColor(0xA9A9A9);
            else                    graphics.setColor(0xC7C7C7);
            graphics.fillRect(1, 47 + ri4 * 9, 125, 9);

            if (ri4 == 0)
            {
                drawStringById(110, 0, 49, -44);
                drawStringById(22, 0, 49, 0);
                drawStringById(111, 0, 49, 40);
            }
            else if (ri4 + viewStart < 9)
            {
                sprites[39].selectImage(1);
                drawLines(Integer.toString(ri4 + viewStart), 0, 49 + ri4 * 9, -46);
                int tmp;
                if ((tmp = getSaveInt(203 + (ri4 + viewStart - 1) * 4)) > 0)
                {
                    drawLines(Integer.toString(tmp), 47, 49 + ri4 * 9, 0);
                    drawLines(getSaveString(235 + 6 * (ri4 + viewStart - 1)), 0, 49 + ri4 * 9, 41);
                }
                else
                    drawLines("------", 47, 49 + ri4 * 9, 0);
            }
            else
            {
                // Once past entry 8, the row shows the sum of all eight positive scores instead.
                drawStringById(24, 0, 49 + ri4 * 9, -44);
                drawLines(Integer.toString(scoreSum), 47, 49 + ri4 * 9, 0);
            }
            graphics.setColor(0x4B4B4B);
            graphics.fillRect(1, 47 + (ri4 + 1) * 9 - 1, 125, 1);
        }
        graphics.drawRect(1, 45, 125, 75 - dg);
        graphics.drawRect(2, 46, 123, 73 - dg);
        graphics.drawLine(41, 45, 41, 120 - dg);
        graphics.drawLine(86, 45, 86, 120 - dg);
    }
    else
    {
        // Four rows. The label is taken from blockLen, with scores at 115+4k and names at 283+6k.
        for (int ri5 = 0; ri5 < 5; ri5++)
        {
            graphics.setClip(0, 0, 130, 130);
            if (ri5 == 0)           graphics.setColor(0x737373);
            else if (ri5 % 2 == 1)  graphics.setColor(0xA9A9A9);
            else                    graphics.setColor(0xC7C7C7);

            if (ri5 == 0)
            {
                graphics.fillRect(1, 47 + ri5 * 9, 125, 9);
                drawStringById(19, 0, 49, -44);
                drawStringById(21, 0, 49, 0);
                drawStringById(111, 0, 49, 40);
            }
            else
            {
                sprites[39].selectImage(1);
                graphics.fillRect(1, 56 + (ri5 - 1) * 9, 125, 9);
                drawLines(Integer.toString(blockLen[0 + ri5 - 1]), 0, 49 + ri5 * 9, -46);
                if (getSaveInt(115 + (ri5 - 1) * 4) > 0)
                {
                    drawLines(Integer.toString(getSaveInt(115 + (ri5 - 1) * 4)), -60, 49 + ri5 * 9, 0);
                    drawLines(getSaveString(283 + 6 * (ri5 - 1)), 0, 49 + ri5 * 9, 41);
                }
                else
                    drawLines("---", -60, 49 + ri5 * 9, 0);
            }
            graphics.setClip(0, 0, 130, 130);
            graphics.setColor(0x4B4B4B);
            graphics.fillRect(1, 56 + ri5 * 9 - 1, 125, 1);
            graphics.drawRect(1, 45, 125, 48);
            graphics.drawRect(2, 46, 123, 46);
            graphics.drawLine(41, 45, 41, 93);
            graphics.drawLine(86, 45, 86, 93);
        }
    }

    // While a new score is shown, the tables can't be cycled; only this key leaves, and it clears
    // the flashing row.
    if (paletteDirty)
    {
        if (isKeyPressed(0x50020))
        {
            setScreen(2);
            hoverIndex = -1;
        }
        drawChoice(-1, 14, 123);
    }
    else
    {
        sprites[36].advanceTimed(6, 1, 65, 65, true);
        if (isKeyPressed(0x2248))
        {
            menuMode = (menuMode + 1) % 3;
        }
        else if (isKeyPressed(0x1092))
        {
            // Adding 3 before the modulo keeps the result non-negative, so 0 steps back to 2.
            menuMode = (menuMode + 3 - 1) % 3;
        }
        else if (isKeyPressed(0x20000))
        {
            setScreen(2);
            hoverIndex = -1;
        }
        drawChoice(13, -1, 123);
    }
}


/**
 * Name entry on a 9x5 grid of 45 cells at inputHoldTicks 0..44. Cells 0..25 are A..Z, 27..36 are
 * 0..9, 37 is '_', 38 is '.', and 44 deletes. Cells 26 and 39..43 are never held.
 */
private static void drawNameEntry()
{
    if (textBuffer.length() < 6)
        textBuffer.setLength(6);
    sprites[36].stepSequence(16, 0, 65, 65, false);
    graphics.setClip(0, 0, 130, 130);
    graphics.setColor(11908781);
    graphics.fillRect(20, 59, 88, 59);
    graphics.setColor(4868434);
    graphics.fillRect(20, 59, 2, 59);
    graphics.fillRect(20, 59, 88, 2);
    graphics.fillRect(20, 116, 88, 2);
    graphics.fillRect(106, 59, 2, 59);
    sprites[36].stepSequence(14, 0, 12, 27, false);
    sprites[36].stepSequence(10, 0, 65, 65, true);
    // The caret stays on slot 5 once all six slots are filled (bonusCount 6).
    sprites[36].advanceTimed(11, 1, 22 + (bonusCount - (bonusCount < 6 ? 0 : 1)) * 17, 40, true);
    sprites[39].selectImage(0);
    drawStringById(97, 0, 30, 0);
    sprites[39].selectImage(1);
    sprites[39].stepSequence(101, 0, 65, 65, true);
    int i;
    for (i = 0; i < 6; i++)
    {
        drawLines((new StringBuffer()).append("").append(textBuffer.charAt(i)).toString(), 0, 48, 22 + i * 17 - 65);
    }

    // Cursor position is column t%9 and row t/9, at 9 by 10 pixel spacing.
    sprites[36].stepSequence(12, 0, 24 + inputHoldTicks % 9 * 9, 63 + inputHoldTicks / 9 * 10, true);
    drawChoice(nameDone ? -1 : 13, 14, 123);
    // Vertical moves wrap modulo 45 and jump a further row if they land on an unused cell. Down
    // from 30 gives 39, which is unused, so it moves on to 3.
    if (isKeyPressed(0x8100))
    {
        inputHoldTicks = (inputHoldTicks + 9) % 45;
        if ((inputHoldTicks <= 38 || inputHoldTicks >= 44) && inputHoldTicks != 26)
            return;
        inputHoldTicks = (inputHoldTicks + 9) % 45;
        return;
    }
    if (isKeyPressed(0x4004))
    {
        inputHoldTicks = (inputHoldTicks - 9 + 45) % 45;
        if ((inputHoldTicks <= 38 || inputHoldTicks >= 44) && inputHoldTicks != 26)
            return;
        inputHoldTicks = (inputHoldTicks - 9 + 45) % 45;
        return;
    }
    if (isKeyPressed(0x1092))
    {
        // Left from 44 lands on 43 and snaps to 38. Left from 27 hops over 26 to 25. Left from 0
        // wraps to 44.
        inputHoldTicks = (inputHoldTicks - 1 + 45) % 45;
        if (inputHoldTicks > 38 && inputHoldTicks < 44)
        {
            inputHoldTicks = 38;
            return;
        }

        if (inputHoldTicks == 26)
        {
            inputHoldTicks = 25;
            return;
        }
    }

    else if (isKeyPressed(0x2248))
    {
        inputHoldTicks = (inputHoldTicks + 1) % 45;
        if (inputHoldTicks > 38 && inputHoldTicks < 44)
        {
            inputHoldTicks = 44;
            return;
        }

        if (inputHoldTicks == 26)
        {
            inputHoldTicks = 27;
            return;
        }
    }

    else
    {

        if (isKeyPressed(0x40000))
        {
            confirmName();
            return;
        }

        if (isKeyPressed(0x20000) && !nameDone)
        {
            textBuffer = new StringBuffer(getSaveString(0));
            setScreen(2);
            return;
        }

        if (isKeyPressed(0x50020))
        {
            if (inputHoldTicks == 44)
            {
                if (bonusCount > 0)
                {
                    // Pre-decrement, so the last entered char is blanked and the caret moves back
                    // onto it.
                    textBuffer.setCharAt(--bonusCount, ' ');
                    return;
                }
            }
            else
            {
                // When the buffer is full, a new char overwrites slot 5 and bonusCount returns to
                // 6.
                if (bonusCount >= 6)
                {
                    bonusCount = 5;
                }
                // Maps the cell to a char: 'A'+t for letters, '0'+(t-27) for digits.
                if (inputHoldTicks <= 25)
                {
                    textBuffer.setCharAt(bonusCount, (char) (65 + inputHoldTicks));
                }
                else if (inputHoldTicks <= 36)
                {
                    textBuffer.setCharAt(bonusCount, (char) (48 + (inputHoldTicks - 27)));
                }
                else if (inputHoldTicks == 37)
                {
                    textBuffer.setCharAt(bonusCount, '_');
                }
                else if (inputHoldTicks == 38)
                {
                    textBuffer.setCharAt(bonusCount, '.');
                }
                bonusCount++;
            }
        }
    }
}


private static void startNameEntry()
{
    if (textBuffer.length() < 6)
        textBuffer.setLength(6);
    // The caret starts just after the stored name.
    bonusCount = statusText.length();
    inputHoldTicks = 0;
}


private static void confirmName()
{
    // An all-blank name falls back to the default string 101 before saving.
    if (textBuffer.toString().trim().compareTo("") == 0)
    {
        textBuffer.setLength(0);
        textBuffer.append(strings[101]);
    }
    setSaveString(0, textBuffer.toString().trim());
    statusText = getSaveString(0);
    // inputHoldTicks now serves as the level-select cursor. A bestRank of 9 or more falls back to
    // cell 0.
    inputHoldTicks = bestRank < 9 ? bestRank : 0;
    setScreen(14);
}


private static void drawLevelSelect()
{
    advanceTick(bonusEnabled);
    graphics.setClip(0, 0, 130, 130);
    sprites[36].stepSequence(16, 0, 65, 65, false);
    sprites[36].stepSequence(14, 0, 12, 27, false);
    sprites[39].selectImage(0);
    drawStringById(99, 0, 30, 0);
    drawLines(statusText, 0, 125, 0);
    graphics.setClip(0, 0, 130, 130);
    graphics.setColor(11908781);
    graphics.fillRect(24, 39, 83, 83);
    // 3x3 grid of 27-pixel cells. Cell i sits at column i%3, row i/3.
    for (int i = 0; i < 9; i++)
    {
        graphics.setColor(i == inputHoldTicks ? 16777215 : 11908781);
        graphics.fillRect(24 + i % 3 * 27, 39 + i / 3 * 27, 27, 27);
        if (i == inputHoldTicks)
        {
            sprites[37].advanceTimed(0 + inputHoldTicks * 2, scrollY,
                                     39 + i % 3 * 27, 55 + i / 3 * 27, true);
        }
        else
        {
            // Cells at or beyond lastSelected are locked and use frame 20.
            sprites[37].stepSequence(i < lastSelected ? 1 + i * 2 : 20, 0,
                                     39 + i % 3 * 27, 55 + i / 3 * 27, true);
        }
        graphics.setClip(0, 0, 130, 130);
    }
    graphics.setColor(4868434);
    for (int j = 0; j < 4; j++)
    {
        graphics.fillRect(24, 39 + j * 27, 83, 2);
        graphics.fillRect(24 + j * 27, 39, 2, 83);
    }
    sprites[36].stepSequence(13, 0, 24 + inputHoldTicks % 3 * 27, 39 + inputHoldTicks / 3 * 27, true);
    sprites[39].selectImage(1);
    drawChoice(13, 12, 123);
    if (isKeyPressed(0xF3DE))
    {
        int l = 1;
        int j1 = 1;
        if (isKeyPressed(0xC104)) j1 = 3;
        if (isKeyPressed(0x5096)) l = -1;
        // Steps are ±1 or ±3; the +9 keeps the sum non-negative. Locked cells are skipped, so with
        // 4 open cells, moving down from 2 goes 5, 8, then back to 2. The loop ends only while
        // lastSelected is at least 1.
        do
        {
            inputHoldTicks += l * j1 + 9;
            inputHoldTicks %= 9;
        }
        while (inputHoldTicks >= lastSelected);
        return;
    }
    if (isKeyPressed(0x50020))
    {
        // The chosen level is kept in save byte 9.
        bestRank = inputHoldTicks;
        setSaveByte(9, bestRank);
        setScreen(2);
        nameDone = false;
        syncSaveStore(true);
        return;
    }
    if (isKeyPressed(0x20000))
    {
        startNameEntry();
        setScreen(13);
    }
}


private static int getFrameCount(int markerIndex)
{
    // colY[dataOffset + 2] is a divisor; zero there throws ArithmeticException.
    return sprites[11 + markerIndex].getTimingCount() / colY[dataOffset + 2];
}


// Modes 1, 2, 3 and 5 read their first five values from the short per-level table.
private static int getCellValue(int i)
{
    if ((gameState == 1 || gameState == 2 || gameState == 3 || gameState == 5) && i < 5)
    {
        int j = currentRow;
        if (gameState == 5) j = blockOffset;
        // The row is clamped to the last of lastMenu rows in animData.
        if (j >= lastMenu) j = lastMenu - 1;
        return animData[j * 5 + i];
    }
    // The clamp writes back to currentRow, so callers see row 19 afterwards.
    if (currentRow >= 20) currentRow = 19;
    // Layout is difficulty, then 20 rows, then 19 values. Difficulty 1, row 2, value 3 gives
    // 380+38+3 = 421.
    return cellFlags[difficulty * 19 * 20 + currentRow * 19 + i];
}


public final static void changeState(boolean completedFlag, Creature source)
{
    // Gameplay is stopped before any results are recorded.
    stopMusic();
    gameOver   = completedFlag;
    needsRedraw = false;
    showHint    = false;

    switch (gameState)
    {
        case 0:
            menuMode = 0;
            if (!gameOver) needsRedraw = true;
            break;

        case 1:
            hoverIndex = -1;
            menuMode = 1;
            // Int 133 is the seventh, lowest slot of the score table, so this tests whether coins
            // qualify at all.
            if (coins > getSaveInt(133))
            {
                hoverIndex = insertScore(coins);
                paletteDirty = true;
            }
            // The unlocked level is capped at 8 and persisted in save byte 131.
            if (difficulty2 < blockOffset)
            {
                if (blockOffset > 8) blockOffset = 8;
                difficulty2 = blockOffset;
                setSaveByte(131, difficulty2);
            }
            break;

        case 2:
            setSaveInt(79, bestScore);
            break;

        case 3:
            setSaveInt(83 + currentLevel * 4, bestScore);
            break;

        case 4:
            menuMode = 2;
            // Using <= means a tie also rewrites the stored name.
            if (bestLines2 <= bestCoins)
            {
                bestLines2 = bestCoins;
                setSaveInt(115 + anim1 * 4, bestLines2);
                setSaveString(283 + anim1 * 6, statusText);
            }
            break;

        case 5:
            if (source == opponentPiece)
            {
                gameOver = true;
                // Beating the opponent opens cells up to blockOffset+4, so lastSelected becomes
                // blockOffset+5.
                if (lastSelected <= blockOffset + 4)
                {
                    lastSelected = blockOffset + 4 + 1;
                    setSaveByte(10, lastSelected);
                    showHint = true;
                }
                sprites[40].clearTimers();
                if (blockOffset < 4)
                {
                    if (maxCol == 11 && bonusIndex == 11)
                    {
                        setSaveByte(16 + difficulty, 12);
                        setSaveByte(11, cursor);
                    }
                    else if (bonusIndex >= 0)
                    {
                        // Each blockOffset owns three bonus indices; this picks its third, e.g.
                        // offset 2 gives 8.
                        bonusIndex = blockOffset * 3 + 2;
                        if (bonusIndex >= maxCol)
                        {
                            animating = true;
                            setSaveByte(16 + difficulty, bonusIndex + 1);
                        }
                    }
                }
            }
            needsRedraw = true;
            break;

        case 6:
            if (!gameOver)
            {
                needsRedraw = true;
            }
            else if (keyDownTimer <= anim1 && keyDownTimer < 9)
            {
                setSaveByte(132, anim1 + 1);
            }
            break;
    }

    // fadeTime 0 restarts the result sequence in updateFrame.
    setScreen(9);
    fadeTime = 0L;
}


private static void updateFrame()
{
    scrollY = 0;
    drawFrame2();

    String s;
    if (gameState == 5)
    {
        if (showHint) s = "";
        else          s = gameOver ? strings[27] : strings[28];
    }
    else if (gameState == 4)
    {
        s = gameOver ? (new StringBuffer()).append(strings[141]).append(bestCoins).toString() : strings[25];
    }
    else if (gameState == 6)
    {
        s = gameOver ? strings[29] : strings[25];
    }
    else
    {
        s = (new StringBuffer()).append(strings[20]).append(" ").append(coins).toString();
    }

    drawBars(100, 0);

    // Plays the win or loss animation until it ends. A loss then shows the retry prompt via
    // blinkOn.
    if (needsRedraw)
    {
        if (gameOver)
        {
            if (!sprites[40].advanceTimed(70, 1, 65, 65, false))
            {
                needsRedraw = false;
                return;
            }
        }
        else if (!sprites[40].advanceTimed(69, 1, 65, 65, false))
        {
            needsRedraw = false;
            blinkOn = true;
            return;
        }
    }
    else if (blinkOn)
    {
        if (!confirmPrompt(113))
        {
            if (confirmed)
            {
                if (gameState == 0)
                {
                    // A retry costs a life and steps back one row before the checkpoint is
                    // restored.
                    lives--;
                    currentRow--;
                    restoreCheckpoint();
                    advanceTurn();
                    flashTimer = 1;
                }
                else
                {
                    stopMusic();
                    initRound();
                }
                setScreen(11);
            }
            else
            {
                if (gameState == 0 || gameState == 5 && bonusIndex >= 0)
                {
                    nextStage();
                    inputLocked = false;
                    columnIndex = 16;
                    gameState = 0;
                    nextScreen = 20;
                }
                setScreen(17);
            }
            blinkOn = false;
            sprites[40].clearTimers();
            return;
        }
    }
    else
    {
        sprites[39].selectImage(1);
        if (gameState == 6 && anim1 == 8 && gameOver && keyDownTimer <= anim1)
            drawProgressScreen(0, 1, strings[27], 139, -1);
        else
            drawProgressScreen(0, 1, s, -1, -1);

        if (showHint && fadeTime > 1L)
        {
            if (!sprites[34].advanceTimed(1, 1, 58, 83, false))
                sprites[37].advanceTimed(blockRot[34 + blockOffset * 7] * 2, 1, 63, 88, true);
            drawLines(strings[26], 0, 67, 0);
        }

        // fadeTime stays 0 for one frame and 1 for the next, when the save is synced. After that
        // it holds the start time.
        if (fadeTime == 0L)       { fadeTime = 1L; return; }
        if (fadeTime == 1L)
        {
            clearKeys();
            fadeTime = elapsedTime;
            syncSaveStore(true);
            return;
        }

        // The continue prompt appears after 1500 ms, or at once if the clock went backwards.
        if (elapsedTime - fadeTime > 1500L || elapsedTime < fadeTime)
        {
            sprites[39].selectImage(0);
            drawStringById(16, 0, 122, 0);
            if (anyKeyPressed())
            {
                drawBars(100, 0);

                if (gameState == 5 && gameOver)
                {
                    if (blockOffset < 4)
                    {
                        if (maxCol == 11 && bonusIndex == 11)
                        {
                            maxCol = 12;
                            setScreen(26);
                            return;
                        }
                        if (bonusIndex >= 0)
                        {
                            inputLocked = false;
                            columnIndex = 16;
                            gameState = 0;
                            nextScreen = 20;
                            setScreen(17);
                        }
                        nextStage();
                        return;
                    }
                    else
                    {
                        setScreen(28);
                        return;
                    }
                }
                else if (gameState == 4)
                {
                    setScreen(17);
                    return;
                }
                else if (gameState == 3)
                {
                    blockOffset = currentLevel;
                    nextScreen = 25;
                    setScreen(17);
                    return;
                }
                else if (gameState == 6)
                {
                    if (keyDownTimer <= anim1 && keyDownTimer < 9)
                        keyDownTimer = anim1 + 1;
                    setScreen(17);
                    return;
                }
                else if (gameState == 1 && difficulty2 > maxUnlocked)
                {
                    bestLevel = difficulty2;
                    blockOffset = maxUnlocked + 1;
                    if (blockOffset >= bestLevel) blockOffset = maxUnlocked;
                    nextScreen = 27;
                }
                else if (hoverIndex >= 0)
                {
                    nextScreen = 12;
                }

                if (!extrasUnlocked && difficulty2 >= 4)
                {
                    extrasUnlocked = true;
                    setScreen(29);
                    return;
                }
                setScreen(17);
            }
        }
    }
}


private static void drawFrame2()
{
    if (clearBackground && gameState != 6)
    {
        graphics.setClip(0, 0, 130, 130);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 130, 130);
        drawSprite(19, 1, 0);
    }
    else
    {
        short phase;
        if ((phase = colY[dataOffset + 3]) == 0)
            drawThemeTop(graphics);
        else if (phase == 1)
            clearThemeArea(graphics);
        else if (phase == 2)
            drawBackdrop(graphics);
        else
            drawThemeOne(graphics);

        if (gameState == 4)
        {
            int j = sprites[21].getDuration(0);
            // Elapsed share of blockLen scaled to the sequence duration. For 30000 ms, duration 10
            // and length 60: 30000*10/60/1000 = 5. The long casts stop the product overflowing
            // int.
            int k = (int) (levelElapsed * (long) j / (long) blockLen[0 + anim1] / 1000L);
            sprites[21].stepSequence(0, k, 65, 65, false);
            int i1 = getFrameCount(currentLevel);
            for (int k1 = 1; k1 < i1; k1++)
                drawSprite(21, k1, scrollY);
        }
        else
        {
            int l = getFrameCount(currentLevel);
            int j1 = baseY * l;
            for (int l1 = 0; l1 < l; l1++)
                drawSprite(11 + currentLevel, j1 + l1, scrollY);
        }
        SpriteSheet.resetClip();
    }

    if (gameState == 5)
        drawSprite(24, 0, 0);
    else if (gameState == 4)
        drawSprite(23, 0, 0);
    else if (gameState != 6)
        drawSprite(22, 0, 0);

    drawScene(graphics);

    // A positive blinkTimer grows by 2 up to 100 on screen 4. A negative one counts up toward 0.
    if (blinkTimer > 0)
    {
        if (screen == 4 && blinkTimer < 100) blinkTimer += 2;
        drawBars(blinkTimer, overlayMode > 0 ? 1 : 0);
    }
    else if (blinkTimer < 0)
    {
        blinkTimer++;
        drawBars(blinkTimer, 2);
    }

    if (gameState != 5 && gameState != 6 && gameState != 4 && screen != 5)
    {
        drawTimerBar();
        if (gameState == 1 || gameState == 3)
        {
            drawLines("L", 3, 121, 0);
            drawNumberProportional(currentRow + 1, 18, 121, false, 7);
        }
    }

    if (screen == 4 && overlayMode > 0)
    {
        // overlayMode grows by 4 each frame, so results are saved once, after about 25 frames, and
        // then reset.
        overlayMode += 4;
        drawGauge(overlayMode);
        if (overlayMode > 100)
        {
            setScreen(19);
            // When the next row has no saved progress byte, coins are kept as the resume value for
            // this difficulty. On row 19 the value is cleared instead.
            if (gameState != 5 && currentRow < 19 &&
                getSaveByte(19 + difficulty * 20 + currentRow + 1) == 0)
            {
                setSaveInt(308 + difficulty * 4,
                           getCellValue(2) == 1 ? 0 : coins);
            }
            else if (gameState != 5 && currentRow == 19)
            {
                setSaveInt(308 + difficulty * 4, 0);
            }

            if (bestScore > getSaveInt(203 + blockOffset * 4))
            {
                setSaveInt(203 + blockOffset * 4, bestScore);
                setSaveString(235 + blockOffset * 6, statusText);
            }

            // Only an improvement on this row's stored byte is written.
            if (ghostY > getSaveByte(19 + difficulty * 20 + currentRow))
                setSaveByte(19 + difficulty * 20 + currentRow, ghostY);

            if (getCellValue(2) == 1)
            {
                if (bonusIndex >= maxCol)
                {
                    animating = true;
                    setSaveByte(16 + difficulty, bonusIndex + 1);
                }
                if (difficulty2 <= currentLevel && difficulty2 < 8)
                {
                    difficulty2 = currentLevel + 1;
                    setSaveByte(131, difficulty2);
                }
            }
            stopMusic();
            blinkTimer = 0;
            overlayMode = 0;
        }
    }

    if (screen == 11 || screen == 4 && boardVisible)
        sprites[22].stepSequence(2, 0, 65, 65, false);
}



	private static void drawTimerBar() {

		int w;

		int top = 31, bottom = top + 68;

		if( fastDrop ) {
			// Pushes the catch-up animation 1000 ms later for as long as fastDrop is set.
			lockTime = clock + 1000;
			animating2 = false;
		}
		else if( displayProgress < colIndex && ( !animating2 && lockTime <= clock ) ) {
			animating2 = true;
		}

		// Fill width on the 68-pixel bar from x 31 to 99; baseCost must not be 0. Example:
		// colIndex 30 of baseCost 120 gives 17, and anything over baseCost is capped at 68.
		w = colIndex * 68 / baseCost;
		if (w > 68) {
			w = 68;
		}

		// Total progress
		SpriteSheet.setClipRect(top + w, 0, bottom, 130);
		sprites[22].stepSequence(4, 0, 65, 65, false);
		SpriteSheet.setClipRect(top, 0, top + w, 130);

		if( colIndex < costLimit ) {
			sprites[22].stepSequence( 3, 0, 65, 65, false );
			SpriteSheet.setClipRect( top + w, 0, bottom, 130 );
			int remaining = baseCost - colIndex;

			// Shifts the remaining count right by its digit count so it stays centred in the empty
			// part of the bar.
			int ofsx = ( remaining < 10 ? 2 : ( remaining < 100 ? 5 : 7 ) );
			int x = top + ( ( 68 + w + 11 ) >> 1 ) + ofsx;

			// The count is drawn only when it ends inside the bar and clears the filled part by 9
			// pixels.
			if( ( x < bottom ) && ( x - ofsx > top + w + 11 - 2 ) ) {
				drawNumberProportional( remaining, x, 131 - 10, true, 27 );
			}
		}
		else
			if( w < 68 ) {
				if( ( animFrame2 & 4 ) == 0 ) {
					graphics.setColor( 0xffff80 );
					graphics.fillRect( top, 130 - 8, w, 3 );
				}
				else {
					sprites[22].stepSequence( 3, 0, 65, 65, false );
				}
			}
			else {
				SpriteSheet.setClipRect( top, 0, bottom, 130 );
				if( ( animFrame2 & 4 ) == 0 ) {
					graphics.setColor( 0xffff80 );
					graphics.fillRect( top, 130 - 8, 68, 3 );
				}
				else {
					sprites[22].stepSequence( 3, 0, 65, 65, false );
				}
			}

		// From here w is an absolute x, not a width.
		w += top;

		if( displayProgress < colIndex ) {
			int x = displayProgress * 68 / baseCost;
			if( x > 68 ) {
				x = 68;
			}

			SpriteSheet.setClipRect( top + x, 0, ( w == top + 68 ? bottom : w ), 130 );
			graphics.setColor( ( ( animFrame2 & 1 ) == 0 ? 0xffff80 : 0xffffff ) );
			graphics.fillRect( top + x, 130 - 8, w - x, 3 );

			if( animating2 ) {
				// The highlighted span shrinks 2 units per frame until displayProgress reaches
				// colIndex.
				if( ( displayProgress += 2 ) >= colIndex ) {
					animating2 = false;
				}
			}
		}
		else if( displayProgress > colIndex ) {
			displayProgress = colIndex;
		}
		SpriteSheet.resetClip();

		if( screen == 21 ) {
			sprites[39].selectImage( 1 );
			drawStringById( 142, 0, 182, 0 );
		}

		sprites[37].advanceTimed( bestRank * 2, scrollY, w - 2, 130 - 6, true );

	}


	private static void drawThemeOne( Graphics g ) {
		drawSprite( currentLevel, 0, scrollY );

	}


	private static void drawBackdrop( Graphics g ) {
		g.setClip( 0, 0, 130, 130 );

		g.setColor( animationTable[ currentLevel ][ 0 ], animationTable[ currentLevel ][ 1 ], animationTable[ currentLevel ][ 2 ] );
		g.fillRect( 0, 0, 130, 130 );

		drawSprite( 9, anim1, scrollY );
	}


	private static void drawThemeTop( Graphics g ) {
		// The fill is drawn only when columnHeight for the level is positive.
		if( columnHeight[ currentLevel ] > 0 ) {
			g.setClip( 0, 0, 130, 130 );
			// Colours are read as RGB triples from the level's row, triple animIndex; drawBackdrop
			// uses triple 0.
			g.setColor( animationTable[ currentLevel ][ animIndex * 3 ], animationTable[ currentLevel ][ animIndex * 3 + 1 ], animationTable[ currentLevel ][ animIndex * 3 + 2 ] );
			g.fillRect( 0, 25 - 15, 130, 128 - 25 );
		}
		
		drawSprite( currentLevel, baseY, scrollY );
	}


	private static void clearThemeArea( Graphics g ) {
		if( columnHeight[ currentLevel ] > 0 ) {
			g.setClip( 0, 0, 130, 130 );
			g.setColor( animationTable[ currentLevel ][ animIndex * 3 + 0 ], animationTable[ currentLevel ][ animIndex * 3 + 1 ], animationTable[ currentLevel ][ animIndex * 3 + 2 ] );
			g.fillRect( 0, 0, 130, 130 );
		}

	}


	public static final void drawSprite( int index, int id, int offsetY ) {

		// Does nothing until the sprites are loaded.
		if( sprites == null ) return;

		sprites[index].advanceTimed( id, offsetY, 65, 65, true );
	}



	public static final int drawNumber( int number, int x, int y, int numDigits, int sprStart )
	{
		// Initialize some vars
		int amountDigits = 0;

		SpriteSheet ss = sprites[ 22 ];

		// Draws right to left, 4 pixels per digit, zero-padding up to numDigits. Example: 7 with
		// numDigits 2 shows "07". The returned x is left of the last digit.
		do
		{
			ss.stepSequence( number % 10 + sprStart, 0, x, y, false );
			x -= 4;
			number /= 10;
			++amountDigits;
		} while( ( amountDigits < numDigits || number != 0 ) );

		return x;
	}



	public static final int drawNumberProportional( int number, int x, int y, boolean proportional, int sprStart ) {
		SpriteSheet ss = sprites[ 22 ];
		int frame;

		// Always draws at least one digit, so 0 shows "0". Proportional steps are the glyph width
		// minus 1.
		do {
			frame = number % 10 + sprStart;
			sprites[ 22 ].stepSequence( frame, 0, x, y, false );
			x -= ( proportional ? ss.getSequenceWidth( frame ) - 1 : 4 );
		} while( ( number /= 10 ) > 0 );

		return x;
	}



	public static final int drawDigits( int num, int x, int y, int ofsX, int spriteStart, SpriteSheet sprites2 ) {
		do {
			sprites2.stepSequence( ( num % 10 ) + spriteStart, 0, x, y, false );
			x -= ofsX;
		} while( ( num /= 10 ) > 0 );
		return x;
	}



	public static final void drawTime( int duration, int x, int y, int spriteStart ) {
		int ofsX;
		// Draw seconds
		ofsX = drawNumber( duration % 60, x, y, 2, spriteStart );

		// Draw colon
		sprites[ 22 ].stepSequence( 6, 0, ofsX, y, false );

		// Draw minutes
		ofsX -= 16 - 12;
		drawNumber( duration / 60, ofsX, y, 2, spriteStart );
	}


	public static final void drawDuration( long duration, int x, int y )
	{
		// duration is in milliseconds: 12345 shows whole seconds "12", then "345" zero-padded at x
		// + 16, y + 4.
		if( duration < 0L ) duration = 0L;
		drawDigits( ( int )( ( int )duration / 1000 ), x, y, 11, 17, sprites[ 22 ] );
		drawNumber( ( int )duration % 1000, x + 16, y + 4, 3, 7 );
	}


	/*
	 * Draw a text from the string table. A '^' in the text starts a new line 8 pixels lower.
	 *
	 * Horizontal alignment:
	 * left, shifted by the value : [1 - int.MaxValue]
	 * center : 0
	 * right, shifted by the value : [int.MinValue - -1]
	 */
	public static final void drawStringById( int id, int horizontalAlign, int y, int offsetX ) {

		// Ids from 172 on are not text; loadStrings counts them as images.
		if( ( id < 0 ) || ( id >= 172 ) ) {
			return;
		}

		String str = strings[ id ];

		drawLines( str, horizontalAlign, y, offsetX );
	}



	public static final void drawLines( String str, int horizontalAlign, int y, int offsetX ) {

		if( str == null ) {
			return;
		}

		int cur = 0, strLen = str.length(), line_startx = y;
		int last = 0, index;

		for( index = 0; index < strLen; ++index ) {
			// '^' minus '!' is 61.
			if( ( cur = str.charAt( index ) - '!' ) == 61/*'^'*/ ) {
				drawTextLine( str, last, index, horizontalAlign, line_startx, offsetX );
				last = index + 1;
				line_startx += 8;
			}
		}
		drawTextLine( str, last, index, horizontalAlign, line_startx, offsetX );
	}



	public static final void drawTextLine( String str, int firstCharIndex, int lastCharIndex, int horizontalalign, int lineStartY, int offsetX ) {
		char cur;
		int frame, finalCursor, lineWidth = measureText( str, firstCharIndex, lastCharIndex );

		if( horizontalalign > 0 ) {
			finalCursor = 0;
		}
		else if( horizontalalign == 0 ) {
			// Example: a 40-pixel line is centred at x 45 on the 130-pixel screen.
			finalCursor = ( 130 - lineWidth ) / 2;
		}
		else {
			finalCursor = 130 - lineWidth;
		}

		// Positive values shift a left-aligned line right, negative values shift a right-aligned
		// line left.
		finalCursor += horizontalalign + offsetX;

		for( int i = firstCharIndex; i < lastCharIndex; i++ ) {
			// Glyphs: '!'..'f', then '¡', then the characters from '¿' on; anything else is a 2 pixel gap
			if( ( cur = str.charAt( i ) ) >= '!' && cur <= 'f' ) {
				frame = cur - '!';
			}
			else if( cur == 161 ) {
				frame = 70;
			}
			else if( cur >= 191 ) {
				// '!'..'f' are frames 0 to 69 and '¡' is 70, so '¿' continues at 71.
				frame = 66 + 5 + ( cur - 191 );
			}
			else {
				finalCursor += 2;
				continue;
			}

			sprites[39].stepSequence( frame, 0, finalCursor, lineStartY, false );
			finalCursor += ( sprites[39].getSequenceWidth( frame ) + 1 );
		}
	}



	public static final int measureText( String str, int cursor, int strLen ) {
		char cur;
		int frame, lineLength = 0;

		for( int i = cursor; i < strLen; i++ ) {
			if( ( cur = str.charAt( i ) ) >= '!' && cur <= 'f' ) {
				frame = cur - '!';
			}
			else if( cur == 161 ) {
				frame = 70;
			}
			else if( cur >= 191 ) {
				frame = 66 + 5 + ( cur - 191 );
			}
			else {
				lineLength += 2;
				continue;
			}
			lineLength += ( sprites[39].getSequenceWidth( frame ) + 1 );
		}

		// Drops the 1-pixel gap after the last glyph. Example: two 5-pixel glyphs measure 11; an
		// empty range gives -1.
		return lineLength - 1;
	}



	// Draws the meter for the given progress (0-100) and clears the board from both edges towards the middle.
	public static final void drawGauge( int progress ) {
		int dstY, dstY2, auxDuration;
		int height;

		int i;
		int id;

		SpriteSheet ss = sprites[34];

		final int METER_HEIGHT = 16;

		// Meter rows filled, 0 to 16; progress 50 gives 8. Up to 8 rows below it are drawn, each
		// mirrored at 7 + h * 7 and 7 + (16 - h) * 7.
		int multiplier = progress * METER_HEIGHT / 100;

		for( height = multiplier; height > multiplier - 8; height-- ) {
			if( height < 0 ) {
				continue;
			}

			auxDuration = ( progress - ( height * 100 / METER_HEIGHT ) ) / 2;
			dstY = 7 + ( height * 7 );
			dstY2 = 7 + ( ( METER_HEIGHT - height ) * 7 );
			id = 79 - ( ( ( height * 10 ) % 7 ) * 12 );

			if( auxDuration <= 12 ) {
				i = 114 + ( ( id - 114 ) * auxDuration ) / 12;
				ss.stepSequence( 31, auxDuration, dstY, i, false );
				ss.stepSequence( 31, auxDuration, dstY2, i, false );
			}
			else {
				ss.stepSequence( 27, auxDuration - 12, dstY, id, false );
				ss.stepSequence( 27, auxDuration - 12, dstY2, id, false );
			}
		}

		// Only while fewer than 8 rows are filled: each call moves dropCounter one step towards
		// multiplier, or back to 0 if it is past it, and clears one column of 16 in each of the 10
		// groups together with its mirror 15 - dropCounter.
		if( ( multiplier >= 0 ) && ( multiplier < 8 ) ) {
			if( dropCounter != multiplier ) {
				if( dropCounter < multiplier ) {
					dropCounter++;
				}
				else {
					dropCounter = 0;
				}

				Cell cell;
				int r;
				for( i = 0; i < 10; i++ ) {
					for( r = 0; r < 2; r++ ) {
						if( r == 0 ) {
							cell = boardCells[i * 16 + dropCounter];
						}
						else {
							cell = boardCells[i * 16 + 16 - 1 - dropCounter];
						}

						// Cells already of type 10 are skipped so their action is not restarted.
						if( cell.type != 10 ) {
							cell.type = 10;
							cell.flags = 1;
							cell.setAction( 7 );
						}
					}
				}
			}
		}
	}



	public static final void drawMenuItem( int offsetY ) {
		sprites[ 36 ].stepSequence( 16, 0, 65, 65, false );

		boolean draw = drawWrappedText( strings[bgOffset], 50, 113, offsetY );

		SpriteSheet ss = sprites[36];

		ss.stepSequence( 14, 0, 4, 27, false );

		sprites[ 39 ].selectImage( 0 );

		int index;
		if( bgOffset != 106 ) {
			// anchorY is capped at 50.
			if( anchorY >= 50 ) {
				anchorY = 50;
			}
			else {
				sprites[ 36 ].advanceTimed( 8, 1, 65, 40, true );
			}

			if( !draw || offsetY < 0 ) {
				sprites[36].advanceTimed( 9, 1, 65, 120, true );
			}
			else {
				anchorY += offsetY;
			}

			index = ( bgOffset == 103 ? 39 : 40 );
		}
		else {
			index = 37;
		}

		drawStringById( index, 0, 30, 0 );
		sprites[ 39 ].selectImage( 1 );

		drawChoice( 13, -1, 123 );
	}


	// Draws the text between l_y and l_bottom starting at anchorY, then scrolls it up by offsetY.
	// Returns whether the last line is fully in view.
	private static boolean drawWrappedText( String text, int l_y, int l_bottom, int offsetY ) {

		boolean l_onPlacedLine = false;
		int cursor = 0, start;
		int l_line = 0;

		SpriteSheet.setClipRect( 0, l_y, 130, l_bottom );

		int index;
		start = index = 0;
		int strLen = text.length();

		int charID;

		cursor = anchorY;

		for( index = 0; index < strLen; index++ ) {
			if( ( charID = text.charAt( index ) - '!' ) == 61/*'^'*/ ) {
				// Lines above l_y are skipped but still move the cursor down 8 pixels.
				if( cursor >= l_y ) {
					drawTextLine( text, start, index, 0, cursor, 0 );
					l_line++;
				}

				start = index + 1;
				cursor += 8;

			}

			if( cursor >= l_bottom ) {
				break;
			}
		}

		if( ( cursor >= l_y ) && ( cursor < l_bottom ) ) {

			// Draw the rest of the text
			drawTextLine( text, start, index, 0, cursor, 0 );
			l_line++;

			// The last line counts as in view only if it starts more than 5 pixels above l_bottom.
			if( cursor < l_bottom - 5 ) {
				l_onPlacedLine = true;
			}
		}

		// When nothing was drawn, the text restarts from the bottom edge.
		if( l_line == 0 ) {
			anchorY = l_bottom;
		}

		anchorY -= offsetY;

		SpriteSheet.resetClip();

		return l_onPlacedLine;

	}



	/*********************************
	 * MIDlet methods
	 **********************************/
	protected final void hideNotify() {

		GameScreen.paused = true;

		// pendingAnim 1 records that music was playing when the screen was hidden.
		if( isPlaying() ) {
			pauseMusic();
			pendingAnim = 1;
		}

		// Pause game
		if( screen == 11 || ( screen == 4 && boardVisible ) ) {
			// Keeps the delayCounter value that 3 replaces, and lastSceneId keeps the screen left
			// for pause screen 5.
			prevState = delayCounter;
			delayCounter = 3;
			ensureStarted();
			lastSceneId = screen;
			GameScreen.setScreen( 5 );
		}

		if( screen == 21 ) {
			ensureStarted();
		}

		if( delayCounter == 3 && menuState != 4 ) {
			depthStack[ 3 ] = 0;
			choiceIdx = 0;
			menuState = 0;
			menuAnimFrame = 0;
		}

		if( screen == 23 ) {
			if( frameRate < 3 ) {
				sprites[ 36 ].setImage( 3 + frameRate, null );
			}
			delayCounter = 10;
			depthStack[ 10 ] = 0;
			setScreen( 2 );
		}

		depthStack[ 10 ] = 0;
	}




	protected final void showNotify() {
		animDelay = 12;
		paused = false;

		// Screens 5, 0, 7, 21 and 19 leave pendingAnim at 1.
		if( ( screen != 5 ) && ( screen != 0 ) && ( screen != 7 ) && ( screen != 21 ) && ( screen != 19 ) && ( pendingAnim == 1 ) ) {
			pendingAnim = 2;
		}

		// Drops key bits set while the screen was hidden, whose releases may not have arrived.
		clearKeys();

		if( screen == 21 ) {
			requestRestart();
		}

	}



	private static void setSaveByte( int index, int value ) {
		// Only the low 8 bits of value are kept.
		buff_store_init1[ index ] = ( byte )value;
	}



	private static byte getSaveByte( int index ) {
		return buff_store_init1[ index ];
	}



	private static void setSaveInt( int index, int value )
	{
		// Little-endian: 0x01020304 is stored as 04 03 02 01 at index..index+3.
		buff_store_init1[ index++ ] = ( byte )( value & 0xff );
		buff_store_init1[ index++ ] = ( byte )( ( value >> 8 ) & 0xff );
		buff_store_init1[ index++ ] = ( byte )( ( value >> 16 ) & 0xff );
		buff_store_init1[ index ] = ( byte )( ( value >> 24 ) & 0xff );
	}


	private static int getSaveInt( int index )
	{
		return ( int )( ( int )( buff_store_init1[ index++ ] & 0xff ) + ( ( int )( buff_store_init1[ index++ ] & 0xff ) << 8 ) + ( ( int )( buff_store_init1[ index++ ] & 0xff ) << 16 ) + ( ( int )( buff_store_init1[ index ] & 0xff ) << 24 ) );
	}




	// Stores up to 6 characters, padded with zeros.
	private static void setSaveString( int index, String string ) {
		// Characters are stored minus 32 so that byte 0 can end the name; a space therefore also
		// stores 0 and ends the name when read back. Characters past the sixth are dropped.
		for( int i = 0; i < 6; i++ ) {
			setSaveByte( index + i, ( ( i >= string.length() ) ? 0 : ( string.charAt( i ) - 32 ) ) );
		}
	}



	private static String getSaveString( int start ) {
		int i;
		String str = "";
		for( i = 0; i < 6; i++ ) {
			if( getSaveByte( start + i ) == 0 ) break;
			str = str + ( ( char )( getSaveByte( start + i ) + 32 ) );
		}
		return str;
	}




	/**
	 * Keeps 7 scores as ints at 133, 137, ... 157 in ascending order, with 6-byte names at 161 + 6
	 * per slot. A new score moves each lower entry it beats one slot down and takes the highest
	 * slot it beats; the entry at 133 drops out. A score equal to an entry does not pass it.
	 * Example: beating the entries at 133, 137 and 141 ends at 141 and returns rank 7 - 2 = 5;
	 * beating none returns -1.
	 */
	private static int insertScore( int score ) {
		int rank;
		int i;
		rank = -1;
		int j = 161;
		for( i = 133; i <= 157; i += 4 ) {
			if( score > getSaveInt( i ) ) {
				if( i != 133 ) {
					setSaveInt( i - 4, getSaveInt( i ) );
					setSaveString( j - 6, getSaveString( j ) );
				}

				setSaveInt( i, score );
				setSaveString( j, statusText );
				j += 6;
				rank = 7 - ( i - 133 ) / 4;
			}
			else {
				break;
			}
		}

		return rank;
	}


	private static void resetGame() {
		// Bytes 0 to 9 survive the clear; the name at 0 and the byte at 9 are rewritten just
		// below.
		for( int i = 10; i < 320; i++ ) {
			buff_store_init1[ i ] = 0;
		}

		for( int i = 0; i < 11; i++ ) {
			depthStack[ i ] = 0;
		}

		bestRank = 0;
		setSaveByte( 9, bestRank );

		lastSelected = 4;
		setSaveByte( 10, lastSelected );

		textBuffer.setLength( 0 );
		textBuffer.append( strings[ 101 ] );
		setSaveString( 0, textBuffer.toString().trim() );

		statusText = getSaveString( 0 );
		cursor = 0;
		blockOffset = 0;
		maxCol = 0;
		difficulty2 = 1;
		difficulty = 0;

		loadLayout( difficulty );

		clearBackground = false;

		setSaveByte( 11, cursor );
		setSaveByte( 307, 0 );

		// The cleared buffer is written to the store right away.
		syncSaveStore( true );

		depthStack[ 2 ] = 0;
	}



	/**
	 * Store management method.<br>
	 *
	 * @param write
	 *           true to write the save buffer to the store, false to read it from the store.
	 * @return false when reading and the store holds no record yet, true otherwise.
	 **/
	public static final boolean syncSaveStore( boolean write ) {
		try {
			// The store is created on first use. The first added record gets id 1, which every
			// later read and write addresses.
			RecordStore store = RecordStore.openRecordStore( STORE_FILE, true );

			if( store.getNumRecords() <= 0 ) {
				if( !write ) {
					store.closeRecordStore();
					return false;
				}

				store.addRecord( buff_store_init1, 0, buff_store_init1.length );
			}
			else if( write ) {
				store.setRecord( 1, buff_store_init1, 0, buff_store_init1.length );
			}
			else {
				store.getRecord( 1, buff_store_init1, 0 );
			}

			store.closeRecordStore();

		}
		catch( Exception e ) {
		}

		// Exceptions from the store are swallowed, so true does not mean the read or write
		// succeeded.
		return true;
	}


	/*********************************
	 * Generic methods
	 **********************************/
	private static boolean updateMenuCursor() {
		// Follows the key sequence 1, 3, 6, 0 and returns true once it has been entered; any other key restarts it.
		if( isKeyPressed( dropSpeedSetting ) ) {
			switch( dropSpeedSetting ) {
				case KEY_0:
					dropSpeedSetting = KEY_1;
					return true;

				case KEY_1:
					dropSpeedSetting = KEY_3;
					break;

				case KEY_3:
					dropSpeedSetting = KEY_6;
					break;

				case KEY_6:
					dropSpeedSetting = KEY_0;
					break;
			}

		}
		else if( anyKeyPressed() ) {
			dropSpeedSetting = KEY_1;
		}

		return false;
	}




	/**
	 * Update key state and flags. Call once per frame.
	 *
	 * @see keyCodeToMask
	 * @see keyPressed
	 * @see keyReleased
	 * @see isKeyHeld
	 * @see isKeyPressed
	 * @see anyKeyHeld
	 * @see anyKeyPressed
	 * @see clearKeys
	 */
	public static final void updateKeys() {
		// A key pressed and released within one frame stays held for that frame: animSpeed keeps
		// such keys, re-adds them after release bits are cleared, and removes them at the next
		// call.
		animFrame &= ~animSpeed;
		animSpeed = keysPressedNow & digitBuffer;
		animFrame &= ~digitBuffer;
		animFrame |= animSpeed;

		// Keys pressed since the previous call read as pressed for exactly one frame.
		flashStep = keysPressedNow;
		keysPressedNow = 0;
		digitBuffer = 0;
	}


	/**
	 * This method should be called from the keyPressed of canvas.
	 *
	 * @see updateKeys
	 * @see keyCodeToMask
	 * @see keyReleased
	 */
	protected final void keyPressed( int keyCode ) {
		// The key counts as held at once, before the next updateKeys.
		keysPressedNow |= keyCodeToMask( keyCode );
		animFrame |= keysPressedNow;
	}


	/**
	 * This method should be called from the keyReleased of canvas.
	 *
	 * @see keyCodeToMask
	 * @see updateKeys
	 * @see keyPressed
	 */
	protected final void keyReleased( int keyCode ) {
		// A release only takes effect at the next updateKeys, which clears the bit from the held
		// mask.
		digitBuffer |= keyCodeToMask( keyCode );
	}




	/**
	 * Check whether a given key is currently being pressed.
	 *
	 * @see updateKeys
	 * @see keyPressed
	 * @see keyReleased
	 * @see isKeyPressed
	 * @see anyKeyHeld
	 * @see anyKeyPressed
	 * @see clearKeys
	 */
	public static final boolean isKeyHeld( int key ) {

		if( ( animFrame & key ) != 0 ) {
			return true;
		}
		return false;

	}


	/**
	 * Check whether a given key is pressed this frame. That is, whether the state has changed betwen last frame and the current.
	 *
	 * @see updateKeys
	 * @see keyPressed
	 * @see keyReleased
	 * @see isKeyHeld
	 * @see anyKeyHeld
	 * @see anyKeyPressed
	 * @see clearKeys
	 */
	public static final boolean isKeyPressed( int key ) {
		if( ( flashStep & key ) != 0 ) {
			return true;
		}

		return false;
	}



	/**
	 * Check whether any key other than the soft keys is being held.
	 *
	 * @see updateKeys
	 * @see keyPressed
	 * @see keyReleased
	 * @see isKeyHeld
	 * @see isKeyPressed
	 * @see anyKeyPressed
	 * @see clearKeys
	 */
	public static final boolean anyKeyHeld() {
		// Bits 0 to 16 are every key but the two soft keys at bits 17 and 18.
		if( ( animFrame & 0x1ffff ) != 0 ) {
			return true;
		}

		return false;
	}



	/**
	 * Check whether any key was pressed since last frame update.
	 *
	 * @see updateKeys
	 * @see keyPressed
	 * @see keyReleased
	 * @see isKeyHeld
	 * @see isKeyPressed
	 * @see anyKeyHeld
	 * @see clearKeys
	 */
	public static final boolean anyKeyPressed() {
		if( flashStep != 0 ) {
			return true;
		}

		return false;
	}



	/**
	 * Clear all key state.
	 *
	 * @see updateKeys
	 * @see keyPressed
	 * @see keyReleased
	 * @see isKeyHeld
	 * @see isKeyPressed
	 * @see anyKeyHeld
	 * @see anyKeyPressed
	 */
	public static final void clearKeys() {
		animFrame = 0;
		keysPressedNow = 0;
		digitBuffer = 0;
		animSpeed = 0;
		flashStep = 0;
	}



	/**
	 * Convert a key code to a key bitfield mask.
	 *
	 * @see keyPressed
	 * @see keyReleased
	 */
	private static int keyCodeToMask( int keyCode ) {
		switch( keyCode ) {
			case -1:
				return KEY_SOFT1;

			case -4:
				return KEY_SOFT2;

			case Canvas.KEY_NUM0:
				return KEY_0;

			case Canvas.KEY_NUM1:
				return KEY_1;

			case Canvas.KEY_NUM2:
				return KEY_2;

			case Canvas.KEY_NUM3:
				return KEY_3;

			case Canvas.KEY_NUM4:
				return KEY_4;

			case Canvas.KEY_NUM5:
				return KEY_5;

			case Canvas.KEY_NUM6:
				return KEY_6;

			case Canvas.KEY_NUM7:
				return KEY_7;

			case Canvas.KEY_NUM8:
				return KEY_8;

			case Canvas.KEY_NUM9:
				return KEY_9;

			case Canvas.KEY_POUND:
				return KEY_POUND;

			case Canvas.KEY_STAR:
				return KEY_STAR;

			case -62:
				return KEY_RIGHT;

			case -61:
				return KEY_LEFT;

			case -60:
				return KEY_DOWN;

			case -59:
				return KEY_UP;

			case -26:
				return KEY_FIRE;

			// Unknown key codes set no bit and are ignored.
			default:
				return 0;
		}
	}



	public static final void loadMusic( int musicId ) {
		try {
			String path;
			DataInputStream stream;
			// The resource name is "/" followed by the two bytes of the id
			path = "/" + ( char )( ( musicId >> 8 ) & 0xff ) + ( char )( musicId & 0xff );

			stream = new DataInputStream( "/sound.bin".getClass().getResourceAsStream( path ) );
			player = Manager.createPlayer( stream, "audio/midi" );
			player.realize();
			player.prefetch();
			// The stream is closed only after prefetch has read it.
			stream.close();
		}
		catch( Exception e ) {
		}
	}


	private static void applyVolume() {
		try {
			if( player != null ) {
				if( player.getState() == Player.STARTED ) {
					( ( VolumeControl )player.getControl( "VolumeControl" ) ).setLevel( 32 * choice + choice );
				}

				// Volume 0 stops playback instead of playing silently.
				if( choice == 0 ) {
					stopMusic();
				}

				lastChoice = choice;
			}
		}
		catch( Exception e ) {
		}
	}



	public static final void playMusic() {
		if( player != null && choice != 0 ) {
			try {
				player.start();
				applyVolume();

			}
			catch( Exception e ) {
			}
		}
	}




	public static final boolean isPlaying() {
		if( ( player != null ) && ( player.getState() == Player.STARTED ) ) {
			return true;
		}

		return false;
	}



	private static void stopMusic() {
		try {
			if( player != null ) {
				player.stop();
				// Playback restarts from the beginning only while sound is on.
				if( choice != 0 ) {
					player.setMediaTime( 0 );
				}
			}
		}
		catch( Exception e ) {
		}
	}



	private static void pauseMusic() {
		try {
			if( player != null ) {
				player.stop();
			}
		}
		catch( Exception e ) {
		}
	}



	private static void resumeMusic() {
		if( player != null && choice != 0 ) {
			try {
				player.start();

			}
			catch( Exception e ) {
			}
		}
	}



	private static void closePlayer() {
		if( player != null ) {
			player.close();
			player = null;
		}
	}


	/*********************************
	 * Load / Save methods
	 **********************************/
	public static final void loadStrings() {
		try {
			DataInputStream stream;
			stream = new DataInputStream( "/string.bin".getClass().getResourceAsStream( "/string.bin" ) );

			stringCount = stream.readShort();
			strings = new String[ stringCount ];

			for( int i = 0; i < stringCount; i++ ) {
				strings[ i ] = stream.readUTF();
			}

			// Every entry from index 172 on is matched by one image slot.
			images = new Image[ stringCount - 172 ];

			// Put the MIDlet version in place of the '~' marker
			final int logMarkIndex = strings[ 106 ].indexOf( '~' );
			strings[ 106 ] = strings[ 106 ].substring( 0, logMarkIndex ) + LuminesMIDlet.instance.getAppProperty( "MIDlet-Version" ) + strings[ 106 ].substring( logMarkIndex + 1 );

			stream.close();
		}
		catch( Exception e ) {
		}
	}


   private static void initRound() {
      // The generator seed follows the clock's low 32 bits.
      dragStyle = (int) clock;

      // The first call only allocates the board, button and preview cells and returns without
      // setting up a round.
      if (boardCells == null) {
         boardCells = new Cell[CELL_COUNT];
         for (int i = 0; i < CELL_COUNT; i++) {
            boardCells[i] = new Cell();
         }

         for (int i = 0; i < 12; i++) {
            nextCells[i] = new Cell();
         }

         for (int i = 0; i < 4; i++) {
            opponentCells[i] = new Cell();
         }
         return;
      }

      // In mode 5 the opponent piece is bounded from column 8 to COLS and spawns at (8 + 16) / 2 -
      // 1 = 11. The player's bound, set in resetBoard, stops at column 8.
      if (gameState == 5) {
         inputLocked = true;
         columnIndex = 8;
         hitCount = 0;
         bottomHits = 0;
         fillCells(opponentPiece.segments, 0);
         fillCells(opponentCells, 0);
         opponentPiece.initBounds(columnIndex, COLS);
         // Spawn centred over its columns
         opponentPiece.spawn((columnIndex + COLS) / 2 - 1, null);
         opponentPiece.computeColumnRange();
      } else {
         inputLocked = false;
         columnIndex = COLS;
      }

      // Save slots sit 4 apart from 308, one per difficulty, so difficulty 2 reads 316.
      coins = introPlaying ? getSaveInt(308 + 4 * difficulty) : 0;
      introPlaying = false;
      bestCoins = 0;
      levelElapsed = 0;

      if (gameState == 5 && bonusIndex == -1) {
         currentRow = -1;
      }

      advanceTurn();

      if (gameState != 0) {
         resetBoard();
      }

      dropCount = -1;
      bonusCounter = 0;
      lineBonusCounter = 0;
      flashColor = 0;
   }


   public final static void resetBoard() {
      // Reset all cells
      for (int i = 0; i < CELL_COUNT; i++) {
         boardCells[i].reset();
      }

      if (gameState == 0) {
         // Load cell data from level
         for (int i = 0; i < CELL_COUNT; i++) {
            int value;
            if (i % 2 == 0) {
               value = (bitmapData[currentRow][i >> 1] >> 4) & 0xF;
            } else {
               value = (bitmapData[currentRow][i >> 1]) & 0xF;
            }
            boardCells[i].setType(value);
            boardCells[i].setPosition((i % COLS) * TILE_SIZE, (i / COLS) * TILE_SIZE);
         }
         mapPos = 0;
         // Scripted pieces follow the 80 board bytes, 3 bytes each
         holdX = (bitmapData[currentRow].length - 80) / 3;

         for (int i = 0; i < 36; i++) {
            bitmapPalette[i] = 0xFFFFFFFF;
         }

         cursorY = -3;
         cursorX = 0;
         lineCounter = -1;
         overlayMode = 0;
      }

      baseCost = getCellValue(3);
      // This is 90 percent of baseCost, rounded down by integer division, so 50 gives 45.
      costLimit = 90 * baseCost / 100;

      boardDirty = false;
      rightHeld = false;
      boardVisible = true;
      chainActive = true;
      levelComplete = false;
      aiMoving = false;
      aiDropping = false;
      dropTimer = 0;
      aiCounter = 0;
      garbageCount = 0;
      garbageRow = 0;

      fillCells(leftPanel.segments, 0);
      // buttons holds three four-cell pieces, starting at 0, 4 and 8, each filled from the
      // generator in turn.
      fillCells(nextCells, 0);
      fillCells(nextCells, 4);
      fillCells(nextCells, 8);

      leftPanel.initBounds(0, columnIndex);
      // Spawn centred over its columns
      leftPanel.spawn(columnIndex / 2 - 1, null);
      leftPanel.computeColumnRange();

      resetBeat();

      baseY = baseX = colIndex = 0;
      lockTime = displayProgress = 0;
      animating2 = false;
      frames = 0;
      comboBonus = animIndex = 0;
      // These snapshot the round's starting values so restoreCheckpoint can put them back.
      checkpointElapsed = levelElapsed;
      blockX = coins;
      nextX = bestCoins;
      savedBest = bestLines2;
      bestLines = 0;
      bonusCell = -1;

      // Score cap
      if (bestScore >= 999999) {
         bestScore = 999999;
      }
   }


   public static final void startGame2() {
      levelElapsed = 0;
      checkpointElapsed = 0;
      lastInputTime = clock;
      startBeat();
      bonusEnabled = false;
      clearKeys();
   }


   public static final void ensureStarted() {
      if (!bonusEnabled) {
         pauseMusic();
         bonusEnabled = true;
         scrollY = 0;
      }
   }


   private static void requestRestart() {
      initialized = true;
      bonusEnabled = false;
      advanceTick(true);
   }


   private static void advanceTick(boolean reset) {
      introTime = currentTick;
      currentTick = getTempoRatio();
      if (reset) {
         scrollY = 0;
      } else {
         // Adding 10 keeps a short backward step non-negative: ticks 7 then 3 give (3 - 7 + 10) %
         // 10 = 6.
         scrollY = (int) ((currentTick - introTime + 10) % 10);
      }
   }


   /** Returns a pseudo-random value in [0, limit). */
   private static int nextRandom(int limit) {
      // A zero limit returns 0 before the modulo, which would otherwise throw ArithmeticException.
      if (limit == 0) {
         return 0;
      }

      // Linear congruential generator
      dragStyle = (dragStyle * 59051 + 177149) % 14348907;
      limit = dragStyle % limit;

      // A negative state gives a remainder in (-limit, 0], and negating it keeps the result in [0,
      // limit). State -237 with limit 100 gives -37, returned as 37.
      if (limit < 0) {
         limit = -limit;
      }
      return limit;
   }


   /** Fills the four cells from {@code start} with the next piece's tiles and shape. */
   private static void fillCells(Cell[] cells, int start) {
      // flag records that a special or type-7 tile was placed. It blocks the later type-7 roll and
      // the +12 roll.
      int flag = 0;
      int shape = 0;
      int[] cellTypes = new int[4];

      if (gameState == 0) {
         // Pieces scripted by the level data come first
         if (mapPos < holdX) {
            // Each scripted piece takes 3 bytes after the 80 board bytes. The low nibble of the
            // first byte is the shape, and the next two bytes hold the four cell types as nibbles,
            // high nibble first.
            int i = bitmapData[currentRow][80 + (mapPos * 3)];
            shape = i & 0x0F;

            // 4 cell types
            i = bitmapData[currentRow][80 + (mapPos * 3) + 1];
            cells[start].setType((i & 0xF0) >> 4);
            cells[start + 1].setType(i & 0x0F);

            i = bitmapData[currentRow][80 + (mapPos * 3) + 2];
            cells[start + 2].setType((i & 0xF0) >> 4);
            cells[start + 3].setType(i & 0x0F);

            // Position cells
            setPieceShape(shape, cells, start);
            mapPos++;
            return;
         }

         // Pick a random shape
         shape = nextRandom(100);
         if (shape < getCellValue(11)) {
            shape = 0;
         } else if (shape < getCellValue(12)) {
            shape = 6;
         } else {
            shape = 1;
         }

         // The two tiles are always 0 and 1, in either order.
         int baseTile = nextRandom(2);
         int nextTile = (1 - baseTile);

         // Optionally widen the range of tile types
         if ((maxRetries & 1) != 0) {
            int u = nextRandom(3);
            if (u == 1) {
               baseTile++;
               nextTile++;
            } else if (u == 2) {
               baseTile *= 2;
               nextTile *= 2;
            }
         }

         // getCellValue(13) to (15) are cumulative thresholds out of 100 for the four patterns
         // below.
         int pattern = nextRandom(100);
         for (int i = 0; i < 4; i++) {
            cellTypes[i] = baseTile;
         }

         // Tile pattern of the piece
         if (pattern < getCellValue(13)) {
            // All cells keep the base tile
         } else if (pattern < getCellValue(14)) {
            // One odd cell
            cellTypes[nextRandom(4)] = nextTile;
         } else if (pattern < getCellValue(15)) {
            // Two and two
            int u = nextRandom(4);
            cellTypes[(u + 1) % 4] = baseTile;
            cellTypes[u % 4] = baseTile;

            cellTypes[(u + 3) % 4] = nextTile;
            cellTypes[(u + 2) % 4] = nextTile;
         } else {
            // Checkerboard
            cellTypes[1] = nextTile;
            cellTypes[3] = nextTile;
         }

         // Special tile (types 3-6)
         int special = getCellValue(9);
         // The odds grow with every piece that gets no special. With special 20 and a counter of
         // 5, nextRandom(25) >= 20 hits 5 times in 25. A hit takes special off the counter, which
         // can leave it negative and lower the next odds.
         if (special != 0
                 && nextRandom(++lineBonusCounter + special) >= special) {
            lineBonusCounter -= special;
            // kind is in [0, special), so getCellValue(6) to (8) are cumulative thresholds within
            // that range.
            int kind = nextRandom(special);
            int slot = nextRandom(4);
            if (kind < getCellValue(6)) {
               cellTypes[slot] = 3;
            } else if (kind < getCellValue(7)) {
               cellTypes[slot] = 4;
            } else if (kind < getCellValue(8)) {
               cellTypes[slot] = 5;
            } else {
               cellTypes[slot] = 6;
            }
            flag = 1;
         }

         // Type 7 tile, only when no special tile was placed
         int bonus = getCellValue(10);
         if (bonus != 0) {
            // The counter grows on every piece, even when a special tile has already set flag.
            flashColor++;
            if (flag == 0
                    && nextRandom(flashColor + bonus) >= bonus) {
               flashColor -= bonus;
               cellTypes[nextRandom(4)] = 7;
               flag = 1;
            }
         }
      } else {
         if (gameState == 5) {
            int roll = nextRandom(100);
            // Mode 5 reads its shape thresholds from blockRot in rows of 7 per blockOffset, using
            // entries 35 and 36 of each row.
            if (roll < blockRot[35 + 7 * blockOffset]) {
               shape = 0;
            } else if (roll < blockRot[36 + 7 * blockOffset]) {
               shape = 6;
            } else {
               shape = 1;
            }
         }

         // Outside mode 0, cells are only tiles 0 and 1, with no special or type-7 tiles.
         for (int x = 0; x < 4; x++) {
            cellTypes[x] = nextRandom(2);
         }
      }

      // Occasionally shift one cell's type by 12
      if (gameState != 6) {
         int i = getCellValue(4);
         if (i != 0) {
            bonusCounter++;
            // The test is strictly greater, so with i at 10 and a counter of 5 the chance is 4 in
            // 15, one draw fewer than the >= tests above.
            if (flag == 0
                    && nextRandom(bonusCounter + i) > i) {
               bonusCounter -= i;

               i = nextRandom(4);
               // Adds 12 to one cell's type, so tile 1 becomes 13.
               cellTypes[i] += 12;
            }
         }
      }

      for (int i = 0; i < 4; i++) {
         cells[start + i].setType(cellTypes[i]);
      }

      setPieceShape(shape, cells, start);
   }


   /** Lays out a four-cell piece in one of three shapes. */
   private static void setPieceShape(int shape, Cell[] cells, int start) {
      // Shape 0 is a 2x2 square and shape 1 is two offset pairs. Every other value, including the
      // 6 used by fillCells, is a row of three.
      switch (shape) {
         case 0:
            cells[start + 0].setPosition(0, 0); // Top-left
            cells[start + 1].setPosition(TILE_SIZE, 0); // Top-right
            cells[start + 2].setPosition(TILE_SIZE, TILE_SIZE); // Bottom-right
            cells[start + 3].setPosition(0, TILE_SIZE); // Bottom-left
            break;
         case 1:
            cells[start + 0].setPosition(0, TILE_SIZE); // Bottom-left
            cells[start + 1].setPosition(TILE_SIZE, TILE_SIZE); // Bottom-center
            cells[start + 2].setPosition(TILE_SIZE, 0); // Top-center
            cells[start + 3].setPosition(TILE_SIZE * 2, 0); // Top-right
            break;
         default:
            cells[start + 0].setPosition(0, TILE_SIZE); // Left
            cells[start + 1].setPosition(TILE_SIZE, TILE_SIZE); // Center
            cells[start + 2].setPosition(TILE_SIZE * 2, TILE_SIZE); // Right
            // Fourth cell is cleared
            cells[start + 3].reset();
            cells[start + 3].setPosition(TILE_SIZE, TILE_SIZE);
            break;
      }
   }


   public final static void saveCheckpoint() {
      baseY = 0;
      blockX = coins;
      checkpointElapsed = levelElapsed;
   }


   private static void restoreCheckpoint() {
      coins = blockX;
      bestCoins = nextX;
      bestLines2 = savedBest;

      bestScore = getSaveInt(203 + 4 * blockOffset);
   }


   public final static void addScore(int points) {
      coins += points;

      // Cap total score
      if (coins >= 999999) {
         coins = 999999;
      }

      // Update best score
      if (bestScore >= 999999) {
         bestScore = 999999;
      }
      if (coins >= bestScore) {
         bestScore = coins;
      }
   }


   public final static void recordCellHeight(int col, int row) {
      if (gameState == 5) {
         // Only mode 5 counts. With columnIndex 8, columns below 8 add to hitCount and columns
         // above 6 add to bottomHits, so column 7 counts for both.
         if (getCell(col, row).getCol() < columnIndex) {
            hitCount++;
         }
         if (getCell(col, row).getCol() > columnIndex - 2) {
            bottomHits++;
         }
      }
   }


   private static void stepBoard() {
      // Screen 21 skips AI and player input, but the board still falls and matches.
      if (screen != 21) {
         if (inputLocked) {
            runAi();
         }

         if (boardVisible) {
            handleInput();
         }
      }

      // Tick timer
      if (blinkTimer == 0) {
         levelElapsed = clock - lastInputTime;
      }

      // rightHeld is consumed once: pending clears are applied and scored before the AI hold is
      // updated.
      if (rightHeld) {
         rightHeld = false;
         scoreLines();

         updateAiHold(true, null);
      }

      // Check timed levels
      if (gameState == 4
              && levelElapsed >= blockLen[0 + anim1] * 1000) {
         // The limits in blockLen and levelData are in seconds, while levelElapsed is in
         // milliseconds.
         changeState(true, null);
      }
      if (gameState == 6
              && levelElapsed >= levelData[0 + anim1] * 1000) {
         changeState(false, null);
      }

      // Move falling cells down one row
      for (int x = 0; x < COLS; x++) {
         // Scanning bottom-up moves each falling cell at most one row per tick. Any falling cell
         // below has already moved, so the swap target is empty. Row 9 must never be falling,
         // because its swap index would be 160, past the end of the array.
         for (int y = 9; y >= 0; y--) {
            Cell cell;
            if ((cell = boardCells[y * COLS + x]).frozen) {
               boardCells[(y * COLS + x)] = boardCells[(y * COLS + x + COLS)];
               boardCells[(y * COLS + x + COLS)] = cell;
               cell.setPosition(x * TILE_SIZE, (y + 1) * TILE_SIZE);

               // The cell keeps falling only if the slot two rows down exists and is empty or
               // falling. A cell reaching row 9 always stops, which keeps the swap above in range.
               if ((y * COLS + x + COLS + COLS) < CELL_COUNT && (boardCells[(y * COLS + x + COLS + COLS)].type == CELL_EMPTY || boardCells[(y * COLS + x + COLS + COLS)].frozen)) {
                  cell.frozen = true;
               } else {
                  boardDirty = true;
               }
            }
         }
      }

      // Ease the offset back towards zero
      if (garbageCount != 0) {
         int move = 3;
         if (garbageCount > 0) {
            move = -3;
         }

         garbageCount += move;
         if (garbageCount * move > 0) {
            garbageCount = 0;
         }
      }

      if (boardVisible) {
         if (gameState == 5) {
            opponentPiece.updateFall();
         }

         leftPanel.updateFall();
      }

      updateBeat();

      // Nothing landed, nothing to recheck
      if (!boardDirty) {
         return;
      }
      boardDirty = false;

      // Bottom row always rests
      for (int i = 159; i >= 160 - 16; i--) {
         // Mask 0xF82 clears bit 0x2, the 0x80 visited mark and bits 0x100 to 0x800, dropping all
         // match state before the recheck.
         if (boardCells[i].type != 10) {
            boardCells[i].flags &= ~0xF82;
         }
      }

      for (int i = 160 - 16 - 1; i >= 0; i--) {
         if (boardCells[i].type != 10) {
            if (boardCells[i + 16].type == 10
                    || boardCells[i + 16].frozen) {
               // Nothing holds this cell, it starts falling
               boardCells[i].frozen = true;
               boardCells[i].flags &= ~0xF82;
            } else {
               // Resting cells keep 0x800, so a match that is found again does not rerun
               // setAction(2).
               boardCells[i].flags &= ~0x782;
            }
         }
      }

      if (gameState == 6) {
         markMatches();
      }

      // Find 2x2 matches
      for (int x = 0; x < COLS - 1; x++) {
         for (int y = ROWS - 2; y >= 0; y--) {
            Cell cell;
            if ((cell = boardCells[(y * COLS + x)]).type < 10) {
               if (!cell.frozen) {
                  boolean hasPattern = false;

                  Cell dstCell0 = boardCells[(y * COLS + x) + 1];
                  Cell dstCell1 = boardCells[(y * COLS + x) + COLS];
                  Cell dstCell2 = boardCells[(y * COLS + x) + COLS + 1];

                  if (cell.type < 3) {
                     // Plain tile: the other three must match it
                     if (dstCell0.canPass(cell.type)
                             && dstCell1.canPass(cell.type)
                             && dstCell2.canPass(cell.type)) {
                        hasPattern = true;
                     }
                  } else {
                     // A special top-left cell takes its type from the others. The first of the
                     // right and lower-left cells that is not 3 to 8 sets the type the rest must
                     // pass. When both of those are 3 to 8, only a non-empty lower-right cell is
                     // needed.
                     if (dstCell0.type < 3 || dstCell0.type > 8) {
                        if (dstCell0.type < CELL_EMPTY && dstCell1.canPass(dstCell0.type)
                                && dstCell2.canPass(dstCell0.type)) {
                           hasPattern = true;
                        }
                     } else if (dstCell1.type >= 3 && dstCell1.type <= 8) {
                        if (dstCell2.type < CELL_EMPTY) {
                           hasPattern = true;
                        }
                     } else if (dstCell1.type < CELL_EMPTY && dstCell2.canPass(dstCell1.type)) {
                        hasPattern = true;
                     }
                  }

                  if (hasPattern) {
                     // 0x800 marks a started match so that setAction(2) runs once per match. 0x200
                     // marks all four cells.
                     if ((cell.flags & 0x800) == 0) {
                        cell.setAction(2);
                     }
                     cell.flags |= 0xA00;
                     dstCell0.flags |= 0x600;
                     dstCell1.flags |= 0x200;
                     dstCell2.flags |= 0x200;
                  } else if ((cell.flags & 0x801) == 2048) {
                     // Match broken
                     cell.flags &= ~0x800;
                     cell.stopAction();
                     dstCell0.flags &= ~0x400;
                  }
               }
            }
         }
      }

      for (int i = 0; i < CELL_COUNT; i++) {
         Cell cell;

         // 0x200 and 0x40 set with 0x1 clear start a group mark. 0x200 and 0x20 set with 0x1
         // clear, on types up to 6, start a blast.
         if (((cell = boardCells[i]).flags & 0x241) == 576) {
            markConnected(i % COLS, i / COLS);
         }

         if ((cell.flags & 0x221) == 544
                 && cell.type <= 6) {
            triggerBlast(i % COLS, i / COLS, cell.type);
         }
      }
   }


   /** Marks the group of like cells connected to (col, row). */
   private static void markConnected(int col, int row) {
      Cell cell, nextCell;
      nextCell = cell = boardCells[(row * COLS + col)];

      // Mark as visited
      cell.flags |= 0x80;
      // Special tiles 3 to 6 inside the group also mark their blast area.
      if (nextCell.type >= 3 && nextCell.type <= 6) {
         triggerBlast(col, row, nextCell.type);
      }

      // Down
      if (row + 1 < ROWS && boardCells[((row + 1) * COLS + col)].isFree(nextCell.type)) {
         markConnected(col, row + 1);
      }

      // Up
      if (row - 1 >= 0 && boardCells[((row - 1) * COLS + col)].isFree(nextCell.type)) {
         markConnected(col, row - 1);
      }

      // Right
      if (col + 1 < COLS && boardCells[(row * COLS + (col + 1))].isFree(nextCell.type)) {
         markConnected(col + 1, row);
      }

      // Left
      if (col - 1 >= 0 && boardCells[(row * COLS + (col - 1))].isFree(nextCell.type)) {
         markConnected(col - 1, row);
      }
   }


   /** Marks the cells a special tile of the given type at (col, row) will clear. */
   private static void triggerBlast(int col, int row, int chainType) {
      Cell targetCell;
      // Slots of type 10 and above have nothing to mark.
      if ((targetCell = getCell(col, row)).type >= 10) {
         return;
      }

      // 0x100 is set before any recursion, and neighbours are only recursed into when they lack
      // it, so each cell starts at most one nested blast.
      targetCell.flags |= 0x100;

      // Type 3 reaches the eight neighbours
      if (chainType == 3) {
         for (int i = 0; i < 8; i++) {
            Cell checkCell;
            if ((checkCell = getCell(col + directionDeltas[i * 2], row + directionDeltas[i * 2 + 1])).type < CELL_EMPTY) {
               if ((checkCell.flags & 0x100) == 0) {
                  checkCell.flags |= 0x100;

                  if ((checkCell.flags & 0x21) == 32 && !checkCell.frozen && checkCell.type <= 6) {
                     triggerBlast(col + directionDeltas[i * 2], row + directionDeltas[i * 2 + 1], checkCell.type);
                  }
               }
            }
         }
      }

      // Types 4 and 6 reach the whole row
      if (chainType == 4 || chainType == 6) {
         for (int i = 0; i < 16; i++) {
            Cell checkCell;
            if ((checkCell = getCell(i, row)).type < CELL_EMPTY) {
               if ((checkCell.flags & 0x100) == 0) {
                  checkCell.flags |= 0x100;

                  if ((checkCell.flags & 0x221) == 544 && !checkCell.frozen && checkCell.type <= 6) {
                     triggerBlast(i, row, checkCell.type);
                  }
               }
            }
         }
      }

      // Types 5 and 6 reach the whole column
      if (chainType == 5 || chainType == 6) {
         for (int i = 0; i < ROWS; i++) {
            Cell checkCell;
            if ((checkCell = getCell(col, i)).type < CELL_EMPTY) {
               if ((checkCell.flags & 0x100) == 0) {
                  checkCell.flags |= 0x100;
                  if ((checkCell.flags & 0x221) == 544 && !checkCell.frozen && checkCell.type <= 6) {
                     triggerBlast(col, i, checkCell.type);
                  }
               }
            }
         }
      }
   }


   private static void scoreLines() {
      // Clear cells whose removal is pending
      for (int i = CELL_COUNT - 1; i >= 0; i--) {
         // 0x1000 set with 0x1 clear means removal is pending. The slot becomes empty with flags
         // 1.
         if ((boardCells[i].flags & 0x1001) == 4096) {
            boardCells[i].type = 10;
            boardCells[i].flags = 1;
            boardDirty = true;
         }
      }

      comboBonus = 0;

      // These modes give no clear bonus
      if (gameState == 4 || gameState == 5 || gameState == 6 || gameState == 7) {
         return;
      }

      int bonus;
      // A CELL_EMPTY result pays completeBonus and 11 pays nothing; any other value pays
      // dragStartX.
      if ((bonus = commonTileType()) == CELL_EMPTY) {
         addScore(completeBonus);
         comboFlash = 20;
      } else if (bonus == 11) {
         // No bonus
      } else {
         addScore(dragStartX);
         dragY = 20;
      }
   }


   /** Clears a special tile at (col, row) and everything it reaches, scoring each cell. */
   private static void chainExplode(int col, int row) {
      Cell targetCell = getCell(col, row);

      // 0x2000 is set before any recursion, so a special reached again by a later blast is not
      // exploded twice.
      targetCell.flags |= 0x2000;
      if (targetCell.type == 4) {
         targetCell.setAction(4);
      } else if (targetCell.type == 5) {
         targetCell.setAction(5);
      } else if (targetCell.type == 6) {
         targetCell.setAction(6);
      }

      // The tile keeps its type until the end, because the row and column branches below test it
      // again.
      if (targetCell.type == 3) {
         // Clear the eight neighbours
         int[] dir = {-1, -1, -1, 0, -1, 1, 0, -1, 0, 1, 1, -1, 1, 0, 1, 1};
         for (int i = 0; i < 8; i++) {
            Cell neighborCell;
            // A special neighbour explodes first. That clears it to type 10, so the check below
            // does not score it a second time. A tile still exploding (0x2000) clears itself.
            if ((neighborCell = getCell(col + dir[i * 2], row + dir[i * 2 + 1])).type >= 3 && neighborCell.type <= 6) {
               if ((neighborCell.flags & 0x2000) == 0) {
                  chainExplode(col + dir[i * 2], row + dir[i * 2 + 1]);
               }
            }

            if (neighborCell.type < CELL_EMPTY && (neighborCell.flags & 0x2000) == 0) {
               int sc = cellScore;

               // Type 8 adds bonusScore and stores the total in frame.
               if (neighborCell.type == 8) {
                  sc += bonusScore;
                  neighborCell.frame = sc;
                  neighborCell.setAction(32);
               }

               if (neighborCell.type == 7) {
                  queueEffect(neighborCell);
               }

               addScore(sc);

               recordCellHeight(col + dir[i * 2], row + dir[i * 2 + 1]);

               // colIndex counts cleared cells that were not already pending removal (0x1000).
               if ((neighborCell.flags & 0x1000) == 0) {
                  colIndex++;
               }

               neighborCell.type = 10;
               neighborCell.flags = 1;
               neighborCell.setAction(7);
            }
         }
      }

      // Clear the row
      if (targetCell.type == 4 || targetCell.type == 6) {
         for (int i = 0; i < 16; i++) {
            Cell neighborCell;
            if ((neighborCell = getCell(i, row)).type >= 3 && neighborCell.type <= 6) {
               if ((neighborCell.flags & 0x2000) == 0) {
                  chainExplode(i, row);
               }
            }

            // The tile's own slot is skipped here and scored once at the end.
            if (neighborCell.type < CELL_EMPTY && i != col && (neighborCell.flags & 0x2000) == 0) {
               int sc = cellScore;
               if (neighborCell.type == 8) {
                  sc += bonusScore;

                  neighborCell.frame = sc;

                  neighborCell.setAction(32);
               }

               if (neighborCell.type == 7) {
                  queueEffect(neighborCell);
               }

               addScore(sc);

               recordCellHeight(i, row);

               if ((neighborCell.flags & 0x1000) == 0) {
                  colIndex++;
               }

               neighborCell.type = 10;
               neighborCell.flags = 1;
               neighborCell.setAction(7);
            }
         }
      }

      // Clear the column
      if (targetCell.type == 5 || targetCell.type == 6) {
         for (int i = 0; i < ROWS; i++) {
            Cell neighborCell;
            if ((neighborCell = getCell(col, i)).type >= 3 && neighborCell.type <= 6) {
               if ((neighborCell.flags & 0x2000) == 0) {
                  chainExplode(col, i);
               }
            }

            if (neighborCell.type < CELL_EMPTY && i != row && (neighborCell.flags & 0x2000) == 0) {
               int sc = cellScore;
               if (neighborCell.type == 8) {
                  sc += bonusScore;
                  neighborCell.frame = sc;
                  neighborCell.setAction(32);
               }

               if (neighborCell.type == 7) {
                  queueEffect(neighborCell);
               }

               addScore(sc);

               recordCellHeight(col, i);

               if ((neighborCell.flags & 0x1000) == 0) {
                  colIndex++;
               }
               neighborCell.type = 10;
               neighborCell.flags = 1;

               neighborCell.setAction(7);
            }
         }
      }

      // Clear the tile itself
      targetCell.type = 10;
      targetCell.flags = 1;
      // The tile itself always adds to colIndex and scores cellScore.
      colIndex++;

      addScore(cellScore);

      recordCellHeight(col, row);

      boardDirty = true;
   }


	// returns the one type shared by every filled cell: 10 if the board is empty, 11 if types are mixed
	private static int commonTileType() {
		int firstExceptionTile = 10;
		for (int i = 159; i >= 0; i--) {
			if (boardCells[i].type != 10) {
				if (firstExceptionTile == 10) {
					firstExceptionTile = boardCells[i].type;
				} else if (firstExceptionTile != boardCells[i].type) {
					return 11;
				}
			}
		}
		return firstExceptionTile;
	}


	private static void handleInput() {
		int dropResult;

		if (isKeyPressed(262144)) {
			ensureStarted();
			// The menu state and screen are saved before switching to screen 5 so they can be
			// restored on return.
			prevState = delayCounter;
			delayCounter = 3;
			depthStack[delayCounter] = 0;
			lastSceneId = screen;
			setScreen(5);
		}
		if (updateMenuCursor()) {
			if (gameState == 5) {
				changeState(true, opponentPiece);
			} else {
				if (gameState == 6) {
					changeState(true, null);
				} else {
					colIndex += getCellValue(3);
					baseX = colIndex;
					checkTurnEnd();
				}
			}
		}
		// A locked input still lets play continue in mode 5.
		if (inputLocked && gameState != 5) {
			return;
		}
		// A drop returns at once, so moving or rotating is not also handled in the same frame.
		if (isKeyHeld(33024)) {
			dropResult = leftPanel.countDrop(isKeyPressed(33024));
			addScore(dropResult);
			return;
		}

		if (isKeyHeld(4242)) {
			// The first press moves one column, while holding moves by two-unit steps.
			if (isKeyPressed(4242)) {
				leftPanel.moveLeft();
			} else {
				leftPanel.moveSteps(-2, 0);
			}
			return;
		}

		if (isKeyHeld(8776)) {
			if (isKeyPressed(8776)) {
				leftPanel.moveRight();
			} else {
				leftPanel.moveSteps(2, 0);
			}
			return;
		}
		if (isKeyPressed(65568)) {
			Cell tmp;
			
			tmp = leftPanel.segments[0];
			// Rotation is skipped while the first segment carries flag 0x8000. reverseRotation
			// swaps the two rotate keys.
			if ((tmp.flags & 32768) == 0) {
				leftPanel.rotate(!doubleSpeed);
				leftPanel.computeColumnRange();
			}
		} else {
			if (isKeyPressed(16388)) {
				Cell tmp;
				
				tmp = leftPanel.segments[0];
				if ((tmp.flags & 32768) == 0) {
					leftPanel.rotate(doubleSpeed);
					leftPanel.computeColumnRange();
				}
			}
		}
	}


	private static void setSpeedFromLevel() {
		maxRetries = getCellValue(5);
	}


	private static void advanceTurn() {
		currentRow += 1;
		lives += 1;
		// Modes 1, 2 and 3 keep their cleared count across turns. Every other mode starts each
		// turn from zero.
		if (gameState == 1 || gameState == 3 || gameState == 2) {
		} else {
			colIndex = 0;
			baseX = 0;
			displayProgress = 0;
		}
		if (gameState == 5) {
			int cappedLevel;

			// Levels above 5 reuse level 5's row of three entries, so level 7 reads blockRot[27]
			// and blockRot[28]. checkTurnEnd applies the same cap.
			cappedLevel = currentRow;
			if (cappedLevel >= 6) {
				cappedLevel = 5;
			}
			opponentPiece.setSpeed(blockRot[13 + cappedLevel * 3], blockRot[12 + cappedLevel * 3]);
			leftPanel.setSpeed(blockRot[13 + cappedLevel * 3], blockRot[12 + cappedLevel * 3]);
			blinkTimer = 0;
		} else {
			if (gameState == 4) {
				leftPanel.setSpeed(blockLen[5], blockLen[4]);
			} else {
				if (gameState == 0) {
					resetBoard();
					setSpeedFromLevel();
					blinkTimer = -21;
				} else {
					baseCost = getCellValue(3);
					// Integer 90 percent, so a base of 250 gives 225.
					costLimit = 90 * baseCost / 100;
					blinkTimer = 0;
				}
				leftPanel.setSpeed(getCellValue(1), getCellValue(0));
			}
		}
		if (gameState == 0) {
			startTiming(120, clock);
			setScreen(21);
			menuScroll = 0;
		}
	}


	private static void applyLevelSettings() {
		int r;

		// Difficulty picks the timing entry only in mode 0 or in mode 5 with a chosen level.
		// Otherwise entry 2 is used.
		startTiming(colY[dataOffset + 5 + ((gameState == 0 || (gameState == 5 && bonusIndex >= 0)) ? difficulty : 2)], clock);
		if (gameState == 5) {
			setTimings(blockRot[32 + blockOffset * 7], blockRot[33 + blockOffset * 7]);
		} else {
			setTimings(0, colY[dataOffset + 5 + difficulty] / 280);
		}
		boardVisible = true;
		patternCleared = false;
		if (gameState == 0) {
			r = getCellValue(11);
			leftPanel.autoMove = opponentPiece.autoMove = (r == 100);
			lineHeight = 0;
		} else {
			if (gameState == 5) {
				r = blockRot[35 + blockOffset * 7];
				leftPanel.autoMove = opponentPiece.autoMove = r == 100;
			} else {
				leftPanel.autoMove = opponentPiece.autoMove = true;
			}
		}
		if (gameState == 1 || gameState == 2) {

		} else {
			colIndex = 0;
			baseX = 0;
		}
	}


	private static void addScore2(int param) {
		bestCoins += param;
		beatCounter += 1;
		if (bestLines2 <= bestCoins) {
			bestLines2 = bestCoins;
		}
		if (gameState == 0) {
			if (colIndex - baseX >= 10 && currentRow > 0 && nextCells[0].type != 9) {
				// the more cleared this level, the more queued cells turn into balls
				if (colIndex - baseX < 16) {
					dropCount = 0;
				} else if (colIndex - baseX < 22) {
					dropCount = 1;
				} else if (colIndex - baseX < 30) {
					dropCount = 2;
				} else {
					dropCount = 3;
				}
				// The loop turns ballIndex + 1 queued cells into balls, skipping cells whose flags
				// are already set. For example, 25 clears this level gives ballIndex 2 and
				// converts three cells.
				for (int j = 0; j < 12 && dropCount >= 0; j++) {
					if (nextCells[j].flags == 0) {
						nextCells[j].type = 8;
						nextCells[j].flags = 32;
						dropCount -= 1;
					}
				}
			}
		}
		animateFrame();
		if (screen != 21) {
			checkTurnEnd();
		}
		if (gameState == 5) {
			int rTmp;

			// the divider moves toward the side that cleared fewer blocks
			rTmp = columnIndex;
			if (hitCount > bottomHits) {
				columnIndex += 1;
				if (columnIndex > 12) {
					columnIndex = 12;
				}
				comboCount = (columnIndex * 7 >> 1) + 2;
				leftSideActive = true;
				if (hitCount >= 10) {
					bonusCell = 0;
				}
			} else {
				if (hitCount < bottomHits) {
					columnIndex -= 1;
					if (columnIndex < 4) {
						columnIndex = 4;
					}
					comboCount = ((16 - columnIndex) * 7 >> 1) + 2;
					leftSideActive = false;
					if (bottomHits >= 10) {
						bonusCell = 0;
					}
				}
			}
			leftPanel.clampAndMove(0, columnIndex);
			opponentPiece.clampAndMove(columnIndex, 16);
			hitCount = 0;
			bottomHits = 0;
			if (rTmp != columnIndex) {
				updateAiHold(true, null);
			}
		}
	}


	private static void animateFrame() {
		int j1;

		// Per-difficulty timing (4 entries each) is used only in mode 0 or in mode 5 with a level
		// selected. Otherwise difficulty 2 is assumed, matching applyLevelSettings.
		j1 = 4 * ((gameState == 0 || (gameState == 5 && bonusIndex >= 0)) ? difficulty : 2);
		// A beat fires when the move number within the period matches the current beat's entry.
		// beatIndex wraps after timingTable[timingOffset + 2] beats.
		if (((beatCounter - 1) % colY[dataOffset + 11 + j1]) == (colY[dataOffset + 8 + j1 + baseY] - 1)) {
			sprites[11 + currentLevel].clearTimers();

			baseY += 1;
			if (baseY >= colY[dataOffset + 2]) {
				baseY = 0;
				flashing = false;
			}
			// A loop length of 0 is skipped here, since % 0 would throw ArithmeticException.
			if (columnHeight[currentLevel] != 0) {
				animIndex = (animIndex + 1) % columnHeight[currentLevel];
			}
		}
	}


	private static void checkTurnEnd() {
		if (gameState == 5) {
			int tmp;

			tmp = currentRow;
			if (tmp >= 6) {
				tmp = 5;
			}
			if (colIndex >= blockRot[14 + tmp * 3]) {
				advanceTurn();
			}
			return;
		}
		// These modes never end a turn by clearing blocks.
		if (gameState == 4 || gameState == 6 || gameState == 7) {
			return;
		}
		if (colIndex >= getCellValue(3)) {

			if (gameState == 0) {
				// In mode 0 the level is flagged complete only once. The result screen is started
				// later in layoutBoard when the next piece spawns.
				if (!levelComplete) {
					blinkTimer = 1;
					levelComplete = true;
				}
			} else {
				// The surplus carries into the next stage. A target of 20 with 23 cleared leaves
				// 3.
				colIndex -= getCellValue(3);
				displayProgress = colIndex;
				if (gameState == 3) {
					currentRow += 1;
					lives += 1;
					baseCost = getCellValue(3);
					costLimit = 90 * baseCost / 100;
				} else {
					nextStage();
				}
			}

			return;
		}
	}


	private static void markMatches() {
		int lastAppearColorBg;
		int ALLGoodc;
		int chooseMatch;
		
		lastAppearColorBg = anim1;
		// Old marks (0x82) are cleared only while a pattern is already found. This method can
		// clear patternFound but never sets it.
		if (patternFound) {
			for(int i = 0; i < 160; i++) {
				boardCells[i].flags &= ~0x82;
			}
		}

		ALLGoodc = 0;// set when any placement of the pattern matches
		// Placements run from one column past the right edge down to x = -1, and likewise for
		// rows, so a pattern may hang one cell off any side. Its off-board cells then read
		// emptyCell.
		for (int x = 16 - levelData[9 + lastAppearColorBg * 2] + 1; x >= -1; x--) {
			for (int y = 10 - levelData[9 + lastAppearColorBg * 2 + 1] + 1; y >= -1; y--) {
				int chosenc = 10;
				chooseMatch = 1;
				// every cell of the pattern must be filled with one type
				for (int i = levelData[27 + lastAppearColorBg * 2] - 1; i >= 0; i--) {
					Cell tmp = getCell(x + patternCells[lastAppearColorBg][i * 2], y + patternCells[lastAppearColorBg][i * 2 + 1]);
					if (tmp.type == 10) {
						chooseMatch = 0;
						break;
					}
					if (chosenc == 10) {
						chosenc = tmp.type;
					} else if (chosenc != tmp.type) {
						chooseMatch = 0;
						break;
					}
				}
				if (chooseMatch != 0) {
					// no cell of the outline may have that type
					for (int i = levelData[27 + lastAppearColorBg * 2 + 1] - 1; i >= 0; i--) {
						Cell tmp = getCell(x + patternCells[lastAppearColorBg + 9][i * 2], y + patternCells[lastAppearColorBg + 9][i * 2 + 1]);
						if (chosenc == tmp.type) {
							chooseMatch = 0;
							break;
						}
					}
					if (chooseMatch != 0) {
						for (int i = levelData[27 + lastAppearColorBg * 2] - 1; i >= 0; i--) {
							Cell tmp = getCell(x + patternCells[lastAppearColorBg][i * 2], y + patternCells[lastAppearColorBg][i * 2 + 1]);
							tmp.flags |= 0x0082;
						}
						ALLGoodc = 1;
					}
				}
			}
		}
		if (ALLGoodc == 0 && patternFound) {
			patternFound = false;
		}
	}


	public static final boolean detonate(int x, int y, boolean ignorechain) {

		// Only row y + 2 is cleared, across columns x - 1 to x + 2 clamped to 0..15. For example,
		// x = 0 clears columns 0 to 2 and x = 14 clears 13 to 15. A row past 9 clears nothing.
		y += 2;
		if (y < 10) {
			int x1;
			int x2;
			int nUlti;
			Cell cell;
	
			x1 = x - 1;
			x2 = x + 2;
			if (x1 < 0) {
				x1 = 0;
			}
			if (x2 >= 16) {
				x2 = 15;
			}
			nUlti = 0;
			for (int j = x1; j <= x2; j++) {
				cell = boardCells[y * 16 + j];
				if (cell.type == 10) {
					continue;
				}
				nUlti += cellScore;
				if (cell.type >= 3) {
					if (cell.type >= 3 && cell.type <= 6) {
						chainExplode(j, y);
					} else if (cell.type == 7) {
						queueEffect(cell);
					} else if (cell.type == 8) {
						nUlti += bonusScore;
						// The ball stores the running total for this row in frame, including every
						// cell scored before it.
						cell.frame = nUlti;
						cell.setAction(32);
					}
					cell.setAction(1);
				}
				colIndex += 1;
				fastDrop = true;
				cell.type = 10;// mark the cell empty
				cell.flags = 1;
				cell.setAction(7);
			}
			addScore(nUlti);
		}
		// y is restored before the ignorechain branch, which uses the original row.
		y -= 2;
		if (ignorechain) {
			boardCells[y * 16 + x].setAction(1);
			layoutBoard(leftPanel);
			boardDirty = true;
			
			return false;
		}
		return true;
	}


	private static int resolveColumn(int column) {
		int j;
		int k;
		if (!chainActive) {
			return 0;
		}
		k = 0;
		int bonusFound = 0;
		// Special cells are triggered in a first pass, so any cells they mark are already flagged
		// when the second pass scores.
		for (j = 0; j < 10; j++) {
			Cell tmp = boardCells[j * 16 + column];
			if (tmp.type >= 3 && tmp.type < 10) {
				if ((tmp.flags & 0x0280) != 0) {
					if (tmp.type <= 6) {
						chainExplode(column, j);
					} else if (tmp.type == 7) {
						queueEffect(tmp);
					}
				}
			}
		}
		for (j = 0; j < 10; j++) {
			Cell tmp = boardCells[j * 16 + column];
			if (tmp.type == 10) {
				continue;
			}
			if (gameState == 6 && (tmp.flags & 0x0002) != 0) {
				tmp.flags |= 0x1000;
				patternFound = true;
				frames += 1;
				k += 1;
			}
			if ((tmp.flags & 0x0280) != 0) {
				tmp.flags |= 0x1000;
				frames += 1;
				k += 1;
				recordCellHeight(column, j);
				
				// 0x0800 marks the top-left cell of a cleared 2x2 block. Balls among its four
				// cells set the bonus: 1 gives 10, 2 gives 30, 3 gives 60 and 4 gives 100 times
				// scoreMultiplier. With a multiplier of 2 and three balls that is 120.
				if ((tmp.flags & 0x0800) != 0) {
					bonusFound += 1;
					Cell tmp1 = getCell(column + 1, j);
					Cell tmp2 = getCell(column, j + 1);
					Cell tmp3 = getCell(column + 1, j + 1);
					// count the balls in this 2x2 block
					int mul = 0;
					if (tmp2.type == 8) {
						if ((tmp2.flags & 0x0280) != 0) {
							mul += 1;
						}
					}
					if (tmp3.type == 8) {
						if ((tmp3.flags & 0x0280) != 0) {
							mul += 1;
						}
					}
					if (tmp1.type == 8) {
						if ((tmp1.flags & 0x0280) != 0) {
							mul += 1;
						}
					}
					if (tmp.type == 8) {
						if ((tmp.flags & 0x0280) != 0) {
							mul += 1;
						}
					}
					int add = 0;
					if (mul == 1) {
						add = 10 * dragCount;
					} else {
						if (mul == 2) {
							add = 30 * dragCount;
						} else {
							if (mul == 3) {
								add = 60 * dragCount;
							} else {
								if (mul == 4) {
									add = 100 * dragCount;
								}
							}
						}
					}
					if (add == 0) {
						tmp.setAction(16);
					} else {
						tmp.setAction(32);
					}
					addScore(add);
					// comboScore grows by cellScore with every block in the sweep, so later blocks
					// in the same chain score more.
					comboBonus += cellScore;
					add += comboBonus;
					addScore(comboBonus);
					tmp.frame += add;
					tmp.flags |= 0x1000;
					tmp.setAction(1);
				} else if ((tmp.flags & 0x0080) != 0) {
					addScore(cellScore);
				}
			}
		}
		if (gameState == 0) {
			colIndex += k;
		}
		fastDrop = k > 0;
		// The chain ends when a column yields nothing or at the last column. Without a pattern the
		// sweep count is reset.
		if (k == 0 || column == 15) {
			if (frames != 0) {
				rightHeld = true;
				if (patternFound) {
					patternCleared = true;
				} else {
					frames = 0;
				}
			}
		}
		if (patternCleared) {
			if (screen == 4) {
				patternCleared = false;
				patternFound = false;
				changeState(true, null);
				frames = 0;
			} else {
				if (screen == 21) {
					patternCleared = false;
					activeScript[49] = 0;
					chainActive = false;
					needsReset = false;
					activeScript[45] = 16;
					frames = 0;
				}
			}
		}
		return bonusFound;
	}


	/**
	 * The board is 16 columns by 10 rows stored row by row at y * 16 + x. Any coordinate outside
	 * it returns the one shared emptyCell, so scans may step off the edge without a bounds check.
	 */
	public static final Cell getCell(int x, int y) {
		if (x >= 0 && x < 16 && y >= 0 && y < 10) {
			return boardCells[y * 16 + x];
		}
		return emptyCell;

	}


	public static final void setCell(int x, int y, Cell source) {

		if (source.type == 10) {
			return;
		}
		Cell cell = getCell(x, y);
		cell.copyFrom(source);
		cell.setPosition(x * 7, y * 7);
		boardDirty = true;
	}


	public static final void layoutBoard(Creature pair) {
		if (pair == opponentPiece) {
			opponentPiece.spawn((columnIndex + 16) / 2 - 1, opponentCells);
			fillCells(opponentCells, 0);
			dropTimer = 0;
			aiCounter = 0;
		} else {
			// The player spawns at the middle of the left part and the opponent at the middle of
			// the right. With the divider at 8, these are columns 3 and 11.
			leftPanel.spawn(columnIndex / 2 - 1, nextCells);
			leftPanel.computeColumnRange();
			// shift the queued pieces forward and refill the last one
			for (int i = 0; i < 4; i++) {
				nextCells[i].copyFrom(nextCells[4 + i]);
				nextCells[4 + i].copyFrom(nextCells[8 + i]);
			}
			fillCells(nextCells, 8);
			if (gameState != 0 && gameState != 5) {
				garbageCount = -18;
				garbageRow = 0;
			}
			if (gameState == 0 && levelComplete) {
				if (screen != 21) {
					sprites[40].clearTimers();
					dropCounter = -1;
					overlayMode = 1;
					boardVisible = false;
					chainActive = false;
					bonusMarker = 0;
					// stars from the seconds taken against three time limits
					int npass = (int) ((levelElapsed - checkpointElapsed) / 1000L);
					int nstar = 1;
					for (int i = 0; i < 3; i++) {
						if (npass <= getCellValue(16 + i)) {
							nstar = 4 - i;
							break;
						}
					}
					ghostY = nstar;
					if (ghostY == 4) {
						blockY = 100 * dragCount;
					} else {
						if (ghostY == 3) {
							blockY = 50 * dragCount;
						} else {
							if (ghostY == 2) {
								blockY = 10 * dragCount;
							} else {
								blockY = dragCount;
							}
						}
					}
					addScore(blockY);
					addScore(bestLines * cellScore);
				}
			}
		}
		// holdTime accumulated before this spawn is added back after updateAiHold. For the
		// opponent it was just reset to 0.
		int aiHold = aiCounter;
		updateAiHold(false, pair);
		aiCounter += aiHold;
	}


	private static void drawScene(Graphics g) {
		int offsetX;
		int offsetY;
		int onP1;
		int clipW;
		int clipH;
		int type;

		type = 35;
		SpriteSheet sprite = sprites[type];
		SpriteSheet sprite2 = sprites[34];
		sprite.drawCellMap(boardCells);
		for (int i = 0; i < 160; i++) {
			// Cells are updated after the map is drawn, so changes show on the next frame.
			if (boardCells[i].state > 0) {
				boardCells[i].update();
			}
		}
		if (screen != 21) {
			if (gameState == 0) {
				drawClearEffects();
			}
			if (gameState == 0 || gameState == 5) {
				onP1 = 1;
			} else {
				onP1 = 0;
			}
			if (gameState == 0) {
				if (garbageCount == 0) {
					sprites[22].stepSequence(39, 0, 65, 65, false);
				}
			}
			if (onP1 != 0) {
				offsetX = 16;
				offsetY = 15;
			} else {
				offsetX = 11;
				offsetY = 10;
			}
			clipW = 0;
			clipH = 0;
			if (onP1 != 0) {
				clipW = 6;
			} else {
				clipW = 15;
			}
			if (onP1 != 0) {
				clipH = 0;
			} else {
				clipH = 15;
			}
			SpriteSheet.setClipRect(-8, 3, clipW + 37 + clipH, 32);
			offsetX += garbageCount;
			offsetY += garbageRow;
			for (int y = (onP1 != 0) ? 0 : 2; y >= 0; y--) {
				if (onP1 != 0) {
					if ((nextCells[0].flags & 0x8000) != 0) {
						sprites[35].drawSequence(295, offsetX, offsetY);
					} else {
						for (int j = 0; j < 4; j++) {
							nextCells[j].drawPreview(sprite, offsetX, offsetY);
						}
					}
					if (dropCount >= 0 && !sprite2.advanceTimed(30, 1, offsetX + nextCells[dropCount].x, offsetY + nextCells[dropCount].y, true)) {
						sprite2.clearTimers();
						dropCount = -1;
					}
				} else {
					sprite.drawCellGroup(offsetX, offsetY, nextCells, y * 4);
				}
				offsetX += 18;
				offsetY += 0;
			}
			if (garbageCount != 0) {
				leftPanel.draw(sprite, offsetX, offsetY, 0);
			}
			SpriteSheet.resetClip();
		}
		if (chainActive) {
			int coord;
			
			coord = getBeatProgress();
			sprite2.advanceTimed(2, scrollY, coord + 7, (screen != 21) ? 65 : 86, true);
			if (gameState == 5) {
				drawDigits(hitCount + bottomHits, coord + 4, (screen != 21) ? 38 : 59, 4, 16, sprite2);
			} else {
				drawDigits((gameState == 0) ? (colIndex - baseX) : beatScore, coord + 4, (screen != 21) ? 38 : 59, 4, 16, sprite2);
			}
		}
		if (screen != 21) {
			if (boardVisible) {
				leftPanel.drawPending(sprite2);
				leftPanel.drawAt(sprite, 1);
				if (cursorEffect > 0) {
					// Effects 35 and 37 are swapped to match the rotation direction currently in
					// use.
					if (cursorEffect == 35 && doubleSpeed) {
						cursorEffect = 37;
					}
					if (cursorEffect == 37 && !doubleSpeed) {
						cursorEffect = 35;
					}
					switch (cursorEffect) {
					case 35:
					case 36:
					case 37:
						// these effects are shown only above row 7
						if (leftPanel.row >= 7) {
							break;
						}
					default:
						sprite2.advanceTimed(cursorEffect, scrollY, leftPanel.col * 7 + 7, leftPanel.row * 7 + 44, true);
					}
				}
			}
			if (gameState == 5) {
				opponentPiece.drawPending(sprite2);
				opponentPiece.drawAt(sprite, 2);
			}
		}

		if (gameState < 4 && bonusMarker >= 0) {
			sprite = sprites[25 + currentLevel];
			// introFrame -1 stops the intro animation once its sequence ends.
			if (!sprite.stepSequence(0, bonusMarker++, 65, 65, false)) {
				bonusMarker = -1;
			}
		}
		if (screen == 21) {
			if (currentRow == 0 && menuScroll == 2 && colIndex >= getCellValue(3)) {
				sprites[40].advanceTimed(58, 1, 65, 65, false);
			} else {
				if (currentRow == 4 && menuScroll == 1) {
					drawClearEffects();
				}
			}
			SpriteSheet.resetClip();
		} else {
			sprites[39].selectImage(0);
			if (gameState == 5) {
				drawSlideHighlight();
				drawLines(String.valueOf(hitCount), -105, 3, 0);
				drawLines(String.valueOf(bottomHits), 120, 3, 0);
				SpriteSheet.setClipRect(0, 10, 130, 113);
				sprites[24].stepSequence(3, 0, 7 + columnIndex * 7, 44, false);
				SpriteSheet.resetClip();
			} else {
				if (gameState == 4) {
					long collectTime;

					collectTime = blockLen[0 + anim1] * 1000 - levelElapsed;
					drawDuration(collectTime, 110, 18);
					drawNumberProportional(bestCoins, 63, 120, false, 7);
					drawNumberProportional(bestLines2, 117, 120, false, 7);
				} else {
					if (gameState == 6) {
						long collectTime;
						
						collectTime = levelData[0 + anim1] * 1000 - levelElapsed;
						drawDuration(collectTime, 110, 18);
						sprites[39].selectImage(1);
						drawStringById(62 + anim1, 5, 118, 0);
						drawStringById(91, 55, 5, 0);
					} else {
						int fontW;

						fontW= 6;
						drawNumber(coins, 58, 3, fontW, 7);
						drawNumber(bestScore, 122, 3, fontW, 7);
					}
				}
			}
			sprites[39].selectImage(0);

			// The primary message takes precedence. The secondary timer does not count down while
			// the primary message shows.
			if (dragY > 0 && coins > 0) {
				dragY--;
				drawLines(strings[92] + dragStartX + strings[153], 0, 74, 0);
			} else {
				if (comboFlash > 0 && coins > 0) {
					comboFlash--;
					drawLines(strings[93] + completeBonus + strings[153], 0, 74, 0);
				}
			}
		}
	}


    private static void drawSlideHighlight() {
        SpriteSheet effects = GameScreen.sprites[34];
        SpriteSheet avatars = GameScreen.sprites[37];
        SpriteSheet.setClipRect(31, 0, 7 + GameScreen.columnIndex * 7, 130);
        if (GameScreen.bonusCell >= 0 && GameScreen.leftSideActive) {
            if (GameScreen.animFrame2 % 2 == 0) {
                GameScreen.sprites[24].stepSequence(1, 0, 65, 65, false);
            } else {
                GameScreen.graphics.setColor(15122110);
                GameScreen.graphics.fillRect(31, 184, 7 + GameScreen.columnIndex * 7 - 31, 7);
            }
        } else {
            GameScreen.sprites[24].stepSequence(1, 0, 65, 65, false);
        }
        SpriteSheet.setClipRect(7 + GameScreen.columnIndex * 7, 0, 193, 130);
        if (GameScreen.bonusCell >= 0 && !GameScreen.leftSideActive) {
            if (GameScreen.animFrame2 % 2 == 0) {
                GameScreen.sprites[24].stepSequence(2, 0, 65, 65, false);
            } else {
                GameScreen.graphics.setColor(12570111);
                GameScreen.graphics.fillRect(7 + GameScreen.columnIndex * 7, 184, 162, 7);
            }
        } else {
            GameScreen.sprites[24].stepSequence(2, 0, 65, 65, false);
        }
        SpriteSheet.resetClip();
        int playerAvatar = GameScreen.bestRank * 2;
        int cpuAvatar = blockRot[34 + blockOffset * 7] * 2;
        avatars.advanceTimed(playerAvatar, GameScreen.scrollY, (7 + GameScreen.columnIndex * 7 + 31 >> 1) + (GameScreen.leftSideActive ? GameScreen.comboCount : 0), 124, true);
        // When both markers share one animation, one scrollY step is taken back so the shared
        // timer does not advance twice in a frame.
        if (playerAvatar == cpuAvatar) {
            avatars.timers[cpuAvatar] -= GameScreen.scrollY;
        }
        avatars.advanceTimed(cpuAvatar, GameScreen.scrollY, (7 + GameScreen.columnIndex * 7 + 31 + 68 >> 1) - (GameScreen.leftSideActive ? 0 : GameScreen.comboCount), 124, true);
        int dividerX = GameScreen.columnIndex * 7 + 3;
        // The bonus animation keeps stepping until its frames run out, and it is cleared only once
        // the combo offset is back to 0.
        if (GameScreen.bonusCell >= 0 && !effects.stepSequence(27, GameScreen.bonusCell++, dividerX, 121, false) && GameScreen.comboCount == 0) {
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
        int counterY = 12;
        if (GameScreen.screen == 21) {
            counterY += 72;
        }
        if (getCellValue(10) == 0) {
            return;
        }
        GameScreen.sprites[22].stepSequence(1, 0, 110, counterY, false);
        if (GameScreen.lineCounter >= 0) {
            if (GameScreen.lineCounter >= 4) {
                GameScreen.lineCounter = 3;
            }
            // Four collected pieces are spent to start the collect animation, but only while
            // buttons[0] has not yet been set to 9.
            if (GameScreen.collectAnim == 0 && GameScreen.cursorX >= 4 && GameScreen.nextCells[0].type != 9) {
                GameScreen.cursorX -= 4;
                GameScreen.collectAnim = 1;
            }
            GameScreen.sprites[35].advanceTimed(302 + GameScreen.lineCounter, 1, 110, counterY, true);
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
                int iconX = 110 + -85 * (GameScreen.collectAnim - 8) / 12;
                int iconY = counterY + (10 - counterY) * (GameScreen.collectAnim - 8) / 12;
                GameScreen.sprites[35].stepSequence(288, 0, iconX, iconY, false);
                if (GameScreen.collectAnim >= 20 && GameScreen.screen != 21) {
                    GameScreen.nextCells[0].type = 9;
                    GameScreen.nextCells[0].flags |= 0x8000;
                    GameScreen.nextCells[0].setPosition(0, 0);
                    GameScreen.nextCells[1].setPosition(7, 0);
                    GameScreen.nextCells[2].setPosition(0, 7);
                    GameScreen.nextCells[3].setPosition(7, 7);
                    GameScreen.collectAnim = 0;
                }
            }
        }
        // A negative cursor means no effect is queued. -3 makes the next queueEffect start again
        // at slot 0.
        if (GameScreen.cursorY < 0) {
            return;
        }
        for (int slot = 0; slot < 36; slot += 3) {
            if (GameScreen.bitmapPalette[slot + 0] >= 0) {
                // Timer 0..12 moves the effect linearly from its cell to the counter. For example,
                // x = 20 at timer 6 gives 27 + (118 - 27) * 6 / 12 = 72.
                if (GameScreen.bitmapPalette[slot + 0] <= 12) {
                    int startX = 7 + GameScreen.bitmapPalette[slot + 1];
                    int x = startX + (118 - startX) * GameScreen.bitmapPalette[slot + 0] / 12;
                    int startY = 44 + GameScreen.bitmapPalette[slot + 2];
                    int y = startY + (counterY + 8 - startY) * GameScreen.bitmapPalette[slot + 0] / 12;
                    GameScreen.sprites[34].stepSequence(31, GameScreen.bitmapPalette[slot + 0], x, y, true);
                } else {
                    GameScreen.sprites[35].advanceTimed(302 + (GameScreen.lineCounter + 1 > 3 ? 3 : GameScreen.lineCounter + 1), 1, 110, counterY, false);
                    if (!GameScreen.sprites[34].stepSequence(27, GameScreen.bitmapPalette[slot + 0] - 12, 110 + (GameScreen.lineCounter + 1) % 2 * 8,
                            counterY + (GameScreen.lineCounter + 1) / 2 * 8, false)) {
                        GameScreen.cursorX++;
                        GameScreen.lineCounter++;
                        // -2 becomes -1 after the increment below, which the >= 0 test treats as
                        // an inactive slot.
                        GameScreen.bitmapPalette[slot + 0] = -2;
                        if (GameScreen.cursorY == slot) {
                            GameScreen.cursorY = -3;
                        }
                    }
                }
                GameScreen.bitmapPalette[slot + 0]++;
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


    public static final void updateAiHold(boolean hold, Creature creature) {
        if (!inputLocked) {
            return;
        }
        // In state 5 the left panel is never driven from here.
        if (gameState == 5 && creature == GameScreen.leftPanel) {
            return;
        }
        // Holding sets the counter to targetTime, so the next runAi frame plans at once. Releasing
        // restarts the full delay.
        if (hold) {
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


    public static final void planPlacement(Creature piece) {
        int targetCol = piece.col;
        int row = piece.row + 1;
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
            int right;
            for (right = targetCol; right <= 15 && boardCells[right + row * 16].type == 10; right++) {
            }
            toCol = right - 1;
            int left;
            for (left = targetCol; left >= fromCol && boardCells[left + row * 16].type == 10; left--) {
            }
            fromCol = left + 1;
            if (toCol <= fromCol) {
                return;
            }
        }
        for (int i = 0; i < 160; i++) {
            boardCopy[i] = boardCells[i].type;
        }
        for (int col = 0; col < 16; col++) {
            int filledRow;
            for (filledRow = 0; filledRow < 10 && boardCopy[col + filledRow * 16] == 10; filledRow++) {
            }
            // Counts the empty cells from row 0 down. For example, rows 0..6 empty and row 7
            // filled gives 6; a filled row 0 gives -1; an all-empty column gives 9.
            colorCache[col] = filledRow - 1;
        }

        evaluateColumns(fromCol, toCol, piece);

        aiTargetX = aiBestX;
        aiTargetRot = aiBestRot;
        aiMoving = true;
        aiDropping = true;
    }


    private static void evaluateColumns(int fromCol, int toCol, Creature creature) {
        for (int col = fromCol; col <= toCol; col++) {
            for (int rotation = 0; rotation < 4; rotation++) {
                int score = 0;
                int rejected = 0;
                // Each segment is placed at this column and rotation. A segment falling outside
                // columns 0..15, or into a full column, rejects the candidate with score 0.
                for (int seg = 0; seg < 4; seg++) {
                    int segCol = creature.segments[seg].getCol() + col;
                    candidateTemp[seg * 3 + 0] = segCol;
                    candidateTemp[seg * 3 + 1] = creature.segments[seg].getRow() + creature.row;
                    candidateTemp[seg * 3 + 2] = creature.segments[seg].type;
                    if (segCol < 0 || segCol > 15 || colorCache[segCol] < 0) {
                        rejected = 1;
                        break;
                    }
                    // Sorts the segments by row, lowest on screen first, so a lower segment takes
                    // the deeper landing slot of its column before one above it.
                    for (int other = 0; other < seg; other++) {
                        if (candidateTemp[seg * 3 + 1] > candidateTemp[other * 3 + 1]) {
                            int swapCol = candidateTemp[seg * 3 + 0];
                            candidateTemp[seg * 3 + 0] = candidateTemp[other * 3 + 0];
                            candidateTemp[other * 3 + 0] = swapCol;
                            int swapRow = candidateTemp[seg * 3 + 1];
                            candidateTemp[seg * 3 + 1] = candidateTemp[other * 3 + 1];
                            candidateTemp[other * 3 + 1] = swapRow;
                            int swapType = candidateTemp[seg * 3 + 2];
                            candidateTemp[seg * 3 + 2] = candidateTemp[other * 3 + 2];
                            candidateTemp[other * 3 + 2] = swapType;
                        }
                    }
                }
                if (rejected == 0) {
                    for (int seg = 0; seg < 4; seg++) {
                        int segCol = candidateTemp[seg * 3 + 0];
                        int landingRow = colorCache[segCol];
                        candidateTemp[seg * 3 + 1] = landingRow;
                        colorCache[segCol]--;
                        if (landingRow >= 0) {
                            boardCopy[segCol + landingRow * 16] = candidateTemp[seg * 3 + 2];
                        }
                    }
                    score = scorePlacement(fromCol, toCol);
                    // Undoes the trial drop so every candidate is scored against the same
                    // boardCopy and colorCache.
                    for (int seg = 0; seg < 4; seg++) {
                        int segCol = candidateTemp[seg * 3 + 0];
                        int landingRow = candidateTemp[seg * 3 + 1];
                        colorCache[segCol]++;
                        if (landingRow >= 0) {
                            boardCopy[segCol + landingRow * 16] = 10;
                        }
                    }
                }
                // candidateScores holds 16 columns × 4 rotations × 3 ints (column, rotation,
                // score), which is 192 entries.
                int entry = (col * 4 + rotation) * 3;
                candidateScores[entry + 0] = col;
                candidateScores[entry + 1] = rotation;
                candidateScores[entry + 2] = score;
                // Four rotate(false) calls per column bring the piece back to its starting
                // orientation. The stored rotation count is therefore the number of rotate(false)
                // steps runAi must apply.
                creature.rotate(false);
            }
        }
        int best = fromCol * 4;
        for (int candidate = fromCol * 4; candidate < (toCol + 1) * 4; candidate++) {
            // With >=, ties go to the later candidate: the higher rotation, then the column
            // further right.
            if (candidateScores[candidate * 3 + 2] >= candidateScores[best * 3 + 2]) {
                best = candidate;
            }
        }
        // In state 5 the choice is sometimes moved to a neighbouring rotation in the same column.
        // This happens when the index, taken modulo the level value, matches a random draw. The
        // level value must not be zero.
        if (gameState == 5) {
            short missOdds = blockRot[31 + blockOffset * 7];
            if (best % missOdds == nextRandom(missOdds)) {
                if (best % 4 < 2) {
                    best++;
                } else {
                    best--;
                }
            }
        }
        aiBestX = candidateScores[best * 3 + 0];
        aiBestRot = candidateScores[best * 3 + 1];
    }


    /**
     * For each landed segment, a same-coloured neighbour above or below scores 1. Together with a
     * same-coloured side neighbour it scores 6, or 16 when the diagonal also matches and completes
     * a 2×2 square. Side neighbours alone score 1 each. The landing row is added, so deeper
     * placements win ties.
     */
    private static int scorePlacement(int fromCol, int toCol) {
        int score = 0;
        for (int seg = 0; seg < 4; seg++) {
            int cell;
            // A segment left without a landing row (-1) gives a negative index and is skipped.
            if ((cell = candidateTemp[seg * 3 + 0] + candidateTemp[seg * 3 + 1] * 16) >= 0) {
                int sameAbove = (candidateTemp[seg * 3 + 1] > 0 && boardCopy[cell] == boardCopy[cell - 16]) ? 1 : 0;
                int sameLeft = (candidateTemp[seg * 3 + 0] > fromCol && boardCopy[cell] == boardCopy[cell - 1]) ? 1 : 0;
                int sameBelow = (candidateTemp[seg * 3 + 1] < 9 && boardCopy[cell] == boardCopy[cell + 16]) ? 1 : 0;
                int sameRight = (candidateTemp[seg * 3 + 0] < toCol && boardCopy[cell] == boardCopy[cell + 1]) ? 1 : 0;
                if (sameAbove != 0) {
                    if (sameLeft != 0) {
                        if (boardCopy[cell] == boardCopy[cell - 16 - 1]) {
                            score += 16;
                        } else {
                            score += 6;
                        }
                    } else {
                        score++;
                    }
                    if (sameRight != 0) {
                        if (boardCopy[cell] == boardCopy[cell - 16 + 1]) {
                            score += 16;
                        } else {
                            score += 6;
                        }
                    } else {
                        score++;
                    }
                } else {
                    if (sameLeft != 0) {
                        score++;
                    }
                    if (sameRight != 0) {
                        score++;
                    }
                }
                if (sameBelow != 0) {
                    if (sameLeft != 0) {
                        if (boardCopy[cell] == boardCopy[cell + 16 - 1]) {
                            score += 16;
                        } else {
                            score += 6;
                        }
                    } else {
                        score++;
                    }
                    if (sameRight != 0) {
                        if (boardCopy[cell] == boardCopy[cell + 16 + 1]) {
                            score += 16;
                        } else {
                            score += 6;
                        }
                    } else {
                        score++;
                    }
                } else {
                    if (sameLeft != 0) {
                        score++;
                    }
                    if (sameRight != 0) {
                        score++;
                    }
                }
                score += candidateTemp[seg * 3 + 1];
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
        long eighth = beatPeriod / 8L;
        // Returns a digit 0..9: the tenth reached within the current eighth of beatPeriod.
        // beatPeriod must be at least 8, or eighth is zero.
        return (clock - lastTapTime) * 10L / eighth % 10L;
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
            GameScreen.addScore2(GameScreen.beatScore);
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
        int sweepColumn = (beatProgress >> 8) / 7 % 16;
        // Catches up over every column passed since the last frame, so each of the 16 columns is
        // resolved once per sweep even when a frame skips several. beatColumn starts at -1 after
        // resetBeat, so column 0 is included.
        while (sweepColumn != GameScreen.beatColumn) {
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
        sprites[36].advanceTimed(52 + frameRate, 1, 65, 65, true);
        sprites[39].selectImage(0);
        drawStringById(165 + frameRate, 0, frameRate < 3 ? 100 : 50, 0);
        // getAppProperty gives null for a missing property, so an entry is offered only when its
        // URL is present and longer than one character.
        if (!soundReady && (serverUrls[frameRate] != null) && (serverUrls[frameRate].length() > 1)) {
            // Blinks: shown for 5 of every 10 ticks.
            if ((blinkTicks++) % 10 >= 5) {
                graphics.setColor(16711680);
                int offsetY = (frameRate == 3) ? 33 : 0;
                graphics.fillRect(27, 60 + offsetY, 76, 19);
                drawStringById(frameRate < 3 ? 171 : 169, 0, 62 + offsetY, 0);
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
                GameScreen.closePlayer();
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
            GameScreen.depthStack[10] = 0;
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
        sprites[36].stepSequence(56, 0, 65, 65, true);
        if (serverUrls[frameRate] != null && (serverUrls[frameRate].length() > 1)) {
            sprites[36].stepSequence(57, 0, 65, 65, true);
        }
        return;
    }


    /*********************************
     * Start, frame loop and screen dispatch
     **********************************/
    public GameScreen() {
        setFullScreenMode(true);
        textBuffer = new StringBuffer();
        loadStrings();
        sprites = new SpriteSheet[41];
        try {
            DataInputStream stream = new DataInputStream("/sprite.bin".getClass().getResourceAsStream("/sprite.bin"));
            for (int i = 0; i < 41; i++) {
                sprites[i] = new SpriteSheet();
                sprites[i].load(stream);
            }
            stream.close();
            loadTables();
        } catch (Exception e) {
        }
        // The sheets that stay loaded: menus, font, avatars and effects.
        loadSpriteImages(34, -1);
        loadSpriteImages(36, -1);
        loadSpriteImages(37, -1);
        loadSpriteImages(39, -1);
        loadSpriteImages(40, -1);
        clock = System.currentTimeMillis();
        startTiming(120, clock);
        // The first call only allocates the board cells; the player's piece has the whole width
        // until a VS bout moves the divider.
        initRound();
        columnIndex = COLS;
        if (syncSaveStore(false)) {
            statusText = getSaveString(0);
            doubleSpeed = getSaveByte(6) > 0;
            extrasVisited = getSaveByte(7) > 0;
            choice = lastChoice = getSaveByte(8);
            bestRank = getSaveByte(9);
            lastSelected = getSaveByte(10);
            cursor = getSaveByte(11);
            difficulty = getSaveByte(12);
            difficulty2 = getSaveByte(131);
            keyDownTimer = getSaveByte(132);
            clearBackground = getSaveByte(307) != 0;
            loadLayout(difficulty);
            textBuffer = new StringBuffer(statusText);
            setScreen(2);
        } else {
            // First run: the defaults, then the player's name and avatar before the menu.
            resetGame();
            nameDone = true;
            textBuffer = new StringBuffer(statusText);
            startNameEntry();
            setScreen(13);
        }
        levelY = colY[4];
        initSound();
    }


    public final void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            elapsedTime = now;
            // The frame delta drives the falling pieces; the game clock stands still while the
            // game is suspended, so the beat and the play time do not run on in the pause menu.
            elapsedTime2 = now - last;
            last = now;
            if (!bonusEnabled) {
                clock += elapsedTime2;
            }
            if (!paused) {
                if (animDelay > 0) {
                    --animDelay;
                } else {
                    if (pendingAnim == 2) {
                        pendingAnim = 0;
                        resumeMusic();
                    }
                    updateKeys();
                    ++animFrame2;
                    repaint();
                    serviceRepaints();
                }
            }
            try {
                Thread.sleep(Math.max(1L, 50L - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
    }


    protected final void paint(Graphics g) {
        graphics = g;
        SpriteSheet.graphics = g;
        Creature.graphics = g;
        SpriteSheet.resetClip();
        switch (screen) {
            case 2:
            case 5:
                updateMenu();
                break;
            case 3:
            case 7:
                advancePhase();
                break;
            case 4:
                startGame();
                break;
            case 6:
                g.setColor(0);
                g.fillRect(0, 0, 130, 130);
                if (running) {
                    LuminesMIDlet.instance.destroyApp(true);
                }
                break;
            case 9:
                updateFrame();
                break;
            case 11:
                drawResultScreen();
                break;
            case 12:
                drawMainMenu();
                break;
            case 13:
                drawNameEntry();
                break;
            case 14:
                drawLevelSelect();
                break;
            case 16:
                // The text starts below the view: help is then held at the top, where down and up
                // scroll it while held; the about text rolls up through the view on its own.
                if (animFrame2 == 1) {
                    anchorY = 113;
                }
                drawMenuItem(bgOffset == 106 ? 1 : isKeyHeld(33024) ? 2 : isKeyHeld(16388) ? -2 : 0);
                if (isKeyPressed(0x20000)) {
                    setScreen(2);
                }
                break;
            case 17: {
                // Back to the menus: the level's images and music go, the menu backdrop that
                // the level's loading freed (loadStageImages case 1) comes back.
                releaseImages();
                loadSpriteImages(36, 1);
                loadSpriteImages(36, 2);
                initSound();
                int next = nextScreen;
                nextScreen = 0;
                setScreen(next == 0 ? 2 : next);
                break;
            }
            case 19:
                // The stage-clear tally: a key stores it and goes on to the next row of the map
                // entry, or at the entry's end back to the map, where the next entry opens.
                runStatsScreen();
                if (anyKeyPressed()) {
                    syncSaveStore(true);
                    if (getCellValue(2) == 1) {
                        nextScreen = 20;
                        setScreen(17);
                    } else {
                        advanceTurn();
                    }
                }
                break;
            case 26:
            case 28:
            case 29:
                drawEnding();
                break;
            case 20:
                runPuzzleMenu();
                break;
            case 21:
                animate();
                break;
            case 23:
                updateLinkMenu();
                break;
            case 24:
                drawStartScreen();
                break;
            case 25:
                runStageSelect();
                break;
            case 27:
                runLevelSelect();
                break;
            default:
                g.setColor(0);
                g.fillRect(0, 0, 130, 130);
        }
    }


    /**
     * Screens 26 (a difficulty's map finished), 28 (the last CPU opponent beaten) and 29 (extras
     * unlocked), each with its notice (strings 1, 6, 15): then a key goes back to the menus through 17. A finished map is
     * stored as entry 12 of its difficulty.
     */
    private static void drawEnding() {
        drawBars(100, 0);
        sprites[39].selectImage(1);
        drawProgressScreen(0, 1, strings[screen == 26 ? 1 : screen == 28 ? 6 : 15], -1, -1);
        sprites[39].selectImage(0);
        drawStringById(16, 0, 122, 0);
        if (anyKeyPressed()) {
            if (screen == 26) {
                setSaveByte(16 + difficulty, 12);
                syncSaveStore(true);
                inputLocked = false;
                columnIndex = 16;
                gameState = 0;
                nextScreen = 20;
            }
            setScreen(17);
        }
    }


    public static final void setScreen(int i) {
        screen = i;
        animFrame2 = 0;
        // Screens 3 and 7 run the loader from its first step.
        if (i == 3 || i == 7) {
            level = 0;
        }
        // Screen 3 loads a new game: its score and progress start again, and the loader's last
        // step sets up a new round (initRound) instead of going on to the next turn. The stage
        // count starts at 0 too, so the first stage loads its images and VS meets the first CPU.
        if (i == 3) {
            initStage();
            blockOffset = 0;
            flashTimer = 2;
        }
    }


    /** The soft-key labels: string ids, -1 for none, left and right at y. */
    private static void drawChoice(int left, int right, int y) {
        drawStringById(left, 2, y, 0);
        drawStringById(right, -2, y, 0);
    }


    /** The score and progress of a new game or a restarted stage. */
    private static void initStage() {
        coins = 0;
        bestCoins = 0;
        colIndex = 0;
        currentRow = -1;
    }


    /** Sound turned on: a Player for the stage's music is made ready if none is. */
    private static void initSound() {
        if (player == null) {
            loadMusic(levelY);
        }
    }


    /** Leaving a game for the menu: what the game changed and did not store is read back. */
    private static void resetSaveData() {
        syncSaveStore(false);
    }


    private static void setRedraw(boolean redraw) {
        introDone = redraw;
    }


    public static final void stopGame(boolean close) {
        running = false;
        stopMusic();
        if (close) {
            closePlayer();
            // What the menus set since the last write (map position, difficulty) is kept.
            syncSaveStore(true);
        }
    }


    /**
     * Reads /data.bin (written by tools/make-resources.py), big-endian: short gridSize, short
     * lastMenu; animData, frameTable, cellFlags, colY, blockY2, blockX2, layoutHard,
     * spriteFrames, blockLen, columnHeight, pageTextIds as "short n, n shorts"; animationTable
     * as "short rows" then rows of shorts; levelData as "short n, n bytes"; bitmapData,
     * patternCells, pageScripts as "short rows" then rows of bytes.
     */
    static void loadTables() throws Exception {
        DataInputStream in = new DataInputStream("/data.bin".getClass().getResourceAsStream("/data.bin"));
        gridSize = in.readShort();
        lastMenu = in.readShort();
        animData = readShortTable(in);
        frameTable = readShortTable(in);
        cellFlags = readShortTable(in);
        colY = readShortTable(in);
        blockY2 = readShortTable(in);
        blockX2 = readShortTable(in);
        layoutHard = readShortTable(in);
        spriteFrames = readShortTable(in);
        blockLen = readShortTable(in);
        columnHeight = readShortTable(in);
        pageTextIds = readShortTable(in);
        animationTable = new short[in.readShort()][];
        for (int i = 0; i < animationTable.length; i++) {
            animationTable[i] = readShortTable(in);
        }
        levelData = readByteTable(in);
        bitmapData = readByteRows(in);
        patternCells = readByteRows(in);
        pageScripts = readByteRows(in);
        in.close();
    }

    private static short[] readShortTable(DataInputStream in) throws Exception {
        short[] table = new short[in.readShort()];
        for (int i = 0; i < table.length; i++) {
            table[i] = in.readShort();
        }
        return table;
    }

    private static byte[] readByteTable(DataInputStream in) throws Exception {
        byte[] table = new byte[in.readShort()];
        in.readFully(table);
        return table;
    }

    private static byte[][] readByteRows(DataInputStream in) throws Exception {
        byte[][] rows = new byte[in.readShort()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = readByteTable(in);
        }
        return rows;
    }
}
