/*
 * Reads a count-prefixed table of sprite records from a stream, then loads every entry's image
 * through ImageSet, then computes the union rectangle of all frames. computeBounds runs only after
 * the images are loaded. Each loadImage has a matching releaseImage, either in dispose or in
 * swapImage. The drawing methods take a viewport origin and shift positions by it. drawClipped
 * relies on the entries being sorted by y.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Sprites held as parallel arrays: current image id, frame and position, plus a base id that
 * swapImage can restore.
 */
public class SpriteSet {

    public int[] ids;
    public int[] baseIds;
    public byte[] frames;
    public byte[] extras;
    public byte[] tags;
    public short[] xs;
    public short[] ys;
    public Rect bounds;
    public int count;

    public SpriteSet(DataInputStream input) {
        readEntries(input);
        activateAll();
        computeBounds();
    }

    /**
     * Returns the sprite's rectangle in set coordinates: its stored position, sized to its current
     * frame. The result is not shifted by any viewport.
     */
    public Rect getRect(int index) {
        Rect rect = ImageSet.getFrameRect(this.ids[index], this.frames[index]);
        return Rect.of(this.xs[index], this.ys[index], rect.width, rect.height);
    }

    /**
     * Subtracts (x, y), so x and y act as the viewport's top-left corner. drawAll adds its offset
     * instead.
     */
    public void drawItem(int index, Graphics g, int x, int y) {
        Rect rect = ImageSet.getFrameRect(this.ids[index], this.frames[index]);
        ImageSet.drawFrameAt(g, this.ids[index], this.frames[index], this.xs[index] - x, this.ys[index] - y, 0);
        rect = null;
    }

    /**
     * The clip is given in set coordinates, and each drawn sprite is shifted by the clip origin
     * into screen space.
     */
    public void drawClipped(Graphics g, int clipX, int clipY, int clipW, int clipH) {
        Rect rect = null;
        for (int idx = 0; idx < this.count; idx++) {
            rect = ImageSet.getFrameRect(this.ids[idx], this.frames[idx]);
            // Skips sprites whose bottom edge lies above the top of the clip.
            if (this.ys[idx] + rect.height >= clipY) {
                // Stops at the first sprite whose top is below the clip bottom, so later entries
                // are never drawn. With clipY 100 and clipH 50, a sprite at y 160 ends the loop.
                // This holds only if entries are ordered by ascending y.
                if (this.ys[idx] > clipY + clipH) {
                    return;
                }
                // Sprites inside the vertical band are still tested against the full clip
                // rectangle, so sprites beside it horizontally are skipped.
                if (MathUtil.intersectsCoords(clipX, clipY, clipW, clipH, this.xs[idx], this.ys[idx], rect.width, rect.height)) {
                    ImageSet.drawFrame(g, this.ids[idx], this.frames[idx], this.xs[idx] - clipX, this.ys[idx] - clipY, rect.width, rect.height, 0);
                }
                rect = null;
            }
        }
    }

    /**
     * Draws every sprite with no culling, adding (x, y) to each position.
     */
    public void drawAll(Graphics g, int x, int y) {
        Rect rect = null;
        for (int idx = 0; idx < this.count; idx++) {
            rect = ImageSet.getFrameRect(this.ids[idx], this.frames[idx]);
            ImageSet.drawFrame(g, this.ids[idx], this.frames[idx], this.xs[idx] + x, this.ys[idx] + y, rect.width, rect.height, 0);
            rect = null;
        }
    }

    /**
     * Called once per entry, so entries that share an id load it several times. unloadAll releases
     * it the same number of times.
     */
    public void activateAll() {
        for (int idx = 0; idx < this.count; idx++) {
            ImageSet.loadImage(this.ids[idx]);
        }
    }

    private void unloadAll() {
        for (int idx = 0; idx < this.count; idx++) {
            ImageSet.releaseImage(this.ids[idx]);
        }
    }

    /**
     * Until the final step, width and height hold the right and bottom edges. For sprites at
     * (10,20) sized 30x10 and (5,40) sized 10x10, the loop ends with x 5, y 20, right 40 and
     * bottom 50, which gives width 35 and height 30.
     */
    private void computeBounds() {
        this.bounds = null;
        Rect rect = null;
        for (int idx = 0; idx < this.count; idx++) {
            rect = ImageSet.getFrameRect(this.ids[idx], this.frames[idx]);
            if (this.bounds == null) {
                this.bounds = new Rect(this.xs[idx], this.ys[idx], this.xs[idx] + rect.width, this.ys[idx] + rect.height);
                rect = null;
            } else {
                if (this.xs[idx] < this.bounds.x) {
                    this.bounds.x = this.xs[idx];
                }
                if (this.ys[idx] < this.bounds.y) {
                    this.bounds.y = this.ys[idx];
                }
                int right = this.xs[idx] + rect.width;
                if (right > this.bounds.width) {
                    this.bounds.width = right;
                }
                int bottom = this.ys[idx] + rect.height;
                if (bottom > this.bounds.height) {
                    this.bounds.height = bottom;
                }
                rect = null;
            }
        }
        // An empty set gets a default Rect. Otherwise the edges are turned back into a width and
        // height.
        if (this.bounds == null) {
            this.bounds = new Rect();
        } else {
            this.bounds.width -= this.bounds.x;
            this.bounds.height -= this.bounds.y;
        }
    }

    /**
     * Releases the images while the ids are still present. count is left unchanged.
     */
    public void dispose() {
        unloadAll();
        this.ids = null;
        this.baseIds = null;
        this.frames = null;
        this.extras = null;
        this.tags = null;
        this.xs = null;
        this.ys = null;
        this.bounds = null;
    }

    /**
     * Each record takes 10 bytes: an unsigned byte image id, then frame, extra and tag bytes, one
     * skipped byte, and the x and y shorts. The id read is also kept as the base id. Read errors
     * are swallowed, which leaves count as read and the remaining entries as zeros.
     */
    private void readEntries(DataInputStream input) {
        try {
            this.count = input.readShort();
            this.ids = new int[this.count];
            this.baseIds = new int[this.count];
            this.frames = new byte[this.count];
            this.extras = new byte[this.count];
            this.tags = new byte[this.count];
            this.xs = new short[this.count];
            this.ys = new short[this.count];
            for (int i = 0; i < this.count; i++) {
                this.baseIds[i] = input.readUnsignedByte();
                this.ids[i] = this.baseIds[i];
                this.frames[i] = input.readByte();
                this.extras[i] = input.readByte();
                this.tags[i] = input.readByte();
                input.readByte();
                this.xs[i] = input.readShort();
                this.ys[i] = input.readShort();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * With imageId -1, every entry goes back to its base id. Otherwise, only entries whose base id
     * equals baseId switch to imageId. Matching uses the base ids and not the current ids, so a
     * later swap for the same base replaces an earlier one. The old image is always released
     * before the new one is loaded.
     */
    public void swapImage(int baseId, int imageId) {
        if (imageId == -1) {
            for (int idx = 0; idx < this.count; idx++) {
                ImageSet.releaseImage(this.ids[idx]);
                this.ids[idx] = this.baseIds[idx];
                ImageSet.loadImage(this.ids[idx]);
            }
        } else {
            for (int idx = 0; idx < this.count; idx++) {
                if (this.baseIds[idx] == baseId) {
                    ImageSet.releaseImage(this.ids[idx]);
                    this.ids[idx] = imageId;
                    ImageSet.loadImage(imageId);
                }
            }
        }
    }
}
