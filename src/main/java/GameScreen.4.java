import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Single game canvas. Nearly all state is static and shared, so the fields describe one running
 * session, not one instance.
 */
public final class GameScreen extends Canvas implements Runnable {

    public static boolean running = true;
    public static boolean paused = false;

    private static long currentTime, clock;
    public static long elapsedTime;
    public static Graphics graphics;

    // -- screen / input --
    public static int screen = 0;
    private static int nextScreen;
    public static int animFrame2;
    private static int viewStart = 0, viewSize = 4;
    public static boolean busy;
    private static int lastMenu;
    private static int[] keyStates = new int[2];
    private static int difficulty;

    private static short[] animData, cellFlags, colY;
    private static short[] spriteFrames, blockX2, blockY2, blockRot, blockLen;
    private static short[][] animationTable;

    public static SpriteSheet[] sprites;
    private static int animCount, maxUnlocked, bestLevel, pendingAction;
    private static boolean confirmed;

    public static int currentLevel, dataOffset;
    public static int cheatLevel = 1;

    // -- game session --
    public static int blockOffset, bonusIndex, maxCol, lives;
    public static boolean animating, endingPending2;
    private static int menuScroll;
    private static int delayCounter = 0;
    private static int previousScreen;
    private static int retryCount = 2;
    public static int screenState;
    private static int anim1, hiScoreRank, flashTimer;
    private static boolean completed, inputLocked2, clearBackground;
    public static int menuMode;
    public static boolean paletteDirty;
    private static int bonusCount, inputHoldTicks;
    private static StringBuffer textBuffer;
    private static long levelElapsed, fadeTime;
    public static int scrollY;
    private static int baseCost, baseY, colIndex;
    private static boolean blinkOn;

    private static boolean showHint;
    private static boolean needsRedraw;
    private static String[] strings;
    private static boolean bonusEnabled, boardVisible;
    private static String statusText;
    private static boolean nameDone;
    private static int cursor, bestScore, bestLines2, keyDownTimer;
    /**
     * bestRank -1 means no level picked yet. lastSelected is how many level-select cells are open,
     * four at the start. hoverIndex -1 means no score row flashes.
     */
    private static int bestRank = -1, lastSelected = 4, hoverIndex = -1;
    public static int currentRow;
    private static int coins, bestCoins, columnIndex;
    private static Creature opponentPiece = new Creature();
    private static int ghostY, blinkTimer, overlayMode;
    private static boolean inputLocked;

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
    if ((screenState == 1 || screenState == 2 || screenState == 3 || screenState == 5) && i < 5)
    {
        int j = currentRow;
        if (screenState == 5) j = blockOffset;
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
    stopGameplay();
    completed   = completedFlag;
    needsRedraw = false;
    showHint    = false;

    switch (screenState)
    {
        case 0:
            menuMode = 0;
            if (!completed) needsRedraw = true;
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
            if (cheatLevel < blockOffset)
            {
                if (blockOffset > 8) blockOffset = 8;
                cheatLevel = blockOffset;
                setSaveByte(131, cheatLevel);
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
                completed = true;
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
            if (!completed)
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
    if (screenState == 5)
    {
        if (showHint) s = "";
        else          s = completed ? strings[27] : strings[28];
    }
    else if (screenState == 4)
    {
        s = completed ? (new StringBuffer()).append(strings[141]).append(bestCoins).toString() : strings[25];
    }
    else if (screenState == 6)
    {
        s = completed ? strings[29] : strings[25];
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
        if (completed)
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
                if (screenState == 0)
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
                if (screenState == 0 || screenState == 5 && bonusIndex >= 0)
                {
                    nextStage();
                    inputLocked = false;
                    columnIndex = 16;
                    screenState = 0;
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
        if (screenState == 6 && anim1 == 8 && completed && keyDownTimer <= anim1)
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
            clearFlags();
            fadeTime = currentTime;
            syncSaveStore(true);
            return;
        }

        // The continue prompt appears after 1500 ms, or at once if the clock went backwards.
        if (currentTime - fadeTime > 1500L || currentTime < fadeTime)
        {
            sprites[39].selectImage(0);
            drawStringById(16, 0, 122, 0);
            if (anyKeyPressed())
            {
                drawBars(100, 0);

                if (screenState == 5 && completed)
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
                            screenState = 0;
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
                else if (screenState == 4)
                {
                    setScreen(17);
                    return;
                }
                else if (screenState == 3)
                {
                    blockOffset = currentLevel;
                    nextScreen = 25;
                    setScreen(17);
                    return;
                }
                else if (screenState == 6)
                {
                    if (keyDownTimer <= anim1 && keyDownTimer < 9)
                        keyDownTimer = anim1 + 1;
                    setScreen(17);
                    return;
                }
                else if (screenState == 1 && cheatLevel > maxUnlocked)
                {
                    bestLevel = cheatLevel;
                    blockOffset = maxUnlocked + 1;
                    if (blockOffset >= bestLevel) blockOffset = maxUnlocked;
                    nextScreen = 27;
                }
                else if (hoverIndex >= 0)
                {
                    nextScreen = 12;
                }

                if (!endingPending2 && cheatLevel >= 4)
                {
                    endingPending2 = true;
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
    if (clearBackground && screenState != 6)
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

        if (screenState == 4)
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

    if (screenState == 5)
        drawSprite(24, 0, 0);
    else if (screenState == 4)
        drawSprite(23, 0, 0);
    else if (screenState != 6)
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

    if (screenState != 5 && screenState != 6 && screenState != 4 && screen != 5)
    {
        drawTimerBar();
        if (screenState == 1 || screenState == 3)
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
            if (screenState != 5 && currentRow < 19 &&
                getSaveByte(19 + difficulty * 20 + currentRow + 1) == 0)
            {
                setSaveInt(308 + difficulty * 4,
                           getCellValue(2) == 1 ? 0 : coins);
            }
            else if (screenState != 5 && currentRow == 19)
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
                if (cheatLevel <= currentLevel && cheatLevel < 8)
                    setSaveByte(131, currentLevel + 1);
            }
            endLevel();
            blinkTimer = 0;
            overlayMode = 0;
        }
    }

    if (screen == 11 || screen == 4 && boardVisible)
        sprites[22].stepSequence(2, 0, 65, 65, false);
}

}
