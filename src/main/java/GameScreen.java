/*
 * Runs a falling-block puzzle game on a 130 x 130 MIDP Canvas. The run thread advances a
 * millisecond clock, latches keys and repaints about every 50 ms, and paint hands each frame to
 * the handler of the static screen number: menus, loader, play, results, records, name and avatar
 * entry, the map, briefings and links. Nearly all state is static and shared between these
 * handlers, and setScreen is the only place screens change, resetting screenFrames and, for the
 * loader screens, loadStep. During play a beat clock moves a sweep across the 16 x 10 board of
 * Cell objects, and each column it crosses is resolved, clearing marked 2 x 2 blocks and
 * special-tile blasts into the score and cleared count. Progress, records, settings and the name
 * live in a 320-byte buffer that is read and written whole as one record-store record, and level,
 * theme, VS and demo tables are read from resources at construction.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import java.io.DataInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable {
    /**
     * Flag of the run loop; stopGame clears it. Screen 6 calls destroyApp on each painted frame
     * while it is still set.
     */
    public static boolean running = true;
    /**
     * Set by hideNotify and cleared by showNotify. While it is set, run keeps advancing the clock
     * but skips key updates, screenFrames and repaints.
     */
    public static boolean paused = false;
    /**
     * Wall-clock time at the start of the current loop pass, kept even while the game is
     * suspended; runResultScreen measures its 1500 ms key delay against it.
     */
    public static long frameStartTime = 0L;
    private static boolean initialized;
    /**
     * Game time in milliseconds, seeded from the system clock in the constructor and advanced by
     * frameDelta only while gameSuspended is false. The beat, the level timers, the demo
     * countdowns and each round's random seed are all derived from it.
     */
    private static long clock;
    public static long frameDelta;
    public static Graphics graphics;
    /**
     * Screen number that paint dispatches on. Change it only through setScreen, so screenFrames
     * and loadStep are reset with it.
     */
    public static int screen = 0;
    /**
     * Screen the pause menu (screen 5) returns to on resume; it is stored just before screen 5 is
     * entered.
     */
    private static int lastSceneId;
    /**
     * Screen that screen 17 switches to after releasing the level's assets; 0 means the main menu
     * (screen 2), and screen 17 clears it after use.
     */
    private static int nextScreen;
    /**
     * Frames since the last setScreen, counted in run. Handlers do one-off setup when it is 1 and
     * use it modulo small numbers for blinking.
     */
    public static int screenFrames;
    public static boolean introDone = false;
    /**
     * Rows shown by record table 0: rows 1..5 while viewStart is 0, rows 6..8 plus the total row
     * while it is 5.
     */
    private static int viewStart = 0;
    private static int viewEnd = 4;
    public static boolean busy;
    /**
     * Number of five-short rows in modeLevelParams; getLevelParam clamps its row to the last one.
     */
    private static int modeLevelRows;
    /**
     * Number of themes that advanceLevel's default branch cycles through.
     */
    private static int themeCount;
    /**
     * 0, 1 or 2, stored in save byte 12. It picks the VS table, the block of levelParams, the
     * tempo column of themeTable and the per-difficulty save bytes 13 + d, 16 + d, 19 + 20d and
     * the int at 308 + 4d.
     */
    private static int difficulty;
    /**
     * Five shorts per row (params 0..4), used by gameModes 1, 2, 3 and 5 instead of levelParams.
     */
    private static short[] modeLevelParams;
    /**
     * 19 shorts per level row and 20 rows per difficulty. Param 2 is 1 on the last row of a map
     * group and param 3 is the clear target.
     */
    private static short[] levelParams;
    /**
     * 20 shorts per theme from themeOffset: +1 block image slot, +2 group count, +3 backdrop
     * style, +4 music id, +5..+7 tempo in beats per minute by difficulty, then a row of four
     * shorts per difficulty from +8 for the group changes.
     */
    private static short[] themeTable;
    private static short[] vsTableNormal;
    private static short[] vsTableEasy;
    /**
     * Points at one of the four VS tables, chosen by difficulty in the menu or vsTableVsCpu for
     * the stand-alone VS game. Rows of three per level start at 12 and rows of seven per opponent
     * start at 30.
     */
    private static short[] vsTable;
    /**
     * Entries 0..3 are the time limits in seconds of the four timed entries, also shown as labels
     * in records table 2; entries 4 and 5 are the setSpeed values for gameMode 4.
     */
    private static short[] timeAttackTable;
    /**
     * One row per map level: 80 bytes of packed cell types for the starting board, then three
     * bytes per scripted piece (a shape nibble, then four type nibbles).
     */
    private static byte[][] levelBoards = new byte[20][];
    /**
     * The 41 sheets read from /sprite.bin. Sheets 34, 36, 37, 39 and 40 are loaded in the
     * constructor and stay; the others are loaded per stage by loadStageImages and dropped by
     * releaseImages.
     */
    public static SpriteSheet[] sprites;
    /**
     * Image cache indexed by image id. Its size is stringCount - 172 because image n is loaded
     * from the resource named by strings[172 + n].
     */
    public static Image[] images;
    /**
     * themesUnlocked at the start of a gameMode 1 game; with themesUnlockedAfter it bounds the
     * list on screen 27.
     */
    private static int themesUnlockedBefore;
    private static int themesUnlockedAfter;
    /**
     * Vertical offset of a list scroll in progress: ±40 when it starts, eased 10 per frame toward
     * 0. List keys are read only at 0.
     */
    private static int listScrollOffset;
    /**
     * Answer of the last confirmPrompt: true for a confirm key, false for KEY_SOFT1.
     */
    private static boolean confirmed;
    /**
     * Current theme, used to pick its sheets (0 + t, 11 + t, 25 + t) and table rows. releaseImages
     * sets -1 to mark that nothing is loaded.
     */
    public static int themeIndex;
    /**
     * themeIndex * 20, the start of the theme's record in themeTable; set in loader step 2.
     */
    public static int themeOffset;
    /**
     * Number of themes open for selection, 1 to 8, stored in save byte 131.
     */
    public static int themesUnlocked = 1;
    /**
     * Loader step: setScreen sets 0 for screens 3 and 7, and each advancePhase call adds one.
     */
    public static int loadStep;
    /**
     * Slot of sheet 35 that holds the current theme's blocks, from themeTable +1.
     */
    public static int blockImageSlot;
    /**
     * Stage counter of the current game. It is also the opponent number in VS, the area number in
     * map levels and the selected row on screens 25 and 27.
     */
    public static int stageIndex;
    /**
     * Selected map entry 0..11. Every third entry (index % 3 == 2) is a VS bout; -1 marks a VS
     * game started from the menu rather than the map.
     */
    public static int mapEntry;
    /**
     * Highest map entry that can be chosen at the current difficulty, stored in save byte 16 +
     * difficulty; 12 marks the whole map as finished.
     */
    public static int mapProgress;
    /**
     * Level within the current stage, shown by drawStats; it is set to -1 before loading so
     * nextLevel makes it 0.
     */
    public static int levelInStage;
    /**
     * String id the loader shows, or -1 for none; for 98 drawProgressScreen appends the stage
     * number.
     */
    public static int loadingTextId = -1;
    /**
     * True while runChallengeMap plays the animation that opens the next map entry.
     */
    public static boolean mapUnlockAnimating;
    /**
     * When set, advanceLevel's default branch starts again at theme 0 instead of taking the next
     * one, and clears the flag.
     */
    private static boolean themeCycleReset = false;
    /**
     * Briefing page 0..3 on screen 21. Page 3, or a page whose text id is negative, shows the
     * summary instead of help text.
     */
    private static int helpPage;
    /**
     * Menu page 0..10 drawn by updateMenu; it indexes menuPages and menuCursors.
     */
    private static int menuPage = 0;
    private static int pauseReturnPage;
    /**
     * One cursor per menu page, so going back to a page keeps its selection.
     */
    private static int[] menuCursors = new int[11];
    /**
     * Kind of game in progress. 0 plays the map levels from levelBoards with briefings; 1, 2 and 3
     * chain themes using modeLevelParams; 4 and 6 are the timed entries; 5 is a VS bout against an
     * AI piece. Many checks also test 7.
     */
    public static int gameMode;
    /**
     * Entry picked on menu page 4 or 5: the time-limit index in gameMode 4, the puzzle index in
     * gameMode 6.
     */
    private static int timedEntryIndex;
    /**
     * Animation drawMenu plays: 0 none, 1 page slide, 2 four-frame flash, 3 two-frame flash.
     * confirmPrompt sets 4 while its question is open.
     */
    private static int menuState;
    /**
     * 2 after setScreen(3) or a VS stage load, 1 after a retry. Loader step 10 calls initRound
     * when it is above 1; runRoundIntro and runLevelBriefing restart the level timers and clear it
     * when it is above 0.
     */
    private static int roundResetStep;
    /**
     * Outcome of the last endGame, read by the result screen.
     */
    private static boolean roundWon;
    private static boolean inputLocked2;
    /**
     * Level param 5. Bit 0 lets fillCells shift or double the two tile types, so all three plain
     * types 0..2 can appear.
     */
    private static int tileMode = 2;
    /**
     * Option in save byte 307: the play screen gets a black backdrop with sheet 19 instead of the
     * theme art, except in puzzles (gameMode 6).
     */
    private static boolean clearBackground;
    /**
     * Set when help pages were declined. The briefing then skips pages that have text, and
     * accepting it does not clear levelComplete.
     */
    private static boolean skipHelpPages;
    /**
     * Next slot 0..6 to write in nameBuffer; 6 means all six are filled.
     */
    private static int nameCaret;
    /**
     * Cursor of the name grid (0..44) and, after confirmName, of the avatar grid (0..8).
     */
    private static int gridCursor;
    /**
     * Play time of the level or game in ms, clock - playStartTime, updated by stepBoard only while
     * barSlideTimer is 0.
     */
    private static long levelElapsed;
    /**
     * levelElapsed when the current level began; the stars and the stats screen use levelElapsed -
     * checkpointElapsed.
     */
    private static long checkpointElapsed;
    private static long playStartTime;
    /**
     * Steps of one tenth of an eighth of beatPeriod since the previous advanceTick, 0..9. It
     * drives sprite timers and the demo countdowns.
     */
    public static int tickDelta;
    /**
     * 90% of clearTarget. From there on the target bar blinks instead of showing the remaining
     * count.
     */
    private static int gaugeFlashThreshold;
    /**
     * Most cells cleared in one sweep of the level, paid as bestSweepClears * cellScore when the
     * level ends.
     */
    private static int bestSweepClears;
    /**
     * Current group of the theme's background layers, advanced on beats by advanceThemeGroup and
     * wrapped at themeTable +2.
     */
    private static int themeGroup;
    /**
     * Cells cleared toward the level target. Modes 1..3 carry the excess into the next level;
     * other modes start each level from 0.
     */
    private static int clearedCount;
    /**
     * Point the target bar's highlight has reached; it trails clearedCount and catches up 2 per
     * frame.
     */
    private static int displayProgress;
    /**
     * Set after the loss animation, so the result screen asks whether to retry.
     */
    private static boolean retryPromptOpen;
    /**
     * Set when a VS win opened a new avatar, so the result screen shows it.
     */
    private static boolean avatarUnlocked;
    /**
     * Keys that went down since the previous updateKeys; isKeyPressed tests it.
     */
    private static int keysPressed = 0;
    /**
     * Volume 0..3 from save byte 8. At 0, playMusic and resumeMusic do nothing.
     */
    private static int musicVolume;
    /**
     * Set once runGameplay has started the music and the beat for the round. runRoundIntro clears
     * it, and so does advanceThemeGroup when themeGroup wraps, which makes the music restart at
     * the next sweep boundary.
     */
    private static boolean musicLoopStarted;
    /**
     * Texts read from /string.bin; entries from 172 on name image resources.
     */
    private static String[] strings;
    /**
     * True while play is paused. The game clock stops, tickDelta is forced to 0 and the menus do
     * not advance the tick.
     */
    private static boolean gameSuspended;
    /**
     * Name as read back from save bytes 0..5.
     */
    private static String playerName;
    /**
     * Save byte 11: set to 0 when help is accepted and counted up when it is declined; 2 or more
     * skips the tips prompt and the help pages.
     */
    private static int helpDeclineCount;
    /**
     * Best score of the current mode or stage. addScore raises it along with the score, up to
     * 999999.
     */
    private static int bestScore;
    private static int avatarIndex = -1;
    private static int newRankRow = -1;
    /**
     * Row of levelParams (gameMode 0) or of modeLevelParams. It starts at -1 and nextLevel raises
     * it.
     */
    public static int levelIndex;
    /**
     * Running score, capped at 999999 by addScore.
     */
    private static int playerScore;
    /**
     * playerScore when the level began; restoreCheckpoint rolls back to it.
     */
    private static int levelStartScore;
    /**
     * Bonus for starRating paid when a map level ends: 100, 50, 10 or 1 times bonusMultiplier.
     */
    private static int starBonus;
    /**
     * 1 to 4 stars from the level time measured against level params 16..18; stored per row when
     * better.
     */
    private static int starRating;
    /**
     * Resource id of the theme's music, two characters packed as loadMusic reads them.
     */
    private static int themeMusicId;
    /**
     * Points per cleared cell from the scoring row; it is also the step by which comboBonus grows.
     */
    private static int cellScore;
    /**
     * Which RGB triple of the theme's themeColors row is used; it steps on group changes through
     * themeColorCounts triples.
     */
    static int themeColorIndex = 0;
    private static int lineHeight;
    /**
     * True right after a sweep wraps and after resetBeat; runGameplay waits for it before starting
     * the round's music and beat.
     */
    private static boolean sweepWrapped;
    private static short[]   obstacleTypes;
    private static short[]   obstacleProgress;
    /**
     * Three text ids per briefing set, at row * 3 + page; a negative id means the page has no
     * text.
     */
    private static short[]   pageTextIds = new short[66];
    /**
     * Demo scripts: row levelIndex * 3 + helpPage for map briefings, 60 + helpPage for VS and 61
     * for puzzles.
     */
    private static byte[][]  pageScripts = new byte[62][];
    /**
     * Tells playTipDemo to copy a fresh script and reset the demo board on its next call.
     */
    private static boolean   reloadScript = true;
    /**
     * Working copy of the demo script; playTipDemo rewrites countdown and kind bytes as entries
     * finish.
     */
    private static byte[]    activeScript;
    /**
     * Piece that the demo script places and animates.
     */
    private static Creature  scriptPiece = new Creature();
    /**
     * Cells to clear for the level, from level param 3. The target bar divides by it, so it must
     * not be 0.
     */
    private static int       clearTarget;
    /**
     * clearedCount at the start of the current sweep; the difference is what this sweep has
     * cleared.
     */
    private static int       clearedAtSweepStart;
    /**
     * Set while the target bar's highlight moves up toward clearedCount.
     */
    private static boolean   barCatchingUp;
    /**
     * 0 nothing pending, 1 music was paused by hideNotify, 2 run resumes it on its next active
     * pass.
     */
    private static int       musicResumeState = 0;
    /**
     * Loop passes run skips after showNotify before keys and painting resume; showNotify sets 12.
     */
    private static int       resumeDelay = 0;
    /**
     * Set when cells land, fall or are cleared. stepBoard then re-evaluates support and matches
     * once and clears it.
     */
    private static boolean   boardDirty;
    /**
     * Set when the sweep removed a puzzle pattern; resolveColumn then ends the puzzle, or the demo
     * on screen 21.
     */
    private static boolean   patternCleared;
    /**
     * True while pieces fall and take input; false during the level-end gauge and in demos.
     */
    private static boolean   piecesActive;
    /**
     * Whether the sweep clears cells; resolveColumn returns 0 while it is false.
     */
    private static boolean   sweepActive;
    /**
     * Set once a map level's target is reached; the player's next spawn then starts the level-end
     * gauge and the star tally.
     */
    private static boolean   levelComplete;
    /**
     * Option in save byte 6: it swaps which key turns which way and which cursor effect frames are
     * shown.
     */
    private static boolean   swapRotation;
    /**
     * Column where the player's area ends and the opponent's begins in VS (kept within 4..12,
     * starting at 8); 16 gives the player the whole board.
     */
    private static int       dividerColumn;
    /**
     * Cells marked for removal in the current sweep chain; nonzero at the end of a chain triggers
     * removeSweptCells.
     */
    private static int       chainCells;
    public static Creature   playerPiece = new Creature();
    private static Creature  opponentPiece = new Creature();
    /**
     * 160 cells in row-major order, index row * 16 + col. Falling cells are swapped between slots,
     * so a cell's board place is its slot, and its pixel position is refreshed on every move.
     */
    private static Cell[]    boardCells;
    /**
     * Frames left to show the all-clear message; singleColorFlash is the same for the
     * single-colour message.
     */
    private static int       allClearFlash = 0;
    private static int       singleColorFlash = 0;
    /**
     * Cells cleared on each side of the divider during the current sweep in VS; finishSweep moves
     * the divider by them and zeroes both.
     */
    private static int       leftClears;
    private static int       rightClears;
    /**
     * Collected type-7 pieces; four of them are spent to make the next piece the special piece.
     */
    private static int       collectedCount = 0;
    /**
     * Frame offset of the collect counter, sprite 302 + value; -1 hides it.
     */
    private static int       collectCounterFrame;
    /**
     * Step of the collect animation, 0 when idle; at 20 the next piece becomes the special piece.
     */
    private static int       collectAnim;
    /**
     * Start of the most recently used slot in flyingEffects, stepped by 3; negative when no effect
     * is in flight.
     */
    private static int       effectSlot;
    /**
     * Twelve effect slots of three ints: the frame (negative means free), then the x and y of the
     * cell it left.
     */
    private static int[]     flyingEffects = new int[36];
    /**
     * clock value that tick phases are counted from; set by startTiming.
     */
    private static long      tempoStartTime;
    /**
     * clock value where the current sweep started; advanced by beatPeriod at each wrap.
     */
    private static long      lastBeatClock;
    /**
     * Milliseconds for one full sweep across the board, 960000 / bpm.
     */
    private static long      beatPeriod;
    /**
     * Whether updateBeat moves the sweep.
     */
    private static boolean   beatRunning;
    /**
     * Rows of five shorts per difficulty: cellScore, bonusScore, singleColorBonus, allClearBonus,
     * bonusMultiplier.
     */
    private static short[] scoringTable;
    private static short[] vsTableVsCpu;
    private static short[] vsTableHard;
    /**
     * Set once themesUnlocked reaches 4; the first time it happens in a game, the result screen
     * shows notice screen 29.
     */
    public static boolean extrasUnlocked;
    /**
     * Image drawn for the fourth link entry; loaded on demand and dropped when the link menu is
     * left or a link is opened.
     */
    public static Image linkImage;

  // first 11 entries: item count per menu page, next 11: first string of each page, then page titles
    private static final int[] menuPages = {8, 3, 7, 6, 4, 9, 11, 6, 1, 2, 2,
      31, 42, 45, 52, 58, 62, 71, 80, 86, 39, 163, 54, 41, 32, 30, 49, 50, 48,
      34, 80, 35, 0};
    /**
     * Frame counter of the current menu animation.
     */
    private static int menuAnimFrame;
    private static int menuPhase;
    /**
     * How page 1 was entered: 1 means back returns to page 0 instead of page 2.
     */
    private static int menuBackFlag;
    /**
     * When set, initRound starts the score from the int at 308 + 4 * difficulty instead of 0;
     * updateMenu and initRound clear it.
     */
    private static boolean introPlaying;
    /**
     * Direction for value items: true when a left key changed the value, so it steps backward.
     */
    private static boolean cycleBackward;
    /**
     * Set when a gameMode 1 score entered the record table; the records screen then offers only
     * OK.
     */
    public static boolean newRecordShown;
    /**
     * String shown by screen 16: 106 scrolls by itself, the others scroll with the keys.
     */
    private static int scrollTextId = 106;
    /**
     * Volume last applied to the player; compared with musicVolume when play resumes from pause.
     */
    private static int appliedVolume;
    /**
     * The single MIDI player, replaced by loadMusic and released by closePlayer.
     */
    private static Player player;
    /**
     * Best block total of the current timed entry, the save int at 115 + 4 * entry.
     */
    private static int bestBlockTotal;
    /**
     * Puzzles open on page 5, save byte 132, at most 9.
     */
    private static int puzzlesUnlocked;
    private static int bonusScore;
    private static int singleColorBonus;
    private static int allClearBonus;
    private static int bonusMultiplier;
    /**
     * Save byte 7; until it is set, page 0 marks entry 2 with sprite frame 51.
     */
    private static boolean extrasVisited;
    private static int[] keyStates = new int[2];
    /**
     * One row of shorts per theme holding RGB triples for the backdrop fill.
     */
    private static short[][] themeColors;
    private static int animCount;
    /**
     * Table shown by screen 12: 0 per-stage bests, 1 the seven-place table, 2 the timed entries.
     * Left and right cycle it.
     */
    public static int recordsTable;
    /**
     * Editable name, padded to six characters while the name screen is open.
     */
    private static StringBuffer nameBuffer;
    /**
     * Values 0 and 1 mark the result screen's first two frames; after that it holds the
     * frameStartTime when keys were cleared.
     */
    private static long resultShownTime;
    /**
     * Set while the win or loss animation plays on the result screen.
     */
    private static boolean resultAnimPlaying;
    /**
     * True on first run: the name and avatar screens then have no back key and lead on to the
     * menu.
     */
    private static boolean firstRunSetup;

    /**
     * avatarIndex -1 means no avatar picked yet. avatarsUnlocked is how many avatar-select cells are open,
     * four at the start. newRankRow -1 means no score row flashes.
     */
    private static int avatarsUnlocked = 4;
    /**
     * Blocks cleared in this game, added by finishSweep after each sweep.
     */
    private static int blockTotal;
    /**
     * barSlideTimer drives the top and bottom bars: -21 slides them in with the stage display, 1
     * starts the level-end slide, and stepBoard advances levelElapsed only while it is 0.
     * gaugeProgress is the level-end gauge 0..100.
     */
    private static int barSlideTimer, gaugeProgress;
    /**
     * Whether runAi drives a piece; initRound sets it for VS.
     */
    private static boolean aiEnabled;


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
    /**
     * Number of RGB triples in each theme's themeColors row; 0 skips the colour fill.
     */
    private static short[] themeColorCounts;
    /**
     * Per puzzle k: byte k is the time limit in seconds, bytes 9 + 2k and 10 + 2k the pattern's
     * extent, and bytes 27 + 2k and 28 + 2k the numbers of pattern and outline cells in
     * patternCells.
     */
    private static byte[] puzzleHeader;
    /**
     * clock time before which the target bar does not start catching up.
     */
    private static long catchUpTime;
    /**
     * Set by detonate and resolveColumn while cells are being cleared; it holds back the target
     * bar's catch-up.
     */
    private static boolean clearInProgress = false;
    /**
     * Column the level-end wipe has reached; spawnNextPiece sets -1 before the gauge starts.
     */
    private static int wipeColumn;
    /**
     * Y of the first text line on screen 16; it starts at 113 and drawWrappedText moves it by
     * offsetY each frame.
     */
    private static int scrollTextY;
    /**
     * Key state: the canvas event methods fill the pending masks, and updateKeys folds them into
     * keysHeld and keysPressed once per frame.
     */
    private static int keysHeld = 0;
    private static int keysPressedPending = 0;
    private static int keysReleasedPending = 0;
    private static int keysTapped = 0;

	/**
	 * Holds the next key expected by checkCheatCode; any other key resets it to KEY_1.
	 */
    private static int cheatNextKey = KEY_1;
    /**
     * Number of strings read from /string.bin.
     */
    private static int stringCount;
    /**
     * Selected link entry 0..3; entries 0..2 show an image loaded into sheet 36 slot 3 +
     * linkIndex.
     */
    private static int linkIndex;


	/*********************************
	 * Store methods
	 **********************************/
    private static final byte[] saveBuffer = new byte[ 32 * 10 ];


   //==========================================================================
   // Game Constants
   //==========================================================================
    private static final int COLS = 16;
    private static final int ROWS = 10;
    private static final int CELL_COUNT = COLS * ROWS;
    /**
     * Pixel size of a cell; column c is drawn at x 7 + 7c and row r at y 44 + 7r.
     */
    private static final int TILE_SIZE = 7;


   // Cell type of a cleared slot
    private static final int CELL_EMPTY = 10;
    /**
     * Last two getTickPhase values; advanceTick turns their difference into tickDelta.
     */
    private static long currentTick = 0;
    private static long previousTick = 0;
    /**
     * Set when the sweep ends a chain with cells marked; stepBoard then removes them.
     */
    private static boolean chainFinished;
    /**
     * Next scripted piece of the level row; fillCells uses scripted pieces before random ones.
     */
    public static int scriptedPieceIndex;
    /**
     * Grows by cellScore for each 2 x 2 block cleared in a sweep and is paid again with each;
     * removeSweptCells resets it.
     */
    private static int comboBonus;
    /**
     * Number of three-byte scripted pieces after the 80 board bytes.
     */
    private static int scriptedPieceCount;
    /**
     * blockTotal and bestBlockTotal at the level start; restoreCheckpoint puts them back.
     */
    private static int savedBlockTotal;
    private static int savedBestBlockTotal;
    /**
     * Queued cell index to play the conversion effect on, or -1.
     */
    private static int dropCount;
    /**
     * Frame of the VS divider flash, -1 when not shown; it starts when a side clears 10 or more in
     * a sweep.
     */
    private static int dividerFlashFrame;
    /**
     * Pixel offset of the next-piece preview, set to -18 on each spawn outside gameModes 0 and 5
     * and eased back to 0 by 3 per frame.
     */
    private static int previewOffsetX;
    private static int previewOffsetY;
    /**
     * Queue of three four-cell pieces: cells 0..3 are the next, then 4..7 and 8..11.
     */
    private static Cell[] nextCells = new Cell[12];
    /**
     * Next piece of the VS opponent.
     */
    private static Cell[] opponentCells = new Cell[4];
    /**
     * Per-round counters that raise the odds of each special roll by one per piece and drop when
     * it fires.
     */
    private static int chainTileOdds = 0;
    private static int specialTileOdds = 0;
    private static int collectTileOdds = 0;

   /** State of the pseudo-random generator. */
    private static int randomSeed = 0;


   // Direction constants for board traversal
    static final int[] directionDeltas = {
      -1, -1, -1, 0, -1, 1,
      0, -1, 0, 1,
      1, -1, 1, 0, 1, 1
   };
    /**
     * aiMoving: a plan exists and runAi moves toward it; aiDropping: soft drop is allowed once
     * dropTimer passes dropDelay.
     */
    private static boolean aiMoving = false;
    private static boolean aiDropping = false;
    /**
     * Ticks counted while the AI piece sits at its target; aiPlanTimer counts ticks toward the
     * next plan.
     */
    private static int dropTimer = 0;
    private static int aiPlanTimer = 0;
    /**
     * Rows 0..8 are puzzle patterns and rows 9..17 their outlines, each as (dx, dy) byte pairs.
     */
    private static byte[][] patternCells;
    private static boolean loaded;
    /**
     * Set when the sweep removes cells marked as a puzzle pattern; markMatches clears it once no
     * placement matches.
     */
    private static boolean patternFound;
    /**
     * Pixels one VS avatar marker is offset by, shrinking by 6 per frame.
     */
    private static int markerSlide;
    /**
     * Side the divider last moved toward: true when the player's area grew.
     */
    private static boolean leftGained;
    /**
     * Returned by getCell for coordinates off the board, so neighbour lookups need no bounds
     * tests.
     */
    private static Cell emptyCell = new Cell(11);
    /**
     * Effect frame of sheet 34 drawn on the player's piece, 0 for none; 35 and 37 swap with
     * swapRotation.
     */
    public static int cursorEffect;
    /**
     * Frame of the theme's overlay sheet 25 + t, -1 when idle; updateBeat starts it when a sweep
     * cleared 10 or more.
     */
    private static int themeIntroFrame;
    /**
     * Blocks counted by resolveColumn in the current sweep.
     */
    private static int sweepBlocks;
    /**
     * Sweeps finished since startTiming or resetBeat; advanceThemeGroup compares it with the
     * theme's beat table.
     */
    private static int beatCounter;


    // Download links read from the application properties
    private static final String[] serverUrls = new String[]{
            LuminesMIDlet.instance.getAppProperty("URL-BBRK"), LuminesMIDlet.instance.getAppProperty("URL-MDPL"),
            LuminesMIDlet.instance.getAppProperty("URL-ASP2"), LuminesMIDlet.instance.getAppProperty("URL-OPERATOR")};
    /**
     * Ticks the AI waits at its target column before soft-dropping.
     */
    private static int dropDelay;
    private static int aiPlanDelay;
    /**
     * Target column and remaining rotation steps of the current AI plan.
     */
    private static int aiTargetX;
    private static int aiTargetRot;
    /**
     * Copy of the board's cell types on which the AI tries placements.
     */
    private static int[] boardCopy = new int[160];

    // Topmost free row of each column in boardCopy
    private static int[] landingRows = new int[16];
    /**
     * Entries of three ints (column, rotation, score) for up to 16 columns times 4 rotations.
     */
    private static int[] candidateScores = new int[192];
    /**
     * The trial piece's four segments as (column, row, type), sorted lowest on the board first.
     */
    private static int[] candidateSegments = new int[12];
    /**
     * Best candidate found by evaluateColumns; planPlacement copies it into the AI targets.
     */
    private static int aiBestX;
    private static int aiBestRot;
    /**
     * Sweep position in 1/256 pixel: updateBeat scales elapsed time so one beatPeriod is 28672 =
     * 112 * 256, and >> 8 gives pixels 0..111.
     */
    private static int beatProgress;
 // beat position in 8.8 fixed point
    private static int beatColumn;
    /**
     * Set while the link menu asks to confirm opening a link.
     */
    private static boolean linkConfirmOpen;
    /**
     * Frames counted for the link prompt's blink: it shows in 5 of every 10.
     */
    private static int blinkTicks = 0;


    /**
     * Screen 24, shown after choosing a difficulty while helpDeclineCount is under 2: shows the
     * difficulty, avatar and name and asks whether to show help. The answer updates
     * helpDeclineCount and save byte 11, sets skipHelpPages and goes to the map, screen 20.
     */
    private static void runTipsPrompt() {
        sprites[36].stepSequence(16, 0, 65, 65, false);
        sprites[36].stepSequence(14, 0, 4, 27, false);
        sprites[39].selectImage(0);
        // The title is strings[3] followed by the difficulty name, one of strings 42..44.
        drawLines(new StringBuffer().append(strings[3]).append(" (").append(strings[42 + difficulty]).append(")").toString(), 0, 30, 0);
        sprites[37].advanceTimed(0 + avatarIndex * 2, 1, 65, 115, true);
        drawLines(playerName, 0, 125, 0);
        sprites[39].selectImage(1);
        // confirmPrompt returns true while waiting, so this runs once, on the frame a key answers
        // it. Confirming resets helpDeclineCount to 0, any other answer advances it.
        if (!GameScreen.confirmPrompt(2)) {
            if (confirmed) {
                helpDeclineCount = 0;
            } else {
                helpDeclineCount++;
            }

            // Only the buffer changes here; it reaches the store on the next syncSaveStore(true).
            setSaveByte(11, helpDeclineCount);
            skipHelpPages = !confirmed;
            setScreen(20);
        }

    }


    /**
     * Screens 3 and 7 call this once per frame, one loader step each. Step 1 chooses the theme
     * through advanceLevel, steps 2..9 load one asset group each and draw the bar, and step 10
     * sets up the round and leaves for screen 11 or the briefing, screen 21.
     */
    private static void advancePhase() {
        ++loadStep;
        if (loadStep < 1) return;
        if (loadStep == 1) {
            GameScreen.advanceLevel();
            return;
        }
        // Steps 2 to 9 load one asset group per call (loadStageImages cases 1 to 8), and the bar
        // shows loadStep - 1 of 7. Example: loadStep 5 fills 130 * 4 / 7 = 74 pixels.
        if (loadStep <= 9) {
            loadStageImages(themeIndex);
            String s = null;
            // s stays null for gameMode 5 with a nonzero stageIndex and a negative mapEntry;
            // drawProgressScreen then puts the second line at y 74.
            if (stageIndex == 0 || gameMode == 5 && mapEntry >= 0 || gameMode == 0) {
                s = strings[94];
            } else if (gameMode != 5) {
                s = strings[95];
            }
            // Footer id for the two-line layout: 144 for loading texts 71 and 75, 145 for 72, none
            // for the rest.
            int i = -1;
            if (loadingTextId == 71 || loadingTextId == 75) {
                i = 144;
            } else if (loadingTextId == 72) {
                i = 145;
            }
            drawProgressScreen(loadStep - 1, 7, s, loadingTextId, i);
            return;
        }
        if (loadStep <= 10) {
            // Above 1 means a new game: initRound resets the score and board. Otherwise nextLevel
            // moves on to the next level of the running game.
            if (roundResetStep > 1) {
                roundResetStep = 1;
                initRound();
            } else {
                nextLevel();
            }
            // Cleared so a later loader pass does not show the old stage name.
            loadingTextId = -1;
            // Screen 21 with a 120 timer is taken for gameMode 0, for gameMode 6 while timedEntryIndex is
            // 0 and helpDeclineCount is under 2, and for some gameMode 5 cases at stageIndex 0; every
            // other case goes to screen 11.
            if (gameMode != 0 && (gameMode != 6 || timedEntryIndex != 0 || helpDeclineCount >= 2)
                    && (gameMode != 5 || stageIndex != 0 || (mapEntry < 0 || skipHelpPages) && (mapEntry != -1 || helpDeclineCount >= 2))) {
                setScreen(11);
            } else {
                startTiming(120, clock);
                setScreen(21);
            }
            // The briefing starts on its first page.
            helpPage = 0;
        }
    }


    /**
     * Screen 27, reached after a gameMode 1 game that opened new themes: a scrolling list of
     * themes from themesUnlockedBefore to themesUnlockedAfter - 1. Confirm goes to the records
     * (screen 12) when the score was ranked, else to the menu.
     */
    private static void runNewStagesScreen() {
        sprites[36].stepSequence(16, 0, 65, 65, false);
        sprites[39].selectImage(0);
        // 100 is past the 20-step slide, so the bars are drawn at rest.
        drawBars(100, 0);
        drawSoftKeys(-1, 14, 123);
        drawStringById(138, 0, 8, 0);
        if (stageIndex < themesUnlockedAfter - 1) {
            sprites[36].advanceTimed(8, 1, 65, 22, true);
        }
        if (stageIndex > themesUnlockedBefore) {
            sprites[36].advanceTimed(9, 1, 65, 92, true);
        }
        // Rows are clipped to the band from y 27 to 114, so rows 40 pixels out slide under the
        // bars.
        SpriteSheet.setClipRect(0, 27, 130, 87);
        int i = -2;
        do {
            if (i > 2) break;
            // Only levels from themesUnlockedBefore to themesUnlockedAfter - 1 are listed; the arrows above show
            // whether a move is possible each way.
            if (stageIndex + i >= themesUnlockedBefore && stageIndex + i < themesUnlockedAfter) {
                drawStageRow(stageIndex + i, listScrollOffset - 40 * i);
            }
            ++i;
        } while (true);
        if (listScrollOffset > 0) {
            listScrollOffset -= 10;
            return;
        }
        if (listScrollOffset < 0) {
            listScrollOffset += 10;
            return;
        }
        // Scrolling: a move sets listScrollOffset to 40 or -40 and each call eases it 10 toward 0, so
        // a scroll lasts 4 frames and keys are read only once it reaches 0.
        if (isKeyHeld(33024)) {
            if (stageIndex > themesUnlockedBefore) {
                --stageIndex;
                listScrollOffset = 40;
                return;
            }
        } else if (isKeyHeld(16388)) {
            if (stageIndex < themesUnlockedAfter - 1) {
                // Row offset is listScrollOffset - 40 * i, so with -40 the row that was centred (now
                // i = -1) is drawn at 0 and then slides away.
                ++stageIndex;
                listScrollOffset = -40;
                return;
            }
        } else if (isKeyPressed(0x50020)) {
            if (newRankRow >= 0) {
                setScreen(12);
                return;
            }

            setScreen(2);
        }
    }


    /**
     * Screen 25: picks one of the open themes (at most 8) to play in gameMode 3, which always uses
     * difficulty 1. Keys are read only when no scroll is running; the list is drawn every frame
     * with the selected theme centred.
     */
    private static void runStageSelect() {
        if (listScrollOffset > 0) {
            listScrollOffset -= 10;
        } else if (listScrollOffset < 0) {
            listScrollOffset += 10;
        } else {
            if (isKeyPressed(0x50020)) {
                inputLocked2 = true;
                themeIndex = stageIndex;
                // Each theme's gameMode 3 best is the save int at 83 + 4 * theme; endGame writes
                // it back.
                bestScore = getSaveInt(83 + themeIndex * 4);
                gameMode = 3;
                difficulty = 1;
                // Scoring row 1, matching the fixed difficulty.
                GameScreen.loadScoreValues(difficulty);
                // setScreen(3) resets the score and stageIndex, so the loader starts a fresh game.
                setScreen(3);
                // loadingTextId is a string id; strings 71 onward name the stages and
                // drawProgressScreen prints it.
                loadingTextId = 71 + themeIndex;
            } else if (isKeyPressed(KEY_SOFT1)) {
                setScreen(2);
            } else if (isKeyHeld(33024)) {
                if (stageIndex > 0) {
                    --stageIndex;
                    listScrollOffset = 40;
                }
            } else if (isKeyHeld(16388) && stageIndex < themesUnlocked - 1 && stageIndex < 7) {
                // Up moves only within the open themes and never past index 7.
                ++stageIndex;
                listScrollOffset = -40;
            }
            // The cheat opens all eight themes for this session only; nothing is saved.
            if (GameScreen.checkCheatCode()) themesUnlocked = 8;
        }
        sprites[36].stepSequence(16, 0, 65, 65, false);
        sprites[36].stepSequence(0, 0, 4, 27, false);
        sprites[39].selectImage(0);
        drawLines(strings[48], 20, 30, 0);
        // Arrows show which ways the list can move: the top one while a later theme is open, the
        // bottom one while an earlier theme exists.
        if (stageIndex < themesUnlocked - 1) {
            sprites[36].advanceTimed(8, 1, 65, 40, true);
        }
        if (stageIndex > 0) {
            sprites[36].advanceTimed(9, 1, 65, 110, true);
        }
        SpriteSheet.setClipRect(0, 45, 130, 105);
        int i = -2;
        do {
            if (i > 2) break;
            // Rows beyond themesUnlocked are not drawn, and drawStageRow skips negative indices.
            if (stageIndex + i < themesUnlocked) {
                drawStageRow(stageIndex + i, listScrollOffset - 40 * i);
            }
            ++i;
        } while (true);
        SpriteSheet.resetClip();
        sprites[39].selectImage(1);
        drawSoftKeys(13, 11, 123);
    }


    /**
     * Draws list row stage with its name art at x 29, y 67 + offsetY. The centred row (offsetY 0)
     * gets a frame that swaps colour pairs every 3 frames; the others get a grey frame. Indices
     * outside 0..7 draw nothing, so callers may ask for rows past either end.
     */
    private static void drawStageRow(int stage, int offsetY) {
        if (stage < 8 && stage >= 0) {
            if (offsetY == 0) {
                int innerColor;
                int outerColor;
                if (screenFrames % 6 < 3) {
                    innerColor = 4718079;
                    outerColor = 51927;
                } else {
                    innerColor = 16494429;
                    outerColor = 15366656;
                }
                graphics.setColor(outerColor);
                graphics.drawRect(27, 67 + offsetY - 2, 79, 18);
                graphics.setColor(innerColor);
                graphics.drawRect(28, 67 + offsetY - 1, 77, 16);
            } else {
                graphics.setColor(3355443);
                graphics.drawRect(27, 67 + offsetY - 2, 79, 18);
                graphics.setColor(4473924);
                graphics.drawRect(28, 67 + offsetY - 1, 77, 16);
            }
            sprites[36].stepSequence(38 + stage, 0, 29, 67 + offsetY, false);
        }
    }


    /**
     * Screen 20, the map of 12 entries at the current difficulty. Every third entry (index % 3 ==
     * 2) is a VS bout against opponent index / 3; the others are level groups, area index / 3 * 2
     * + index % 3, so entries 0, 1, 3 and 4 are areas 0..3 and entry 5 is opponent 1. Choosing an
     * entry goes through loader screen 7.
     */
    private static void runChallengeMap() {
        // The tick advances unless the game is suspended, so sprite timers keep moving on the map.
        GameScreen.advanceTick(gameSuspended);
        if (listScrollOffset > 0) {
            listScrollOffset -= 10;
        } else if (listScrollOffset < 0) {
            listScrollOffset += 10;
        } else if (mapUnlockAnimating) {
            // Unlock animation: at frame 10 the list steps down one entry, from frame 20 sprite 27
            // is drawn over three columns, and at frame 30 mapProgress catches up to the new entry. It
            // is cancelled early if mapProgress is already past mapEntry.
            if (screenFrames < 10 && mapProgress > mapEntry) {
                mapUnlockAnimating = false;
            } else if (screenFrames == 30) {
                mapUnlockAnimating = false;
                mapProgress = mapEntry;
            } else if (screenFrames == 10) {
                ++mapEntry;
                if (mapEntry < 12) listScrollOffset = -40;
            }
        } else {
            if (isKeyPressed(0x50020)) {
                inputLocked2 = true;
                if (mapEntry % 3 == 2) {
                    // initStage zeroes the score and sets levelIndex to -1 for the bout; gameMode
                    // 5 with mapEntry >= 0 marks a bout started from the map.
                    GameScreen.initStage();
                    stageIndex = mapEntry / 3;
                    gameMode = 5;
                } else {
                    // Same area mapping as drawMapEntry; for example entry 4 gives area 3.
                    stageIndex = mapEntry / 3 * 2 + mapEntry % 3;
                    // One below the chosen id; the default branch of advanceLevel advances it by
                    // one, modulo themeCount.
                    themeIndex = stageIndex - 1;
                    // nextLevel adds one, so the first level played is the area's first row.
                    levelIndex = firstRowOfArea(stageIndex) - 1;
                    playerScore = 0;
                }
                // Frees the current player before loading; the level's music is loaded at loader
                // step 5.
                GameScreen.closePlayer();
                // nextLevel raises it to 0 for the first level.
                levelInStage = -1;
                GameScreen.setScreen(7);
                // Remembers the menu position per difficulty; mapProgress is kept at 16 + difficulty.
                setSaveByte(13 + difficulty, mapEntry);
                // Bests are keyed by stageIndex: the area number for a level group, the opponent
                // number for a bout.
                bestScore = getSaveInt(203 + stageIndex * 4);
            } else if (!mapUnlockAnimating && isKeyPressed(KEY_SOFT1)) {
                GameScreen.setScreen(2);
                setSaveByte(13 + difficulty, mapEntry);
            } else if (isKeyHeld(33024)) {
                if (mapEntry > 0) {
                    --mapEntry;
                    listScrollOffset = 40;
                }
            } else if (isKeyHeld(16388) && mapEntry < mapProgress && mapEntry < 11) {
                // Only entries up to mapProgress can be reached, and never past entry 11.
                ++mapEntry;
                listScrollOffset = -40;
            }
            // The cheat opens every entry and stores that in save byte 16 + difficulty.
            if (GameScreen.checkCheatCode()) {
                mapProgress = 11;
                setSaveByte(16 + difficulty, mapProgress);
            }
        }
        sprites[36].stepSequence(16, 0, 65, 65, false);
        sprites[39].selectImage(0);
        // Footer: strings[45] with the difficulty name.
        drawLines(new StringBuffer().append(strings[45]).append(" (").append(strings[42 + difficulty]).append(")").toString(), 0, 125, 0);
        sprites[39].selectImage(1);
        SpriteSheet.setClipRect(0, 30, 130, 112);
        int i = -2;
        do {
            if (i > 2) break;
            // Five rows around the selected entry; drawMapEntry ignores indices outside 0..11.
            drawMapEntry(mapEntry + i, listScrollOffset - 40 * i);
            ++i;
        } while (true);
        // From frame 20 of the unlock animation, frame 27 of sheet 34 plays at three x positions
        // over the list.
        if (mapUnlockAnimating && screenFrames >= 20) {
            int j = -1;
            do {
                if (j > 1) break;
                sprites[34].stepSequence(27, screenFrames - 20, 60 + j * 40, 88, false);
                ++j;
            } while (true);
        }
        SpriteSheet.resetClip();
        // The clip goes back to the full 130 x 130 screen after the list clip.
        graphics.setClip(0, 0, 130, 130);
        if (!mapUnlockAnimating && screen != 7) {
            drawSoftKeys(mapUnlockAnimating ? -1 : 13, 11, 118);
        }
    }


    /**
     * Draws map row index at y 80 + yOffset: a frame that blinks when centred, the row's art, and
     * below it either the opponent's strip for a bout or one icon per level showing its saved star
     * rating. Entries above mapProgress are drawn grey with frame 18 instead of their art.
     */
    private static void drawMapEntry(int index, int yOffset) {
        if (index >= 12 || index < 0) return;

        // Area number for level-group entries; only used when index % 3 != 2.
        int area = index / 3 * 2 + index % 3;
        
        if (yOffset == 0) {
            int frameColor = screenFrames % 6 < 3 ? 4718079 : 16494429;
            int borderColor = screenFrames % 6 < 3 ? 51927 : 15366656;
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
        
        if (index > mapProgress) {
            graphics.setColor(0x666666);
            graphics.fillRect(25, 80 + yOffset, 76, 15);
            sprites[36].stepSequence(18, 0, 25, 80 + yOffset, false);
        } else if (index % 3 == 2) {
            sprites[36].stepSequence(47 + index / 3, 0, 25, 80 + yOffset, false);
            // vsTable holds 7 shorts per bonus stage; this reads the field at 34, and
            // advanceLevel reads the one at 30 of the same record.
            sprites[37].advanceTimed(vsTable[34 + index / 3 * 7] * 2 + (yOffset == 0 ? 0 : 1), 1, 117, 80 + 10 + yOffset, true);
        } else {
            sprites[36].stepSequence(38 + area, 0, 25, 80 + yOffset, false);
        }
        
        if (index % 3 == 2) {
            sprites[36].stepSequence(34 + index / 3, 0, 23, 100 + yOffset, false);
        } else {
            sprites[36].stepSequence(25 + area, 0, 23, 100 + yOffset, false);
            // All icons share one 20-frame cycle.
            int iconFrame = screenFrames % 20;
            // The area's rows lie from firstIdx up to last, so count is the number of levels in
            // the area.
            int firstIdx = firstRowOfArea(area);
            int last = firstRowOfArea(area + 1);
            int count = last - firstIdx;

            // Draws one icon per entry of group area from right to left, 11 pixels apart, and stops
            // at the entry flagged as the group end.
            for (int k = count - 1; k >= 0; --k) {
                // Star rating saved for this row and difficulty, 0 until cleared; it picks icon
                // frame 20 + rating.
                int idx = getSaveByte(19 + difficulty * 20 + firstIdx);
                sprites[36].stepSequence(20 + idx, iconFrame, 115 - k * 11, 98 + yOffset, true);
                if (levelParams[firstIdx * 19 + 2] == 1) {
                    break;
                }
                ++firstIdx;
            }
        }
    }


    // Skips i entries that end a group and returns the index after the last one
    private static int firstRowOfArea(int area) {
        // Reads the group-end flag from difficulty 0's block of levelParams whatever the
        // difficulty. Example: if rows 2 and 5 end groups, area 0 returns 0, area 1 returns 3 and
        // area 2 returns 6; area must not exceed the number of group-end rows.
        int row = 0;
        while (area != 0) {
            if (levelParams[row * 19 + 2] == 1) --area;
            ++row;
        }
        return row;
    }


    private static boolean confirmPrompt(int questionId) {
        sprites[39].selectImage(1);
        GameScreen.drawProgressScreen(0, 1, strings[questionId], 0, screen == 23 ? 0 : -1);
        drawSoftKeys(8, 7, 83);
        confirmed = false;
        if (isKeyPressed(0x50020)) {
            confirmed = true;
        } else if (!isKeyPressed(KEY_SOFT1)) {
            GameScreen.menuState = 4;
            return true;
        }
        GameScreen.menuState = 0;
        return false;
    }


    /**
     * Three bands centred on y 65: black height tall, white height - 6, grey height - 8. Example:
     * height = 130 gives white from y 3 and grey from y 4.
     */
    public static final void drawFadeBars(int height) {
        graphics.setClip(0, 0, 130, 130);
        graphics.setColor(0);
        graphics.fillRect(0, (130 - height) / 2, 130, height);
        height -= 6;
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, (130 - height) / 2, 130, height);
        height -= 2;
        graphics.setColor(0xC0C0C0);
        graphics.fillRect(0, (130 - height) / 2, 130, height);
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
        sprites[36].advanceTimed(20 + starRating, 1, 18, 88, true);
        GameScreen.drawNumberProportional(clearedCount, 112, 36, true, 27);
        GameScreen.drawTime((int) ((levelElapsed - checkpointElapsed) / 1000L), 112, 44, 27);
        // drawNumberProportional returns the left x of what it drew, so the glyph and bestSweepClears
        // are chained leftward from the score.
        int j = GameScreen.drawNumberProportional(cellScore, 112, 52, false, 7);
        j -= 2;
        sprites[22].stepSequence(5, 0, j, 52, false);
        j -= 6;
        GameScreen.drawNumberProportional(bestSweepClears, j, 52, true, 27);
        // Shows what is left of playerScore after levelStartScore, starBonus and bestSweepClears * cellScore are taken
        // out.
        GameScreen.drawNumberProportional(playerScore - levelStartScore - starBonus - bestSweepClears * cellScore, 112, 60, true, 27);
        GameScreen.drawNumberProportional(starBonus, 112, 88, true, 27);
        GameScreen.drawNumberProportional(playerScore - levelStartScore, 112, 103, true, 27);
        sprites[39].selectImage(0);
    }


    public static final void drawProgressScreen(int filled, int total, String text, int textId, int footTextId) {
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
        // The fill is filled / total of the width, so total must not be 0.
        graphics.fillRect(0, 60, 130 * filled / total, 35);
        int textY;
        if (textId == -1) {
            textY = 74;
        } else if (footTextId == -1) {
            textY = 70;
        } else {
            textY = 64;
        }
        drawLines(text, 0, textY, 0);
        if (text == null) {
            textY = 74;
        } else if (footTextId == -1) {
            textY = 80;
        } else {
            textY = 71;
        }
        if (textId == 98) {
            // Adds stageIndex + 1 so the number shown starts at 1.
            drawLines(new StringBuffer().append(strings[98]).append(" ").append(stageIndex + 1).toString(), 0, textY, 0);
        } else {
            drawStringById(textId, 0, textY, 0);
        }
        if (footTextId != -1) {
            drawStringById(footTextId, 0, 78, 0);
        }
    }


    public static final void advanceLevel() {
        if (gameMode == 3 || gameMode == 4 || gameMode == 6 || gameMode == 7) {
            // Setting loadStep to 9 makes the next advancePhase call go straight to step 10, so no
            // assets are loaded again.
            if (stageIndex > 0) loadStep = 9;
        } else {
            // Keep the old id before releaseImages, which sets themeIndex to -1; random mode
            // compares against it so the same level is never picked twice in a row.
            int i = themeIndex;
            releaseImages();
            if (gameMode == 2) {
                do {
                    themeIndex = GameScreen.nextRandom(themesUnlocked);
                } while (i == themeIndex);
                loadingTextId = 71 + themeIndex;
            } else if (gameMode == 5) {
                roundResetStep = 2;
                themeIndex = vsTable[30 + stageIndex * 7];
                if (mapEntry >= 0) loadingTextId = 98;
                else if (stageIndex > 0) loadingTextId = 96;
            } else {
                themeIndex = themeCycleReset ? 0 : (i + 1) % themeCount;
                loadingTextId = 71 + themeIndex;
                themeCycleReset = false;
            }
        }
        saveCheckpoint();
    }


    private static void loadSpriteImages(int sheet, int onlySlot) {
        int count = sprites[sheet].imageCount;
        Image[] sheetImages = new Image[count];
        for (int slotIndex = 0; slotIndex < count; ++slotIndex) {
            if (onlySlot == -1 || onlySlot == slotIndex) {
                if (images[sprites[sheet].imageIds[slotIndex]] == null) {
                    images[sprites[sheet].imageIds[slotIndex]] = loadImage(sprites[sheet].imageIds[slotIndex], false);
                }
                sheetImages[slotIndex] = images[sprites[sheet].imageIds[slotIndex]];
            }
        }
        if (onlySlot >= 0 && sprites[sheet].images != null) {
            sprites[sheet].setImage(onlySlot, sheetImages[onlySlot]);
        } else {
            sprites[sheet].setImages(sheetImages);
        }
    }


    public static final void loadStageImages(int i) {
        int j;
        switch (j = loadStep - 1) {
            case 1: {
                sprites[36].setImage(1, null);
                sprites[36].setImage(2, null);
                // themeTable holds 20 shorts per level; cases 4 and 5 read fields 4 and 1 of this
                // record.
                GameScreen.themeOffset = themeIndex * 20;
                break;
            }

            case 2: {
                if (clearBackground && gameMode != 6) {
                    break;
                }
                loadSpriteImages(0 + i, -1);
                break;
            }

            case 3: {
                if (clearBackground && gameMode != 6) {
                    i = 19;
                } else {
                    i += 11;
                }
                loadSpriteImages(i, -1);
                break;
            }

            case 4: {
                GameScreen.themeColorIndex = 0;
                themeMusicId = themeTable[themeOffset + 4];
                GameScreen.loadMusic(themeMusicId);
                break;
            }

            case 5: {
                blockImageSlot = themeTable[themeOffset + 1];
                loadSpriteImages(35, blockImageSlot);
                sprites[35].selectImage(blockImageSlot);
                // This order matters: the first call fills only slot blockImageSlot when the sheet
                // has no images yet, and this second call then sets only the last slot on the
                // existing array.
                loadSpriteImages(35, sprites[35].imageCount - 1);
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
                if (gameMode == 5) {
                    loadSpriteImages(24, -1);
                } else if (gameMode == 4) {
                    loadSpriteImages(23, -1);
                }
                if (gameMode >= 4) {
                    loadSpriteImages(38, -1);
                }
                sprites[34].clearTimers();
            }
        }
    }


    public static final void nextStage() {
        if (gameMode == 1 || gameMode == 2) {
            GameScreen.suspendGame();
        }
        GameScreen.loadStep = 0;
        GameScreen.closePlayer();
        if (gameMode != 0) {
            ++stageIndex;
            levelInStage = -1;
            GameScreen.setScreen(7);
        }
    }


    public static final void releaseImages() {
        if (themeIndex == -1) return;
        GameScreen.closePlayer();
        sprites[38].setImages(null);
        sprites[22].setImages(null);
        sprites[23].setImages(null);
        sprites[24].setImages(null);
        sprites[35].setImages(null);
        if (themeIndex < 8) sprites[25 + themeIndex].setImages(null);
        // Must use the same condition as case 3 of loadStageImages, so the sheet that was loaded
        // (19 or 11 + themeIndex) is the one released.
        sprites[clearBackground && gameMode != 6 ? 19 : 11 + themeIndex].setImages(null);
        sprites[0 + themeIndex].setImages(null);
        themeIndex = -1;
    }


    private static Image loadImage(int imageId, boolean packedName) {
        try {
            String path;
            if (packedName) {
                // resource name packed as two characters in the id
                path = new StringBuffer().append("/").append((char) (imageId >> 8 & 0xFF)).append((char) (imageId & 0xFF)).toString();
            } else {
                path = new StringBuffer().append("/").append(strings[172 + imageId]).toString();
            }
            return Image.createImage(path);
        } catch (Exception ex) {
        }
        return null;
    }


    public static final void runGameplay() {
        GameScreen.advanceTick(gameSuspended);
        // musicLoopStarted makes this setup run once per round; runRoundIntro clears it again.
        if (!musicLoopStarted && sweepWrapped) {
            if (musicVolume != 0) {
                GameScreen.closePlayer();
                GameScreen.loadMusic(themeMusicId);
            }
            // Music is started only when gameSuspended is off.
            if (!gameSuspended) {
                GameScreen.playMusic();
            }
            GameScreen.initialized = true;
            GameScreen.startBeat();
            musicLoopStarted = true;
            lineHeight = 0;
            themeGroup = 0;
            GameScreen.themeColorIndex = 0;
        }
        GameScreen.stepBoard();
        drawPlayfield();
    }


    private static void runRoundIntro() {
        // Runs once when screenFrames is 1. Timers are kept in gameStates 1 and 2 so their time adds
        // up across levels.
        if (GameScreen.screenFrames == 1) {
            if (gameMode != 1 && gameMode != 2) {
                levelElapsed = 0L;
                checkpointElapsed = 0L;
            }
            GameScreen.resumeGame();
            startTiming(144, clock);
            sprites[38].clearTimers();
            sprites[37].clearTimers();
            if (gameMode == 4) {
                sprites[21].clearTimers();
            } else {
                sprites[11 + themeIndex].clearTimers();
            }
        }
        GameScreen.advanceTick(false);
        // tickDelta is used once per frame and reset to 0.
        int speed = tickDelta;
        tickDelta = 0;
        boolean playing = false;
        if (gameMode >= 4) {
            drawPlayfield();
            sprites[38].advanceTimed(0, speed, 65, 65, false);
            if (gameMode == 5) {
                sprites[38].advanceTimed(2, speed, 65, 65, true);
                graphics.setColor(15728640);
                graphics.fillRect(16, 93, 38, 14);
                graphics.setColor(29424);
                graphics.fillRect(74, 93, 38, 14);
                graphics.setColor(0);
                graphics.drawRect(16, 93, 38, 14);
                graphics.drawRect(74, 93, 38, 14);
                GameScreen.drawLines(playerName, 0, 99, -29);
                drawStringById(102, 0, 99, 29);
            }
            playing = sprites[38].advanceTimed(1, speed, 65, 65, false);
        }
        // Below gameMode 4 playing stays false and the screen ends at once; otherwise it lasts until
        // sequence 1 of sprite 38 ends.
        if (!playing) {
            musicLoopStarted = false;
            if (roundResetStep > 0) {
                roundResetStep = 0;
                GameScreen.restartLevelTimers();
            } else if (gameMode != 1 && gameMode != 2) {
                playStartTime = clock;
                levelElapsed = 0L;
                checkpointElapsed = 0L;
            }
            GameScreen.applyLevelSettings();
            GameScreen.setScreen(4);
        }
        if (isKeyPressed(KEY_SOFT2)) {
            GameScreen.suspendGame();
            pauseReturnPage = GameScreen.menuPage;
            GameScreen.menuPage = 3;
            GameScreen.menuCursors[GameScreen.menuPage] = 0;
            // Keeps the current screen so screen 5 can return to it, with menuPage saved in
            // pauseReturnPage.
            lastSceneId = screen;
            GameScreen.setScreen(5);
        }
    }


	private static void runLevelBriefing() {
		setIntroDone(false);
		int     currentX;

		switch (gameMode) {
		case 5:
			currentX = 20;
			break;
		case 6:
			currentX = 21;
			if (roundResetStep > 0) {
				roundResetStep = 0;
				restartLevelTimers();
			}
			break;
		default:
			currentX = levelIndex;
			break;
		}

		if (skipHelpPages && (gameMode == 0 || (gameMode == 5 && mapEntry >= 0))) {
			if (roundResetStep > 0) {
				roundResetStep = 0;
				restartLevelTimers();
			}
			while (pageTextIds[currentX * 3 + helpPage] >= 0 && helpPage < 3) {
				helpPage++;
			}
		}

		// sin texto pendiente en la pagina actual
		boolean hasGhost = helpPage == 3 || pageTextIds[currentX * 3 + helpPage] < 0;

		int topHeight = hasGhost ? 37 : 33;	// alto de la banda superior
		int lineY = hasGhost ? 48 : 50;		// la Y a la que comienza la banda del centro

		graphics.setClip(0, 0, 130, 130);
		graphics.setColor(0x858585);
		graphics.fillRect(0, 17, 130, topHeight);
		graphics.setColor(0xa0a0a0);
		graphics.fillRect(0, lineY, 130, (hasGhost ? 106 : 65));

		if (gameMode == 0 && hasGhost) {
			sprites[39].selectImage(1);
			drawStringById(135, 0, 53, 0);
			sprites[39].selectImage(0);
			sprites[40].stepSequence(82, 0, 65, 65, false);

			drawLines(strings[143], 0, 35, 0);

			int  levelValue       = getLevelParam(3);
			drawDigits(levelValue, levelValue < 200 ? (levelValue <= 99 ? 73 : 78) : 77, 34, 8, 72, sprites[40]);

			int  i;

			for (i = 0; i < 4; i++) {
				sprites[36].advanceTimed(24 - i, 1, 48, 63 + i * 11, true);
				if (i == 3) {
					sprites[22].stepSequence(37, 0, 82, 65 + i * 11, false);
				} else {
					drawTime(getLevelParam(16 + i), 82, 65 + i * 11, 7);
				}
			}
		} else {
			graphics.translate(0, -2);
			playTipDemo();
			graphics.translate(0, 2);
			SpriteSheet.resetClip();

			if (gameMode == 6 && ((activeScript[45] & 0xf0) >> 4) == 1) {
				drawProgressScreen(0, 1, strings[29], -1, -1);
			}
		}

		SpriteSheet.setClipRect(0, 0, 130, 130);
		drawBars(100, 0);
		graphics.setColor(0xffffff);	// blanco
		graphics.drawRect(0, 17, 129, 97);
		graphics.drawLine(0, lineY, 130, lineY);

		if (gameMode == 5) {
			drawVsBar();
		}

		if (!hasGhost) {
			sprites[39].selectImage(0);
			drawStringById(pageTextIds[currentX * 3 + helpPage], 0, 23, 0);
			sprites[40].stepSequence(68, 0, 65, 5, false);
		} else {
			drawStats(5);
		}

		if (gameMode == 0 && levelIndex == 0 && helpPage == 2) {
			drawTargetBar();
		}

		if (gameMode == 5) {
			sprites[24].stepSequence(3, 0, 7 + (dividerColumn * 7), 72, false);
		}

		if (gameMode == 6 && ((activeScript[45] & 0xf0) >> 4) == 1) {
			drawProgressScreen(0, 1, strings[29], -1, -1);
		}

		sprites[39].selectImage(0);
		drawSoftKeys(gameMode == 0 && helpPage > 0 && !skipHelpPages ? 13 : -1, ((!hasGhost && gameMode == 0) ? 14 : 11), 123);

		if (isKeyPressed(0x50020)) {
			if (!hasGhost && gameMode == 0) {
				helpPage++;
				reloadScript = true;
			} else {
				// acepta
				restoreCheckpoint();
				resetBoard();
				loadTileMode();
				reloadScript = true;
				activeScript = null;
				if (gameMode == 5) {
					dividerColumn = 8;
					playerPiece.clampAndMove(0, dividerColumn);
					opponentPiece.clampAndMove(dividerColumn, 16);
				}

				chainCells = 0;
				leftClears = 0;
				rightClears = 0;
				if (!skipHelpPages) {
					levelComplete = false;
				}
				allClearFlash = 0;
				singleColorFlash = 0;
				if (gameMode == 6) {
					patternCleared = false;
				}
				setScreen(11);
			}
		} else if (isKeyPressed(KEY_SOFT1) && helpPage > 0) {
			// cancel
			helpPage--;
			reloadScript = true;
		}
	}


	private static void playTipDemo() {
		try {
			if (reloadScript) {
				int scriptIndex;
				if (gameMode == 0) {
					scriptIndex = levelIndex * 3 + helpPage;
				} else if (gameMode == 6) {
					scriptIndex = 61;
					patternCleared = false;
				} else {
					scriptIndex = 60 + helpPage;
				}

				activeScript = new byte[pageScripts[scriptIndex].length];
				System.arraycopy(pageScripts[scriptIndex], 0, activeScript, 0, activeScript.length);

				for (int i = 0; i < CELL_COUNT; i++) {
					boardCells[i].reset();
				}

				scriptPiece.clampAndMove(0, 16);

				reloadScript = false;
				sweepActive = false;
				beatRunning = false;
				piecesActive = false;
				clearTarget = getLevelParam(3);
				clearedCount = getLevelParam(3) - 10;
				displayProgress = clearedCount;
				barCatchingUp = false;
				clearedAtSweepStart = clearedCount;

				if (gameMode == 5) {
					dividerColumn = 8;
				}

				resetBeat();

				sprites[40].clearTimers();
				for (int slot = 0; slot < 36; slot++) {
					flyingEffects[slot] = -1;
				}

				effectSlot = 3;
				collectAnim = 0;
				collectedCount = 2;

				collectCounterFrame = 1;

				loadTileMode();
				sprites[35].clearTimers();
			}

			if (activeScript.length == 0) {
				return;
			}

			// cada entrada del guion ocupa 5 bytes
			int length = activeScript.length;
			int i = 0;
			while (i < length) {
				int kind = (activeScript[i] & 0xf0) >> 4;
				if (kind == 1 && activeScript[i + 4] > 0) {
					// On page 0, frame 2, the countdown pauses while the bar catches up or
					// displayProgress is below clearedCount.
					if (levelIndex == 0 && helpPage == 2) {
						if (!barCatchingUp && displayProgress >= clearedCount) {
							activeScript[i + 4] -= tickDelta;
						}
					} else {
						activeScript[i + 4] -= tickDelta;
					}

					if (activeScript[i + 4] < 0) {
						activeScript[i + 4] = 0;
					}
					// When the last entry's countdown reaches zero, reloadScript is set and the next
					// frame reloads the script from the start.
					if (i == length - 5 && activeScript[i + 4] == 0) {
						reloadScript = true;
					}
					break;
				}

				if (kind == 2) {
					if (!beatRunning) {
						sweepActive = true;
						restartLevelTimers();
						int skip = (activeScript[i + 3] & 0xf0) >> 4;
						startTiming(200, clock);

						tempoStartTime -= beatPeriod * skip / 16L;
						lastBeatClock -= beatPeriod * skip / 16L;
						clearedCount = clearedAtSweepStart;
					}

					if ((activeScript[i + 4] & 0xff) <= tickDelta) {
						activeScript[i + 4] = 0;
						sweepActive = false;
						beatRunning = false;
						activeScript[i] = 0x10;
					} else {
						activeScript[i + 4] -= tickDelta;
					}
					break;
				} else if (kind == 0 || kind >= 3) {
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
					}

					scriptPiece.setPosition(col, row);
					if (shape <= 6) {
						setPieceShape(shape, scriptPiece.segments, 0);
					}

					if ((activeScript[i + 4] & 0xf0) == 0xe0) {
						scriptPiece.rotate(false);
					} else if ((activeScript[i + 4] & 0xf0) == 0xd0) {
						scriptPiece.rotate(true);
					} else if ((activeScript[i + 4] & 0xf0) == 0xc0) {
						scriptPiece.segments[0].flags |= 0x8000;
						scriptPiece.segments[0].type = 9;
						if ((activeScript[i + 4] & 0xf) == 15) {
							if (scriptPiece.row >= 7) {
								detonate(scriptPiece.col, scriptPiece.row, false);
								activeScript[i] = 0x10;
								activeScript[i + 4] = 0;
							} else {
								scriptPiece.tryMove(0, 1);
								activeScript[i + 3]++;
							}
						} else if ((activeScript[i + 4] & 0xf) <= tickDelta) {
							activeScript[i] = 0x10;
							activeScript[i + 4] = 0;
						} else {
							activeScript[i + 4] -= tickDelta;
						}
						scriptPiece.drawAt(sprites[35], 0);
						break;
					} else if ((activeScript[i + 4] & 0xf0) == 0xf0) {
						scriptPiece.drawAt(sprites[35], 0);
					} else if ((activeScript[i + 4] & 0xf) <= 0) {
						if ((activeScript[i + 4] & 0xf0) != 0xb0) {
							scriptPiece.commit();
							boardDirty = true;
						}
						activeScript[i] = 0x10;
						activeScript[i + 4] = 0;
					} else {
						// Only the low nibble counts down. The subtraction runs only when that
						// nibble is larger than tickDelta, so it never borrows from the command
						// nibble.
						if ((activeScript[i + 4] & 0xf) <= tickDelta) {
							activeScript[i + 4] &= ~0xf;
						} else {
							activeScript[i + 4] -= tickDelta;
						}

						if (kind >= 3) {
							int effect = 32 + kind - 3;
							if (effect == 35 && swapRotation) {
								if (shape == 7) {
									scriptPiece.rotate(false);
									scriptPiece.rotate(false);
								}
								effect = 37;
							}
							sprites[34].advanceTimed(effect, 1, 7 + col * 7, 44 + row * 7, true);
						}
						scriptPiece.drawAt(sprites[35], 0);
						if (kind == 6 && shape == 7 && swapRotation) {
							scriptPiece.rotate(false);
							scriptPiece.rotate(false);
						}
						break;
					}
				}

				i += 5;
			}

			if (gameMode != 6 || ((activeScript[45] & 0xf0) >> 4) != 1) {
				stepBoard();
			}

			drawScene(graphics);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private static void drawBars(int slideStep, int overlay) {
		int offset = 0;
		// The bars slide in over 20 steps. slideStep = 0 pushes them 21 px off screen, slideStep = 10
		// gives 10 px, and |slideStep| >= 20 leaves them at rest.
		if (slideStep < 0) {
			if (slideStep > -20) {
				offset = 21 * (20 + slideStep) / 20;
			}
		} else if (slideStep < 20) {
			offset = 21 * (20 - slideStep) / 20;
		}

		graphics.setClip(0, 0, 130, 130);
		graphics.setColor(0x626262);
		graphics.fillRect(0, 0 - offset, 130, 17);
		graphics.fillRect(0, 115 + offset, 130, 19);

		graphics.setColor(0x000000);			// negro para las lineas

		graphics.fillRect(0, 17 - offset, 130, 2);
		graphics.fillRect(0, 115 + offset - 2, 130, 2);

		if (overlay == 1) {
			sprites[40].advanceTimed(58, 1, 65, 65, false);
		} else if (overlay == 2) {
			drawDigits(getLevelParam(3), 45, 64, 8, 72, sprites[40]);
			sprites[40].stepSequence(71, -1, 65, 65, false);

			drawStats(5 - offset);
		}
	}


  /**
   * Runs one menu frame. menuPhase 0 means the menu takes input. When drawMenu ends an animation
   * it increments menuPhase: 1 becomes 2, and 2 applies the highlighted entry below. Back sets -2,
   * which becomes -1 and returns to the parent page. 3 becomes 4, which flips swapRotation. Page 10
   * sets 2 directly, skipping the animation.
   */
  private static void updateMenu() {
    if (menuPhase == 0) {
      if (isKeyPressed(327712)) {
        menuPhase = 1;
        menuAnimFrame = 0;
        int menuChoice = menuCursors[menuPage];
        switch (menuPage) {
          case 0:
            if (menuChoice == 0) {
              menuState = 2;
              byte saveSlot = getSaveByte(12);
              mapProgress = getSaveByte(16 + saveSlot);
              if (saveSlot == 0 && mapProgress == 0 && getSaveByte(19) == 0) {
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
              menuPhase = 1;
              menuCursors[menuPage] = 0;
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
            menuState = 2;
            break;
          case 10:
            menuState = 0;
            menuPhase = 2;
            break;
          default:
             break;
        }
      } else if (isKeyPressed(KEY_SOFT1)) {
        if (menuPage == 3) {
          menuState = 2;
          menuPhase = 1;
          menuCursors[menuPage] = 0;
        } else if (menuPage == 10) {
          setScreen(23);
        } else if (menuPage != 0) {
          if (menuPage == 7) {
            menuCursors[menuPage] = 0;
          }
          menuPhase = -2;
          menuAnimFrame = 0;
          menuState = 1;
        }
      } else if (!isKeyPressed(4242) && !isKeyPressed(8776)) {
        moveSelection(getItemCount());
      } else {
        int menuChoice = menuCursors[menuPage];
        if (menuPage == 8 && menuChoice == 0) {
          menuPhase = 3;
          menuAnimFrame = 0;
          menuState = 3;
        } else if (menuPage == 7 && menuChoice == 1 || menuPage == 3 && menuChoice == 4 || menuPage == 7 && menuChoice == 4 || menuPage == 7 && menuChoice == 5) {
          menuPhase = 1;
          menuAnimFrame = 0;
          menuState = 3;
          cycleBackward = isKeyPressed(4242);
        }
      }
    }

    drawMenu();
    if (menuPhase == 2) {
      menuPhase = 0;
      int menuChoice = menuCursors[menuPage];
      if (menuPage == 0 && menuChoice == 0) {
        inputLocked2 = true;
        menuPage = 1;
        menuChoice = getSaveByte(12);
        mapProgress = getSaveByte(16 + menuChoice);
        // menuBackFlag 1 makes back from page 1, and entry 1 of page 2, return to page 0 rather than
        // page 2.
        menuBackFlag = mapProgress < 12 ? 2 : 1;
        if (menuChoice == 0 && mapProgress == 0 && getSaveByte(19) == 0) {
          menuBackFlag = 1;
          menuPage = 2;
          menuChoice = 0;
          inputLocked2 = false;
        }
        if (getSaveByte(18) == 12) {
          menuBackFlag = 1;
          menuPage = 2;
          menuChoice = 1;
        }
        menuCursors[2] = 0;
      }

      switch (menuPage) {
        case 0:
          if (menuChoice == 1) {
            menuPage = 2;
            themesUnlocked = getSaveByte(131);
            if (themesUnlocked < 1) {
              themesUnlocked = 1;
            }

            // Extras need themesUnlocked of at least 4. Below that, getItemCount also hides the last
            // entry of page 2.
            extrasUnlocked = themesUnlocked >= 4;
          } else if (menuChoice == 3) {
            menuPage = 7;
          } else if (menuChoice == 4) {
            menuPage = 9;
          } else if (menuChoice == 2) {
            setScreen(23);
            extrasVisited = true;
            setSaveByte(7, 1);
          } else if (menuChoice == 5) {
            newRecordShown = false;
            setScreen(12);
          } else if (menuChoice == 6) {
            scrollTextId = 106;
            setScreen(16);
          } else if (menuChoice == 7) {
            // While confirmPrompt returns true the question is still open, so menuPhase is set
            // back to 2 and this branch runs again next frame. The result is read from confirmed
            // only after the dialog returns false.
            if (confirmPrompt(112)) {
              menuPhase = 2;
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
          mapProgress = getSaveByte(16 + difficulty);
          // Difficulty 0 uses vsTableEasy, 2 uses vsTableHard, and any other value uses vsTableNormal.
          if (difficulty == 0) {
            vsTable = vsTableEasy;
          } else if (difficulty == 2) {
            vsTable = vsTableHard;
          } else {
            vsTable = vsTableNormal;
          }

          loadScoreValues(difficulty);
          gameMode = 0;
          initStage();
          stageIndex = 0;
          // A mapProgress of 12 takes the start level from the per-difficulty save bytes 13 to 15.
          // Otherwise it resumes at mapProgress.
          if (mapProgress == 12) {
            mapEntry = getSaveByte(13 + difficulty);
          } else {
            mapEntry = mapProgress;
          }

          if (helpDeclineCount >= 2) {
            skipHelpPages = true;
            setScreen(20);
          } else {
            setScreen(24);
          }
          break;
        case 2:
          if (menuChoice == 0) {
            menuPage = 1;
          } else if (menuChoice == 2) {
            gameMode = 5;
            mapEntry = -1;
            vsTable = vsTableVsCpu;
            setScreen(3);
          } else if (menuChoice == 1) {
            if (menuBackFlag == 1) {
              menuPage = 0;
            }
            themesUnlockedBefore = themesUnlocked;
            gameMode = 1;
            bestScore = getSaveInt(157);
            setScreen(3);
          } else if (menuChoice == 3) {
            setScreen(25);
            stageIndex = 0;
          } else if (menuChoice == 4) {
            menuPage = 4;
          } else if (menuChoice == 5) {
            menuPage = 5;
            puzzlesUnlocked = getSaveByte(132);
            patternCleared = false;
          } else if (menuChoice == 6) {
            gameMode = 2;
            bestScore = getSaveInt(79);
            setScreen(3);
          }

          // Runs after every page 2 entry, so row 1 of scoringTable is loaded whichever branch was
          // taken.
          loadScoreValues(1);
          break;
        case 3: {
          int resumed = 0;
          if (menuChoice == 0) {
            setScreen(lastSceneId);
            resumeGame();
            menuPage = pauseReturnPage;
            resumed = 1;
            musicResumeState = 0;
          } else {
            if (menuChoice == 1) {
              if (confirmPrompt(113)) {
                menuPhase = 2;
                return;
              }
              if (confirmed) {
                if (gameMode == 0) {
                  levelInStage--;
                  levelIndex--;
                  restoreCheckpoint();
                  nextLevel();
                  roundResetStep = 1;
                  setScreen(11);
                } else if (gameMode != 1 && gameMode != 2) {
                  initStage();
                  saveCheckpoint();
                  boardDirty = false;
                  initRound();
                  setScreen(11);
                } else {
                  endGame(false, null);
                  syncSaveStore(true);
                  releaseImages();
                  setScreen(3);
                }
                boardDirty = false;
                menuPage = pauseReturnPage;
              }
              return;
            }
            if (menuChoice == 2) {
              if (confirmPrompt(114)) {
                menuPhase = 2;
                return;
              }
              if (confirmed) {
                try {
                  reloadSaveData();
                } catch (Exception e) {
                }

                endGame(false, null);
                menuPage = 0;
                gameSuspended = false;
                boardDirty = false;
                if (gameMode != 1) {
                  setScreen(17);
                }

                boardDirty = false;
              }
              return;
            }
            if (menuChoice == 3) {
              menuPage = 8;
            } else if (menuChoice == 4) {
              if (cycleBackward) {
                // Adding 4 before the modulo keeps musicVolume in 0 to 3, because Java's % keeps the
                // sign of a negative operand. For example, 0 steps back to 3.
                musicVolume = (musicVolume - 1 + 4) % 4;
              } else {
                musicVolume = (musicVolume + 1) % 4;
              }

              setSaveByte(8, musicVolume);
              syncSaveStore(true);
            } else if (menuChoice == 5) {
              if (confirmPrompt(112)) {
                menuPhase = 2;
                return;
              }
              if (confirmed) {
                endGame(false, null);
                setScreen(6);
                menuPage = pauseReturnPage;
              }
              return;
            }
          }

          // Only a resume from screen 4 reconciles the sound with a volume changed while paused.
          // appliedVolume is updated either way.
          if (resumed != 0) {
            if (screen == 4) {
              if (appliedVolume != musicVolume) {
                if (appliedVolume == 0) {
                  musicLoopStarted = false;
                } else {
                  resumeMusic();
                  applyVolume();
                }
              } else {
                resumeMusic();
              }
            }

            appliedVolume = musicVolume;
          }
          break;
        }
        case 4:
          timedEntryIndex = menuChoice;
          bestBlockTotal = getSaveInt(115 + timedEntryIndex * 4);
          themeIndex = 10;
          gameMode = 4;
          setScreen(3);
          break;
        case 5:
          timedEntryIndex = menuChoice;
          themeIndex = 9;
          gameMode = 6;
          setScreen(3);
          break;
        case 6:
          themeIndex = menuChoice;
          bestScore = getSaveInt(83 + themeIndex * 4);
          gameMode = 3;
          setScreen(3);
          break;
        case 7:
          if (menuChoice == 0) {
            menuPage = 8;
          } else if (menuChoice == 1) {
            if (cycleBackward) {
              musicVolume = (musicVolume - 1 + 4) % 4;
            } else {
              musicVolume = (musicVolume + 1) % 4;
            }

            setSaveByte(8, musicVolume);
            syncSaveStore(true);
            if (appliedVolume == 0) {
              initSound();
            }

            if (player.getState() == 400) {
              applyVolume();
            }

            appliedVolume = musicVolume;
          } else if (menuChoice == 2) {
            startNameEntry();
            setScreen(13);
          } else if (menuChoice == 3) {
            if (confirmPrompt(115)) {
              menuPhase = 2;
              return;
            }
            if (confirmed) {
              eraseSaveData();
            }
            return;
          } else if (menuChoice == 4) {
            clearBackground = !clearBackground;
            setSaveByte(307, clearBackground ? 1 : 0);
            syncSaveStore(true);
          } else if (menuChoice == 5) {
            if (helpDeclineCount >= 2) {
              helpDeclineCount = 0;
            } else {
              helpDeclineCount = 2;
            }

            setSaveByte(11, helpDeclineCount);
            syncSaveStore(true);
          }
          break;
        case 8:
          setSaveByte(6, swapRotation ? 1 : 0);
          syncSaveStore(true);
          menuPage = gameSuspended ? 3 : 7;
          break;
        case 9:
          if (menuChoice == 0) {
            scrollTextId = 103;
            setScreen(16);
          } else {
            scrollTextId = 104;
            setScreen(16);
          }
          break;
        case 10:
          if (menuChoice == 0) {
            setScreen(23);
          } else if (menuChoice == 1) {
            linkImage = null;
            menuPage = 0;
          }
          break;
        default:
           break;
      }
    } else if (menuPhase == 4) {
      swapRotation = !swapRotation;
      menuPhase = 0;
    } else if (menuPhase == -1) {
      menuPhase = 0;
      // Back from pages 1, 4, 5 and 6 returns to page 2, or to page 0 when page 1 was entered with
      // menuBackFlag 1.
      if (menuPage != 6 && menuPage != 1 && menuPage != 4 && menuPage != 5) {
        if (menuPage == 8) {
          // Leaving page 8 with back reloads swapRotation from save byte 6, discarding unconfirmed
          // toggles. Confirming the page stores it instead.
          swapRotation = getSaveByte(6) > 0;
          menuPage = gameSuspended ? 3 : 7;
        } else if (gameSuspended) {
          menuPage = 3;
        } else {
          menuPage = 0;
        }
      } else if (menuBackFlag == 1 && menuPage == 1) {
        menuPage = 0;
      } else {
        menuPage = 2;
      }
    }

    if (menuPage == 3) {
      sprites[39].selectImage(0);
      drawSoftKeys(13, 12, 123);
      return;
    } else if (menuPage == 10) {
      graphics.setColor(0);
      graphics.fillRect(0, 121, 130, 9);
      sprites[39].selectImage(0);
      drawSoftKeys(13, 12, 123);
      return;
    } else if (menuPage == 8) {
      if (gameSuspended) {
        sprites[39].selectImage(0);
        drawSoftKeys(4, 5, 123);
      } else {
        sprites[39].selectImage(1);
        drawSoftKeys(4, 5, 123);
      }
      return;
    } else if (screen != 5 && screen != 4 && screen != 9 && screen != 11) {
      if (screen != 3) {
        sprites[37].advanceTimed(0 + avatarIndex * 2, tickDelta, 65, 115, true);
      }

      sprites[39].selectImage(0);
      drawLines(playerName, 0, 125, 0);
      if (screen != 3) {
        sprites[39].selectImage(1);
        drawSoftKeys(menuPage == 0 ? -1 : 13, 12, 123);
      }
    }
  }


  private static int getItemCount() {
    if (menuPage == 6) {
      return themesUnlocked;
    } else if (menuPage == 5) {
      // Page 5 lists one more entry than puzzlesUnlocked, capped at 9. A value of 3 gives 4 entries,
      // and 9 gives 9.
      return puzzlesUnlocked == 9 ? puzzlesUnlocked : puzzlesUnlocked + 1;
    } else if (menuPage == 1) {
      return getSaveByte(17) == 12 ? 3 : 2;
    } else if (menuPage == 2) {
      return menuPages[menuPage] - (themesUnlocked >= 4 ? 0 : 1);
    } else {
      return menuPages[menuPage];
    }
  }


  private static void moveSelection(int count) {
    if (count <= 0) {
      return;
    }
    if (isKeyPressed(16388)) {
      menuCursors[menuPage] += count - 1;
    } else {
      if (!isKeyPressed(33024)) {
        return;
      }
      menuCursors[menuPage]++;
    }
    menuCursors[menuPage] %= count;
  }


  /**
   * scoringTable holds rows of five values. Index 2 reads entries 10 to 14.
   */
  private static void loadScoreValues(int index) {
    cellScore = scoringTable[index * 5 + 0];
    bonusScore = scoringTable[index * 5 + 1];
    singleColorBonus = scoringTable[index * 5 + 2];
    allClearBonus = scoringTable[index * 5 + 3];
    bonusMultiplier = scoringTable[index * 5 + 4];
  }


  private static void drawMenu() {
    advanceTick(gameSuspended);
    if (menuPage != 3 && menuPage != 10) {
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
      if (screenFrames > 5) {
        screenFrames = 5;
      }
      // The half sizes scale linearly with screenFrames. On page 3 at tick 2 the half height is 42 * 2
      // / 5 = 16.
      int halfHeight = (menuPage == 3 ? 42 : 20) * screenFrames / 5;
      int halfWidth = (menuPage == 3 ? 65 : 61) * screenFrames / 5;
      int boxX = 65 - halfWidth;
      int boxY = (menuPage == 3 ? 65 : 60) - halfHeight;
      int boxWidth = halfWidth * 2;
      int boxHeight = halfHeight * 2;
      graphics.setColor(9474192);
      graphics.setClip(0, 0, 130, 130);
      graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
      graphics.setColor(0);
      graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
      if (menuPage == 10) {
        graphics.setColor(0);
        graphics.fillRect(0, 124, 130, 6);
      }
      if (screenFrames < 5) {
        return;
      }
    }

    if (menuState == 1) {
      sprites[36].stepSequence(1, menuAnimFrame, 4, 27, false);
    } else if (menuPage != 10) {
      sprites[36].stepSequence(0, 0, 4, 27, false);
    }

    int anim = menuState;
    int firstItem = 0;
    int lastItem = getItemCount();
    int row = 0;
    // at most three items are visible; scroll arrows mark hidden ones
    if (lastItem > 3) {
      firstItem = menuCursors[menuPage] - 1;
      int animLength = sprites[36].getDuration(8);
      if (firstItem > lastItem - 3) {
        firstItem = lastItem - 3;
      }
      if (firstItem <= 0) {
        firstItem = 0;
      } else {
        sprites[36].stepSequence(8, screenFrames % animLength, 65, 40, false);
      }
      if (lastItem > firstItem + 3) {
        lastItem = firstItem + 3;
        sprites[36].stepSequence(9, screenFrames % animLength, 65, 100, false);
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
      if (anim != 1 && menuCursors[menuPage] == item) {
        graphics.setColor(16739840);
        if (anim == 2 || anim == 3) {
          if (menuAnimFrame++ % 2 == 0) {
            graphics.setColor(14916452);
          }
          // The accept flash lasts 2 frames for animation 3 and 4 frames for animation 2. Ending
          // it increments menuPhase, which hands the choice to the code after drawMenu.
          if (anim == 3 && menuAnimFrame >= 2 || menuAnimFrame >= 4) {
            menuAnimFrame = 0;
            menuState = 0;
            menuPhase++;
          }
        }
        graphics.fillRect(9, 49 + 16 * row, 106, 9);
        if (anim != 2) {
          sprites[36].advanceTimed(4, 1, 4, 48 + 16 * row, true);
        }
      }
      if (menuPage == 0 && item == 2 && anim != 1) {
        if (menuCursors[menuPage] != item) {
          graphics.setColor(6333165);
          graphics.fillRect(9, 49 + 16 * row, 106, 9);
        }
        if (!extrasVisited) {
          sprites[36].advanceTimed(51, 1, 93, 48 + 16 * row, true);
        }
      }
    }

    int lineLength = 53 + 16 * row - 40;
    if (anim == 1) {
      int animLength = sprites[36].getDuration(3);
      menuAnimFrame++;
      if (menuAnimFrame == animLength / 2) {
        menuPhase++;
      } else if (menuAnimFrame == animLength) {
        menuState = 0;
        menuAnimFrame = 0;
      }
      if (menuAnimFrame <= animLength / 2) {
        lineLength /= menuAnimFrame + 1;
      } else {
        lineLength /= animLength - menuAnimFrame + 1;
      }
    } else {
      sprites[39].selectImage(0);
      // The title string index is stored 22 entries into menuPages. Page 0 uses string 54.
      drawLines(strings[menuPages[menuPage + 11 + 11]], menuPage == 8 ? 0 : 20, 30, 0);
      int firstString = menuPages[menuPage + 11];
      sprites[39].selectImage(1);
      for (int item = firstItem; item < lastItem; item++) {
        int itemRow = item - firstItem;
        String label = strings[item + firstString];
        if (menuCursors[menuPage] != item && (menuPage != 0 || item != 2)) {
          sprites[39].selectImage(1);
        } else {
          sprites[39].selectImage(0);
        }
        drawLines(label, 12, 51 + 16 * itemRow, 0);
        if (menuPage == 3 && item == 4 || menuPage == 7 && item == 1) {
          // musicVolume ranges 0 to 3, so the value label is one of strings 87 to 90.
          drawLines(strings[87 + musicVolume], 0, 51 + 16 * itemRow, 23);
          if (menuCursors[menuPage] == item) {
            sprites[36].stepSequence(15, 0, 88, 51 + 16 * itemRow, true);
          }
        }
        if (menuPage == 7 && item == 5) {
          drawLines(strings[helpDeclineCount >= 2 ? 10 : 9], 0, 51 + 16 * itemRow, 23);
          if (menuCursors[menuPage] == item) {
            sprites[36].stepSequence(15, 0, 88, 51 + 16 * itemRow, true);
          }
        }
        if (menuPage == 7 && item == 4) {
          drawLines(strings[clearBackground ? 10 : 9], 0, 51 + 16 * itemRow, 23);
          if (menuCursors[menuPage] == item) {
            sprites[36].stepSequence(15, 0, 88, 51 + 16 * itemRow, true);
          }
        }
        if (menuPage == 8) {
          // Shows the letter A, or B when swapRotation is on.
          drawLines(swapRotation ? "B" : "A", 0, 51 + 16 * itemRow, 23);
          sprites[36].stepSequence(15, 0, 88, 51 + 16 * itemRow, true);
          sprites[39].selectImage(1);
          drawStringById(swapRotation ? 108 : 107, 0, 60, 0);
        }
      }
    }

    graphics.setClip(0, 0, 130, 130);
    graphics.setColor(4934475);
    if (firstItem != lastItem && menuPage != 10) {
      graphics.drawLine(4, 40, 4, 40 + lineLength);
    }
  }


  /**
   * The stageIndex and levelInStage sequences both start at 59, so each value selects the frame that
   * many steps past it.
   */
  private static void drawStats(int y) {
    sprites[40].stepSequence(67, 0, 65, y, false);
    sprites[40].stepSequence(59 + stageIndex, 0, 65, y, false);
    sprites[40].stepSequence(59 + levelInStage, 0, 95, y, false);
  }


/**
 * Draws one of three score tables picked by recordsTable. In save storage each score is a 4-byte int
 * and each name a 6-byte string.
 */
private static void runRecordsScreen()
{
    sprites[36].stepSequence(16, 0, 65, 65, false);
    sprites[36].stepSequence(14, 0, 4, 27, false);
    int titleId;
    if (recordsTable == 0)      titleId = 136;
    else if (recordsTable == 1) titleId = 137;
    else                    titleId = 49;

    sprites[39].selectImage(0);
    drawStringById(titleId, 0, 30, 0);

    if (recordsTable == 1)
    {
        for (int row = 0; row < 8; row++)
        {
            if (row == 0)           graphics.setColor(0x737373);
            else if (row % 2 == 1)  graphics.setColor(0xA9A9A9);
            else                    graphics.setColor(0xC7C7C7);
            graphics.fillRect(1, 47 + row * 9, 125, 9);
            // Everywhere but the header, the row at newRankRow is skipped every third screenFrames,
            // which makes a new entry flash.
            if (row == 0)
            {
                drawStringById(109, 0, 49, -46);
                drawStringById(22, 0, 49, 0);
                drawStringById(111, 0, 49, 40);
            }
            else if (row != newRankRow || screenFrames % 3 != 0)
            {
                sprites[39].selectImage(1);
                drawLines(Integer.toString(row), 0, 49 + row * 9, -46);
                if (getSaveInt(157 - 4 * (row - 1)) > 0)
                {
                    drawLines(Integer.toString(getSaveInt(157 - 4 * (row - 1))), 47, 49 + row * 9, 0);
                    drawLines(getSaveString(197 - 6 * (row - 1)), 0, 49 + row * 9, 41);
                }
                else
                    drawLines("------", 47, 49 + row * 9, 0);
            }
            graphics.setColor(0x4B4B4B);
            graphics.fillRect(1, 47 + (row + 1) * 9 - 1, 125, 1);
        }
        graphics.drawRect(1, 45, 125, 75);
        graphics.drawRect(2, 46, 123, 73);
        graphics.drawLine(41, 45, 41, 120);
        graphics.drawLine(86, 45, 86, 120);
    }
    else if (recordsTable == 0)
    {
        if (isKeyPressed(0x8100)) { viewStart = 5; viewEnd = 8; }
        if (isKeyPressed(0x4004)) { viewStart = 0; viewEnd = 4; }

        int dg = (7 - viewEnd - 1 + viewStart) * 9;

        if (viewStart == 0)
            sprites[36].stepSequence(9, 0, 65, 120 - dg + 7, false);
        else
            sprites[36].stepSequence(8, 0, 65, 38, false);

        int scoreSum = 0;
        for (int slot = 0; slot < 8; slot++)
        {
            int score;
            if ((score = getSaveInt(203 + slot * 4)) > 0)
                scoreSum += score;
        }

        // Row count is viewEnd - viewStart + 2. The first page gives 6 rows (header plus 1..5).
        // The second gives 5 rows (header, 6..8, total).
        for (int row = 0; row < viewEnd - viewStart + 2; row++)
        {
            if (row == 0)           graphics.setColor(0x737373);
            else if (row % 2 == 1)  graphics.setColor(0xA9A9A9);
            else                    graphics.setColor(0xC7C7C7);
            graphics.fillRect(1, 47 + row * 9, 125, 9);

            if (row == 0)
            {
                drawStringById(110, 0, 49, -44);
                drawStringById(22, 0, 49, 0);
                drawStringById(111, 0, 49, 40);
            }
            else if (row + viewStart < 9)
            {
                sprites[39].selectImage(1);
                drawLines(Integer.toString(row + viewStart), 0, 49 + row * 9, -46);
                int score;
                if ((score = getSaveInt(203 + (row + viewStart - 1) * 4)) > 0)
                {
                    drawLines(Integer.toString(score), 47, 49 + row * 9, 0);
                    drawLines(getSaveString(235 + 6 * (row + viewStart - 1)), 0, 49 + row * 9, 41);
                }
                else
                    drawLines("------", 47, 49 + row * 9, 0);
            }
            else
            {
                drawStringById(24, 0, 49 + row * 9, -44);
                drawLines(Integer.toString(scoreSum), 47, 49 + row * 9, 0);
            }
            graphics.setColor(0x4B4B4B);
            graphics.fillRect(1, 47 + (row + 1) * 9 - 1, 125, 1);
        }
        graphics.drawRect(1, 45, 125, 75 - dg);
        graphics.drawRect(2, 46, 123, 73 - dg);
        graphics.drawLine(41, 45, 41, 120 - dg);
        graphics.drawLine(86, 45, 86, 120 - dg);
    }
    else
    {
        // Four rows. The label is taken from timeAttackTable, with scores at 115+4k and names at 283+6k.
        for (int row = 0; row < 5; row++)
        {
            graphics.setClip(0, 0, 130, 130);
            if (row == 0)           graphics.setColor(0x737373);
            else if (row % 2 == 1)  graphics.setColor(0xA9A9A9);
            else                    graphics.setColor(0xC7C7C7);

            if (row == 0)
            {
                graphics.fillRect(1, 47 + row * 9, 125, 9);
                drawStringById(19, 0, 49, -44);
                drawStringById(21, 0, 49, 0);
                drawStringById(111, 0, 49, 40);
            }
            else
            {
                sprites[39].selectImage(1);
                graphics.fillRect(1, 56 + (row - 1) * 9, 125, 9);
                drawLines(Integer.toString(timeAttackTable[0 + row - 1]), 0, 49 + row * 9, -46);
                if (getSaveInt(115 + (row - 1) * 4) > 0)
                {
                    drawLines(Integer.toString(getSaveInt(115 + (row - 1) * 4)), -60, 49 + row * 9, 0);
                    drawLines(getSaveString(283 + 6 * (row - 1)), 0, 49 + row * 9, 41);
                }
                else
                    drawLines("---", -60, 49 + row * 9, 0);
            }
            graphics.setClip(0, 0, 130, 130);
            graphics.setColor(0x4B4B4B);
            graphics.fillRect(1, 56 + row * 9 - 1, 125, 1);
            graphics.drawRect(1, 45, 125, 48);
            graphics.drawRect(2, 46, 123, 46);
            graphics.drawLine(41, 45, 41, 93);
            graphics.drawLine(86, 45, 86, 93);
        }
    }

    if (newRecordShown)
    {
        if (isKeyPressed(0x50020))
        {
            setScreen(2);
            newRankRow = -1;
        }
        drawSoftKeys(-1, 14, 123);
    }
    else
    {
        sprites[36].advanceTimed(6, 1, 65, 65, true);
        if (isKeyPressed(0x2248))
        {
            recordsTable = (recordsTable + 1) % 3;
        }
        else if (isKeyPressed(0x1092))
        {
            recordsTable = (recordsTable + 3 - 1) % 3;
        }
        else if (isKeyPressed(KEY_SOFT1))
        {
            setScreen(2);
            newRankRow = -1;
        }
        drawSoftKeys(13, -1, 123);
    }
}


/**
 * Name entry on a 9x5 grid of 45 cells at gridCursor 0..44. Cells 0..25 are A..Z, 27..36 are
 * 0..9, 37 is '_', 38 is '.', and 44 deletes. Cells 26 and 39..43 are never held.
 */
private static void drawNameEntry()
{
    if (nameBuffer.length() < 6)
        nameBuffer.setLength(6);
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
    // The caret stays on slot 5 once all six slots are filled (nameCaret 6).
    sprites[36].advanceTimed(11, 1, 22 + (nameCaret - (nameCaret < 6 ? 0 : 1)) * 17, 40, true);
    sprites[39].selectImage(0);
    drawStringById(97, 0, 30, 0);
    sprites[39].selectImage(1);
    sprites[39].stepSequence(101, 0, 65, 65, true);
    int i;
    for (i = 0; i < 6; i++)
    {
        drawLines(String.valueOf(nameBuffer.charAt(i)), 0, 48, 22 + i * 17 - 65);
    }

    sprites[36].stepSequence(12, 0, 24 + gridCursor % 9 * 9, 63 + gridCursor / 9 * 10, true);
    drawSoftKeys(firstRunSetup ? -1 : 13, 14, 123);
    if (isKeyPressed(0x8100))
    {
        gridCursor = (gridCursor + 9) % 45;
        if ((gridCursor <= 38 || gridCursor >= 44) && gridCursor != 26)
            return;
        gridCursor = (gridCursor + 9) % 45;
        return;
    }
    if (isKeyPressed(0x4004))
    {
        gridCursor = (gridCursor - 9 + 45) % 45;
        if ((gridCursor <= 38 || gridCursor >= 44) && gridCursor != 26)
            return;
        gridCursor = (gridCursor - 9 + 45) % 45;
        return;
    }
    if (isKeyPressed(0x1092))
    {
        gridCursor = (gridCursor - 1 + 45) % 45;
        if (gridCursor > 38 && gridCursor < 44)
        {
            gridCursor = 38;
            return;
        }

        if (gridCursor == 26)
        {
            gridCursor = 25;
            return;
        }
    }

    else if (isKeyPressed(0x2248))
    {
        gridCursor = (gridCursor + 1) % 45;
        if (gridCursor > 38 && gridCursor < 44)
        {
            gridCursor = 44;
            return;
        }

        if (gridCursor == 26)
        {
            gridCursor = 27;
            return;
        }
    }

    else
    {

        if (isKeyPressed(KEY_SOFT2))
        {
            confirmName();
            return;
        }

        if (isKeyPressed(KEY_SOFT1) && !firstRunSetup)
        {
            nameBuffer = new StringBuffer(getSaveString(0));
            setScreen(2);
            return;
        }

        if (isKeyPressed(0x50020))
        {
            if (gridCursor == 44)
            {
                if (nameCaret > 0)
                {
                    nameBuffer.setCharAt(--nameCaret, ' ');
                    return;
                }
            }
            else
            {
                // When the buffer is full, a new char overwrites slot 5 and nameCaret returns to
                // 6.
                if (nameCaret >= 6)
                {
                    nameCaret = 5;
                }
                if (gridCursor <= 25)
                {
                    nameBuffer.setCharAt(nameCaret, (char) (65 + gridCursor));
                }
                else if (gridCursor <= 36)
                {
                    nameBuffer.setCharAt(nameCaret, (char) (48 + (gridCursor - 27)));
                }
                else if (gridCursor == 37)
                {
                    nameBuffer.setCharAt(nameCaret, '_');
                }
                else if (gridCursor == 38)
                {
                    nameBuffer.setCharAt(nameCaret, '.');
                }
                nameCaret++;
            }
        }
    }
}


private static void startNameEntry()
{
    if (nameBuffer.length() < 6)
        nameBuffer.setLength(6);
    nameCaret = playerName.length();
    gridCursor = 0;
}


private static void confirmName()
{
    if (nameBuffer.toString().trim().compareTo("") == 0)
    {
        nameBuffer.setLength(0);
        nameBuffer.append(strings[101]);
    }
    setSaveString(0, nameBuffer.toString().trim());
    playerName = getSaveString(0);
    // gridCursor now serves as the avatar-select cursor. An avatarIndex of 9 or more falls back to
    // cell 0.
    gridCursor = avatarIndex < 9 ? avatarIndex : 0;
    setScreen(14);
}


private static void runAvatarSelect()
{
    advanceTick(gameSuspended);
    graphics.setClip(0, 0, 130, 130);
    sprites[36].stepSequence(16, 0, 65, 65, false);
    sprites[36].stepSequence(14, 0, 12, 27, false);
    sprites[39].selectImage(0);
    drawStringById(99, 0, 30, 0);
    drawLines(playerName, 0, 125, 0);
    graphics.setClip(0, 0, 130, 130);
    graphics.setColor(11908781);
    graphics.fillRect(24, 39, 83, 83);
    for (int i = 0; i < 9; i++)
    {
        graphics.setColor(i == gridCursor ? 16777215 : 11908781);
        graphics.fillRect(24 + i % 3 * 27, 39 + i / 3 * 27, 27, 27);
        if (i == gridCursor)
        {
            sprites[37].advanceTimed(0 + gridCursor * 2, tickDelta,
                                     39 + i % 3 * 27, 55 + i / 3 * 27, true);
        }
        else
        {
            // Cells at or beyond avatarsUnlocked are locked and use frame 20.
            sprites[37].stepSequence(i < avatarsUnlocked ? 1 + i * 2 : 20, 0,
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
    sprites[36].stepSequence(13, 0, 24 + gridCursor % 3 * 27, 39 + gridCursor / 3 * 27, true);
    sprites[39].selectImage(1);
    drawSoftKeys(13, 12, 123);
    if (isKeyPressed(0xF3DE))
    {
        int direction = 1;
        int step = 1;
        if (isKeyPressed(0xC104)) step = 3;
        if (isKeyPressed(0x5096)) direction = -1;
        // Steps are ±1 or ±3; the +9 keeps the sum non-negative. Locked cells are skipped, so with
        // 4 open cells, moving down from 2 goes 5, 8, then back to 2. The loop ends only while
        // avatarsUnlocked is at least 1.
        do
        {
            gridCursor += direction * step + 9;
            gridCursor %= 9;
        }
        while (gridCursor >= avatarsUnlocked);
        return;
    }
    if (isKeyPressed(0x50020))
    {
        // The chosen avatar is kept in save byte 9.
        avatarIndex = gridCursor;
        setSaveByte(9, avatarIndex);
        setScreen(2);
        firstRunSetup = false;
        syncSaveStore(true);
        return;
    }
    if (isKeyPressed(KEY_SOFT1))
    {
        startNameEntry();
        setScreen(13);
    }
}


private static int getLayersPerGroup(int theme)
{
    // themeTable[themeOffset + 2] is a divisor; zero there throws ArithmeticException.
    return sprites[11 + theme].getTimingCount() / themeTable[themeOffset + 2];
}


// Modes 1, 2, 3 and 5 read their first five values from the short per-level table.
private static int getLevelParam(int param)
{
    if ((gameMode == 1 || gameMode == 2 || gameMode == 3 || gameMode == 5) && param < 5)
    {
        int tableRow = levelIndex;
        if (gameMode == 5) tableRow = stageIndex;
        // The row is clamped to the last of modeLevelRows rows in modeLevelParams.
        if (tableRow >= modeLevelRows) tableRow = modeLevelRows - 1;
        return modeLevelParams[tableRow * 5 + param];
    }
    // The clamp writes back to levelIndex, so callers see row 19 afterwards.
    if (levelIndex >= 20) levelIndex = 19;
    return levelParams[difficulty * 19 * 20 + levelIndex * 19 + param];
}


public final static void endGame(boolean completedFlag, Creature toppedOut)
{
    stopMusic();
    roundWon   = completedFlag;
    resultAnimPlaying = false;
    avatarUnlocked    = false;

    switch (gameMode)
    {
        case 0:
            recordsTable = 0;
            if (!roundWon) resultAnimPlaying = true;
            break;

        case 1:
            newRankRow = -1;
            recordsTable = 1;
            // Int 133 is the seventh, lowest slot of the score table, so this tests whether the score
            // qualifies at all.
            if (playerScore > getSaveInt(133))
            {
                newRankRow = insertScore(playerScore);
                newRecordShown = true;
            }
            // The unlocked theme count is capped at 8 and persisted in save byte 131.
            if (themesUnlocked < stageIndex)
            {
                if (stageIndex > 8) stageIndex = 8;
                themesUnlocked = stageIndex;
                setSaveByte(131, themesUnlocked);
            }
            break;

        case 2:
            setSaveInt(79, bestScore);
            break;

        case 3:
            setSaveInt(83 + themeIndex * 4, bestScore);
            break;

        case 4:
            recordsTable = 2;
            if (bestBlockTotal <= blockTotal)
            {
                bestBlockTotal = blockTotal;
                setSaveInt(115 + timedEntryIndex * 4, bestBlockTotal);
                setSaveString(283 + timedEntryIndex * 6, playerName);
            }
            break;

        case 5:
            if (toppedOut == opponentPiece)
            {
                roundWon = true;
                // Beating the opponent opens cells up to stageIndex+4, so avatarsUnlocked becomes
                // stageIndex+5.
                if (avatarsUnlocked <= stageIndex + 4)
                {
                    avatarsUnlocked = stageIndex + 4 + 1;
                    setSaveByte(10, avatarsUnlocked);
                    avatarUnlocked = true;
                }
                sprites[40].clearTimers();
                if (stageIndex < 4)
                {
                    if (mapProgress == 11 && mapEntry == 11)
                    {
                        setSaveByte(16 + difficulty, 12);
                        setSaveByte(11, helpDeclineCount);
                    }
                    else if (mapEntry >= 0)
                    {
                        // Each stageIndex owns three bonus indices; this picks its third, e.g.
                        // offset 2 gives 8.
                        mapEntry = stageIndex * 3 + 2;
                        if (mapEntry >= mapProgress)
                        {
                            mapUnlockAnimating = true;
                            setSaveByte(16 + difficulty, mapEntry + 1);
                        }
                    }
                }
            }
            resultAnimPlaying = true;
            break;

        case 6:
            if (!roundWon)
            {
                resultAnimPlaying = true;
            }
            else if (puzzlesUnlocked <= timedEntryIndex && puzzlesUnlocked < 9)
            {
                setSaveByte(132, timedEntryIndex + 1);
            }
            break;
    }

    // resultShownTime 0 restarts the result sequence in runResultScreen.
    setScreen(9);
    resultShownTime = 0L;
}


private static void runResultScreen()
{
    tickDelta = 0;
    drawPlayfield();

    String s;
    if (gameMode == 5)
    {
        if (avatarUnlocked) s = "";
        else          s = roundWon ? strings[27] : strings[28];
    }
    else if (gameMode == 4)
    {
        s = roundWon ? (new StringBuffer()).append(strings[141]).append(blockTotal).toString() : strings[25];
    }
    else if (gameMode == 6)
    {
        s = roundWon ? strings[29] : strings[25];
    }
    else
    {
        s = (new StringBuffer()).append(strings[20]).append(" ").append(playerScore).toString();
    }

    drawBars(100, 0);

    // Plays the win or loss animation until it ends. A loss then shows the retry prompt via
    // retryPromptOpen.
    if (resultAnimPlaying)
    {
        if (roundWon)
        {
            if (!sprites[40].advanceTimed(70, 1, 65, 65, false))
            {
                resultAnimPlaying = false;
                return;
            }
        }
        else if (!sprites[40].advanceTimed(69, 1, 65, 65, false))
        {
            resultAnimPlaying = false;
            retryPromptOpen = true;
            return;
        }
    }
    else if (retryPromptOpen)
    {
        if (!confirmPrompt(113))
        {
            if (confirmed)
            {
                if (gameMode == 0)
                {
                    levelInStage--;
                    levelIndex--;
                    restoreCheckpoint();
                    nextLevel();
                    roundResetStep = 1;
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
                if (gameMode == 0 || gameMode == 5 && mapEntry >= 0)
                {
                    nextStage();
                    aiEnabled = false;
                    dividerColumn = 16;
                    gameMode = 0;
                    nextScreen = 20;
                }
                setScreen(17);
            }
            retryPromptOpen = false;
            sprites[40].clearTimers();
            return;
        }
    }
    else
    {
        sprites[39].selectImage(1);
        if (gameMode == 6 && timedEntryIndex == 8 && roundWon && puzzlesUnlocked <= timedEntryIndex)
            drawProgressScreen(0, 1, strings[27], 139, -1);
        else
            drawProgressScreen(0, 1, s, -1, -1);

        if (avatarUnlocked && resultShownTime > 1L)
        {
            if (!sprites[34].advanceTimed(1, 1, 58, 83, false))
                sprites[37].advanceTimed(vsTable[34 + stageIndex * 7] * 2, 1, 63, 88, true);
            drawLines(strings[26], 0, 67, 0);
        }

        // resultShownTime stays 0 for one frame and 1 for the next, when the save is synced. After that
        // it holds the start time.
        if (resultShownTime == 0L)       { resultShownTime = 1L; return; }
        if (resultShownTime == 1L)
        {
            clearKeys();
            resultShownTime = frameStartTime;
            syncSaveStore(true);
            return;
        }

        if (frameStartTime - resultShownTime > 1500L || frameStartTime < resultShownTime)
        {
            sprites[39].selectImage(0);
            drawStringById(16, 0, 122, 0);
            if (anyKeyPressed())
            {
                drawBars(100, 0);

                if (gameMode == 5 && roundWon)
                {
                    if (stageIndex < 4)
                    {
                        if (mapProgress == 11 && mapEntry == 11)
                        {
                            mapProgress = 12;
                            setScreen(26);
                            return;
                        }
                        if (mapEntry >= 0)
                        {
                            aiEnabled = false;
                            dividerColumn = 16;
                            gameMode = 0;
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
                else if (gameMode == 4)
                {
                    setScreen(17);
                    return;
                }
                else if (gameMode == 3)
                {
                    stageIndex = themeIndex;
                    nextScreen = 25;
                    setScreen(17);
                    return;
                }
                else if (gameMode == 6)
                {
                    if (puzzlesUnlocked <= timedEntryIndex && puzzlesUnlocked < 9)
                        puzzlesUnlocked = timedEntryIndex + 1;
                    setScreen(17);
                    return;
                }
                else if (gameMode == 1 && themesUnlocked > themesUnlockedBefore)
                {
                    themesUnlockedAfter = themesUnlocked;
                    stageIndex = themesUnlockedBefore + 1;
                    if (stageIndex >= themesUnlockedAfter) stageIndex = themesUnlockedBefore;
                    nextScreen = 27;
                }
                else if (newRankRow >= 0)
                {
                    nextScreen = 12;
                }

                if (!extrasUnlocked && themesUnlocked >= 4)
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


private static void drawPlayfield()
{
    if (clearBackground && gameMode != 6)
    {
        graphics.setClip(0, 0, 130, 130);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 130, 130);
        drawSprite(19, 1, 0);
    }
    else
    {
        short phase;
        if ((phase = themeTable[themeOffset + 3]) == 0)
            drawThemeTop(graphics);
        else if (phase == 1)
            clearThemeArea(graphics);
        else if (phase == 2)
            drawBackdrop(graphics);
        else
            drawThemeOne(graphics);

        if (gameMode == 4)
        {
            int duration = sprites[21].getDuration(0);
            // Elapsed share of timeAttackTable scaled to the sequence duration. For 30000 ms, duration 10
            // and length 60: 30000*10/60/1000 = 5. The long casts stop the product overflowing
            // int.
            int frame = (int) (levelElapsed * (long) duration / (long) timeAttackTable[0 + timedEntryIndex] / 1000L);
            sprites[21].stepSequence(0, frame, 65, 65, false);
            int layers = getLayersPerGroup(themeIndex);
            for (int layer = 1; layer < layers; layer++)
                drawSprite(21, layer, tickDelta);
        }
        else
        {
            int groupLayers = getLayersPerGroup(themeIndex);
            int firstLayer = themeGroup * groupLayers;
            for (int layer = 0; layer < groupLayers; layer++)
                drawSprite(11 + themeIndex, firstLayer + layer, tickDelta);
        }
        SpriteSheet.resetClip();
    }

    if (gameMode == 5)
        drawSprite(24, 0, 0);
    else if (gameMode == 4)
        drawSprite(23, 0, 0);
    else if (gameMode != 6)
        drawSprite(22, 0, 0);

    drawScene(graphics);

    // A positive barSlideTimer grows by 2 up to 100 on screen 4. A negative one counts up toward 0.
    if (barSlideTimer > 0)
    {
        if (screen == 4 && barSlideTimer < 100) barSlideTimer += 2;
        drawBars(barSlideTimer, gaugeProgress > 0 ? 1 : 0);
    }
    else if (barSlideTimer < 0)
    {
        barSlideTimer++;
        drawBars(barSlideTimer, 2);
    }

    if (gameMode != 5 && gameMode != 6 && gameMode != 4 && screen != 5)
    {
        drawTargetBar();
        if (gameMode == 1 || gameMode == 3)
        {
            drawLines("L", 3, 121, 0);
            drawNumberProportional(levelIndex + 1, 18, 121, false, 7);
        }
    }

    if (screen == 4 && gaugeProgress > 0)
    {
        // gaugeProgress grows by 4 each frame, so results are saved once, after about 25 frames, and
        // then reset.
        gaugeProgress += 4;
        drawGauge(gaugeProgress);
        if (gaugeProgress > 100)
        {
            setScreen(19);
            // When the next row has no saved progress byte, playerScore is kept as the resume value for
            // this difficulty. On row 19 the value is cleared instead.
            if (gameMode != 5 && levelIndex < 19 &&
                getSaveByte(19 + difficulty * 20 + levelIndex + 1) == 0)
            {
                setSaveInt(308 + difficulty * 4,
                           getLevelParam(2) == 1 ? 0 : playerScore);
            }
            else if (gameMode != 5 && levelIndex == 19)
            {
                setSaveInt(308 + difficulty * 4, 0);
            }

            if (bestScore > getSaveInt(203 + stageIndex * 4))
            {
                setSaveInt(203 + stageIndex * 4, bestScore);
                setSaveString(235 + stageIndex * 6, playerName);
            }

            if (starRating > getSaveByte(19 + difficulty * 20 + levelIndex))
                setSaveByte(19 + difficulty * 20 + levelIndex, starRating);

            if (getLevelParam(2) == 1)
            {
                if (mapEntry >= mapProgress)
                {
                    mapUnlockAnimating = true;
                    setSaveByte(16 + difficulty, mapEntry + 1);
                }
                if (themesUnlocked <= themeIndex && themesUnlocked < 8)
                {
                    themesUnlocked = themeIndex + 1;
                    setSaveByte(131, themesUnlocked);
                }
            }
            stopMusic();
            barSlideTimer = 0;
            gaugeProgress = 0;
        }
    }

    if (screen == 11 || screen == 4 && piecesActive)
        sprites[22].stepSequence(2, 0, 65, 65, false);
}



	private static void drawTargetBar() {

		int w;

		int top = 31, bottom = top + 68;

		if( clearInProgress ) {
			// Pushes the catch-up animation 1000 ms later for as long as clearInProgress is set.
			catchUpTime = clock + 1000;
			barCatchingUp = false;
		}
		else if( displayProgress < clearedCount && ( !barCatchingUp && catchUpTime <= clock ) ) {
			barCatchingUp = true;
		}

		// Fill width on the 68-pixel bar from x 31 to 99; clearTarget must not be 0. Example:
		// clearedCount 30 of clearTarget 120 gives 17, and anything over clearTarget is capped at 68.
		w = clearedCount * 68 / clearTarget;
		if (w > 68) {
			w = 68;
		}

		// Total progress
		SpriteSheet.setClipRect(top + w, 0, bottom, 130);
		sprites[22].stepSequence(4, 0, 65, 65, false);
		SpriteSheet.setClipRect(top, 0, top + w, 130);

		if( clearedCount < gaugeFlashThreshold ) {
			sprites[22].stepSequence( 3, 0, 65, 65, false );
			SpriteSheet.setClipRect( top + w, 0, bottom, 130 );
			int remaining = clearTarget - clearedCount;

			int ofsx = ( remaining < 10 ? 2 : ( remaining < 100 ? 5 : 7 ) );
			int x = top + ( ( 68 + w + 11 ) >> 1 ) + ofsx;

			if( ( x < bottom ) && ( x - ofsx > top + w + 11 - 2 ) ) {
				drawNumberProportional( remaining, x, 131 - 10, true, 27 );
			}
		}
		else
			if( w < 68 ) {
				if( ( screenFrames & 4 ) == 0 ) {
					graphics.setColor( 0xffff80 );
					graphics.fillRect( top, 130 - 8, w, 3 );
				}
				else {
					sprites[22].stepSequence( 3, 0, 65, 65, false );
				}
			}
			else {
				SpriteSheet.setClipRect( top, 0, bottom, 130 );
				if( ( screenFrames & 4 ) == 0 ) {
					graphics.setColor( 0xffff80 );
					graphics.fillRect( top, 130 - 8, 68, 3 );
				}
				else {
					sprites[22].stepSequence( 3, 0, 65, 65, false );
				}
			}

		w += top;

		if( displayProgress < clearedCount ) {
			int x = displayProgress * 68 / clearTarget;
			if( x > 68 ) {
				x = 68;
			}

			SpriteSheet.setClipRect( top + x, 0, ( w == top + 68 ? bottom : w ), 130 );
			graphics.setColor( ( ( screenFrames & 1 ) == 0 ? 0xffff80 : 0xffffff ) );
			graphics.fillRect( top + x, 130 - 8, w - x, 3 );

			if( barCatchingUp ) {
				// The highlighted span shrinks 2 units per frame until displayProgress reaches
				// clearedCount.
				if( ( displayProgress += 2 ) >= clearedCount ) {
					barCatchingUp = false;
				}
			}
		}
		else if( displayProgress > clearedCount ) {
			displayProgress = clearedCount;
		}
		SpriteSheet.resetClip();

		if( screen == 21 ) {
			sprites[39].selectImage( 1 );
			drawStringById( 142, 0, 182, 0 );
		}

		sprites[37].advanceTimed( avatarIndex * 2, tickDelta, w - 2, 130 - 6, true );

	}


	private static void drawThemeOne( Graphics g ) {
		drawSprite( themeIndex, 0, tickDelta );

	}


	private static void drawBackdrop( Graphics g ) {
		g.setClip( 0, 0, 130, 130 );

		g.setColor( themeColors[ themeIndex ][ 0 ], themeColors[ themeIndex ][ 1 ], themeColors[ themeIndex ][ 2 ] );
		g.fillRect( 0, 0, 130, 130 );

		drawSprite( 9, timedEntryIndex, tickDelta );
	}


	private static void drawThemeTop( Graphics g ) {
		// The fill is drawn only when themeColorCounts for the level is positive.
		if( themeColorCounts[ themeIndex ] > 0 ) {
			g.setClip( 0, 0, 130, 130 );
			// Colours are read as RGB triples from the level's row, triple themeColorIndex; drawBackdrop
			// uses triple 0.
			g.setColor( themeColors[ themeIndex ][ themeColorIndex * 3 ], themeColors[ themeIndex ][ themeColorIndex * 3 + 1 ], themeColors[ themeIndex ][ themeColorIndex * 3 + 2 ] );
			g.fillRect( 0, 25 - 15, 130, 128 - 25 );
		}
		
		drawSprite( themeIndex, themeGroup, tickDelta );
	}


	private static void clearThemeArea( Graphics g ) {
		if( themeColorCounts[ themeIndex ] > 0 ) {
			g.setClip( 0, 0, 130, 130 );
			g.setColor( themeColors[ themeIndex ][ themeColorIndex * 3 + 0 ], themeColors[ themeIndex ][ themeColorIndex * 3 + 1 ], themeColors[ themeIndex ][ themeColorIndex * 3 + 2 ] );
			g.fillRect( 0, 0, 130, 130 );
		}

	}


	public static final void drawSprite( int sheet, int timing, int speed ) {

		if( sprites == null ) return;

		sprites[sheet].advanceTimed( timing, speed, 65, 65, true );
	}



	public static final int drawNumber( int number, int x, int y, int numDigits, int sprStart )
	{
		// Initialize some vars
		int amountDigits = 0;

		SpriteSheet ss = sprites[ 22 ];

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

		do {
			frame = number % 10 + sprStart;
			sprites[ 22 ].stepSequence( frame, 0, x, y, false );
			x -= ( proportional ? ss.getSequenceWidth( frame ) - 1 : 4 );
		} while( ( number /= 10 ) > 0 );

		return x;
	}



	public static final int drawDigits( int num, int x, int y, int ofsX, int spriteStart, SpriteSheet digitSheet ) {
		do {
			digitSheet.stepSequence( ( num % 10 ) + spriteStart, 0, x, y, false );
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
		if( duration < 0L ) duration = 0L;
		drawDigits( ( int )duration / 1000, x, y, 11, 17, sprites[ 22 ] );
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

		if( ( id < 0 ) || ( id >= 172 ) ) {
			return;
		}

		drawLines( strings[ id ], horizontalAlign, y, offsetX );
	}



	public static final void drawLines( String str, int horizontalAlign, int y, int offsetX ) {

		if( str == null ) {
			return;
		}

		int strLen = str.length(), line_startx = y;
		int last = 0, index;

		for( index = 0; index < strLen; ++index ) {
			if( str.charAt( index ) == '^' ) {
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
			finalCursor = ( 130 - lineWidth ) / 2;
		}
		else {
			finalCursor = 130 - lineWidth;
		}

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
				frame = 71 + ( cur - 191 );
			}
			else {
				finalCursor += 2;
				continue;
			}

			sprites[39].stepSequence( frame, 0, finalCursor, lineStartY, false );
			finalCursor += ( sprites[39].getSequenceWidth( frame ) + 1 );
		}
	}



	public static final int measureText( String str, int start, int strLen ) {
		char cur;
		int frame, lineLength = 0;

		for( int i = start; i < strLen; i++ ) {
			if( ( cur = str.charAt( i ) ) >= '!' && cur <= 'f' ) {
				frame = cur - '!';
			}
			else if( cur == 161 ) {
				frame = 70;
			}
			else if( cur >= 191 ) {
				frame = 71 + ( cur - 191 );
			}
			else {
				lineLength += 2;
				continue;
			}
			lineLength += ( sprites[39].getSequenceWidth( frame ) + 1 );
		}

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

		// Only while fewer than 8 rows are filled: each call moves wipeColumn one step towards
		// multiplier, or back to 0 if it is past it, and clears one column of 16 in each of the 10
		// groups together with its mirror 15 - wipeColumn.
		if( ( multiplier >= 0 ) && ( multiplier < 8 ) ) {
			if( wipeColumn != multiplier ) {
				if( wipeColumn < multiplier ) {
					wipeColumn++;
				}
				else {
					wipeColumn = 0;
				}

				Cell cell;
				int r;
				for( i = 0; i < 10; i++ ) {
					for( r = 0; r < 2; r++ ) {
						if( r == 0 ) {
							cell = boardCells[i * 16 + wipeColumn];
						}
						else {
							cell = boardCells[i * 16 + 16 - 1 - wipeColumn];
						}

						if( cell.type != CELL_EMPTY ) {
							cell.type = CELL_EMPTY;
							cell.flags = 1;
							cell.setAction( 7 );
						}
					}
				}
			}
		}
	}



	public static final void drawTextPage( int offsetY ) {
		sprites[ 36 ].stepSequence( 16, 0, 65, 65, false );

		boolean draw = drawWrappedText( strings[scrollTextId], 50, 113, offsetY );

		sprites[36].stepSequence( 14, 0, 4, 27, false );

		sprites[ 39 ].selectImage( 0 );

		int index;
		if( scrollTextId != 106 ) {
			// scrollTextY is capped at 50.
			if( scrollTextY >= 50 ) {
				scrollTextY = 50;
			}
			else {
				sprites[ 36 ].advanceTimed( 8, 1, 65, 40, true );
			}

			if( !draw || offsetY < 0 ) {
				sprites[36].advanceTimed( 9, 1, 65, 120, true );
			}
			else {
				scrollTextY += offsetY;
			}

			index = ( scrollTextId == 103 ? 39 : 40 );
		}
		else {
			index = 37;
		}

		drawStringById( index, 0, 30, 0 );
		sprites[ 39 ].selectImage( 1 );

		drawSoftKeys( 13, -1, 123 );
	}


	// Draws the text between l_y and l_bottom starting at scrollTextY, then scrolls it up by offsetY.
	// Returns whether the last line is fully in view.
	private static boolean drawWrappedText( String text, int l_y, int l_bottom, int offsetY ) {

		boolean l_onPlacedLine = false;
		int lineY = 0, start;
		int l_line = 0;

		SpriteSheet.setClipRect( 0, l_y, 130, l_bottom );

		int index;
		start = index = 0;
		int strLen = text.length();

		lineY = scrollTextY;

		for( index = 0; index < strLen; index++ ) {
			if( text.charAt( index ) == '^' ) {
				// Lines above l_y are skipped but still move lineY down 8 pixels.
				if( lineY >= l_y ) {
					drawTextLine( text, start, index, 0, lineY, 0 );
					l_line++;
				}

				start = index + 1;
				lineY += 8;

			}

			if( lineY >= l_bottom ) {
				break;
			}
		}

		if( ( lineY >= l_y ) && ( lineY < l_bottom ) ) {

			// Draw the rest of the text
			drawTextLine( text, start, index, 0, lineY, 0 );
			l_line++;

			if( lineY < l_bottom - 5 ) {
				l_onPlacedLine = true;
			}
		}

		if( l_line == 0 ) {
			scrollTextY = l_bottom;
		}

		scrollTextY -= offsetY;

		SpriteSheet.resetClip();

		return l_onPlacedLine;

	}



	/*********************************
	 * MIDlet methods
	 **********************************/
	protected final void hideNotify() {

		GameScreen.paused = true;

		// musicResumeState 1 records that music was playing when the screen was hidden.
		if( isPlaying() ) {
			pauseMusic();
			musicResumeState = 1;
		}

		// Pause game
		if( screen == 11 || ( screen == 4 && piecesActive ) ) {
			// Keeps the menuPage value that 3 replaces, and lastSceneId keeps the screen left
			// for pause screen 5.
			pauseReturnPage = menuPage;
			menuPage = 3;
			suspendGame();
			lastSceneId = screen;
			GameScreen.setScreen( 5 );
		}

		if( screen == 21 ) {
			suspendGame();
		}

		if( menuPage == 3 && menuState != 4 ) {
			menuCursors[ 3 ] = 0;
			menuPhase = 0;
			menuState = 0;
			menuAnimFrame = 0;
		}

		if( screen == 23 ) {
			if( linkIndex < 3 ) {
				sprites[ 36 ].setImage( 3 + linkIndex, null );
			}
			menuPage = 10;
			menuCursors[ 10 ] = 0;
			setScreen( 2 );
		}

		menuCursors[ 10 ] = 0;
	}




	protected final void showNotify() {
		resumeDelay = 12;
		paused = false;

		// Screens 5, 0, 7, 21 and 19 leave musicResumeState at 1.
		if( ( screen != 5 ) && ( screen != 0 ) && ( screen != 7 ) && ( screen != 21 ) && ( screen != 19 ) && ( musicResumeState == 1 ) ) {
			musicResumeState = 2;
		}

		clearKeys();

		if( screen == 21 ) {
			resumeGame();
		}

	}



	private static void setSaveByte( int index, int value ) {
		saveBuffer[ index ] = ( byte )value;
	}



	private static byte getSaveByte( int index ) {
		return saveBuffer[ index ];
	}



	private static void setSaveInt( int index, int value )
	{
		saveBuffer[ index++ ] = ( byte )value;
		saveBuffer[ index++ ] = ( byte )( value >> 8 );
		saveBuffer[ index++ ] = ( byte )( value >> 16 );
		saveBuffer[ index ] = ( byte )( value >> 24 );
	}


	private static int getSaveInt( int index )
	{
		return ( saveBuffer[ index++ ] & 0xff ) + ( ( saveBuffer[ index++ ] & 0xff ) << 8 ) + ( ( saveBuffer[ index++ ] & 0xff ) << 16 ) + ( ( saveBuffer[ index ] & 0xff ) << 24 );
	}




	// Stores up to 6 characters, padded with zeros.
	private static void setSaveString( int index, String string ) {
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
				setSaveString( j, playerName );
				j += 6;
				rank = 7 - ( i - 133 ) / 4;
			}
			else {
				break;
			}
		}

		return rank;
	}


	private static void eraseSaveData() {
		for( int i = 10; i < 320; i++ ) {
			saveBuffer[ i ] = 0;
		}

		for( int i = 0; i < 11; i++ ) {
			menuCursors[ i ] = 0;
		}

		avatarIndex = 0;
		setSaveByte( 9, avatarIndex );

		avatarsUnlocked = 4;
		setSaveByte( 10, avatarsUnlocked );

		nameBuffer.setLength( 0 );
		nameBuffer.append( strings[ 101 ] );
		setSaveString( 0, nameBuffer.toString().trim() );

		playerName = getSaveString( 0 );
		helpDeclineCount = 0;
		stageIndex = 0;
		mapProgress = 0;
		themesUnlocked = 1;
		difficulty = 0;

		loadScoreValues( difficulty );

		clearBackground = false;

		setSaveByte( 11, helpDeclineCount );
		setSaveByte( 307, 0 );

		syncSaveStore( true );

		menuCursors[ 2 ] = 0;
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
			RecordStore store = RecordStore.openRecordStore( STORE_FILE, true );

			if( store.getNumRecords() <= 0 ) {
				if( !write ) {
					store.closeRecordStore();
					return false;
				}

				store.addRecord( saveBuffer, 0, saveBuffer.length );
			}
			else if( write ) {
				store.setRecord( 1, saveBuffer, 0, saveBuffer.length );
			}
			else {
				store.getRecord( 1, saveBuffer, 0 );
			}

			store.closeRecordStore();

		}
		catch( Exception e ) {
		}

		return true;
	}


	/*********************************
	 * Generic methods
	 **********************************/
	private static boolean checkCheatCode() {
		// Follows the key sequence 1, 3, 6, 0 and returns true once it has been entered; any other key restarts it.
		if( isKeyPressed( cheatNextKey ) ) {
			switch( cheatNextKey ) {
				case KEY_0:
					cheatNextKey = KEY_1;
					return true;

				case KEY_1:
					cheatNextKey = KEY_3;
					break;

				case KEY_3:
					cheatNextKey = KEY_6;
					break;

				case KEY_6:
					cheatNextKey = KEY_0;
					break;
			}

		}
		else if( anyKeyPressed() ) {
			cheatNextKey = KEY_1;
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
		// A key pressed and released within one frame stays held for that frame: keysTapped keeps
		// such keys, re-adds them after release bits are cleared, and removes them at the next
		// call.
		keysHeld &= ~keysTapped;
		keysTapped = keysPressedPending & keysReleasedPending;
		keysHeld &= ~keysReleasedPending;
		keysHeld |= keysTapped;

		keysPressed = keysPressedPending;
		keysPressedPending = 0;
		keysReleasedPending = 0;
	}


	/**
	 * This method should be called from the keyPressed of canvas.
	 *
	 * @see updateKeys
	 * @see keyCodeToMask
	 * @see keyReleased
	 */
	protected final void keyPressed( int keyCode ) {
		keysPressedPending |= keyCodeToMask( keyCode );
		keysHeld |= keysPressedPending;
	}


	/**
	 * This method should be called from the keyReleased of canvas.
	 *
	 * @see keyCodeToMask
	 * @see updateKeys
	 * @see keyPressed
	 */
	protected final void keyReleased( int keyCode ) {
		keysReleasedPending |= keyCodeToMask( keyCode );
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

		if( ( keysHeld & key ) != 0 ) {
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
		if( ( keysPressed & key ) != 0 ) {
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
		if( ( keysHeld & 0x1ffff ) != 0 ) {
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
		if( keysPressed != 0 ) {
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
		keysHeld = 0;
		keysPressedPending = 0;
		keysReleasedPending = 0;
		keysTapped = 0;
		keysPressed = 0;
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

			stream = new DataInputStream( String.class.getResourceAsStream( path ) );
			player = Manager.createPlayer( stream, "audio/midi" );
			player.realize();
			player.prefetch();
			stream.close();
		}
		catch( Exception e ) {
		}
	}


	private static void applyVolume() {
		try {
			if( player != null ) {
				if( player.getState() == Player.STARTED ) {
					( ( VolumeControl )player.getControl( "VolumeControl" ) ).setLevel( 33 * musicVolume );
				}

				if( musicVolume == 0 ) {
					stopMusic();
				}

				appliedVolume = musicVolume;
			}
		}
		catch( Exception e ) {
		}
	}



	public static final void playMusic() {
		if( player != null && musicVolume != 0 ) {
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
				if( musicVolume != 0 ) {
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
		if( player != null && musicVolume != 0 ) {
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
			stream = new DataInputStream( String.class.getResourceAsStream( "/string.bin" ) );

			stringCount = stream.readShort();
			strings = new String[ stringCount ];

			for( int i = 0; i < stringCount; i++ ) {
				strings[ i ] = stream.readUTF();
			}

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
      randomSeed = (int) clock;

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

      if (gameMode == 5) {
         aiEnabled = true;
         dividerColumn = 8;
         leftClears = 0;
         rightClears = 0;
         fillCells(opponentPiece.segments, 0);
         fillCells(opponentCells, 0);
         opponentPiece.initBounds(dividerColumn, COLS);
         // Spawn centred over its columns
         opponentPiece.spawn((dividerColumn + COLS) / 2 - 1, null);
         opponentPiece.computeColumnRange();
      } else {
         aiEnabled = false;
         dividerColumn = COLS;
      }

      playerScore = introPlaying ? getSaveInt(308 + 4 * difficulty) : 0;
      introPlaying = false;
      blockTotal = 0;
      levelElapsed = 0;

      if (gameMode == 5 && mapEntry == -1) {
         levelIndex = -1;
      }

      nextLevel();

      if (gameMode != 0) {
         resetBoard();
      }

      dropCount = -1;
      chainTileOdds = 0;
      specialTileOdds = 0;
      collectTileOdds = 0;
   }


   public final static void resetBoard() {
      // Reset all cells
      for (int i = 0; i < CELL_COUNT; i++) {
         boardCells[i].reset();
      }

      if (gameMode == 0) {
         // Load cell data from level
         for (int i = 0; i < CELL_COUNT; i++) {
            int value;
            if (i % 2 == 0) {
               value = (levelBoards[levelIndex][i >> 1] >> 4) & 0xF;
            } else {
               value = (levelBoards[levelIndex][i >> 1]) & 0xF;
            }
            boardCells[i].setType(value);
            boardCells[i].setPosition((i % COLS) * TILE_SIZE, (i / COLS) * TILE_SIZE);
         }
         scriptedPieceIndex = 0;
         // Scripted pieces follow the 80 board bytes, 3 bytes each
         scriptedPieceCount = (levelBoards[levelIndex].length - 80) / 3;

         for (int i = 0; i < 36; i++) {
            flyingEffects[i] = 0xFFFFFFFF;
         }

         effectSlot = -3;
         collectedCount = 0;
         collectCounterFrame = -1;
         gaugeProgress = 0;
      }

      clearTarget = getLevelParam(3);
      // This is 90 percent of clearTarget, rounded down by integer division, so 50 gives 45.
      gaugeFlashThreshold = 90 * clearTarget / 100;

      boardDirty = false;
      chainFinished = false;
      piecesActive = true;
      sweepActive = true;
      levelComplete = false;
      aiMoving = false;
      aiDropping = false;
      dropTimer = 0;
      aiPlanTimer = 0;
      previewOffsetX = 0;
      previewOffsetY = 0;

      fillCells(playerPiece.segments, 0);
      // nextCells holds three four-cell pieces, starting at 0, 4 and 8, each filled from the
      // generator in turn.
      fillCells(nextCells, 0);
      fillCells(nextCells, 4);
      fillCells(nextCells, 8);

      playerPiece.initBounds(0, dividerColumn);
      // Spawn centred over its columns
      playerPiece.spawn(dividerColumn / 2 - 1, null);
      playerPiece.computeColumnRange();

      resetBeat();

      themeGroup = clearedAtSweepStart = clearedCount = 0;
      catchUpTime = displayProgress = 0;
      barCatchingUp = false;
      chainCells = 0;
      comboBonus = themeColorIndex = 0;
      checkpointElapsed = levelElapsed;
      levelStartScore = playerScore;
      savedBlockTotal = blockTotal;
      savedBestBlockTotal = bestBlockTotal;
      bestSweepClears = 0;
      dividerFlashFrame = -1;

      // Score cap
      if (bestScore >= 999999) {
         bestScore = 999999;
      }
   }


   public static final void restartLevelTimers() {
      levelElapsed = 0;
      checkpointElapsed = 0;
      playStartTime = clock;
      startBeat();
      gameSuspended = false;
      clearKeys();
   }


   public static final void suspendGame() {
      if (!gameSuspended) {
         pauseMusic();
         gameSuspended = true;
         tickDelta = 0;
      }
   }


   private static void resumeGame() {
      initialized = true;
      gameSuspended = false;
      advanceTick(true);
   }


   private static void advanceTick(boolean reset) {
      previousTick = currentTick;
      currentTick = getTickPhase();
      if (reset) {
         tickDelta = 0;
      } else {
         tickDelta = (int) ((currentTick - previousTick + 10) % 10);
      }
   }


   /** Returns a pseudo-random value in [0, limit). */
   private static int nextRandom(int limit) {
      if (limit == 0) {
         return 0;
      }

      // Linear congruential generator
      randomSeed = (randomSeed * 59051 + 177149) % 14348907;
      limit = randomSeed % limit;

      if (limit < 0) {
         limit = -limit;
      }
      return limit;
   }


   /** Fills the four cells from {@code start} with the next piece's tiles and shape. */
   private static void fillCells(Cell[] cells, int start) {
      // specialPlaced records that a special or type-7 tile was placed. It blocks the later type-7 roll and
      // the +12 roll.
      int specialPlaced = 0;
      int shape = 0;
      int[] cellTypes = new int[4];

      if (gameMode == 0) {
         // Pieces scripted by the level data come first
         if (scriptedPieceIndex < scriptedPieceCount) {
            int i = levelBoards[levelIndex][80 + (scriptedPieceIndex * 3)];
            shape = i & 0x0F;

            // 4 cell types
            i = levelBoards[levelIndex][80 + (scriptedPieceIndex * 3) + 1];
            cells[start].setType((i & 0xF0) >> 4);
            cells[start + 1].setType(i & 0x0F);

            i = levelBoards[levelIndex][80 + (scriptedPieceIndex * 3) + 2];
            cells[start + 2].setType((i & 0xF0) >> 4);
            cells[start + 3].setType(i & 0x0F);

            // Position cells
            setPieceShape(shape, cells, start);
            scriptedPieceIndex++;
            return;
         }

         // Pick a random shape
         shape = nextRandom(100);
         if (shape < getLevelParam(11)) {
            shape = 0;
         } else if (shape < getLevelParam(12)) {
            shape = 6;
         } else {
            shape = 1;
         }

         int baseTile = nextRandom(2);
         int nextTile = (1 - baseTile);

         // Optionally widen the range of tile types
         if ((tileMode & 1) != 0) {
            int u = nextRandom(3);
            if (u == 1) {
               baseTile++;
               nextTile++;
            } else if (u == 2) {
               baseTile *= 2;
               nextTile *= 2;
            }
         }

         // getLevelParam(13) to (15) are cumulative thresholds out of 100 for the four patterns
         // below.
         int pattern = nextRandom(100);
         for (int i = 0; i < 4; i++) {
            cellTypes[i] = baseTile;
         }

         // Tile pattern of the piece
         if (pattern < getLevelParam(13)) {
            // All cells keep the base tile
         } else if (pattern < getLevelParam(14)) {
            // One odd cell
            cellTypes[nextRandom(4)] = nextTile;
         } else if (pattern < getLevelParam(15)) {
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
         int special = getLevelParam(9);
         if (special != 0
                 && nextRandom(++specialTileOdds + special) >= special) {
            specialTileOdds -= special;
            // kind is in [0, special), so getLevelParam(6) to (8) are cumulative thresholds within
            // that range.
            int kind = nextRandom(special);
            int slot = nextRandom(4);
            if (kind < getLevelParam(6)) {
               cellTypes[slot] = 3;
            } else if (kind < getLevelParam(7)) {
               cellTypes[slot] = 4;
            } else if (kind < getLevelParam(8)) {
               cellTypes[slot] = 5;
            } else {
               cellTypes[slot] = 6;
            }
            specialPlaced = 1;
         }

         // Type 7 tile, only when no special tile was placed
         int bonus = getLevelParam(10);
         if (bonus != 0) {
            // The counter grows on every piece, even when a special tile has already set specialPlaced.
            collectTileOdds++;
            if (specialPlaced == 0
                    && nextRandom(collectTileOdds + bonus) >= bonus) {
               collectTileOdds -= bonus;
               cellTypes[nextRandom(4)] = 7;
               specialPlaced = 1;
            }
         }
      } else {
         if (gameMode == 5) {
            int roll = nextRandom(100);
            // Mode 5 reads its shape thresholds from vsTable in rows of 7 per stageIndex, using
            // entries 35 and 36 of each row.
            if (roll < vsTable[35 + 7 * stageIndex]) {
               shape = 0;
            } else if (roll < vsTable[36 + 7 * stageIndex]) {
               shape = 6;
            } else {
               shape = 1;
            }
         }

         for (int x = 0; x < 4; x++) {
            cellTypes[x] = nextRandom(2);
         }
      }

      // Occasionally shift one cell's type by 12
      if (gameMode != 6) {
         int i = getLevelParam(4);
         if (i != 0) {
            chainTileOdds++;
            if (specialPlaced == 0
                    && nextRandom(chainTileOdds + i) > i) {
               chainTileOdds -= i;

               i = nextRandom(4);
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
      themeGroup = 0;
      levelStartScore = playerScore;
      checkpointElapsed = levelElapsed;
   }


   private static void restoreCheckpoint() {
      playerScore = levelStartScore;
      blockTotal = savedBlockTotal;
      bestBlockTotal = savedBestBlockTotal;

      bestScore = getSaveInt(203 + 4 * stageIndex);
   }


   public final static void addScore(int points) {
      playerScore += points;

      // Cap total score
      if (playerScore >= 999999) {
         playerScore = 999999;
      }

      // Update best score
      if (bestScore >= 999999) {
         bestScore = 999999;
      }
      if (playerScore >= bestScore) {
         bestScore = playerScore;
      }
   }


   public final static void countSideClear(int col, int row) {
      if (gameMode == 5) {
         // Only mode 5 counts. With dividerColumn 8, columns below 8 add to leftClears and columns
         // above 6 add to rightClears, so column 7 counts for both.
         if (getCell(col, row).getCol() < dividerColumn) {
            leftClears++;
         }
         if (getCell(col, row).getCol() > dividerColumn - 2) {
            rightClears++;
         }
      }
   }


   private static void stepBoard() {
      if (screen != 21) {
         if (aiEnabled) {
            runAi();
         }

         if (piecesActive) {
            handleInput();
         }
      }

      // Tick timer
      if (barSlideTimer == 0) {
         levelElapsed = clock - playStartTime;
      }

      // chainFinished is consumed once: pending clears are applied and scored before the AI hold is
      // updated.
      if (chainFinished) {
         chainFinished = false;
         removeSweptCells();

         scheduleAiPlan(true, null);
      }

      // Check timed levels
      if (gameMode == 4
              && levelElapsed >= timeAttackTable[0 + timedEntryIndex] * 1000) {
         // The limits in timeAttackTable and puzzleHeader are in seconds, while levelElapsed is in
         // milliseconds.
         endGame(true, null);
      }
      if (gameMode == 6
              && levelElapsed >= puzzleHeader[0 + timedEntryIndex] * 1000) {
         endGame(false, null);
      }

      // Move falling cells down one row
      for (int x = 0; x < COLS; x++) {
         for (int y = 9; y >= 0; y--) {
            Cell cell;
            if ((cell = boardCells[y * COLS + x]).falling) {
               boardCells[(y * COLS + x)] = boardCells[(y * COLS + x + COLS)];
               boardCells[(y * COLS + x + COLS)] = cell;
               cell.setPosition(x * TILE_SIZE, (y + 1) * TILE_SIZE);

               if ((y * COLS + x + COLS + COLS) < CELL_COUNT && (boardCells[(y * COLS + x + COLS + COLS)].type == CELL_EMPTY || boardCells[(y * COLS + x + COLS + COLS)].falling)) {
                  cell.falling = true;
               } else {
                  boardDirty = true;
               }
            }
         }
      }

      // Ease the offset back towards zero
      if (previewOffsetX != 0) {
         int move = 3;
         if (previewOffsetX > 0) {
            move = -3;
         }

         previewOffsetX += move;
         if (previewOffsetX * move > 0) {
            previewOffsetX = 0;
         }
      }

      if (piecesActive) {
         if (gameMode == 5) {
            opponentPiece.updateFall();
         }

         playerPiece.updateFall();
      }

      updateBeat();

      // Nothing landed, nothing to recheck
      if (!boardDirty) {
         return;
      }
      boardDirty = false;

      // Bottom row always rests
      for (int i = 159; i >= 160 - 16; i--) {
         if (boardCells[i].type != CELL_EMPTY) {
            boardCells[i].flags &= ~0xF82;
         }
      }

      for (int i = 160 - 16 - 1; i >= 0; i--) {
         if (boardCells[i].type != CELL_EMPTY) {
            if (boardCells[i + 16].type == CELL_EMPTY
                    || boardCells[i + 16].falling) {
               // Nothing holds this cell, it starts falling
               boardCells[i].falling = true;
               boardCells[i].flags &= ~0xF82;
            } else {
               boardCells[i].flags &= ~0x782;
            }
         }
      }

      if (gameMode == 6) {
         markMatches();
      }

      // Find 2x2 matches
      for (int x = 0; x < COLS - 1; x++) {
         for (int y = ROWS - 2; y >= 0; y--) {
            Cell cell;
            if ((cell = boardCells[(y * COLS + x)]).type < 10) {
               if (!cell.falling) {
                  boolean hasPattern = false;

                  Cell dstCell0 = boardCells[(y * COLS + x) + 1];
                  Cell dstCell1 = boardCells[(y * COLS + x) + COLS];
                  Cell dstCell2 = boardCells[(y * COLS + x) + COLS + 1];

                  if (cell.type < 3) {
                     // Plain tile: the other three must match it
                     if (dstCell0.matchesType(cell.type)
                             && dstCell1.matchesType(cell.type)
                             && dstCell2.matchesType(cell.type)) {
                        hasPattern = true;
                     }
                  } else {
                     if (dstCell0.type < 3 || dstCell0.type > 8) {
                        if (dstCell0.type < CELL_EMPTY && dstCell1.matchesType(dstCell0.type)
                                && dstCell2.matchesType(dstCell0.type)) {
                           hasPattern = true;
                        }
                     } else if (dstCell1.type >= 3 && dstCell1.type <= 8) {
                        if (dstCell2.type < CELL_EMPTY) {
                           hasPattern = true;
                        }
                     } else if (dstCell1.type < CELL_EMPTY && dstCell2.matchesType(dstCell1.type)) {
                        hasPattern = true;
                     }
                  }

                  if (hasPattern) {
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

         if (((cell = boardCells[i]).flags & 0x241) == 576) {
            markConnected(i % COLS, i / COLS);
         }

         if ((cell.flags & 0x221) == 544
                 && cell.type <= 6) {
            markBlastArea(i % COLS, i / COLS, cell.type);
         }
      }
   }


   /** Marks the group of like cells connected to (col, row). */
   private static void markConnected(int col, int row) {
      Cell cell = boardCells[row * COLS + col];

      // Mark as visited
      cell.flags |= 0x80;
      if (cell.type >= 3 && cell.type <= 6) {
         markBlastArea(col, row, cell.type);
      }

      // Down
      if (row + 1 < ROWS && boardCells[((row + 1) * COLS + col)].matchesUnvisited(cell.type)) {
         markConnected(col, row + 1);
      }

      // Up
      if (row - 1 >= 0 && boardCells[((row - 1) * COLS + col)].matchesUnvisited(cell.type)) {
         markConnected(col, row - 1);
      }

      // Right
      if (col + 1 < COLS && boardCells[(row * COLS + (col + 1))].matchesUnvisited(cell.type)) {
         markConnected(col + 1, row);
      }

      // Left
      if (col - 1 >= 0 && boardCells[(row * COLS + (col - 1))].matchesUnvisited(cell.type)) {
         markConnected(col - 1, row);
      }
   }


   /** Marks the cells a special tile of the given type at (col, row) will clear. */
   private static void markBlastArea(int col, int row, int chainType) {
      Cell targetCell;
      if ((targetCell = getCell(col, row)).type >= 10) {
         return;
      }

      targetCell.flags |= 0x100;

      // Type 3 reaches the eight neighbours
      if (chainType == 3) {
         for (int i = 0; i < 8; i++) {
            Cell checkCell;
            if ((checkCell = getCell(col + directionDeltas[i * 2], row + directionDeltas[i * 2 + 1])).type < CELL_EMPTY) {
               if ((checkCell.flags & 0x100) == 0) {
                  checkCell.flags |= 0x100;

                  if ((checkCell.flags & 0x21) == 32 && !checkCell.falling && checkCell.type <= 6) {
                     markBlastArea(col + directionDeltas[i * 2], row + directionDeltas[i * 2 + 1], checkCell.type);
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

                  if ((checkCell.flags & 0x221) == 544 && !checkCell.falling && checkCell.type <= 6) {
                     markBlastArea(i, row, checkCell.type);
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
                  if ((checkCell.flags & 0x221) == 544 && !checkCell.falling && checkCell.type <= 6) {
                     markBlastArea(col, i, checkCell.type);
                  }
               }
            }
         }
      }
   }


   private static void removeSweptCells() {
      // Clear cells whose removal is pending
      for (int i = CELL_COUNT - 1; i >= 0; i--) {
         if ((boardCells[i].flags & 0x1001) == 4096) {
            boardCells[i].type = CELL_EMPTY;
            boardCells[i].flags = 1;
            boardDirty = true;
         }
      }

      comboBonus = 0;

      // These modes give no clear bonus
      if (gameMode == 4 || gameMode == 5 || gameMode == 6 || gameMode == 7) {
         return;
      }

      int bonus;
      // A CELL_EMPTY result pays allClearBonus and 11 pays nothing; any other value pays
      // singleColorBonus.
      if ((bonus = commonTileType()) == CELL_EMPTY) {
         addScore(allClearBonus);
         allClearFlash = 20;
      } else if (bonus == 11) {
         // No bonus
      } else {
         addScore(singleColorBonus);
         singleColorFlash = 20;
      }
   }


   /** Clears a special tile at (col, row) and everything it reaches, scoring each cell. */
   private static void chainExplode(int col, int row) {
      Cell targetCell = getCell(col, row);

      targetCell.flags |= 0x2000;
      if (targetCell.type == 4) {
         targetCell.setAction(4);
      } else if (targetCell.type == 5) {
         targetCell.setAction(5);
      } else if (targetCell.type == 6) {
         targetCell.setAction(6);
      }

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
               int points = cellScore;

               // Type 8 adds bonusScore and stores the total in labelPoints.
               if (neighborCell.type == 8) {
                  points += bonusScore;
                  neighborCell.labelPoints = points;
                  neighborCell.setAction(32);
               }

               if (neighborCell.type == 7) {
                  queueEffect(neighborCell);
               }

               addScore(points);

               countSideClear(col + dir[i * 2], row + dir[i * 2 + 1]);

               // clearedCount counts cleared cells that were not already pending removal (0x1000).
               if ((neighborCell.flags & 0x1000) == 0) {
                  clearedCount++;
               }

               neighborCell.type = CELL_EMPTY;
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

            if (neighborCell.type < CELL_EMPTY && i != col && (neighborCell.flags & 0x2000) == 0) {
               int points = cellScore;
               if (neighborCell.type == 8) {
                  points += bonusScore;

                  neighborCell.labelPoints = points;

                  neighborCell.setAction(32);
               }

               if (neighborCell.type == 7) {
                  queueEffect(neighborCell);
               }

               addScore(points);

               countSideClear(i, row);

               if ((neighborCell.flags & 0x1000) == 0) {
                  clearedCount++;
               }

               neighborCell.type = CELL_EMPTY;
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
               int points = cellScore;
               if (neighborCell.type == 8) {
                  points += bonusScore;
                  neighborCell.labelPoints = points;
                  neighborCell.setAction(32);
               }

               if (neighborCell.type == 7) {
                  queueEffect(neighborCell);
               }

               addScore(points);

               countSideClear(col, i);

               if ((neighborCell.flags & 0x1000) == 0) {
                  clearedCount++;
               }
               neighborCell.type = CELL_EMPTY;
               neighborCell.flags = 1;

               neighborCell.setAction(7);
            }
         }
      }

      // Clear the tile itself
      targetCell.type = CELL_EMPTY;
      targetCell.flags = 1;
      // The tile itself always adds to clearedCount and scores cellScore.
      clearedCount++;

      addScore(cellScore);

      countSideClear(col, row);

      boardDirty = true;
   }


	// returns the one type shared by every filled cell: 10 if the board is empty, 11 if types are mixed
	private static int commonTileType() {
		int firstExceptionTile = CELL_EMPTY;
		for (int i = 159; i >= 0; i--) {
			if (boardCells[i].type != CELL_EMPTY) {
				if (firstExceptionTile == CELL_EMPTY) {
					firstExceptionTile = boardCells[i].type;
				} else if (firstExceptionTile != boardCells[i].type) {
					return 11;
				}
			}
		}
		return firstExceptionTile;
	}


	private static void handleInput() {

		if (isKeyPressed(KEY_SOFT2)) {
			suspendGame();
			pauseReturnPage = menuPage;
			menuPage = 3;
			menuCursors[menuPage] = 0;
			lastSceneId = screen;
			setScreen(5);
		}
		if (checkCheatCode()) {
			if (gameMode == 5) {
				endGame(true, opponentPiece);
			} else {
				if (gameMode == 6) {
					endGame(true, null);
				} else {
					clearedCount += getLevelParam(3);
					clearedAtSweepStart = clearedCount;
					checkTargetReached();
				}
			}
		}
		if (aiEnabled && gameMode != 5) {
			return;
		}
		if (isKeyHeld(33024)) {
			addScore(playerPiece.softDrop(isKeyPressed(33024)));
			return;
		}

		if (isKeyHeld(4242)) {
			if (isKeyPressed(4242)) {
				playerPiece.moveLeft();
			} else {
				playerPiece.moveSteps(-2, 0);
			}
			return;
		}

		if (isKeyHeld(8776)) {
			if (isKeyPressed(8776)) {
				playerPiece.moveRight();
			} else {
				playerPiece.moveSteps(2, 0);
			}
			return;
		}
		if (isKeyPressed(65568)) {
			// Rotation is skipped while the first segment carries flag 0x8000. swapRotation
			// swaps the two rotate keys.
			if ((playerPiece.segments[0].flags & 0x8000) == 0) {
				playerPiece.rotate(!swapRotation);
				playerPiece.computeColumnRange();
			}
		} else {
			if (isKeyPressed(16388)) {
				if ((playerPiece.segments[0].flags & 0x8000) == 0) {
					playerPiece.rotate(swapRotation);
					playerPiece.computeColumnRange();
				}
			}
		}
	}


	private static void loadTileMode() {
		tileMode = getLevelParam(5);
	}


	private static void nextLevel() {
		levelIndex += 1;
		levelInStage += 1;
		if (gameMode != 1 && gameMode != 3 && gameMode != 2) {
			clearedCount = 0;
			clearedAtSweepStart = 0;
			displayProgress = 0;
		}
		if (gameMode == 5) {
			int cappedLevel;

			// Levels above 5 reuse level 5's row of three entries, so level 7 reads vsTable[27]
			// and vsTable[28]. checkTargetReached applies the same cap.
			cappedLevel = levelIndex;
			if (cappedLevel >= 6) {
				cappedLevel = 5;
			}
			opponentPiece.setSpeed(vsTable[13 + cappedLevel * 3], vsTable[12 + cappedLevel * 3]);
			playerPiece.setSpeed(vsTable[13 + cappedLevel * 3], vsTable[12 + cappedLevel * 3]);
			barSlideTimer = 0;
		} else {
			if (gameMode == 4) {
				playerPiece.setSpeed(timeAttackTable[5], timeAttackTable[4]);
			} else {
				if (gameMode == 0) {
					resetBoard();
					loadTileMode();
					barSlideTimer = -21;
				} else {
					clearTarget = getLevelParam(3);
					gaugeFlashThreshold = 90 * clearTarget / 100;
					barSlideTimer = 0;
				}
				playerPiece.setSpeed(getLevelParam(1), getLevelParam(0));
			}
		}
		if (gameMode == 0) {
			startTiming(120, clock);
			setScreen(21);
			helpPage = 0;
		}
	}


	private static void applyLevelSettings() {
		startTiming(themeTable[themeOffset + 5 + ((gameMode == 0 || (gameMode == 5 && mapEntry >= 0)) ? difficulty : 2)], clock);
		if (gameMode == 5) {
			setAiDelays(vsTable[32 + stageIndex * 7], vsTable[33 + stageIndex * 7]);
		} else {
			setAiDelays(0, themeTable[themeOffset + 5 + difficulty] / 280);
		}
		piecesActive = true;
		patternCleared = false;
		if (gameMode == 0) {
			playerPiece.autoMove = opponentPiece.autoMove = getLevelParam(11) == 100;
			lineHeight = 0;
		} else {
			if (gameMode == 5) {
				playerPiece.autoMove = opponentPiece.autoMove = vsTable[35 + stageIndex * 7] == 100;
			} else {
				playerPiece.autoMove = opponentPiece.autoMove = true;
			}
		}
		if (gameMode != 1 && gameMode != 2) {
			clearedCount = 0;
			clearedAtSweepStart = 0;
		}
	}


	private static void finishSweep(int blocks) {
		blockTotal += blocks;
		beatCounter += 1;
		if (bestBlockTotal <= blockTotal) {
			bestBlockTotal = blockTotal;
		}
		if (gameMode == 0) {
			if (clearedCount - clearedAtSweepStart >= 10 && levelIndex > 0 && nextCells[0].type != 9) {
				// the more cleared this level, the more queued cells turn into balls
				if (clearedCount - clearedAtSweepStart < 16) {
					dropCount = 0;
				} else if (clearedCount - clearedAtSweepStart < 22) {
					dropCount = 1;
				} else if (clearedCount - clearedAtSweepStart < 30) {
					dropCount = 2;
				} else {
					dropCount = 3;
				}
				// The loop turns dropCount + 1 queued cells into balls, skipping cells whose flags
				// are already set. For example, 25 clears this level gives dropCount 2 and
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
		advanceThemeGroup();
		if (screen != 21) {
			checkTargetReached();
		}
		if (gameMode == 5) {
			int rTmp;

			// the divider moves toward the side that cleared fewer blocks
			rTmp = dividerColumn;
			if (leftClears > rightClears) {
				dividerColumn += 1;
				if (dividerColumn > 12) {
					dividerColumn = 12;
				}
				markerSlide = (dividerColumn * 7 >> 1) + 2;
				leftGained = true;
				if (leftClears >= 10) {
					dividerFlashFrame = 0;
				}
			} else {
				if (leftClears < rightClears) {
					dividerColumn -= 1;
					if (dividerColumn < 4) {
						dividerColumn = 4;
					}
					markerSlide = ((16 - dividerColumn) * 7 >> 1) + 2;
					leftGained = false;
					if (rightClears >= 10) {
						dividerFlashFrame = 0;
					}
				}
			}
			playerPiece.clampAndMove(0, dividerColumn);
			opponentPiece.clampAndMove(dividerColumn, 16);
			leftClears = 0;
			rightClears = 0;
			if (rTmp != dividerColumn) {
				scheduleAiPlan(true, null);
			}
		}
	}


	private static void advanceThemeGroup() {
		int tempoRow;

		tempoRow = 4 * ((gameMode == 0 || (gameMode == 5 && mapEntry >= 0)) ? difficulty : 2);
		// A beat fires when the move number within the period matches the current beat's entry.
		// themeGroup wraps after themeTable[themeOffset + 2] beats.
		if (((beatCounter - 1) % themeTable[themeOffset + 11 + tempoRow]) == (themeTable[themeOffset + 8 + tempoRow + themeGroup] - 1)) {
			sprites[11 + themeIndex].clearTimers();

			themeGroup += 1;
			if (themeGroup >= themeTable[themeOffset + 2]) {
				themeGroup = 0;
				musicLoopStarted = false;
			}
			if (themeColorCounts[themeIndex] != 0) {
				themeColorIndex = (themeColorIndex + 1) % themeColorCounts[themeIndex];
			}
		}
	}


	private static void checkTargetReached() {
		if (gameMode == 5) {
			int row;

			row = levelIndex;
			if (row >= 6) {
				row = 5;
			}
			if (clearedCount >= vsTable[14 + row * 3]) {
				nextLevel();
			}
			return;
		}
		if (gameMode == 4 || gameMode == 6 || gameMode == 7) {
			return;
		}
		if (clearedCount >= getLevelParam(3)) {

			if (gameMode == 0) {
				// In mode 0 the level is flagged complete only once. The result screen is started
				// later in spawnNextPiece when the next piece spawns.
				if (!levelComplete) {
					barSlideTimer = 1;
					levelComplete = true;
				}
			} else {
				clearedCount -= getLevelParam(3);
				displayProgress = clearedCount;
				if (gameMode == 3) {
					levelIndex += 1;
					levelInStage += 1;
					clearTarget = getLevelParam(3);
					gaugeFlashThreshold = 90 * clearTarget / 100;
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
		
		lastAppearColorBg = timedEntryIndex;
		if (patternFound) {
			for(int i = 0; i < 160; i++) {
				boardCells[i].flags &= ~0x82;
			}
		}

		ALLGoodc = 0;// set when any placement of the pattern matches
		for (int x = 16 - puzzleHeader[9 + lastAppearColorBg * 2] + 1; x >= -1; x--) {
			for (int y = 10 - puzzleHeader[9 + lastAppearColorBg * 2 + 1] + 1; y >= -1; y--) {
				int chosenc = CELL_EMPTY;
				chooseMatch = 1;
				// every cell of the pattern must be filled with one type
				for (int i = puzzleHeader[27 + lastAppearColorBg * 2] - 1; i >= 0; i--) {
					Cell tmp = getCell(x + patternCells[lastAppearColorBg][i * 2], y + patternCells[lastAppearColorBg][i * 2 + 1]);
					if (tmp.type == CELL_EMPTY) {
						chooseMatch = 0;
						break;
					}
					if (chosenc == CELL_EMPTY) {
						chosenc = tmp.type;
					} else if (chosenc != tmp.type) {
						chooseMatch = 0;
						break;
					}
				}
				if (chooseMatch != 0) {
					// no cell of the outline may have that type
					for (int i = puzzleHeader[27 + lastAppearColorBg * 2 + 1] - 1; i >= 0; i--) {
						Cell tmp = getCell(x + patternCells[lastAppearColorBg + 9][i * 2], y + patternCells[lastAppearColorBg + 9][i * 2 + 1]);
						if (chosenc == tmp.type) {
							chooseMatch = 0;
							break;
						}
					}
					if (chooseMatch != 0) {
						for (int i = puzzleHeader[27 + lastAppearColorBg * 2] - 1; i >= 0; i--) {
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


	public static final boolean detonate(int x, int y, boolean atBottom) {

		y += 2;
		if (y < 10) {
			int fromX;
			int toX;
			int points;
			Cell cell;
	
			fromX = x - 1;
			toX = x + 2;
			if (fromX < 0) {
				fromX = 0;
			}
			if (toX >= 16) {
				toX = 15;
			}
			points = 0;
			for (int j = fromX; j <= toX; j++) {
				cell = boardCells[y * 16 + j];
				if (cell.type == CELL_EMPTY) {
					continue;
				}
				points += cellScore;
				if (cell.type >= 3) {
					if (cell.type >= 3 && cell.type <= 6) {
						chainExplode(j, y);
					} else if (cell.type == 7) {
						queueEffect(cell);
					} else if (cell.type == 8) {
						points += bonusScore;
						// The ball stores the running total for this row in labelPoints, including every
						// cell scored before it.
						cell.labelPoints = points;
						cell.setAction(32);
					}
					cell.setAction(1);
				}
				clearedCount += 1;
				clearInProgress = true;
				cell.type = CELL_EMPTY;// mark the cell empty
				cell.flags = 1;
				cell.setAction(7);
			}
			addScore(points);
		}
		// y is restored before the atBottom branch, which uses the original row.
		y -= 2;
		if (atBottom) {
			boardCells[y * 16 + x].setAction(1);
			spawnNextPiece(playerPiece);
			boardDirty = true;
			
			return false;
		}
		return true;
	}


	private static int resolveColumn(int column) {
		int j;
		int k;
		if (!sweepActive) {
			return 0;
		}
		k = 0;
		int bonusFound = 0;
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
			if (tmp.type == CELL_EMPTY) {
				continue;
			}
			if (gameMode == 6 && (tmp.flags & 0x0002) != 0) {
				tmp.flags |= 0x1000;
				patternFound = true;
				chainCells += 1;
				k += 1;
			}
			if ((tmp.flags & 0x0280) != 0) {
				tmp.flags |= 0x1000;
				chainCells += 1;
				k += 1;
				countSideClear(column, j);
				
				// 0x0800 marks the top-left cell of a cleared 2x2 block. Balls among its four
				// cells set the bonus: 1 gives 10, 2 gives 30, 3 gives 60 and 4 gives 100 times
				// bonusMultiplier. With a multiplier of 2 and three balls that is 120.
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
						add = 10 * bonusMultiplier;
					} else {
						if (mul == 2) {
							add = 30 * bonusMultiplier;
						} else {
							if (mul == 3) {
								add = 60 * bonusMultiplier;
							} else {
								if (mul == 4) {
									add = 100 * bonusMultiplier;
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
					// comboBonus grows by cellScore with every block in the sweep, so later blocks
					// in the same chain score more.
					comboBonus += cellScore;
					add += comboBonus;
					addScore(comboBonus);
					tmp.labelPoints += add;
					tmp.flags |= 0x1000;
					tmp.setAction(1);
				} else if ((tmp.flags & 0x0080) != 0) {
					addScore(cellScore);
				}
			}
		}
		if (gameMode == 0) {
			clearedCount += k;
		}
		clearInProgress = k > 0;
		if (k == 0 || column == 15) {
			if (chainCells != 0) {
				chainFinished = true;
				if (patternFound) {
					patternCleared = true;
				} else {
					chainCells = 0;
				}
			}
		}
		if (patternCleared) {
			if (screen == 4) {
				patternCleared = false;
				patternFound = false;
				endGame(true, null);
				chainCells = 0;
			} else {
				if (screen == 21) {
					patternCleared = false;
					activeScript[49] = 0;
					sweepActive = false;
					beatRunning = false;
					activeScript[45] = 16;
					chainCells = 0;
				}
			}
		}
		return bonusFound;
	}


	public static final Cell getCell(int x, int y) {
		if (x >= 0 && x < 16 && y >= 0 && y < 10) {
			return boardCells[y * 16 + x];
		}
		return emptyCell;

	}


	public static final void setCell(int x, int y, Cell source) {

		if (source.type == CELL_EMPTY) {
			return;
		}
		Cell cell = getCell(x, y);
		cell.copyFrom(source);
		cell.setPosition(x * 7, y * 7);
		boardDirty = true;
	}


	public static final void spawnNextPiece(Creature landedPiece) {
		if (landedPiece == opponentPiece) {
			opponentPiece.spawn((dividerColumn + 16) / 2 - 1, opponentCells);
			fillCells(opponentCells, 0);
			dropTimer = 0;
			aiPlanTimer = 0;
		} else {
			playerPiece.spawn(dividerColumn / 2 - 1, nextCells);
			playerPiece.computeColumnRange();
			// shift the queued pieces forward and refill the last one
			for (int i = 0; i < 4; i++) {
				nextCells[i].copyFrom(nextCells[4 + i]);
				nextCells[4 + i].copyFrom(nextCells[8 + i]);
			}
			fillCells(nextCells, 8);
			if (gameMode != 0 && gameMode != 5) {
				previewOffsetX = -18;
				previewOffsetY = 0;
			}
			if (gameMode == 0 && levelComplete) {
				if (screen != 21) {
					sprites[40].clearTimers();
					wipeColumn = -1;
					gaugeProgress = 1;
					piecesActive = false;
					sweepActive = false;
					themeIntroFrame = 0;
					// stars from the seconds taken against three time limits
					int npass = (int) ((levelElapsed - checkpointElapsed) / 1000L);
					int nstar = 1;
					for (int i = 0; i < 3; i++) {
						if (npass <= getLevelParam(16 + i)) {
							nstar = 4 - i;
							break;
						}
					}
					starRating = nstar;
					if (starRating == 4) {
						starBonus = 100 * bonusMultiplier;
					} else {
						if (starRating == 3) {
							starBonus = 50 * bonusMultiplier;
						} else {
							if (starRating == 2) {
								starBonus = 10 * bonusMultiplier;
							} else {
								starBonus = bonusMultiplier;
							}
						}
					}
					addScore(starBonus);
					addScore(bestSweepClears * cellScore);
				}
			}
		}
		// aiPlanTimer accumulated before this spawn is added back after scheduleAiPlan. For the
		// opponent it was just reset to 0.
		int aiHold = aiPlanTimer;
		scheduleAiPlan(false, landedPiece);
		aiPlanTimer += aiHold;
	}


	private static void drawScene(Graphics g) {
		int offsetX;
		int offsetY;
		int singlePreview;
		int clipW;
		int clipH;
		SpriteSheet blocks = sprites[35];
		SpriteSheet effects = sprites[34];
		blocks.drawCellMap(boardCells);
		for (int i = 0; i < 160; i++) {
			if (boardCells[i].state > 0) {
				boardCells[i].update();
			}
		}
		if (screen != 21) {
			if (gameMode == 0) {
				drawClearEffects();
			}
			if (gameMode == 0 || gameMode == 5) {
				singlePreview = 1;
			} else {
				singlePreview = 0;
			}
			if (gameMode == 0) {
				if (previewOffsetX == 0) {
					sprites[22].stepSequence(39, 0, 65, 65, false);
				}
			}
			if (singlePreview != 0) {
				offsetX = 16;
				offsetY = 15;
			} else {
				offsetX = 11;
				offsetY = 10;
			}
			if (singlePreview != 0) {
				clipW = 6;
			} else {
				clipW = 15;
			}
			if (singlePreview != 0) {
				clipH = 0;
			} else {
				clipH = 15;
			}
			SpriteSheet.setClipRect(-8, 3, clipW + 37 + clipH, 32);
			offsetX += previewOffsetX;
			offsetY += previewOffsetY;
			for (int y = (singlePreview != 0) ? 0 : 2; y >= 0; y--) {
				if (singlePreview != 0) {
					if ((nextCells[0].flags & 0x8000) != 0) {
						sprites[35].drawSequence(295, offsetX, offsetY);
					} else {
						for (int j = 0; j < 4; j++) {
							nextCells[j].drawPreview(blocks, offsetX, offsetY);
						}
					}
					if (dropCount >= 0 && !effects.advanceTimed(30, 1, offsetX + nextCells[dropCount].x, offsetY + nextCells[dropCount].y, true)) {
						effects.clearTimers();
						dropCount = -1;
					}
				} else {
					blocks.drawCellGroup(offsetX, offsetY, nextCells, y * 4);
				}
				offsetX += 18;
			}
			if (previewOffsetX != 0) {
				playerPiece.draw(blocks, offsetX, offsetY, 0);
			}
			SpriteSheet.resetClip();
		}
		if (sweepActive) {
			int coord;
			
			coord = getBeatProgress();
			effects.advanceTimed(2, tickDelta, coord + 7, (screen != 21) ? 65 : 86, true);
			if (gameMode == 5) {
				drawDigits(leftClears + rightClears, coord + 4, (screen != 21) ? 38 : 59, 4, 16, effects);
			} else {
				drawDigits((gameMode == 0) ? (clearedCount - clearedAtSweepStart) : sweepBlocks, coord + 4, (screen != 21) ? 38 : 59, 4, 16, effects);
			}
		}
		if (screen != 21) {
			if (piecesActive) {
				playerPiece.drawTrail(effects);
				playerPiece.drawAt(blocks, 1);
				if (cursorEffect > 0) {
					if (cursorEffect == 35 && swapRotation) {
						cursorEffect = 37;
					}
					if (cursorEffect == 37 && !swapRotation) {
						cursorEffect = 35;
					}
					switch (cursorEffect) {
					case 35:
					case 36:
					case 37:
						// these effects are shown only above row 7
						if (playerPiece.row >= 7) {
							break;
						}
					default:
						effects.advanceTimed(cursorEffect, tickDelta, playerPiece.col * 7 + 7, playerPiece.row * 7 + 44, true);
					}
				}
			}
			if (gameMode == 5) {
				opponentPiece.drawTrail(effects);
				opponentPiece.drawAt(blocks, 2);
			}
		}

		if (gameMode < 4 && themeIntroFrame >= 0) {
			blocks = sprites[25 + themeIndex];
			// themeIntroFrame -1 stops the intro animation once its sequence ends.
			if (!blocks.stepSequence(0, themeIntroFrame++, 65, 65, false)) {
				themeIntroFrame = -1;
			}
		}
		if (screen == 21) {
			if (levelIndex == 0 && helpPage == 2 && clearedCount >= getLevelParam(3)) {
				sprites[40].advanceTimed(58, 1, 65, 65, false);
			} else {
				if (levelIndex == 4 && helpPage == 1) {
					drawClearEffects();
				}
			}
			SpriteSheet.resetClip();
		} else {
			sprites[39].selectImage(0);
			if (gameMode == 5) {
				drawVsBar();
				drawLines(String.valueOf(leftClears), -105, 3, 0);
				drawLines(String.valueOf(rightClears), 120, 3, 0);
				SpriteSheet.setClipRect(0, 10, 130, 113);
				sprites[24].stepSequence(3, 0, 7 + dividerColumn * 7, 44, false);
				SpriteSheet.resetClip();
			} else {
				if (gameMode == 4) {
					drawDuration(timeAttackTable[0 + timedEntryIndex] * 1000 - levelElapsed, 110, 18);
					drawNumberProportional(blockTotal, 63, 120, false, 7);
					drawNumberProportional(bestBlockTotal, 117, 120, false, 7);
				} else {
					if (gameMode == 6) {
						drawDuration(puzzleHeader[0 + timedEntryIndex] * 1000 - levelElapsed, 110, 18);
						sprites[39].selectImage(1);
						drawStringById(62 + timedEntryIndex, 5, 118, 0);
						drawStringById(91, 55, 5, 0);
					} else {
						int fontW;

						fontW= 6;
						drawNumber(playerScore, 58, 3, fontW, 7);
						drawNumber(bestScore, 122, 3, fontW, 7);
					}
				}
			}
			sprites[39].selectImage(0);

			if (singleColorFlash > 0 && playerScore > 0) {
				singleColorFlash--;
				drawLines(strings[92] + singleColorBonus + strings[153], 0, 74, 0);
			} else {
				if (allClearFlash > 0 && playerScore > 0) {
					allClearFlash--;
					drawLines(strings[93] + allClearBonus + strings[153], 0, 74, 0);
				}
			}
		}
	}


    private static void drawVsBar() {
        SpriteSheet effects = GameScreen.sprites[34];
        SpriteSheet avatars = GameScreen.sprites[37];
        SpriteSheet.setClipRect(31, 0, 7 + GameScreen.dividerColumn * 7, 130);
        if (GameScreen.dividerFlashFrame >= 0 && GameScreen.leftGained) {
            if (GameScreen.screenFrames % 2 == 0) {
                GameScreen.sprites[24].stepSequence(1, 0, 65, 65, false);
            } else {
                GameScreen.graphics.setColor(15122110);
                GameScreen.graphics.fillRect(31, 184, 7 + GameScreen.dividerColumn * 7 - 31, 7);
            }
        } else {
            GameScreen.sprites[24].stepSequence(1, 0, 65, 65, false);
        }
        SpriteSheet.setClipRect(7 + GameScreen.dividerColumn * 7, 0, 193, 130);
        if (GameScreen.dividerFlashFrame >= 0 && !GameScreen.leftGained) {
            if (GameScreen.screenFrames % 2 == 0) {
                GameScreen.sprites[24].stepSequence(2, 0, 65, 65, false);
            } else {
                GameScreen.graphics.setColor(12570111);
                GameScreen.graphics.fillRect(7 + GameScreen.dividerColumn * 7, 184, 162, 7);
            }
        } else {
            GameScreen.sprites[24].stepSequence(2, 0, 65, 65, false);
        }
        SpriteSheet.resetClip();
        int playerAvatar = GameScreen.avatarIndex * 2;
        int cpuAvatar = vsTable[34 + stageIndex * 7] * 2;
        avatars.advanceTimed(playerAvatar, GameScreen.tickDelta, (7 + GameScreen.dividerColumn * 7 + 31 >> 1) + (GameScreen.leftGained ? GameScreen.markerSlide : 0), 124, true);
        // When both markers share one animation, one tickDelta step is taken back so the shared
        // timer does not advance twice in a frame.
        if (playerAvatar == cpuAvatar) {
            avatars.timers[cpuAvatar] -= GameScreen.tickDelta;
        }
        avatars.advanceTimed(cpuAvatar, GameScreen.tickDelta, (7 + GameScreen.dividerColumn * 7 + 31 + 68 >> 1) - (GameScreen.leftGained ? 0 : GameScreen.markerSlide), 124, true);
        int dividerX = GameScreen.dividerColumn * 7 + 3;
        if (GameScreen.dividerFlashFrame >= 0 && !effects.stepSequence(27, GameScreen.dividerFlashFrame++, dividerX, 121, false) && GameScreen.markerSlide == 0) {
            GameScreen.dividerFlashFrame = -1;
        }
        if (GameScreen.markerSlide != 0) {
            GameScreen.markerSlide -= 6;
            if (GameScreen.markerSlide <= 0) {
                GameScreen.markerSlide = 0;
            }
        }
    }


    private static void queueEffect(Cell cell) {
        GameScreen.effectSlot = (GameScreen.effectSlot + 3) % 36;
        GameScreen.flyingEffects[GameScreen.effectSlot + 0] = 0;
        GameScreen.flyingEffects[GameScreen.effectSlot + 1] = cell.x;
        GameScreen.flyingEffects[GameScreen.effectSlot + 2] = cell.y;
    }


    private static void drawClearEffects() {
        int counterY = 12;
        if (GameScreen.screen == 21) {
            counterY += 72;
        }
        if (getLevelParam(10) == 0) {
            return;
        }
        GameScreen.sprites[22].stepSequence(1, 0, 110, counterY, false);
        if (GameScreen.collectCounterFrame >= 0) {
            if (GameScreen.collectCounterFrame >= 4) {
                GameScreen.collectCounterFrame = 3;
            }
            // Four collected pieces are spent to start the collect animation, but only while
            // nextCells[0] has not yet been set to 9.
            if (GameScreen.collectAnim == 0 && GameScreen.collectedCount >= 4 && GameScreen.nextCells[0].type != 9) {
                GameScreen.collectedCount -= 4;
                GameScreen.collectAnim = 1;
            }
            GameScreen.sprites[35].advanceTimed(302 + GameScreen.collectCounterFrame, 1, 110, counterY, true);
        }
        if (GameScreen.collectAnim > 0) {
            if (GameScreen.screen == 21) {
                GameScreen.collectAnim = 7;
            }
            if (GameScreen.collectAnim++ == 8) {
                GameScreen.collectCounterFrame = GameScreen.collectedCount - 1;
            }
            if (GameScreen.collectAnim >= 8) {
                int iconX = 110 - 85 * (GameScreen.collectAnim - 8) / 12;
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
        // A negative effectSlot means no effect is queued. -3 makes the next queueEffect start again
        // at slot 0.
        if (GameScreen.effectSlot < 0) {
            return;
        }
        for (int slot = 0; slot < 36; slot += 3) {
            if (GameScreen.flyingEffects[slot + 0] >= 0) {
                if (GameScreen.flyingEffects[slot + 0] <= 12) {
                    int startX = 7 + GameScreen.flyingEffects[slot + 1];
                    int x = startX + (118 - startX) * GameScreen.flyingEffects[slot + 0] / 12;
                    int startY = 44 + GameScreen.flyingEffects[slot + 2];
                    int y = startY + (counterY + 8 - startY) * GameScreen.flyingEffects[slot + 0] / 12;
                    GameScreen.sprites[34].stepSequence(31, GameScreen.flyingEffects[slot + 0], x, y, true);
                } else {
                    GameScreen.sprites[35].advanceTimed(302 + (GameScreen.collectCounterFrame + 1 > 3 ? 3 : GameScreen.collectCounterFrame + 1), 1, 110, counterY, false);
                    if (!GameScreen.sprites[34].stepSequence(27, GameScreen.flyingEffects[slot + 0] - 12, 110 + (GameScreen.collectCounterFrame + 1) % 2 * 8,
                            counterY + (GameScreen.collectCounterFrame + 1) / 2 * 8, false)) {
                        GameScreen.collectedCount++;
                        GameScreen.collectCounterFrame++;
                        GameScreen.flyingEffects[slot + 0] = -2;
                        if (GameScreen.effectSlot == slot) {
                            GameScreen.effectSlot = -3;
                        }
                    }
                }
                GameScreen.flyingEffects[slot + 0]++;
            }
        }
    }


    /**
     * aiPlanDelay is the wait before a placement is planned; dropDelay is the wait before dropping
     * starts.
     */
    private static void setAiDelays(int targetValue, int reactionValue) {
        aiPlanDelay = targetValue;
        dropDelay = reactionValue;
    }


    public static final void scheduleAiPlan(boolean planNow, Creature creature) {
        if (!aiEnabled) {
            return;
        }
        if (gameMode == 5 && creature == GameScreen.playerPiece) {
            return;
        }
        // Holding sets the counter to aiPlanDelay, so the next runAi frame plans at once. Releasing
        // restarts the full delay.
        if (planNow) {
            aiPlanTimer = aiPlanDelay;
            return;
        }
        aiPlanTimer = 0;
    }


    private static void runAi() {
        Creature target;
        if (gameMode == 5) {
            target = opponentPiece;
        } else {
            target = GameScreen.playerPiece;
        }
        // aiPlanTimer builds up by tickDelta per frame until it reaches aiPlanDelay, which triggers one
        // plan. The piece only moves once the counter has passed aiPlanDelay.
        if (aiPlanTimer <= aiPlanDelay) {
            aiPlanTimer += tickDelta;
            if (aiPlanTimer >= aiPlanDelay) {
                planPlacement(target);
            }
            return;
        }
        if (!aiMoving) {
            return;
        }
        int targetCol = target.col;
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
            dropTimer += tickDelta;
            if (dropTimer >= dropDelay) {
                if (getSweepColumn() - targetCol > 1 || getSweepColumn() - targetCol < -1) {
                    target.softDrop(true);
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
        int fromCol = gameMode == 5 ? dividerColumn : 0;
        int toCol = COLS - 1;
        if (row >= 0) {
            int right;
            for (right = targetCol; right < COLS && boardCells[right + row * COLS].type == CELL_EMPTY; right++) {
            }
            toCol = right - 1;
            int left;
            for (left = targetCol; left >= fromCol && boardCells[left + row * COLS].type == CELL_EMPTY; left--) {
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
            landingRows[col] = filledRow - 1;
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
                for (int seg = 0; seg < 4; seg++) {
                    int segCol = creature.segments[seg].getCol() + col;
                    candidateSegments[seg * 3 + 0] = segCol;
                    candidateSegments[seg * 3 + 1] = creature.segments[seg].getRow() + creature.row;
                    candidateSegments[seg * 3 + 2] = creature.segments[seg].type;
                    if (segCol < 0 || segCol >= COLS || landingRows[segCol] < 0) {
                        rejected = 1;
                        break;
                    }
                    for (int other = 0; other < seg; other++) {
                        if (candidateSegments[seg * 3 + 1] > candidateSegments[other * 3 + 1]) {
                            int swapCol = candidateSegments[seg * 3 + 0];
                            candidateSegments[seg * 3 + 0] = candidateSegments[other * 3 + 0];
                            candidateSegments[other * 3 + 0] = swapCol;
                            int swapRow = candidateSegments[seg * 3 + 1];
                            candidateSegments[seg * 3 + 1] = candidateSegments[other * 3 + 1];
                            candidateSegments[other * 3 + 1] = swapRow;
                            int swapType = candidateSegments[seg * 3 + 2];
                            candidateSegments[seg * 3 + 2] = candidateSegments[other * 3 + 2];
                            candidateSegments[other * 3 + 2] = swapType;
                        }
                    }
                }
                if (rejected == 0) {
                    for (int seg = 0; seg < 4; seg++) {
                        int segCol = candidateSegments[seg * 3 + 0];
                        int landingRow = landingRows[segCol];
                        candidateSegments[seg * 3 + 1] = landingRow;
                        landingRows[segCol]--;
                        if (landingRow >= 0) {
                            boardCopy[segCol + landingRow * COLS] = candidateSegments[seg * 3 + 2];
                        }
                    }
                    score = scorePlacement(fromCol, toCol);
                    // Undoes the trial drop so every candidate is scored against the same
                    // boardCopy and landingRows.
                    for (int seg = 0; seg < 4; seg++) {
                        int segCol = candidateSegments[seg * 3 + 0];
                        int landingRow = candidateSegments[seg * 3 + 1];
                        landingRows[segCol]++;
                        if (landingRow >= 0) {
                            boardCopy[segCol + landingRow * COLS] = CELL_EMPTY;
                        }
                    }
                }
                int entry = (col * 4 + rotation) * 3;
                candidateScores[entry + 0] = col;
                candidateScores[entry + 1] = rotation;
                candidateScores[entry + 2] = score;
                creature.rotate(false);
            }
        }
        int best = fromCol * 4;
        for (int candidate = fromCol * 4; candidate < (toCol + 1) * 4; candidate++) {
            if (candidateScores[candidate * 3 + 2] >= candidateScores[best * 3 + 2]) {
                best = candidate;
            }
        }
        if (gameMode == 5) {
            short missOdds = vsTable[31 + stageIndex * 7];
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


    private static int scorePlacement(int fromCol, int toCol) {
        int score = 0;
        for (int seg = 0; seg < 4; seg++) {
            int cell;
            if ((cell = candidateSegments[seg * 3 + 0] + candidateSegments[seg * 3 + 1] * 16) >= 0) {
                int sameAbove = (candidateSegments[seg * 3 + 1] > 0 && boardCopy[cell] == boardCopy[cell - 16]) ? 1 : 0;
                int sameLeft = (candidateSegments[seg * 3 + 0] > fromCol && boardCopy[cell] == boardCopy[cell - 1]) ? 1 : 0;
                int sameBelow = (candidateSegments[seg * 3 + 1] < 9 && boardCopy[cell] == boardCopy[cell + 16]) ? 1 : 0;
                int sameRight = (candidateSegments[seg * 3 + 0] < toCol && boardCopy[cell] == boardCopy[cell + 1]) ? 1 : 0;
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
                score += candidateSegments[seg * 3 + 1];
            }
        }
        return score;
    }


    /**
     * Reset beat tracking state and allow input.
     */
    private static void resetBeat() {
        beatRunning = false;
        beatColumn = -1;
        themeIntroFrame = -1;
        beatCounter = 0;
        beatProgress = 0;
        sweepBlocks = 0;
        lastBeatClock = clock;
        sweepWrapped = true;
    }


    private static void startBeat() {
        beatProgress = 0;
        sweepBlocks = 0;
        lastBeatClock = clock;
        beatRunning = true;
    }


    private static int getBeatProgress() {
        return beatProgress >> 8;
    }


    private static int getSweepColumn() {
        return (beatProgress >> 8) / 7;
    }


    private static long getTickPhase() {
        long eighth = beatPeriod / 8L;
        // Returns a digit 0..9: the tenth reached within the current eighth of beatPeriod.
        // beatPeriod must be at least 8, or eighth is zero.
        return (clock - tempoStartTime) * 10L / eighth % 10L;
    }


    private static void startTiming(int bpm, long time) {
        beatPeriod = 960000 / bpm;
        tempoStartTime = time;
        beatCounter = 0;
    }


    private static void updateBeat() {
        if (!beatRunning) {
            return;
        }
        beatProgress = (int) (28672L * (clock - lastBeatClock) / beatPeriod);
        sweepWrapped = false;
        if (beatProgress >> 8 >= 112) {
            if (clearedCount - clearedAtSweepStart >= 10) {
                themeIntroFrame = 0;
            }
            GameScreen.finishSweep(GameScreen.sweepBlocks);
            lastBeatClock += beatPeriod;
            beatProgress = (int) (28672L * (clock - lastBeatClock) / beatPeriod);
            GameScreen.sweepBlocks = 0;
            if (clearedCount - clearedAtSweepStart > bestSweepClears && barSlideTimer == 0) {
                bestSweepClears = clearedCount - clearedAtSweepStart;
            }
            clearedAtSweepStart = clearedCount;
            sweepWrapped = true;
        }
        int sweepColumn = (beatProgress >> 8) / 7 % 16;
        while (sweepColumn != GameScreen.beatColumn) {
            GameScreen.beatColumn = (GameScreen.beatColumn + 1) % 16;
            int columnValue = resolveColumn(GameScreen.beatColumn);
            GameScreen.sweepBlocks += columnValue;
            if (GameScreen.gameMode != 0) {
                GameScreen.clearedCount += columnValue;
            }
        }
    }


    private static void drawLinkMenu() {
        // Draws the download link menu and, when no confirmation is open, a blinking prompt
        sprites[39].selectImage(0);
        if (linkImage == null) {
            linkImage = GameScreen.loadImage(31354, true);
        }
        if (linkIndex < 3 && sprites[36].images[3 + linkIndex] == null) {
            GameScreen.loadSpriteImages(36, 3 + linkIndex);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 130, 130);
        if (linkIndex == 3) {
            graphics.drawImage(linkImage, 65, 3, 17);
        }
        sprites[36].advanceTimed(52 + linkIndex, 1, 65, 65, true);
        sprites[39].selectImage(0);
        drawStringById(165 + linkIndex, 0, linkIndex < 3 ? 100 : 50, 0);
        if (!linkConfirmOpen && (serverUrls[linkIndex] != null) && (serverUrls[linkIndex].length() > 1)) {
            if ((blinkTicks++) % 10 >= 5) {
                graphics.setColor(16711680);
                int offsetY = (linkIndex == 3) ? 33 : 0;
                graphics.fillRect(27, 60 + offsetY, 76, 19);
                drawStringById(linkIndex < 3 ? 171 : 169, 0, 62 + offsetY, 0);
            }
        }
    }


    private static void updateLinkMenu() {
        // Handles navigation in the download link menu and the confirmation before opening a link
        if (linkConfirmOpen) {
            drawFadeBars(50);
            sprites[39].selectImage(1);
            drawStringById(170, 0, 50, 0);
            drawSoftKeys(8, 7, 81);
            if (isKeyPressed(327712)) {
                linkConfirmOpen = false;
                linkImage = null;
                GameScreen.stopMusic();
                Thread.yield();
                GameScreen.closePlayer();
                setScreen(6);
                try {
                    LuminesMIDlet.instance.platformRequest(serverUrls[linkIndex]);
                } catch (Exception ex) {
                    // do nothing
                }
            } else if (isKeyPressed(KEY_SOFT1)) {
                linkConfirmOpen = false;
            }
            return;
        }
        if (isKeyPressed(4112)) {
            // Navigate up
            if (linkIndex < 3) {
                sprites[36].setImage(3 + linkIndex, null);
            }
            linkIndex = (linkIndex + 4 - 1) % 4;

        } else if (isKeyPressed(0x2040)) {

            // Navigate down
            if (linkIndex < 3) {
                sprites[36].setImage(3 + linkIndex, null);
            }
            linkIndex = (linkIndex + 1) % 4;
        } else if (isKeyPressed(KEY_SOFT2)) {
            if (linkIndex < 3) {
                sprites[36].setImage(3 + linkIndex, null);
            }
            menuPage = 10;
            GameScreen.menuCursors[10] = 0;
            GameScreen.setScreen(2);
        }
        drawLinkMenu();
        if (isKeyPressed(196640) && (serverUrls[linkIndex] != null) && (GameScreen.serverUrls[linkIndex].length() > 1)) {
            linkImage = null;
            GameScreen.linkConfirmOpen = true;
        }
        sprites[36].stepSequence(56, 0, 65, 65, true);
        if (serverUrls[linkIndex] != null && (serverUrls[linkIndex].length() > 1)) {
            sprites[36].stepSequence(57, 0, 65, 65, true);
        }
    }


    /*********************************
     * Start, frame loop and screen dispatch
     **********************************/
    public GameScreen() {
        setFullScreenMode(true);
        nameBuffer = new StringBuffer();
        loadStrings();
        sprites = new SpriteSheet[41];
        try {
            DataInputStream stream = new DataInputStream(String.class.getResourceAsStream("/sprite.bin"));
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
        dividerColumn = COLS;
        if (syncSaveStore(false)) {
            playerName = getSaveString(0);
            swapRotation = getSaveByte(6) > 0;
            extrasVisited = getSaveByte(7) > 0;
            musicVolume = appliedVolume = getSaveByte(8);
            avatarIndex = getSaveByte(9);
            avatarsUnlocked = getSaveByte(10);
            helpDeclineCount = getSaveByte(11);
            difficulty = getSaveByte(12);
            themesUnlocked = getSaveByte(131);
            puzzlesUnlocked = getSaveByte(132);
            clearBackground = getSaveByte(307) != 0;
            loadScoreValues(difficulty);
            nameBuffer = new StringBuffer(playerName);
            setScreen(2);
        } else {
            // First run: the defaults, then the player's name and avatar before the menu.
            eraseSaveData();
            firstRunSetup = true;
            nameBuffer = new StringBuffer(playerName);
            startNameEntry();
            setScreen(13);
        }
        themeMusicId = themeTable[4];
        initSound();
    }


    public final void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            frameStartTime = now;
            // The frame delta drives the falling pieces; the game clock stands still while the
            // game is suspended, so the beat and the play time do not run on in the pause menu.
            frameDelta = now - last;
            last = now;
            if (!gameSuspended) {
                clock += frameDelta;
            }
            if (!paused) {
                if (resumeDelay > 0) {
                    --resumeDelay;
                } else {
                    if (musicResumeState == 2) {
                        musicResumeState = 0;
                        resumeMusic();
                    }
                    updateKeys();
                    ++screenFrames;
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
                runGameplay();
                break;
            case 6:
                g.setColor(0);
                g.fillRect(0, 0, 130, 130);
                if (running) {
                    LuminesMIDlet.instance.destroyApp(true);
                }
                break;
            case 9:
                runResultScreen();
                break;
            case 11:
                runRoundIntro();
                break;
            case 12:
                runRecordsScreen();
                break;
            case 13:
                drawNameEntry();
                break;
            case 14:
                runAvatarSelect();
                break;
            case 16:
                // The text starts below the view: help is then held at the top, where down and up
                // scroll it while held; the about text rolls up through the view on its own.
                if (screenFrames == 1) {
                    scrollTextY = 113;
                }
                drawTextPage(scrollTextId == 106 ? 1 : isKeyHeld(33024) ? 2 : isKeyHeld(16388) ? -2 : 0);
                if (isKeyPressed(KEY_SOFT1)) {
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
                    if (getLevelParam(2) == 1) {
                        nextScreen = 20;
                        setScreen(17);
                    } else {
                        nextLevel();
                    }
                }
                break;
            case 26:
            case 28:
            case 29:
                drawEnding();
                break;
            case 20:
                runChallengeMap();
                break;
            case 21:
                runLevelBriefing();
                break;
            case 23:
                updateLinkMenu();
                break;
            case 24:
                runTipsPrompt();
                break;
            case 25:
                runStageSelect();
                break;
            case 27:
                runNewStagesScreen();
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
                aiEnabled = false;
                dividerColumn = 16;
                gameMode = 0;
                nextScreen = 20;
            }
            setScreen(17);
        }
    }


    public static final void setScreen(int newScreen) {
        screen = newScreen;
        screenFrames = 0;
        // Screens 3 and 7 run the loader from its first step.
        if (newScreen == 3 || newScreen == 7) {
            loadStep = 0;
        }
        // Screen 3 loads a new game: its score and progress start again, and the loader's last
        // step sets up a new round (initRound) instead of going on to the next turn. The stage
        // count starts at 0 too, so the first stage loads its images and VS meets the first CPU.
        if (newScreen == 3) {
            initStage();
            stageIndex = 0;
            roundResetStep = 2;
        }
    }


    /** The soft-key labels: string ids, -1 for none, left and right at y. */
    private static void drawSoftKeys(int left, int right, int y) {
        drawStringById(left, 2, y, 0);
        drawStringById(right, -2, y, 0);
    }


    /** The score and progress of a new game or a restarted stage. */
    private static void initStage() {
        playerScore = 0;
        blockTotal = 0;
        clearedCount = 0;
        levelIndex = -1;
    }


    /** Sound turned on: a Player for the stage's music is made ready if none is. */
    private static void initSound() {
        if (player == null) {
            loadMusic(themeMusicId);
        }
    }


    /** Leaving a game for the menu: what the game changed and did not store is read back. */
    private static void reloadSaveData() {
        syncSaveStore(false);
    }


    private static void setIntroDone(boolean redraw) {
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
     * Reads /data.bin (written by tools/make-resources.py), big-endian: short themeCount, short
     * modeLevelRows; modeLevelParams, scoringTable, levelParams, themeTable, vsTableEasy,
     * vsTableNormal, vsTableHard, vsTableVsCpu, timeAttackTable, themeColorCounts, pageTextIds as
     * "short n, n shorts"; themeColors as "short rows" then rows of shorts; puzzleHeader as
     * "short n, n bytes"; levelBoards, patternCells, pageScripts as "short rows" then rows of bytes.
     */
    static void loadTables() throws Exception {
        DataInputStream in = new DataInputStream(String.class.getResourceAsStream("/data.bin"));
        themeCount = in.readShort();
        modeLevelRows = in.readShort();
        modeLevelParams = readShortTable(in);
        scoringTable = readShortTable(in);
        levelParams = readShortTable(in);
        themeTable = readShortTable(in);
        vsTableEasy = readShortTable(in);
        vsTableNormal = readShortTable(in);
        vsTableHard = readShortTable(in);
        vsTableVsCpu = readShortTable(in);
        timeAttackTable = readShortTable(in);
        themeColorCounts = readShortTable(in);
        pageTextIds = readShortTable(in);
        themeColors = new short[in.readShort()][];
        for (int i = 0; i < themeColors.length; i++) {
            themeColors[i] = readShortTable(in);
        }
        puzzleHeader = readByteTable(in);
        levelBoards = readByteRows(in);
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
