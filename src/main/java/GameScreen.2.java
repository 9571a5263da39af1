import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas implements Runnable {

	public static boolean    running = true;
	public static boolean    paused = false;
	public static long       timerValue = 0L;
	private static long      timerBase;
	public static long       frameTime;
	public static Graphics   graphics;
	public static int        screen = 0;
	public static int        animFrame2;
	private static int       stateA;
	private static int       stateB;
	private static short[]   obstacleTypes;
	private static short[]   obstacleProgress;
	private static short[]   pageTextIds = new short[66];
	private static byte[][]  pageScripts = new byte[62][];
	public static SpriteSheet[] sprites;
	public static int        bonusIndex;
	private static int       animFrame;
	private static boolean   turnActive = true;
	private static byte[]    activeScript;
	private static Creature  scriptPiece = new Creature();
	public static int        gameState;
	private static int       levelSub;
	private static int       bonusOn;
	private static boolean   bonusActive;
	public static int        scrollY;
	private static int       leftOffset;
	private static int       xp;
	private static int       timeDiffBase;
	private static int       xpNeeded;
	private static int       animThreshold;
	private static int       animCounter;
	private static boolean   bitmapAnimActive;
	private static int       equalBest = 0;
	private static int       starCount = 0;
	private static String[]  string;
	private static boolean   pieceLanded;
	private static boolean   backLocked;
	private static boolean   star;
	private static boolean   timeSkipActive;
	private static boolean   hardMode;
	private static boolean   doubleSpeed;
	public static int        currentStateA;
	private static int       cellIndex;
	private static int       moveCount;
	public static Creature   creature = new Creature();
	private static Creature  previewPiece = new Creature();
	private static Cell[]    bricks;
	private static int       scrollOffset = 0;
	private static int       scrollControl = 0;
	private static int       engineA;
	private static int       record;
	private static int       beatPhase = 0;
	private static int       beatStep;
	private static int       beatCount;
	private static int       beatLimit;
	private static int[]     bitmapPalette = new int[36];
	private static long      levelStartTime;
	private static long      levelEndTime;
	private static long      levelDuration;
	private static boolean   timeSkipApplied;

	private static void animate() {
		setRedraw(false);
		int     currentX;

		switch (gameState) {
		case 5:
			currentX = 20;
			break;
		case 6:
			currentX = 21;
			if (bonusOn > 0) {
				bonusOn = 0;
				startGame2();
			}
			break;
		default:
			currentX = currentStateA;
			break;
		}

		if (bonusActive && (gameState == 0 || (gameState == 5 && bonusIndex >= 0))) {
			if (bonusOn > 0) {
				bonusOn = 0;
				startGame2();
			}
			while (pageTextIds[currentX * 3 + animFrame] >= 0 && animFrame < 3) {
				animFrame++;
			}
		}

		// sin texto pendiente en la pagina actual
		boolean hasGhost = animFrame == 3 || pageTextIds[currentX * 3 + animFrame] < 0;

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

			drawLines(string[143], 0, 35, 0);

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
				drawProgressScreen(0, 1, string[29], -1, -1);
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
			drawStringById(pageTextIds[currentX * 3 + animFrame], 0, 23, 0);
			sprites[40].stepSequence(68, 0, 65, 5, false);
		} else {
			drawStats(5);
		}

		if (gameState == 0 && currentStateA == 0 && animFrame == 2) {
			drawTimerBar();
		}

		if (gameState == 5) {
			sprites[24].stepSequence(3, 0, 7 + (cellIndex * 7), 72, false);
		}

		if (gameState == 6 && ((activeScript[45] & 0xf0) >> 4) == 1) {
			drawProgressScreen(0, 1, string[29], -1, -1);
		}

		sprites[39].selectImage(0);
		drawChoice(gameState == 0 && animFrame > 0 && !bonusActive ? 13 : -1, ((!hasGhost && gameState == 0) ? 14 : 11), 123);

		// Confirm moves to the next text page while text is pending. Otherwise it accepts and
		// resets the board, counters and mode flags before switching to screen 11.
		if (isKeyPressed(0x50020)) {
			if (!hasGhost && gameState == 0) {
				animFrame++;
				turnActive = true;
			} else {
				// acepta
				restoreCheckpoint();
				resetBoard();
				setSpeedFromLevel();
				turnActive = true;
				activeScript = null;
				if (gameState == 5) {
					cellIndex = 8;
					creature.clampAndMove(0, cellIndex);
					previewPiece.clampAndMove(cellIndex, 16);
				}

				moveCount = 0;
				engineA = 0;
				record = 0;
				if (!bonusActive) {
					hardMode = false;
				}
				scrollOffset = 0;
				scrollControl = 0;
				if (gameState == 6) {
					backLocked = false;
				}
				setScreen(11);
			}
		} else if (isKeyPressed(0x20000) && animFrame > 0) {
			// cancel
			animFrame--;
			turnActive = true;
		}
	}

	private static void playSequence() {
		try {
			if (turnActive) {
				int scriptIndex;
				if (gameState == 0) {
					scriptIndex = currentStateA * 3 + animFrame;
				} else if (gameState == 6) {
					scriptIndex = 61;
					backLocked = false;
				} else {
					scriptIndex = 60 + animFrame;
				}

				// The script is copied so the countdowns written into activeScript leave
				// pageScripts intact for the next replay.
				activeScript = new byte[pageScripts[scriptIndex].length];
				System.arraycopy(pageScripts[scriptIndex], 0, activeScript, 0, activeScript.length);

				for (int i = 0; i < 160;) {
					bricks[i].reset();
					i++;
				}

				scriptPiece.clampAndMove(0, 16);

				turnActive = false;
				timeSkipActive = false;
				timeSkipApplied = false;
				star = false;
				leftOffset = getCellValue(3);
				animThreshold = getCellValue(3) - 10;
				animCounter = animThreshold;
				bitmapAnimActive = false;
				timeDiffBase = animThreshold;

				if (gameState == 5) {
					cellIndex = 8;
				}

				resetBeat();

				sprites[40].clearTimers();
				for (int v0 = 0; v0 < 36; v0++) {
					bitmapPalette[v0] = -1;
				}

				beatLimit = 3;
				beatCount = 0;
				beatPhase = 2;

				beatStep = 1;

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
					if (currentStateA == 0 && animFrame == 2) {
						if (!bitmapAnimActive && animCounter >= animThreshold) {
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
					if (!timeSkipApplied) {
						timeSkipActive = true;
						startGame2();
						int skip = (activeScript[i + 3] & 0xf0) >> 4;
						startTiming(200, timerBase);

						// This moves the level window back by skip/16 of its length. For example,
						// a duration of 1600 with skip 4 shifts both ends back by 400.
						levelStartTime -= levelDuration * skip / 16L;
						levelEndTime -= levelDuration * skip / 16L;
						animThreshold = timeDiffBase;
					}

					// Byte 4 is masked to 0..255 here, so it is compared as an unsigned countdown.
					if ((activeScript[i + 4] & 0xff) <= scrollY) {
						activeScript[i + 4] = 0;
						timeSkipActive = false;
						timeSkipApplied = false;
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
							pieceLanded = true;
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
						if (kind >= 3 && shape == 7 && doubleSpeed) {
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
}
