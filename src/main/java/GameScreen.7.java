import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
	public static boolean running = true;
	public static boolean paused = false;
	public static long frameTime = 0L;
	private static long timerBase;
	public static long lastFrameTime;
	public static Graphics screenGraphics;
	public static int currentScreen = 0;
	private static int previousScreen;
	public static int pendingScreen;
	public static boolean repaintNeeded = false;
	private static int difficulty;
	private static short[] levelTable;
	private static short[] modeTable;
	private static short[] timingTable;
	private static short[] stageTable;
	private static short[] blockRot;
	private static short[] challengeTable;
	private static short[] loopLengths;
	private static byte[][] shapeData = new byte[20][];
	private static byte[] patternInfo;
	private static byte[][] patternCells;
	private static short[] extraTable = new short[66];
	public static SpriteSheet[] sprites;
	public static Image[] images;
	public static int themeIndex;
	public static int timingOffset;
	public static int displayScore;
	public static int stageIndex;
	public static int levelSelection;
	public static int totalLevels;
	private static int tutorialStep;
	private static byte[] tutorialData;
	private static int menuState = 0;
	private static int previousMenuState;
	private static int[] menuCursors = new int[11];
	public static int gameMode;
	private static int patternIndex;
	private static boolean loaded;
	private static int speedLevel = 2;
	private static long currentTime;
	private static long levelStartTime;
	public static int animFrame;
	private static int baseCost;
	private static int costLimit;
	private static int bonusCount;
	private static int clearedAtLevelStart;
	private static int beatIndex;
	private static int clearedCount;
	private static boolean blocksRemoved = false;
	private static int carryOver;
	private static int tipIndex;
	private static int panelWidth = 106;
	private static int panelHeight;
	private static int scrollX = 0;
	private static int scrollY = 0;
	private static boolean beatActive;
	private static String[] texts;
	private static boolean boardChanged;
	private static boolean chainFinished;
	private static boolean patternFound;
	private static boolean patternCleared;
	private static boolean pieceVisible;
	private static boolean sweepActive;
	private static boolean levelComplete;
	private static boolean reverseRotation;
	private static int highScore;
	private static int bestTotal;
	public static int level;
	private static int score;
	private static int chainTotal;
	private static int dividerColumn;
	private static int comboScore;
	private static int timeBonus;
	private static int starRating;
	private static int sweepCount;
	private static int ballIndex;
	private static int dividerX;
	private static boolean leftWinning;
	private static int advantageTimer;
	private static int previewOffsetX;
	private static int previewOffsetY;
	public static Creature player = new Creature();
	private static Creature opponent = new Creature();
	private static Cell[] nextCells = new Cell[12];
	private static Cell[] opponentCells = new Cell[4];
	private static Cell emptyCell = new Cell(11);
	private static Cell[] board;
	private static int levelState;
	private static int resultState;
	public static int cursorEffect;
	private static int cellScore;
	private static int bonusScore;
	private static int primaryMessageValue;
	private static int secondaryMessageValue;
	private static int scoreMultiplier;
	private static int secondaryMessageTimer = 0;
	private static int primaryMessageTimer = 0;
	private static int leftClears;
	private static int rightClears;
	static int loopPosition = 0;
	private static int hintTimer;
	private static boolean inputLocked;
	private static int opponentHold;
	private static int holdTime;
	private static int introFrame;
	private static int chainLength;
	private static int moveCount;
	private static boolean tutorialSweep;

	// returns the one type shared by every filled cell: 10 if the board is empty, 11 if types are mixed
	private static int commonTileType() {
		int firstExceptionTile = 10;
		for (int i = 159; i >= 0; i--) {
			if (board[i].type != 10) {
				if (firstExceptionTile == 10) {
					firstExceptionTile = board[i].type;
				} else if (firstExceptionTile != board[i].type) {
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
			previousMenuState = menuState;
			menuState = 3;
			menuCursors[menuState] = 0;
			previousScreen = currentScreen;
			setScreen(5);
		}
		if (updateMenuCursor()) {
			if (gameMode == 5) {
				changeState(true, opponent);
			} else {
				if (gameMode == 6) {
					changeState(true, null);
				} else {
					clearedCount += getCellValue(3);
					clearedAtLevelStart = clearedCount;
					checkTurnEnd();
				}
			}
		}
		// A locked input still lets play continue in mode 5.
		if (inputLocked && gameMode != 5) {
			return;
		}
		// A drop returns at once, so moving or rotating is not also handled in the same frame.
		if (isKeyHeld(33024)) {
			dropResult = player.countDrop(isKeyPressed(33024));
			addScore(dropResult);
			return;
		}

		if (isKeyHeld(4242)) {
			// The first press moves one column, while holding moves by two-unit steps.
			if (isKeyPressed(4242)) {
				player.moveLeft();
			} else {
				player.moveSteps(-2, 0);
			}
			return;
		}

		if (isKeyHeld(8776)) {
			if (isKeyPressed(8776)) {
				player.moveRight();
			} else {
				player.moveSteps(2, 0);
			}
			return;
		}
		if (isKeyPressed(65568)) {
			Cell tmp;
			
			tmp = player.segments[0];
			// Rotation is skipped while the first segment carries flag 0x8000. reverseRotation
			// swaps the two rotate keys.
			if ((tmp.flags & 32768) == 0) {
				player.rotate(!reverseRotation);
				player.computeColumnRange();
			}
		} else {
			if (isKeyPressed(16388)) {
				Cell tmp;
				
				tmp = player.segments[0];
				if ((tmp.flags & 32768) == 0) {
					player.rotate(reverseRotation);
					player.computeColumnRange();
				}
			}
		}
	}

	private static void setSpeedFromLevel() {
		speedLevel = getCellValue(5);
	}

	private static void advanceTurn() {
		level += 1;
		totalLevels += 1;
		// Modes 1, 2 and 3 keep their cleared count across turns. Every other mode starts each
		// turn from zero.
		if (gameMode == 1 || gameMode == 3 || gameMode == 2) {
		} else {
			clearedCount = 0;
			clearedAtLevelStart = 0;
			carryOver = 0;
		}
		if (gameMode == 5) {
			int cappedLevel;

			// Levels above 5 reuse level 5's row of three entries, so level 7 reads blockRot[27]
			// and blockRot[28]. checkTurnEnd applies the same cap.
			cappedLevel = level;
			if (cappedLevel >= 6) {
				cappedLevel = 5;
			}
			opponent.setSpeed(blockRot[13 + cappedLevel * 3], blockRot[12 + cappedLevel * 3]);
			player.setSpeed(blockRot[13 + cappedLevel * 3], blockRot[12 + cappedLevel * 3]);
			levelState = 0;
		} else {
			if (gameMode == 4) {
				player.setSpeed(challengeTable[5], challengeTable[4]);
			} else {
				if (gameMode == 0) {
					resetBoard();
					setSpeedFromLevel();
					levelState = -21;
				} else {
					baseCost = getCellValue(3);
					// Integer 90 percent, so a base of 250 gives 225.
					costLimit = 90 * baseCost / 100;
					levelState = 0;
				}
				player.setSpeed(getCellValue(1), getCellValue(0));
			}
		}
		if (gameMode == 0) {
			startTiming(120, timerBase);
			setScreen(21);
			tutorialStep = 0;
		}
	}

	private static void applyLevelSettings() {
		int r;

		// Difficulty picks the timing entry only in mode 0 or in mode 5 with a chosen level.
		// Otherwise entry 2 is used.
		startTiming(timingTable[timingOffset + 5 + ((gameMode == 0 || (gameMode == 5 && levelSelection >= 0)) ? difficulty : 2)], timerBase);
		if (gameMode == 5) {
			setTimings(blockRot[32 + stageIndex * 7], blockRot[33 + stageIndex * 7]);
		} else {
			setTimings(0, timingTable[timingOffset + 5 + difficulty] / 280);
		}
		pieceVisible = true;
		patternCleared = false;
		if (gameMode == 0) {
			r = getCellValue(11);
			player.autoMove = opponent.autoMove = (r == 100);
			hintTimer = 0;
		} else {
			if (gameMode == 5) {
				r = blockRot[35 + stageIndex * 7];
				player.autoMove = opponent.autoMove = r == 100;
			} else {
				player.autoMove = opponent.autoMove = true;
			}
		}
		if (gameMode == 1 || gameMode == 2) {

		} else {
			clearedCount = 0;
			clearedAtLevelStart = 0;
		}
	}

	private static void addScore2(int param) {
		chainTotal += param;
		moveCount += 1;
		if (bestTotal <= chainTotal) {
			bestTotal = chainTotal;
		}
		if (gameMode == 0) {
			if (clearedCount - clearedAtLevelStart >= 10 && level > 0 && nextCells[0].type != 9) {
				// the more cleared this level, the more queued cells turn into balls
				if (clearedCount - clearedAtLevelStart < 16) {
					ballIndex = 0;
				} else if (clearedCount - clearedAtLevelStart < 22) {
					ballIndex = 1;
				} else if (clearedCount - clearedAtLevelStart < 30) {
					ballIndex = 2;
				} else {
					ballIndex = 3;
				}
				// The loop turns ballIndex + 1 queued cells into balls, skipping cells whose flags
				// are already set. For example, 25 clears this level gives ballIndex 2 and
				// converts three cells.
				for (int j = 0; j < 12 && ballIndex >= 0; j++) {
					if (nextCells[j].flags == 0) {
						nextCells[j].type = 8;
						nextCells[j].flags = 32;
						ballIndex -= 1;
					}
				}
			}
		}
		animateFrame();
		if (currentScreen != 21) {
			checkTurnEnd();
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
				dividerX = (dividerColumn * 7 >> 1) + 2;
				leftWinning = true;
				if (leftClears >= 10) {
					advantageTimer = 0;
				}
			} else {
				if (leftClears < rightClears) {
					dividerColumn -= 1;
					if (dividerColumn < 4) {
						dividerColumn = 4;
					}
					dividerX = ((16 - dividerColumn) * 7 >> 1) + 2;
					leftWinning = false;
					if (rightClears >= 10) {
						advantageTimer = 0;
					}
				}
			}
			player.clampAndMove(0, dividerColumn);
			opponent.clampAndMove(dividerColumn, 16);
			leftClears = 0;
			rightClears = 0;
			if (rTmp != dividerColumn) {
				updateAiHold(true, null);
			}
		}
	}

	private static void animateFrame() {
		int j1;

		// Per-difficulty timing (4 entries each) is used only in mode 0 or in mode 5 with a level
		// selected. Otherwise difficulty 2 is assumed, matching applyLevelSettings.
		j1 = 4 * ((gameMode == 0 || (gameMode == 5 && levelSelection >= 0)) ? difficulty : 2);
		// A beat fires when the move number within the period matches the current beat's entry.
		// beatIndex wraps after timingTable[timingOffset + 2] beats.
		if (((moveCount - 1) % timingTable[timingOffset + 11 + j1]) == (timingTable[timingOffset + 8 + j1 + beatIndex] - 1)) {
			sprites[11 + themeIndex].clearTimers();

			beatIndex += 1;
			if (beatIndex >= timingTable[timingOffset + 2]) {
				beatIndex = 0;
				beatActive = false;
			}
			// A loop length of 0 is skipped here, since % 0 would throw ArithmeticException.
			if (loopLengths[themeIndex] != 0) {
				loopPosition = (loopPosition + 1) % loopLengths[themeIndex];
			}
		}
	}

	private static void checkTurnEnd() {
		if (gameMode == 5) {
			int tmp;

			tmp = level;
			if (tmp >= 6) {
				tmp = 5;
			}
			if (clearedCount >= blockRot[14 + tmp * 3]) {
				advanceTurn();
			}
			return;
		}
		// These modes never end a turn by clearing blocks.
		if (gameMode == 4 || gameMode == 6 || gameMode == 7) {
			return;
		}
		if (clearedCount >= getCellValue(3)) {

			if (gameMode == 0) {
				// In mode 0 the level is flagged complete only once. The result screen is started
				// later in layoutBoard when the next piece spawns.
				if (!levelComplete) {
					levelState = 1;
					levelComplete = true;
				}
			} else {
				// The surplus carries into the next stage. A target of 20 with 23 cleared leaves
				// 3.
				clearedCount -= getCellValue(3);
				carryOver = clearedCount;
				if (gameMode == 3) {
					level += 1;
					totalLevels += 1;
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
		
		lastAppearColorBg = patternIndex;
		// Old marks (0x82) are cleared only while a pattern is already found. This method can
		// clear patternFound but never sets it.
		if (patternFound) {
			for(int i = 0; i < 160; i++) {
				board[i].flags &= ~0x82;
			}
		}

		ALLGoodc = 0;// set when any placement of the pattern matches
		// Placements run from one column past the right edge down to x = -1, and likewise for
		// rows, so a pattern may hang one cell off any side. Its off-board cells then read
		// emptyCell.
		for (int x = 16 - patternInfo[9 + lastAppearColorBg * 2] + 1; x >= -1; x--) {
			for (int y = 10 - patternInfo[9 + lastAppearColorBg * 2 + 1] + 1; y >= -1; y--) {
				int chosenc = 10;
				chooseMatch = 1;
				// every cell of the pattern must be filled with one type
				for (int i = patternInfo[27 + lastAppearColorBg * 2] - 1; i >= 0; i--) {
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
					for (int i = patternInfo[27 + lastAppearColorBg * 2 + 1] - 1; i >= 0; i--) {
						Cell tmp = getCell(x + patternCells[lastAppearColorBg + 9][i * 2], y + patternCells[lastAppearColorBg + 9][i * 2 + 1]);
						if (chosenc == tmp.type) {
							chooseMatch = 0;
							break;
						}
					}
					if (chooseMatch != 0) {
						for (int i = patternInfo[27 + lastAppearColorBg * 2] - 1; i >= 0; i--) {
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
				cell = board[y * 16 + j];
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
				clearedCount += 1;
				blocksRemoved = true;
				cell.type = 10;// mark the cell empty
				cell.flags = 1;
				cell.setAction(7);
			}
			addScore(nUlti);
		}
		// y is restored before the ignorechain branch, which uses the original row.
		y -= 2;
		if (ignorechain) {
			board[y * 16 + x].setAction(1);
			layoutBoard(player);
			boardChanged = true;
			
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
		// Special cells are triggered in a first pass, so any cells they mark are already flagged
		// when the second pass scores.
		for (j = 0; j < 10; j++) {
			Cell tmp = board[j * 16 + column];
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
			Cell tmp = board[j * 16 + column];
			if (tmp.type == 10) {
				continue;
			}
			if (gameMode == 6 && (tmp.flags & 0x0002) != 0) {
				tmp.flags |= 0x1000;
				patternFound = true;
				sweepCount += 1;
				k += 1;
			}
			if ((tmp.flags & 0x0280) != 0) {
				tmp.flags |= 0x1000;
				sweepCount += 1;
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
						add = 10 * scoreMultiplier;
					} else {
						if (mul == 2) {
							add = 30 * scoreMultiplier;
						} else {
							if (mul == 3) {
								add = 60 * scoreMultiplier;
							} else {
								if (mul == 4) {
									add = 100 * scoreMultiplier;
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
					comboScore += cellScore;
					add += comboScore;
					addScore(comboScore);
					tmp.frame += add;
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
		blocksRemoved = k > 0;
		// The chain ends when a column yields nothing or at the last column. Without a pattern the
		// sweep count is reset.
		if (k == 0 || column == 15) {
			if (sweepCount != 0) {
				chainFinished = true;
				if (patternFound) {
					patternCleared = true;
				} else {
					sweepCount = 0;
				}
			}
		}
		if (patternCleared) {
			if (currentScreen == 4) {
				patternCleared = false;
				patternFound = false;
				changeState(true, null);
				sweepCount = 0;
			} else {
				if (currentScreen == 21) {
					patternCleared = false;
					tutorialData[49] = 0;
					sweepActive = false;
					tutorialSweep = false;
					tutorialData[45] = 16;
					sweepCount = 0;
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
			return board[y * 16 + x];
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
		boardChanged = true;
	}

	public static final void layoutBoard(Creature pair) {
		if (pair == opponent) {
			opponent.spawn((dividerColumn + 16) / 2 - 1, opponentCells);
			fillNextPiece(opponentCells, 0);
			opponentHold = 0;
			holdTime = 0;
		} else {
			// The player spawns at the middle of the left part and the opponent at the middle of
			// the right. With the divider at 8, these are columns 3 and 11.
			player.spawn(dividerColumn / 2 - 1, nextCells);
			player.computeColumnRange();
			// shift the queued pieces forward and refill the last one
			for (int i = 0; i < 4; i++) {
				nextCells[i].copyFrom(nextCells[4 + i]);
				nextCells[4 + i].copyFrom(nextCells[8 + i]);
			}
			fillNextPiece(nextCells, 8);
			if (gameMode != 0 && gameMode != 5) {
				previewOffsetX = -18;
				previewOffsetY = 0;
			}
			if (gameMode == 0 && levelComplete) {
				if (currentScreen != 21) {
					sprites[40].clearTimers();
					tipIndex = -1;
					resultState = 1;
					pieceVisible = false;
					sweepActive = false;
					introFrame = 0;
					// stars from the seconds taken against three time limits
					int npass = (int) ((currentTime - levelStartTime) / 1000L);
					int nstar = 1;
					for (int i = 0; i < 3; i++) {
						if (npass <= getCellValue(16 + i)) {
							nstar = 4 - i;
							break;
						}
					}
					starRating = nstar;
					if (starRating == 4) {
						timeBonus = 100 * scoreMultiplier;
					} else {
						if (starRating == 3) {
							timeBonus = 50 * scoreMultiplier;
						} else {
							if (starRating == 2) {
								timeBonus = 10 * scoreMultiplier;
							} else {
								timeBonus = scoreMultiplier;
							}
						}
					}
					addScore(timeBonus);
					addScore(bonusCount * cellScore);
				}
			}
		}
		// holdTime accumulated before this spawn is added back after updateAiHold. For the
		// opponent it was just reset to 0.
		int aiHold = holdTime;
		updateAiHold(false, pair);
		holdTime += aiHold;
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
		sprite.drawCellMap(board);
		for (int i = 0; i < 160; i++) {
			// Cells are updated after the map is drawn, so changes show on the next frame.
			if (board[i].state > 0) {
				board[i].update();
			}
		}
		if (currentScreen != 21) {
			if (gameMode == 0) {
				drawClearEffects();
			}
			if (gameMode == 0 || gameMode == 5) {
				onP1 = 1;
			} else {
				onP1 = 0;
			}
			if (gameMode == 0) {
				if (previewOffsetX == 0) {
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
			offsetX += previewOffsetX;
			offsetY += previewOffsetY;
			for (int y = (onP1 != 0) ? 0 : 2; y >= 0; y--) {
				if (onP1 != 0) {
					if ((nextCells[0].flags & 0x8000) != 0) {
						sprites[35].drawSequence(295, offsetX, offsetY);
					} else {
						for (int j = 0; j < 4; j++) {
							nextCells[j].drawPreview(sprite, offsetX, offsetY);
						}
					}
					if (ballIndex >= 0 && !sprite2.advanceTimed(30, 1, offsetX + nextCells[ballIndex].x, offsetY + nextCells[ballIndex].y, true)) {
						sprite2.clearTimers();
						ballIndex = -1;
					}
				} else {
					sprite.drawCellGroup(offsetX, offsetY, nextCells, y * 4);
				}
				offsetX += 18;
				offsetY += 0;
			}
			if (previewOffsetX != 0) {
				player.draw(sprite, offsetX, offsetY, 0);
			}
			SpriteSheet.resetClip();
		}
		if (sweepActive) {
			int coord;
			
			coord = getBeatProgress();
			sprite2.advanceTimed(2, animFrame, coord + 7, (currentScreen != 21) ? 65 : 86, true);
			if (gameMode == 5) {
				drawDigits(leftClears + rightClears, coord + 4, (currentScreen != 21) ? 38 : 59, 4, 16, sprite2);
			} else {
				drawDigits((gameMode == 0) ? (clearedCount - clearedAtLevelStart) : chainLength, coord + 4, (currentScreen != 21) ? 38 : 59, 4, 16, sprite2);
			}
		}
		if (currentScreen != 21) {
			if (pieceVisible) {
				player.drawPending(sprite2);
				player.drawAt(sprite, 1);
				if (cursorEffect > 0) {
					// Effects 35 and 37 are swapped to match the rotation direction currently in
					// use.
					if (cursorEffect == 35 && reverseRotation) {
						cursorEffect = 37;
					}
					if (cursorEffect == 37 && !reverseRotation) {
						cursorEffect = 35;
					}
					switch (cursorEffect) {
					case 35:
					case 36:
					case 37:
						// these effects are shown only above row 7
						if (player.y >= 7) {
							break;
						}
					default:
						sprite2.advanceTimed(cursorEffect, animFrame, player.x * 7 + 7, player.y * 7 + 44, true);
					}
				}
			}
			if (gameMode == 5) {
				opponent.drawPending(sprite2);
				opponent.drawAt(sprite, 2);
			}
		}

		if (gameMode < 4 && introFrame >= 0) {
			sprite = sprites[25 + themeIndex];
			// introFrame -1 stops the intro animation once its sequence ends.
			if (!sprite.stepSequence(0, introFrame++, 65, 65, false)) {
				introFrame = -1;
			}
		}
		if (currentScreen == 21) {
			if (level == 0 && tutorialStep == 2 && clearedCount >= getCellValue(3)) {
				sprites[40].advanceTimed(58, 1, 65, 65, false);
			} else {
				if (level == 4 && tutorialStep == 1) {
					drawClearEffects();
				}
			}
			SpriteSheet.resetClip();
		} else {
			sprites[39].selectImage(0);
			if (gameMode == 5) {
				drawSlideHighlight();
				drawLines(String.valueOf(leftClears), -105, 3, 0);
				drawLines(String.valueOf(rightClears), 120, 3, 0);
				SpriteSheet.setClipRect(0, 10, 130, 113);
				sprites[24].stepSequence(3, 0, 7 + dividerColumn * 7, 44, false);
				SpriteSheet.resetClip();
			} else {
				if (gameMode == 4) {
					long collectTime;

					collectTime = challengeTable[0 + patternIndex] * 1000 - currentTime;
					drawDuration(collectTime, 110, 18);
					drawNumberProportional(chainTotal, 63, 120, false, 7);
					drawNumberProportional(bestTotal, 117, 120, false, 7);
				} else {
					if (gameMode == 6) {
						long collectTime;
						
						collectTime = patternInfo[0 + patternIndex] * 1000 - currentTime;
						drawDuration(collectTime, 110, 18);
						sprites[39].selectImage(1);
						drawStringById(62 + patternIndex, 5, 118, 0);
						drawStringById(91, 55, 5, 0);
					} else {
						int fontW;

						fontW= 6;
						drawNumber(score, 58, 3, fontW, 7);
						drawNumber(highScore, 122, 3, fontW, 7);
					}
				}
			}
			sprites[39].selectImage(0);

			// The primary message takes precedence. The secondary timer does not count down while
			// the primary message shows.
			if (primaryMessageTimer > 0 && score > 0) {
				primaryMessageTimer--;
				drawLines(texts[92] + primaryMessageValue + texts[153], 0, 74, 0);
			} else {
				if (secondaryMessageTimer > 0 && score > 0) {
					secondaryMessageTimer--;
					drawLines(texts[93] + secondaryMessageValue + texts[153], 0, 74, 0);
				}
			}
		}
	}

}
