import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas: the 16x10 board, falling pieces, matching and scoring.
 */
public final class GameScreen extends Canvas implements Runnable {
   public static boolean running = true;
   public static boolean paused = false;

   //==========================================================================
   // Game Constants
   //==========================================================================
   private static final int COLS = 16;
   private static final int ROWS = 10;
   private static final int CELL_COUNT = COLS * ROWS;
   private static final int TILE_SIZE = 7;

   // Cell type of a cleared slot
   private static final int CELL_EMPTY = 10;

   //==========================================================================
   // Graphics & State
   //==========================================================================
   private static boolean initialized = false;

   /** Current time, in milliseconds. */
   private static long clock = 0;
   public static Graphics graphics = null;
   public static long elapsedTime = 0;
   public static int screen = 0;
   public static int animFrame2 = 0;
   public static boolean introDone = false;
   public static boolean busy;
   private static int difficulty = 0;

   private static short frameTable[];
   private static short cellFlags[];
   private static short blockY2[];
   private static short blockRot[];
   private static short blockLen[];
   private static byte[][] bitmapData = new byte[20][];
   private static byte levelData[];
   private static short callHandlers[] = new short[66];

   public static Sprite[] sprites;
   public static Image[] images;

   public static int linesCleared = 0;
   public static int blockOffset;
   public static int bonusIndex;
   public static int gameState = 0;

   //==========================================================================
   // Fields
   //==========================================================================
   private static int anim1;
   private static int flashTimer = 0;
   private static boolean introPlaying = false;
   private static boolean gameOver = false;
   private static boolean inputLocked2 = false;

   private static int pieceMode = 2;
   private static int bonusCount = 0;

   // Input handling
   private static int inputHoldTicks = 0;

   // Text
   private static StringBuffer textBuffer;

   // Timing
   private static long levelElapsed = 0;
   private static long checkpointElapsed = 0;
   private static long lastInputTime = 0;

   private static long currentTick = 0;
   private static long introTime = 0;

   public static int scrollY = 0;

   private static int baseCost = 0;
   private static int costLimit = 0;
   private static int bestLines = 0;

   // Position/state variables
   private static int baseX;
   private static int baseY;
   private static int colIndex;
   private static long lockTime;
   private static int displayProgress;
   private static boolean animating2;
   private static int anchorY;

   private static int digitBuffer = 0;

   private static int animSpeed = 0;
   private static int flashStep = 0;

   private static int dropSpeedSetting = 2;

   // Game flags
   private static boolean boardDirty;
   private static boolean rightHeld;
   private static boolean suspended;
   private static boolean boardVisible;
   private static boolean chainActive;
   private static boolean bonusActive;

   private static int bestScore;
   private static int bestLines2;

   public static int currentRow;
   public static int mapPos;
   private static int coins;
   private static int bestCoins;
   private static int columnIndex;
   private static int comboBonus;
   private static int blockX;
   private static int holdX;
   private static int nextX;
   private static int savedBest;
   private static int frames;
   private static int dropCount;
   private static int bonusCell;
   private static int garbageCount;
   private static int garbageRow;
   public static Creature leftPanel = new Creature();

   // Board cells - grid for all cell information
   private static Creature opponentPiece = new Creature();
   private static Cell[] buttons = new Cell[12];
   private static Cell[] nextCells = new Cell[4];
   private static Cell[] boardCells;

   private static int bonusCounter = 0;
   private static int lineBonusCounter = 0;
   private static int flashColor = 0;
   private static int blinkTimer = 0;
   private static int overlayMode = 0;

   private static int cellScore = 0;
   private static int bonusScore = 0;
   private static int dragStartX = 0;
   private static int completeBonus = 0;
   /** State of the pseudo-random generator. */
   private static int dragStyle = 0;
   private static int comboFlash = 0;
   private static int dragY = 0;

   // Direction constants for board traversal
   static final int[] directionDeltas = {
      -1, -1, -1, 0, -1, 1,
      0, -1, 0, 1,
      1, -1, 1, 0, 1, 1
   };

   private static int hitCount = 0;
   private static int bottomHits = 0;

   static int animIndex = 0;
   private static int cursorX = 0;
   private static int lineCounter = 0;
   private static int cursorY = 0;

   private static int[] bitmapPalette = new int[36];

   private static boolean inputLocked = false;
   private static boolean aiMoving = false;
   private static boolean aiDropping = false;
   private static int aiTimer = 0;
   private static int aiCounter = 0;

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
            buttons[i] = new Cell();
         }

         for (int i = 0; i < 4; i++) {
            nextCells[i] = new Cell();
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
         fillCells(nextCells, 0);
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
      bonusActive = false;
      aiMoving = false;
      aiDropping = false;
      aiTimer = 0;
      aiCounter = 0;
      garbageCount = 0;
      garbageRow = 0;

      fillCells(leftPanel.segments, 0);
      // buttons holds three four-cell pieces, starting at 0, 4 and 8, each filled from the
      // generator in turn.
      fillCells(buttons, 0);
      fillCells(buttons, 4);
      fillCells(buttons, 8);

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
      suspended = false;
      clearKeys();
   }

   public static final void ensureStarted() {
      if (!suspended) {
         pauseMusic();
         suspended = true;
         scrollY = 0;
      }
   }

   private static void requestRestart() {
      initialized = true;
      suspended = false;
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
         if ((pieceMode & 1) != 0) {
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
            // does not score it a second time.
            if ((neighborCell = getCell(col + dir[i * 2], row + dir[i * 2 + 1])).type >= 3 && neighborCell.type <= 6) {
               if ((neighborCell.flags & 0x2000) == 0) {
                  chainExplode(col + dir[i * 2], row + dir[i * 2 + 1]);
               }
            }

            if (neighborCell.type < CELL_EMPTY) {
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
            if (neighborCell.type < CELL_EMPTY && i != col) {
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

            if (neighborCell.type < CELL_EMPTY && i != row) {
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

}
