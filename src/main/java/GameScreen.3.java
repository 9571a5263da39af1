import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen extends Canvas implements Runnable {
  public static boolean enabled = true;
  public static boolean suspended = false;
  private static boolean initialized;
  public static Graphics graphics;
  public static int screen = 0;
  private static int lastSceneId;
  public static int animTick;
  public static boolean busy;
  private static int gridSize;
  private static int difficulty;
  private static short[] animData;
  private static short[] frameTable;
  private static short[] spriteFrames;
  private static short[] blockX2;
  private static short[] blockY2;
  private static short[] layoutHard;
  private static short[] blockRot;
  private static short[] blockLen;
  public static SpriteSheet[] sprites;
  private static int maxUnlocked;
  private static int pendingCount;
  private static boolean confirmed;
  public static int currentLevel;
  public static int difficulty2 = 1;
  public static int blockOffset;
  public static int startLevel;
  public static int maxCol;
  public static int lives;
  public static boolean extrasUnlocked;
  public static Image backgroundImage;
  // first 11 entries: item count per menu page, next 11: first string of each page, then page titles
  private static final int[] levelLayout = {8, 3, 7, 6, 4, 9, 11, 6, 1, 2, 2,
      31, 42, 45, 52, 58, 62, 71, 80, 86, 39, 163, 54, 41, 32, 30, 49, 50, 48,
      34, 80, 35, 0};
  private static int menuPage = 0;
  private static int returnPage;
  private static int[] choiceBlocks = new int[11];
  public static int gameMode;
  private static int selectedEntry;
  private static int menuAnim;
  private static int menuAnimFrame;
  private static int choiceIdx;
  private static int restartFlag;
  private static int flashTimer;
  private static boolean introPending;
  private static boolean cycleBackward;
  private static boolean fromNewGame;
  private static int checkpointIdx2 = 2;
  private static boolean clearBackground;
  private static boolean bonusPending;
  public static boolean hintShown;
  private static int auxValue;
  private static int auxTimer;
  public static int cursorFrame;
  private static int auxCounter;
  private static int auxLimit;
  private static int bgOffset = 106;
  private static int choice;
  private static int lastChoice;
  private static boolean flashing;
  private static Player player;
  private static String[] strings;
  private static boolean downHeld;
  private static boolean entrySelected;
  private static boolean bonusEnabled;
  private static boolean doubleSpeed;
  private static String statusText;
  private static int helpMode;
  private static int bestScore;
  private static int bestLevel;
  private static int keyDownTimer;
  private static int highlightIndex = -1;
  public static int currentRow;
  private static int cellScore;
  private static int bonusScore;
  private static int dragStartX;
  private static int completeBonus;
  private static int dragCount;
  private static boolean extrasVisited;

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
        int menuChoice = choiceBlocks[menuPage];
        switch (menuPage) {
          case 0:
            if (menuChoice == 0) {
              menuAnim = 2;
              byte saveSlot = getSaveByte(12);
              maxCol = getSaveByte(16 + saveSlot);
              // With nothing saved the menu skips straight to page 2, so the sliding animation is
              // used instead of the flash.
              if (saveSlot == 0 && maxCol == 0 && getSaveByte(19) == 0) {
                menuAnim = 1;
              }
              introPending = false;
            } else if (menuChoice == 1) {
              flashTimer = 0;
              menuAnim = 1;
              introPending = false;
            } else if (menuChoice == 3) {
              menuAnim = 1;
            } else if (menuChoice == 4) {
              menuAnim = 1;
            } else if (menuChoice == 2) {
              menuAnim = 2;
            } else if (menuChoice == 5) {
              menuAnim = 2;
            } else if (menuChoice == 6) {
              menuAnim = 2;
            } else if (menuChoice == 7) {
              menuAnim = 2;
            }
            break;
          case 1:
            menuAnim = 2;
            break;
          case 2:
            if (menuChoice == 0) {
              menuAnim = 1;
            } else if (menuChoice == 2) {
              menuAnim = 2;
            } else if (menuChoice == 1) {
              menuAnim = 2;
            } else if (menuChoice == 3) {
              menuAnim = 2;
            } else if (menuChoice == 4) {
              menuAnim = 1;
            } else if (menuChoice == 5) {
              menuAnim = 1;
            } else if (menuChoice == 6) {
              menuAnim = 2;
            }
            break;
          case 3:
            if (menuChoice == 0) {
              menuAnim = 2;
            } else if (menuChoice == 1) {
              menuAnim = 3;
            } else if (menuChoice == 2) {
              menuAnim = 3;
            } else if (menuChoice == 3) {
              menuAnim = 1;
            } else if (menuChoice == 4) {
              menuAnim = 3;
              cycleBackward = false;
            } else if (menuChoice == 5) {
              menuAnim = 3;
            }
            break;
          case 4:
            menuAnim = 2;
            break;
          case 5:
            menuAnim = 2;
            break;
          case 6:
            menuAnim = 2;
            break;
          case 7:
            if (menuChoice == 0) {
              menuAnim = 2;
              choiceIdx = 1;
              choiceBlocks[menuPage] = 0;
            } else if (menuChoice == 1) {
              menuAnim = 3;
              cycleBackward = false;
            } else if (menuChoice == 2) {
              menuAnim = 1;
            } else {
              menuAnim = 3;
            }
            break;
          case 8:
            menuAnim = 3;
            break;
          case 9:
            if (menuChoice == 0) {
              menuAnim = 2;
            } else {
              menuAnim = 2;
            }
            break;
          case 10:
            menuAnim = 0;
            choiceIdx = 2;
            break;
          default:
             break;
        }
      } else if (isKeyPressed(131072)) {
        if (menuPage == 3) {
          menuAnim = 2;
          choiceIdx = 1;
          choiceBlocks[menuPage] = 0;
        } else if (menuPage == 10) {
          setScreen(23);
        } else if (menuPage != 0) {
          if (menuPage == 7) {
            choiceBlocks[menuPage] = 0;
          }
          choiceIdx = -2;
          menuAnimFrame = 0;
          menuAnim = 1;
        }
      } else if (!isKeyPressed(4242) && !isKeyPressed(8776)) {
        moveSelection(getItemCount());
      } else {
        int menuChoice = choiceBlocks[menuPage];
        if (menuPage == 8 && menuChoice == 0) {
          choiceIdx = 3;
          menuAnimFrame = 0;
          menuAnim = 3;
        } else if (menuPage == 7 && menuChoice == 1 || menuPage == 3 && menuChoice == 4 || menuPage == 7 && menuChoice == 4 || menuPage == 7 && menuChoice == 5) {
          choiceIdx = 1;
          menuAnimFrame = 0;
          menuAnim = 3;
          // Records which of the two side keys was pressed, so the choice applied later steps
          // backward or forward.
          cycleBackward = isKeyPressed(4242);
        }
      }
    }

    drawMenu();
    if (choiceIdx == 2) {
      choiceIdx = 0;
      int menuChoice = choiceBlocks[menuPage];
      if (menuPage == 0 && menuChoice == 0) {
        fromNewGame = true;
        menuPage = 1;
        // menuChoice is reused to hold the save slot byte. It then also picks the page 2 entry
        // below.
        menuChoice = getSaveByte(12);
        maxCol = getSaveByte(16 + menuChoice);
        // flashTimer 1 makes back from page 1, and entry 1 of page 2, return to page 0 rather than
        // page 2.
        flashTimer = maxCol < 12 ? 2 : 1;
        // No slot, column or byte 19 in the save means nothing to continue, so the difficulty page
        // is skipped in favour of page 2.
        if (menuChoice == 0 && maxCol == 0 && getSaveByte(19) == 0) {
          flashTimer = 1;
          menuPage = 2;
          menuChoice = 0;
          fromNewGame = false;
        }
        // Save byte 18 equal to 12 overrides the checks above and lands on page 2 with entry 1
        // selected.
        if (getSaveByte(18) == 12) {
          flashTimer = 1;
          menuPage = 2;
          menuChoice = 1;
        }
        choiceBlocks[2] = 0;
      }

      switch (menuPage) {
        case 0:
          if (menuChoice == 1) {
            menuPage = 2;
            difficulty2 = getSaveByte(131);
            // Clamped to at least 1 so page 6 always offers one item.
            if (difficulty2 < 1) {
              difficulty2 = 1;
            }

            // Extras need difficulty2 of at least 4. Below that, getItemCount also hides the last
            // entry of page 2.
            extrasUnlocked = difficulty2 >= 4;
          } else if (menuChoice == 3) {
            menuPage = 7;
          } else if (menuChoice == 4) {
            menuPage = 9;
          } else if (menuChoice == 2) {
            setScreen(23);
            extrasVisited = true;
            saveSetting(7, 1);
          } else if (menuChoice == 5) {
            hintShown = false;
            setScreen(12);
          } else if (menuChoice == 6) {
            bgOffset = 106;
            setScreen(16);
          } else if (menuChoice == 7) {
            // While confirmDialog returns true the question is still open, so choiceIdx is set
            // back to 2 and this branch runs again next frame. The result is read from confirmed
            // only after the dialog returns false.
            if (confirmDialog(112)) {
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
          saveSetting(12, difficulty);
          // Difficulty 0 uses blockY2, 2 uses layoutHard, and any other value uses blockX2.
          if (difficulty == 0) {
            blockRot = blockY2;
          } else if (difficulty == 2) {
            blockRot = layoutHard;
          } else {
            blockRot = blockX2;
          }

          loadLayout(difficulty);
          gameMode = 0;
          initStage();
          blockOffset = 0;
          // A maxCol of 12 takes the start level from the per-difficulty save bytes 13 to 15.
          // Otherwise it resumes at maxCol.
          if (maxCol == 12) {
            startLevel = getSaveByte(13 + difficulty);
          } else {
            startLevel = maxCol;
          }

          if (helpMode >= 2) {
            bonusPending = true;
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
            startLevel = -1;
            blockRot = spriteFrames;
            setScreen(3);
          } else if (menuChoice == 1) {
            if (flashTimer == 1) {
              menuPage = 0;
            }
            maxUnlocked = difficulty2;
            gameMode = 1;
            bestScore = getSaveInt(157);
            setScreen(3);
          } else if (menuChoice == 3) {
            setScreen(25);
            blockOffset = 0;
          } else if (menuChoice == 4) {
            menuPage = 4;
          } else if (menuChoice == 5) {
            menuPage = 5;
            keyDownTimer = getSaveByte(132);
            entrySelected = false;
          } else if (menuChoice == 6) {
            gameMode = 2;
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
            resumeGame();
            menuPage = returnPage;
            resumed = 1;
          } else {
            if (menuChoice == 1) {
              if (confirmDialog(113)) {
                choiceIdx = 2;
                return;
              }
              if (confirmed) {
                if (gameMode == 0) {
                  lives--;
                  currentRow--;
                  restoreCheckpoint();
                  advanceTurn();
                  restartFlag = 1;
                  setScreen(11);
                } else if (gameMode != 1 && gameMode != 2) {
                  initStage();
                  saveCheckpoint();
                  downHeld = false;
                  restartStage();
                  setScreen(11);
                } else {
                  loadStage(false, null);
                  releaseImages();
                  setScreen(3);
                }
                downHeld = false;
                menuPage = returnPage;
              }
              return;
            }
            if (menuChoice == 2) {
              if (confirmDialog(114)) {
                choiceIdx = 2;
                return;
              }
              if (confirmed) {
                try {
                  resetSaveData();
                } catch (Exception e) {
                }

                loadStage(false, null);
                menuPage = 0;
                downHeld = false;
                if (gameMode != 1) {
                  setScreen(17);
                }

                downHeld = false;
              }
              return;
            }
            if (menuChoice == 3) {
              menuPage = 8;
            } else if (menuChoice == 4) {
              if (cycleBackward) {
                // Adding 4 before the modulo keeps choice in 0 to 3, because Java's % keeps the
                // sign of a negative operand. For example, 0 steps back to 3.
                choice = (choice - 1 + 4) % 4;
              } else {
                choice = (choice + 1) % 4;
              }

              saveSetting(8, choice);
              storeSettings(true);
            } else if (menuChoice == 5) {
              if (confirmDialog(112)) {
                choiceIdx = 2;
                return;
              }
              if (confirmed) {
                loadStage(false, null);
                setScreen(6);
                menuPage = returnPage;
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
                  toggleOption();
                  restartMusic();
                }
              } else {
                toggleOption();
              }
            }

            lastChoice = choice;
          }
          break;
        }
        case 4:
          selectedEntry = menuChoice;
          // Saved entries are 4 bytes apart. Entry 2 reads from offset 123.
          bestLevel = getSaveInt(115 + selectedEntry * 4);
          currentLevel = 10;
          gameMode = 4;
          setScreen(3);
          break;
        case 5:
          selectedEntry = menuChoice;
          currentLevel = 9;
          gameMode = 6;
          setScreen(3);
          break;
        case 6:
          currentLevel = menuChoice;
          // Per-level best scores are 4 bytes apart from offset 83. Level 3 reads from 95.
          bestScore = getSaveInt(83 + currentLevel * 4);
          gameMode = 3;
          setScreen(3);
          break;
        case 7:
          if (menuChoice == 0) {
            menuPage = 8;
          } else if (menuChoice == 1) {
            if (cycleBackward) {
              choice = (choice - 1 + 4) % 4;
            } else {
              choice = (choice + 1) % 4;
            }

            saveSetting(8, choice);
            storeSettings(true);
            if (lastChoice == 0) {
              initSound();
            }

            // 400 is the Player STARTED state in the Mobile Media API, so the music is restarted
            // only if it was playing.
            if (player.getState() == 400) {
              restartMusic();
            }

            lastChoice = choice;
          } else if (menuChoice == 2) {
            toggleInput();
            setScreen(13);
          } else if (menuChoice == 3) {
            if (confirmDialog(115)) {
              choiceIdx = 2;
              return;
            }
            if (confirmed) {
              resetGame();
            }
            return;
          } else if (menuChoice == 4) {
            clearBackground = !clearBackground;
            saveSetting(307, clearBackground ? 1 : 0);
            storeSettings(true);
          } else if (menuChoice == 5) {
            if (helpMode >= 2) {
              helpMode = 0;
            } else {
              helpMode = 2;
            }

            saveSetting(11, helpMode);
            storeSettings(true);
          }
          break;
        case 8:
          saveSetting(6, doubleSpeed ? 1 : 0);
          menuPage = bonusEnabled ? 3 : 7;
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
            menuPage = 0;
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
      if (menuPage != 6 && menuPage != 1 && menuPage != 4 && menuPage != 5) {
        if (menuPage == 8) {
          // Leaving page 8 with back reloads doubleSpeed from save byte 6, discarding unconfirmed
          // toggles. Confirming the page stores it instead.
          doubleSpeed = getSaveByte(6) > 0;
          menuPage = bonusEnabled ? 3 : 7;
        } else if (bonusEnabled) {
          menuPage = 3;
        } else {
          menuPage = 0;
        }
      } else if (flashTimer == 1 && menuPage == 1) {
        menuPage = 0;
      } else {
        menuPage = 2;
      }
    }

    if (menuPage == 3) {
      sprites[39].selectImage(0);
      drawChoice(13, 12, 123);
      return;
    } else if (menuPage == 10) {
      graphics.setColor(0);
      graphics.fillRect(0, 121, 130, 9);
      sprites[39].selectImage(0);
      drawChoice(13, 12, 123);
      return;
    } else if (menuPage == 8) {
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
        sprites[37].advanceTimed(0 + highlightIndex * 2, cursorFrame, 65, 115, true);
      }

      sprites[39].selectImage(0);
      drawLines(statusText, 0, 125, 0);
      if (screen != 3) {
        sprites[39].selectImage(1);
        drawChoice(menuPage == 0 ? -1 : 13, 12, 123);
      }
    }
  }

  private static int getItemCount() {
    if (menuPage == 6) {
      return difficulty2;
    } else if (menuPage == 5) {
      // Page 5 lists one more entry than keyDownTimer, capped at 9. A value of 3 gives 4 entries,
      // and 9 gives 9.
      return keyDownTimer == 9 ? keyDownTimer : keyDownTimer + 1;
    } else if (menuPage == 1) {
      // The third difficulty is listed only when save byte 17 is 12.
      return getSaveByte(17) == 12 ? 3 : 2;
    } else if (menuPage == 2) {
      // Page 2 lists 7 entries once extras are unlocked, otherwise 6.
      return levelLayout[menuPage] - (difficulty2 >= 4 ? 0 : 1);
    } else {
      return levelLayout[menuPage];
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
      choiceBlocks[menuPage] += count - 1;
    } else {
      if (!isKeyPressed(33024)) {
        return;
      }
      choiceBlocks[menuPage]++;
    }
    choiceBlocks[menuPage] %= count;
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
    drawBackground(bonusEnabled);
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
      if (animTick > 5) {
        animTick = 5;
      }
      // The half sizes scale linearly with animTick. On page 3 at tick 2 the half height is 42 * 2
      // / 5 = 16.
      int halfHeight = (menuPage == 3 ? 42 : 20) * animTick / 5;
      int halfWidth = (menuPage == 3 ? 65 : 61) * animTick / 5;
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
      // Items are drawn only once the box is fully open.
      if (animTick < 5) {
        return;
      }
    }

    if (menuAnim == 1) {
      sprites[36].stepSequence(1, menuAnimFrame, 4, 27, false);
    } else if (menuPage != 10) {
      sprites[36].stepSequence(0, 0, 4, 27, false);
    }

    int anim = menuAnim;
    int firstItem = 0;
    int lastItem = getItemCount();
    int row = 0;
    // at most three items are visible; scroll arrows mark hidden ones
    if (lastItem > 3) {
      firstItem = choiceBlocks[menuPage] - 1;
      int frames = sprites[36].getFrameCount(8);
      if (firstItem > lastItem - 3) {
        firstItem = lastItem - 3;
      }
      if (firstItem <= 0) {
        firstItem = 0;
      } else {
        sprites[36].stepSequence(8, animTick % frames, 65, 40, false);
      }
      if (lastItem > firstItem + 3) {
        lastItem = firstItem + 3;
        sprites[36].stepSequence(9, animTick % frames, 65, 100, false);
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
      if (anim != 1 && choiceBlocks[menuPage] == item) {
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
            menuAnim = 0;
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
      if (menuPage == 0 && item == 2 && anim != 1) {
        if (choiceBlocks[menuPage] != item) {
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
      int frames = sprites[36].getFrameCount(3);
      menuAnimFrame++;
      // The page switch fires at the half-way frame, while the list is fully collapsed, so the new
      // page's items grow back in the second half of the same animation.
      if (menuAnimFrame == frames / 2) {
        choiceIdx++;
      } else if (menuAnimFrame == frames) {
        menuAnim = 0;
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
      drawLines(strings[levelLayout[menuPage + 11 + 11]], menuPage == 8 ? 0 : 20, 30, 0);
      int firstString = levelLayout[menuPage + 11];
      sprites[39].selectImage(1);
      for (int item = firstItem; item < lastItem; item++) {
        int itemRow = item - firstItem;
        String label;
        if (menuPage == 6) {
          label = strings[item + firstString];
        } else {
          label = strings[item + firstString];
        }
        if (choiceBlocks[menuPage] != item && (menuPage != 0 || item != 2)) {
          sprites[39].selectImage(1);
        } else {
          sprites[39].selectImage(0);
        }
        drawLines(label, 12, 51 + 16 * itemRow, 0);
        if (menuPage == 3 && item == 4 || menuPage == 7 && item == 1) {
          // choice ranges 0 to 3, so the value label is one of strings 87 to 90.
          drawLines(strings[87 + choice], 0, 51 + 16 * itemRow, 23);
          if (choiceBlocks[menuPage] == item) {
            sprites[36].stepSequence(15, 0, 88, 51 + 16 * itemRow, true);
          }
        }
        if (menuPage == 7 && item == 5) {
          drawLines(strings[helpMode >= 2 ? 10 : 9], 0, 51 + 16 * itemRow, 23);
          if (choiceBlocks[menuPage] == item) {
            sprites[36].stepSequence(15, 0, 88, 51 + 16 * itemRow, true);
          }
        }
        if (menuPage == 7 && item == 4) {
          drawLines(strings[clearBackground ? 10 : 9], 0, 51 + 16 * itemRow, 23);
          if (choiceBlocks[menuPage] == item) {
            sprites[36].stepSequence(15, 0, 88, 51 + 16 * itemRow, true);
          }
        }
        if (menuPage == 8) {
          int letter = 65;
          if (doubleSpeed) {
            letter = 66;
          }
          // Shows the letter A, or B when doubleSpeed is on.
          drawLines(new StringBuffer().append("").append((char) letter).toString(), 0, 51 + 16 * itemRow, 23);
          sprites[36].stepSequence(15, 0, 88, 51 + 16 * itemRow, true);
          sprites[39].selectImage(1);
          drawTextById(doubleSpeed ? 108 : 107, 0, 60, 0);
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
   * The blockOffset and lives sequences both start at 59, so each value selects the frame that
   * many steps past it.
   */
  private static void drawStats(int y) {
    sprites[40].stepSequence(67, 0, 65, y, false);
    sprites[40].stepSequence(59 + blockOffset, 0, 65, y, false);
    sprites[40].stepSequence(59 + lives, 0, 95, y, false);
  }
}
