/*
 * Loads and draws animated sprites from a packed binary sheet: load reads image ids, part
 * rectangles, sequences of placed parts and timed frame lists, and setImages supplies the images
 * before anything draws. drawSequence and drawPart blit a part by clipping the Graphics to its
 * rectangle and drawing the whole source image offset beneath it, while setClip intersects every
 * clip with the static bounds from setClipRect or resetClip. Timed animations pick the sequence to
 * show either from a caller's frame counter or from per-timing timers kept here. drawCellMap and
 * drawCellGroup turn Cell arrays into these draws.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    public int imageCount;
    public Image[] images;
    private short[] parts;         // 5 shorts per part: ox, oy, w, h, imageIndex
    private short[] partIndices;    // indices, interleaved: partIdx, (unused), drawX, drawY
    private short[] frameOffsets;   // sequence boundaries into partIndices
    private short timingCount;
    private short[] timingOffsets;  // timing offsets into timings
    private short[] timings;        // duration/frame pairs
    short[] timers;
    public short[] imageIds;

    public static int clipMinX;
    public static int clipMinY;
    public static int clipMaxX;
    public static int clipMaxY;
    public static Graphics graphics;
    private short currentImage;        // image index currently swapped into slot 0
    private short partCount;
    private short sequenceCount;

    public SpriteSheet() {
        reset();
    }
    public final void reset() {
        imageCount = 0;
        images = null;
        imageIds = null;
        timings = null;
        timers = null;
        timingOffsets = null;
        partIndices = null;
        frameOffsets = null;
        parts = null;
    }
    public final void clearTimers() {
        for (int i = 0; i < timingCount; i++) {
            timers[i] = 0;
        }
    }
    /**
     * Reads counts and arrays as big-endian shorts in one fixed order; each offset table has one
     * entry more than its count, and its last entry gives the length of the array it indexes.
     */
    public final void load(DataInputStream in) throws Exception {
        // Read image IDs
        imageCount = in.readShort();
        imageIds = new short[imageCount];
        for (int i = 0; i < imageCount; i++) {
            // Stored ids are offset by 172; the result indexes GameScreen.images.
            imageIds[i] = (short) ((in.readShort() & 0xFFFF) - 172);
        }
        // Read parts (5 shorts per part)
        partCount = in.readShort();
        parts = new short[partCount * 5];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = in.readShort();
        }
        // Read sequence offsets
        sequenceCount = in.readShort();
        frameOffsets = new short[sequenceCount + 1];
        for (int i = 0; i <= sequenceCount; i++) {
            frameOffsets[i] = in.readShort();
        }
        // Read interleaved part indices
        short totalParts = frameOffsets[sequenceCount];
        partIndices = new short[totalParts];
        for (int i = 0; i < totalParts; i++) {
            partIndices[i] = in.readShort();
        }
        // Read timing offsets
        timingCount = in.readShort();
        timingOffsets = new short[timingCount + 1];
        for (int i = 0; i <= timingCount; i++) {
            timingOffsets[i] = in.readShort();
        }
        // Allocate timer array (one per timing)
        timers = new short[timingCount];

        // Read timing duration/frame pairs
        short totalTimings = timingOffsets[timingCount];
        timings = new short[totalTimings];
        for (int i = 0; i < totalTimings; i++) {
            timings[i] = in.readShort();
        }
    }

    /**
     * Width of the first part of the sequence; out-of-range indices give 0.
     */
    public final int getSequenceWidth(int seqIdx) {
        if (seqIdx < 0 || seqIdx >= sequenceCount) {
            return 0;
        }
        short partStart = frameOffsets[seqIdx];
        int realPartIdx = partIndices[partStart] * 5;
        return parts[realPartIdx + 2];
    }

    /**
     * Advances accumulator by speed, finds first frame whose duration exceeds accumulator, draws it 
     * @return true if the timer was still inside the sequence
     */
    public final boolean advanceTimed(int timingIdx, int speed, int ox, int oy, boolean loop) {
        if (timingIdx < 0 || timingIdx >= timingCount) {
            return false;
        }
        short start = timingOffsets[timingIdx];
        int end = timingOffsets[timingIdx + 1];
        int count = end - start;
        if (count <= 0) {
            return false;
        }
        // timings holds (duration, sequence) pairs: with durations 3 and 5 a timer of 4 drops to 1
        // and then -4, so the second sequence draws. The stored timer then grows by speed, kept as
        // a short.
        int accumulator = timers[timingIdx];

        for (int seqOffset = 0; seqOffset < count; seqOffset += 2) {
            accumulator -= timings[start + seqOffset];
            if (accumulator < 0) {
                drawPart(timings[start + seqOffset + 1], ox, oy);
                timers[timingIdx] += speed;
                return true;
            }
        }
        // When past the end and loop is set, the first frame is drawn and the timer wraps by the
        // overshoot so the loop restarts.
        if (loop) {
            drawPart(timings[start + 1], ox, oy);
            timers[timingIdx] = (short) (accumulator + speed);
        }
        return false;
    }

    /**
     * Stateless counterpart of advanceTimed: the caller supplies the frame count, and the false
     * result once it passes the total duration lets Cell.update stop the animation.
     */
    public final boolean stepSequence(int timingIdx, int frame, int ox, int oy, boolean firstAtEnd) {
        if (timingIdx < 0 || timingIdx >= timingCount) {
            return false;
        }
        short start = timingOffsets[timingIdx];
        int end = timingOffsets[timingIdx + 1];
        int count = end - start;
        if (count <= 0) {
            return false;
        }
        for (int seqOffset = 0; seqOffset < count; seqOffset += 2) {
            frame -= timings[start + seqOffset];
            if (frame < 0) {
                drawPart(timings[start + seqOffset + 1], ox, oy);
                return true;
            }
        }
        if (firstAtEnd) {
            drawPart(timings[start + 1], ox, oy);
        }
        return false;
    }

    /**
     * Sum of every frame duration in the timing, which is the frame count at which stepSequence
     * first returns false.
     */
    public final int getDuration(int timingIdx) {
        if (timingIdx < 0 || timingIdx >= timingCount) {
            return 0;
        }
        short start = timingOffsets[timingIdx];
        int end = timingOffsets[timingIdx + 1];
        int count = end - start;
        if (count <= 0) {
            return 0;
        }
        int total = 0;
        for (int seqOffset = 0; seqOffset < count; seqOffset += 2) {
            total += timings[start + seqOffset];
        }
        return total;
    }

    /**
     * Each placed part takes four entries, and parts with no width or height are skipped. Only
     * negative seqIdx is rejected, so callers pass an index below sequenceCount.
     */
    public final void drawSequence(int seqIdx, int ox, int oy) {
        if (seqIdx < 0 || images == null) {
            return;
        }
        short start   = frameOffsets[seqIdx];
        int count     = frameOffsets[seqIdx + 1] - frameOffsets[seqIdx];

        for (int seqOffset = 0; seqOffset < count; seqOffset += 4) {
            int partIdx   = partIndices[start + seqOffset] * 5;
            int partOx    = parts[partIdx];
            int partOy    = parts[partIdx + 1];
            int w         = parts[partIdx + 2];
            int h         = parts[partIdx + 3];
            int imgIdx    = parts[partIdx + 4];
            int drawX     = ox + partIndices[start + seqOffset + 2];
            int drawY     = oy + partIndices[start + seqOffset + 3];
            if (w <= 0 || h <= 0) {
                continue;
            }
            // The clip is saved and restored around each part because setClip narrows it to that
            // part's rectangle.
            int saveClipX = graphics.getClipX();
            int saveClipY = graphics.getClipY();
            int saveClipW = graphics.getClipWidth();
            int saveClipH = graphics.getClipHeight();
            setClip(drawX, drawY, w, h);
            // Drawing the whole image shifted back by the part's source origin (partOx, partOy)
            // leaves only that source region visible inside the clip.
            graphics.drawImage(images[imgIdx], drawX - partOx, drawY - partOy, 0);
            setClip(saveClipX, saveClipY, saveClipW, saveClipH);
        }
    }

    public final int getTimingCount() {
        return timingCount;
    }

    /**
     * Clearing a slot also clears the matching GameScreen.images entry through imageIds.
     */
    public final void setImage(int idx, Image img) {
        images[idx] = img;
        if (img == null) {
            GameScreen.images[imageIds[idx]] = null;
        }
    }
    /**
     * Drops the old references, clears GameScreen.images entries only when newImages is null,
     * zeroes every timer and forgets any swap made by selectImage.
     */
    public final void setImages(Image[] newImages) {
        if (images != null) {
            for (int i = imageCount - 1; i >= 0; i--) {
                images[i] = null;
                if (newImages == null) {
                    GameScreen.images[imageIds[i]] = null;
                }
            }
            clearTimers();
        }
        images = newImages;
        currentImage = 0;
    }

    /**
     * Keeps the selected image in slot 0 by undoing the previous swap before making the new one:
     * with 2 selected, selecting 3 swaps slots 0 and 2 back, then 0 and 3.
     */
    public final void selectImage(int idx) {
        if (currentImage != idx && images != null && idx < imageCount){
            if (currentImage != 0){
                Image tmp = images[0];
                images[0] = images[currentImage];
                images[currentImage] = tmp;
            }
            if (idx != 0){
                Image tmp = images[0];
                images[0] = images[idx];
                images[idx] = tmp;
            }
            currentImage = (short) idx;
        }
    }

    /**
     * Intersects the rectangle with the static clip bounds: x -5, width 20 with clipMinX 0 becomes
     * x 0, width 15. An empty result sets a zero-size clip so nothing draws.
     */
    public final void setClip(int x, int y, int w, int h) {
        if (x < clipMinX) {
            w -= clipMinX - x;
            x = clipMinX;
        }
        if (x + w > clipMaxX) {
            w = clipMaxX - x;
        }
        if (y < clipMinY) {
            h -= clipMinY - y;
            y = clipMinY;
        }
        if (y + h > clipMaxY) {
            h = clipMaxY - y;
        }
        if (w > 0 && h > 0) {
            graphics.setClip(x, y, w, h);
        } else {
            graphics.setClip(0, 0, 0, 0);
        }
    }

    /**
     * maxX and maxY are right and bottom edges, not sizes; the Graphics clip is set to the whole
     * area.
     */
    public static final void setClipRect(int x, int y, int maxX, int maxY) {
        clipMinX = x;
        clipMinY = y;
        clipMaxX = maxX;
        clipMaxY = maxY;
        graphics.setClip(x, y, maxX - x, maxY - y);
    }

    /**
     * Default bounds cover the 130 by 130 play area.
     */
    public static final void resetClip() {
        clipMinX = 0;
        clipMinY = 0;
        clipMaxX = 130;
        clipMaxY = 130;
        graphics.setClip(0, 0, 130, 130);
    }

    /**
     * Combines four cells into one sequence index weighted 64, 16, 4 and 1, each adding 0 when its
     * flags are non-zero, else 1 + type: types 0, 1, 2 and 0 with flags 0 give 64 + 32 + 12 + 1 =
     * 109. Index 0 draws nothing, and cells with flags above 1 then get their overlay sprite at
     * their own offsets.
     */
    public final void drawCellGroup(int ox, int oy, Cell[] cells, int start) {

        int idx = (cells[start].flags != 0 ? 0 : 1 + cells[start].type) * 64
            + (cells[start + 1].flags != 0 ? 0 : 1 + cells[start + 1].type) * 16
            + (cells[start + 2].flags != 0 ? 0 : 1 + cells[start + 2].type) * 4
            + (cells[start + 3].flags != 0 ? 0 : 1 + cells[start + 3].type);
        if (idx > 0) {
            drawPart(idx, ox, oy);
        }

        for (int k = 0; k < 4; k++) {
            int spriteIdx = cells[start + k].flags > 1 ? cells[start + k].getSpriteIndex() : 0;
            if (spriteIdx > 0) {
                drawPart(spriteIdx, ox + cells[start + k].x, oy + cells[start + k].y);
            }
        }
    }

    /**
     * Walks a 16-column by 10-row board stored row by row, from (7, 44) in 7-pixel steps. The 2x2
     * code weights top-left, top-right, bottom-right, then bottom-left, an order unlike
     * drawCellGroup's array order.
     */
    public final void drawCellMap(Cell[] cells) {
        int idx = 0;
        int y = 44;
        for (int gy = 0; gy < 10; gy++) {
            int x = 7;
            for (int gx = 0; gx < 16; gx++) {
                // Each 2x2 block of plain cells is drawn as one combined sprite
                if (gx % 2 == 0 && gy % 2 == 0) {
                    int sub = ((cells[idx].flags != 0 ? 0 : 1 + cells[idx].type) << 6)
                            + ((cells[idx + 1].flags != 0 ? 0 : 1 + cells[idx + 1].type) << 4)
                            + ((cells[idx + 16 + 1].flags != 0 ? 0 : 1 + cells[idx + 16 + 1].type) << 2)
                            + (cells[idx + 16].flags != 0 ? 0 : 1 + cells[idx + 16].type);
                    if (sub > 0) {
                        drawPart(sub, x, y);
                    }
                }
                int spriteIdx = cells[idx].flags > 1 ? cells[idx].getSpriteIndex() : 0;
                if (spriteIdx > 0) {
                    // An overlay of 269 or higher with flag 1024 or more, above a cell with no
                    // overlay, first gets a background from the lower cell's type: 259 + type for
                    // flag 2048 and up, else 262 + type.
                    if (spriteIdx >= 269 && cells[idx].flags >= 1024 && cells[idx + 16].getSpriteIndex() == -1) {
                        int bgSprite = 0;
                        if (cells[idx].flags >= 2048) {
                            bgSprite = 259 + cells[idx + 16].type;
                        } else if (cells[idx].flags >= 1024) {
                            bgSprite = 262 + cells[idx + 16].type;
                        }
                        if (bgSprite > 0) {
                            drawPart(bgSprite, x, y);
                        }
                    }
                    drawPart(spriteIdx, x, y);
                }
                x += 7;
                idx++;
            }
            y += 7;
        }
    }

    /**
     * Draws only the first placed part of the sequence and leaves the clip set to that part's
     * rectangle.
     */
    public final void drawPart(int seqIdx, int ox, int oy) {
        short partStart = frameOffsets[seqIdx];
        int realPartIdx = partIndices[partStart] * 5;
        setClip(ox + partIndices[partStart + 2], oy + partIndices[partStart + 3], parts[realPartIdx + 2], parts[realPartIdx + 3]);

        graphics.drawImage(images[parts[realPartIdx+4]],
            ox + partIndices[partStart+2] - parts[realPartIdx],
            oy + partIndices[partStart+3] - parts[realPartIdx+1], 0);
    }
}
