/*
 * Models a map actor. readFields loads its fixed data (frame count, script variables, name and
 * label lists, kind, image and size) from the "/Roles/<roleId>" resource, while position, facing
 * and sprite choice come from the constructor or a saved record. updateSprite picks the sprite
 * from spriteId and plays a facing action, and draw paints it with an optional overlay animation
 * above it. move asks checkMove whether a step of getMoveRange units is free; when the step is
 * blocked, checkMove may call findFreeSpot to find a sideways slide, which move then applies.
 * Facings 0..3 mean up, down, left and right, with facing actions 1..4 and walk actions 5..8.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Role {
    public int roleId;
    public int roleType;
    public String nameText;
    public String labelText;

    /**
     * Set by checkMove to the role met on the last step attempt, even when the step was allowed;
     * release clears it.
     */
    public Role targetRole;

    public ScriptVars data;

    /**
     * -2 builds a sprite from frameCount, -1 means no sprite, and any other value is a cache id;
     * see updateSprite.
     */
    public int spriteId;
    public ActionPlayer sprite;
    public int frameCount;

    public int anchorX;
    public int anchorY;

    public int posX;
    public int posY;
    public int direction;

    public boolean active = false;
    public int target = -1;
    public int step = 0;
    public boolean moving = false;

    /**
     * Overlay animation state. The frame and timestamp are copied into animator before each draw
     * and read back after it, so each role keeps its own progress.
     */
    public int overlayId;
    public int overlayAnim;
    /**
     * Overlay cycles still to play. 0 hides the overlay, and a negative count never reaches 0, so
     * that overlay repeats without end.
     */
    public int repeats;

    public ActionPlayer animator;
    public int overlayFrame;
    public long overlayTime;
    public int[] path = null;
    public int width;
    public int height;
    /**
     * Slide mode 1..8 from findFreeSpot, or 0 for none; checkMove sets it and move reads it.
     */
    public int moveMode;

   
    public TileMap map;

    /**
     * Sideways probes per side in findFreeSpot. checkMove recomputes it as (tileHeight / step) <<
     * 1: for example 16 / 8 = 2, doubled to 4.
     */
    public int probeCount = 4;

    public String[] names;
    public String[] labels;

    public byte kind;
    public int imageId;
    public boolean enabled = true;

    public Role(int roleType, int roleId, int posX, int posY, byte direction, int spriteId) {
        // direction and frameCount must be set before updateSprite, which reads both; readFields
        // supplies frameCount.
        this.direction = direction;
        this.roleType = roleType;
        this.roleId = roleId;
        this.spriteId = spriteId;
        DataInputStream roleStream = DataUtil.openResource("/Roles/" + roleId);
        this.readFields(roleStream);
        DataUtil.close(roleStream);
        this.updateSprite();

        this.posX = posX;
        this.posY = posY;
        this.direction = direction;
    }

    public Role(DataInputStream stream) throws IOException {
        this.load(stream);
    }

    public void save(DataOutputStream stream) throws IOException {
        // load reads these fields back in exactly this order, so the two methods must change
        // together.
        stream.writeInt(this.spriteId);
        stream.writeInt(this.roleType);
        stream.writeInt(this.roleId);
        stream.writeInt(this.posX);
        stream.writeInt(this.posY);
        stream.writeInt(this.direction);
        stream.writeInt(this.frameCount);
        stream.writeInt(this.anchorX);
        stream.writeInt(this.anchorY);
        int count = this.data.values.length;
        stream.writeInt(count);

        for (int i = 0; i < count; ++i) {
            stream.writeInt(this.data.values[i]);
        }

    }

    public void load(DataInputStream stream) throws IOException {
        this.spriteId = stream.readInt();
        this.roleType = stream.readInt();
        this.roleId = stream.readInt();
        this.posX = stream.readInt();
        this.posY = stream.readInt();
        this.direction = stream.readInt();
        this.frameCount = stream.readInt();
        this.anchorX = stream.readInt();
        this.anchorY = stream.readInt();
        // roleId must be read first because it names the resource. readFields then rebuilds data,
        // and the saved values below are copied into it.
        DataInputStream roleStream = DataUtil.openResource("/Roles/" + this.roleId);
        this.readFields(roleStream);
        DataUtil.close(roleStream);

        this.updateSprite();

        int count = 0;
        // The saved count must not exceed data.values.length as rebuilt from the resource, or the
        // copy throws.
        count = stream.readInt();

        for (int i = 0; i < count; ++i) {
            this.data.values[i] = stream.readInt();
        }

    }

    public void startAnimation(int animId, int animIndex, int repeats) {
        this.overlayId = animId;
        this.overlayAnim = animIndex;
        this.repeats = repeats;
        this.overlayFrame = 0;
        this.overlayTime = 0L;
        // Resets the overlay to frame 0, and draw shows it until repeats reaches 0; for example,
        // repeats 2 plays two full cycles.
        this.animator = GameCanvas.instance.game.cache.find(animId);
    }

    public void updateSprite() {
        switch (this.spriteId) {
            case -2:
                this.sprite = new ActionPlayer(this.frameCount - 1, -1);
                break;
            case -1:
                // With -1 the method returns before the null check, so any existing sprite is kept
                // and no facing action plays.
                return;
            default:
                this.sprite = GameCanvas.instance.game.cache.find(this.spriteId);
        }

        if (this.sprite == null) {
            return;
        }

        // Facings 0..3 select action types 1..4; other facings, or a restore in progress, play
        // nothing.
        if (!ScriptEngine.instance.restoring) {
            switch (this.direction) {
                case 0:
                    this.sprite.playActionByType((byte) 1);
                    break;
                case 1:
                    this.sprite.playActionByType((byte) 2);
                    break;
                case 2:
                    this.sprite.playActionByType((byte) 3);
                    break;
                case 3:
                    this.sprite.playActionByType((byte) 4);
            }

        }
    }

    public void release() {
        this.sprite = null;
        if (this.nameText != null) {
            ScriptEngine.instance.closePage(this.nameText);
            this.nameText = null;
        }

        if (this.labelText != null) {
            ScriptEngine.instance.closePage(this.labelText);
        }

        this.targetRole = null;
        if (this.data != null) {
            this.data.clear();
            this.data = null;
        }

        this.names = null;
        this.labels = null;
        this.map = null;
        // Kinds 2 and 3 loaded the image imageId in readFields. This call releases it.
        switch (this.kind) {
            case 2:
            case 3:
                ImageSet.releaseImage(this.imageId);
            default:
        }
    }

    public void draw(Graphics graphics, int offsetX, int offsetY) {
        if (this.sprite != null) {
            this.sprite.draw(graphics, this.posX - offsetX, this.posY - offsetY);
            // This test is true only when repeats is 0: the overlay is skipped once its cycles are
            // used up, and also before any startAnimation, since repeats starts at 0.
            if (this.repeats > -1 && this.repeats <= 0) {
                return;
            }

            // The overlay is centred horizontally on the sprite's bounds and placed rect.height
            // above posY; for example, rect.x -8 with width 16 puts it at posX - offsetX.
            Rect rect = this.sprite.getBounds();
            this.animator.animIndex = this.overlayAnim;
            this.animator.setFrameIndex(this.overlayFrame);
            this.animator.lastTime = this.overlayTime;
            this.animator.drawNoAdvance(graphics, this.posX - offsetX + (rect.x + (rect.width >> 1)), this.posY - offsetY - rect.height);
            // When update reports a finished cycle, one repeat is used up and the frame restarts
            // at 0.
            if (this.animator.update()) {
                --this.repeats;
                this.animator.setFrameIndex(0);
            }

            this.overlayFrame = this.animator.frameIndex;
            this.overlayTime = this.animator.lastTime;
        }
    }

    public int getStat(byte statId) {
        int index;
        // RoleIndex.indexOf maps a stat id to its slot in data.values, and an unknown id gives 0.
        return (index = RoleIndex.indexOf(statId)) >= 0 ? this.data.values[index] : 0;
    }

    public int getMoveRange() {
        int range = this.data.getValue((byte)10);
        // A stored range of 0 falls back to 8, which also keeps checkMove's division by the step
        // off zero.
        if (range == 0) {
            range = 8;
        }

        return range;
    }

    public void setDirection(byte dir) {
        // -1 keeps the current facing but still replays its facing action.
        if (dir != -1) {
            this.direction = dir;
        }

        if (this.sprite == null) {
            return;
        }

        switch (this.direction) {
            case 0:
                this.sprite.playActionByType((byte) 1);
                break;
            case 1:
                this.sprite.playActionByType((byte) 2);
                break;
            case 2:
                this.sprite.playActionByType((byte) 3);
                break;
            case 3:
                this.sprite.playActionByType((byte) 4);
        }

    }

    public int move(byte dir) {
        if (this.sprite == null) {
            return -1;
        } else {
            // Returns -1 when there is no sprite and when a step or a slide is made, and -2 when
            // dir is -1. Otherwise it turns to face dir and returns checkMove's negative blocking
            // code.
            int range = this.getMoveRange();
            int result;
            if (dir == -1) {
                this.setDirection(dir);
                return -2;
            } else if ((result = this.checkMove(dir, range)) != -1) {
                // blocked: slide around the obstacle if a free spot was found
                if (this.moveMode != 0) {
                    // A slide keeps the facing and moves across dir: modes 1 and 3 go left, 2 and
                    // 4 right, 5 and 7 up, 6 and 8 down. For example, a role blocked going up with
                    // a gap on its left gets mode 1, so posX -= range and walk-left action 7
                    // plays.
                    switch (this.moveMode) {
                        case 1:
                        case 3:
                            this.posX -= range;
                            this.sprite.playActionByType((byte) 7);
                            break;
                        case 2:
                        case 4:
                            this.posX += range;
                            this.sprite.playActionByType((byte) 8);
                            break;
                        case 5:
                        case 7:
                            this.posY -= range;
                            this.sprite.playActionByType((byte) 5);
                            break;
                        case 6:
                        case 8:
                            this.posY += range;
                            this.sprite.playActionByType((byte) 6);
                    }

                    // The map scrolls only for the role with id 0 and only when its data.result is
                    // 2.
                    switch (this.data.result) {
                        case 2:
                            if (this.roleId == 0) {
                                this.map.computeScroll(this.posX, this.posY, range);
                            }
                    }

                    return -1;
                } else {
                    this.setDirection(dir);
                    return result;
                }
            } else {
                // Free step: turn, move range units and play walk action 5..8 for up, down, left
                // or right.
                this.direction = dir;
                switch (dir) {
                    case 0:
                        this.posY -= range;
                        this.sprite.playActionByType((byte) 5);
                        break;
                    case 1:
                        this.posY += range;
                        this.sprite.playActionByType((byte) 6);
                        break;
                    case 2:
                        this.posX -= range;
                        this.sprite.playActionByType((byte) 7);
                        break;
                    case 3:
                        this.posX += range;
                        this.sprite.playActionByType((byte) 8);
                }

                switch (this.data.result) {
                    case 2:
                        if (this.roleId == 0) {
                            this.map.computeScroll(this.posX, this.posY, range);
                        }
                    default:
                        return -1;
                }
            }
        }
    }

    // Looks sideways for a gap next to the blocked box; returns the slide mode (1..8) or 0 when none is found.
    public int findFreeSpot(byte dir, int x, int y, int w, int h, int step) {
        // A disabled role never slides, so move only turns it and returns the blocking code.
        if (!this.enabled) {
            return 0;
        }

        int curX = x;
        int curY = y;
        int result = 0;
        switch (dir) {
            case 0: {
                // x and y already hold the box moved one step up, so y + step is the row the role
                // stands on and y is the blocked target row.
                int probeY = y + step;
                // This probes sideways up to probeCount steps and stops at the first probe that is
                // out of the map or blocked. Any clear probe before that picks this side.
                for (int i = 0; i < this.probeCount; ++i) {
                    curX -= step;
                    if (curX < 0 || this.map.isBlockedPixel(curX, y + step) || this.map.isBlockedPixel(curX, y + step + h - 1) || this.isBlocked(curX, probeY, w, h)) {
                        break;
                    }
                    // A probe qualifies when both top corners of the shifted box are clear on the
                    // target row.
                    if (!this.map.isBlockedPixel(curX, y) && !this.map.isBlockedPixel(curX + w - 1, y)) {
                        result = 1;
                    }
                }

                // The right-hand pass runs only when the left pass found nothing, so the left side
                // wins ties. It is skipped entirely when x is already past mapWidth, since this
                // break leaves the switch.
                if (result == 0) {
                    int nextX = x;
                    if (nextX > this.map.mapWidth) {
                        break;
                    }
                    for (int i = 0; i < this.probeCount; ++i) {
                        nextX += step;
                        if (this.map.isBlockedPixel(nextX + w - 1, y + step) || this.map.isBlockedPixel(nextX + w - 1, y + step + h - 1)
                                || this.isBlocked(nextX, probeY, w, h)) {
                            break;
                        }
                        if (!this.map.isBlockedPixel(nextX, y) && !this.map.isBlockedPixel(nextX + w - 1, y)) {
                            result = 2;
                        }
                    }
                }
                break;
            }
            case 1: {
                // Moving down: y is the target row and y - step the current one. The corners
                // checked on the target row are the bottom ones, giving 3 for left and 4 for
                // right.
                int probeY = y - step;
                for (int i = 0; i < this.probeCount; ++i) {
                    curX -= step;
                    if (curX < 0 || this.map.isBlockedPixel(curX, y - step) || this.map.isBlockedPixel(curX, y - step + h - 1) || this.isBlocked(curX, probeY, w, h)) {
                        break;
                    }
                    if (!this.map.isBlockedPixel(curX, y + h - 1) && !this.map.isBlockedPixel(curX + w - 1, y + h - 1)) {
                        result = 3;
                    }
                }

                if (result == 0) {
                    int nextX = x;
                    for (int i = 0; i < this.probeCount; ++i) {
                        nextX += step;
                        if (nextX > this.map.mapWidth || this.map.isBlockedPixel(nextX + w - 1, y - step)
                                || this.map.isBlockedPixel(nextX + w - 1, y - step + h - 1) || this.isBlocked(nextX, probeY, w, h)) {
                            break;
                        }
                        if (!this.map.isBlockedPixel(nextX, y + h - 1) && !this.map.isBlockedPixel(nextX + w - 1, y + h - 1)) {
                            result = 4;
                        }
                    }
                }
                break;
            }
            case 2: {
                // Moving left: x is the target column and x + step the current one. Probes go up,
                // then down, testing the left edge and giving 5 or 6.
                int probeX = x + step;
                for (int i = 0; i < this.probeCount; ++i) {
                    curY -= step;
                    if (curY < 0 || this.map.isBlockedPixel(x + step, curY) || this.map.isBlockedPixel(x + step + w - 1, curY) || this.isBlocked(probeX, curY, w, h)) {
                        break;
                    }
                    if (!this.map.isBlockedPixel(x, curY) && !this.map.isBlockedPixel(x, curY + h - 1)) {
                        result = 5;
                    }
                }

                if (result == 0) {
                    int nextY = y;
                    for (int i = 0; i < this.probeCount; ++i) {
                        nextY += step;
                        if (nextY > this.map.mapHeight || this.map.isBlockedPixel(x + step, nextY + h - 1)
                                || this.map.isBlockedPixel(x + step + w - 1, nextY + h - 1) || this.isBlocked(probeX, nextY, w, h)) {
                            break;
                        }
                        if (!this.map.isBlockedPixel(x, nextY) && !this.map.isBlockedPixel(x, nextY + h - 1)) {
                            result = 6;
                        }
                    }
                }
                break;
            }
            case 3: {
                // Moving right mirrors case 2 but tests the right edge at x + w - 1, giving 7 or
                // 8.
                int probeX = x - step;
                for (int i = 0; i < this.probeCount; ++i) {
                    curY -= step;
                    if (curY < 0 || this.map.isBlockedPixel(x - step, curY) || this.map.isBlockedPixel(x - step + w - 1, curY) || this.isBlocked(probeX, curY, w, h)) {
                        break;
                    }
                    if (!this.map.isBlockedPixel(x + w - 1, curY) && !this.map.isBlockedPixel(x + w - 1, curY + h - 1)) {
                        result = 7;
                    }
                }

                if (result == 0) {
                    int nextY = y;
                    for (int i = 0; i < this.probeCount; ++i) {
                        nextY += step;
                        if (nextY > this.map.mapHeight || this.map.isBlockedPixel(x - step, nextY + h - 1)
                                || this.map.isBlockedPixel(x - step + w - 1, nextY + h - 1) || this.isBlocked(probeX, nextY, w, h)) {
                            break;
                        }
                        if (!this.map.isBlockedPixel(x + w - 1, nextY) && !this.map.isBlockedPixel(x + w - 1, nextY + h - 1)) {
                            result = 8;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }

        return result;
    }

    /**
     * Uses the same +1 offset as checkMove. Other roles count as obstacles only while roles block.
     */
    public boolean isBlocked(int x, int y, int w, int h) {
        boolean blocked = this.map.overlapsBlocker(x + 1, y + 1, w, h);
        if (!blocked && ScriptEngine.instance.context.stage.rolesBlock && this.map.findSpriteId(this, x, y, false) != -1) {
            blocked = true;
        }

        return blocked;
    }

    // Returns -1 when the step is free, otherwise a negative code for the boundary, obstacle or role hit.
    public int checkMove(byte dir, int step) {
        if (this.map == null) {
            return -1;
        } else {
            this.moveMode = 0;
            // Recomputed on every call from the current step; for example, tileHeight 16 with step
            // 4 gives 4 << 1 = 8 probes.
            this.probeCount = this.map.tileHeight / step << 1;
            Rect hit = this.sprite.getHitBox(this.posX, this.posY);
            // No hit box means nothing can block, so the step is treated as free.
            if (hit == null) {
                return -1;
            } else {
                int boxY = hit.y;
                int boxX = hit.x;
                int boxW = hit.width;
                int boxH = hit.height;
                // Each direction shifts the box by step and rejects leaving the map (-3 up, -6
                // down, -4 left, -5 right). It then tests the two corner pixels on the leading
                // edge, and a hit gives -7. For example, boxY 4 moving up by 8 gives -4 and
                // returns -3.
                switch (dir) {
                    case 0:
                        boxY -= step;
                        if (boxY < 0) {
                            return -3;
                        }

                        if (this.map.isBlockedPixel(boxX, boxY) || this.map.isBlockedPixel(boxX + boxW - 1, boxY)) {
                            this.moveMode = this.findFreeSpot(dir, boxX, boxY, boxW, boxH, step);
                            return -7;
                        }
                        break;
                    case 1:
                        boxY += step;
                        // A box that ends past mapHeight is rejected here. For example, boxY 208
                        // with boxH 40 on a 240-high map gives -6.
                        if (boxY + boxH > this.map.mapHeight) {
                            return -6;
                        }

                        if (this.map.isBlockedPixel(boxX, boxY + boxH - 1) || this.map.isBlockedPixel(boxX + boxW - 1, boxY + boxH - 1)) {
                            this.moveMode = this.findFreeSpot(dir, boxX, boxY, boxW, boxH, step);
                            return -7;
                        }
                        break;
                    case 2:
                        boxX -= step;
                        if (boxX < 0) {
                            return -4;
                        }

                        if (this.map.isBlockedPixel(boxX, boxY) || this.map.isBlockedPixel(boxX, boxY + boxH - 1)) {
                            this.moveMode = this.findFreeSpot(dir, boxX, boxY, boxW, boxH, step);
                            return -7;
                        }
                        break;
                    case 3:
                        boxX += step;
                        if (boxX + boxW > this.map.mapWidth) {
                            return -5;
                        }

                        if (this.map.isBlockedPixel(boxX + boxW - 1, boxY) || this.map.isBlockedPixel(boxX + boxW - 1, boxY + boxH - 1)) {
                            this.moveMode = this.findFreeSpot(dir, boxX, boxY, boxW, boxH, step);
                            return -7;
                        }
                }

                // The whole shifted box is tested next, offset by 1 as in isBlocked; a hit gives
                // -8 after the same slide search.
                if (this.map.overlapsBlocker(boxX + 1, boxY + 1, boxW, boxH)) {
                    this.moveMode = this.findFreeSpot(dir, boxX, boxY, boxW, boxH, step);
                    return -8;
                } else {
                    int otherId;
                    if ((otherId = this.map.findSpriteId(this, boxX, boxY, true)) != -1) {
                        Role other = GameCanvas.instance.game.roles.get(otherId);
                        this.targetRole = other;
                        // A role whose result is 1 always blocks with -10. Results 0 and 2 block
                        // only while roles block. targetRole is kept even when the step is
                        // allowed.
                        switch (other.data.result) {
                            case 0:
                                if (ScriptEngine.instance.context.stage.rolesBlock) {
                                    return -9;
                                }
                                break;
                            case 1:
                                this.targetRole = other;
                                return -10;
                            case 2:
                                if (ScriptEngine.instance.context.stage.rolesBlock) {
                                    return -11;
                                }
                        }
                    }

                   // hitsEntity is given the role's present hit box. The flag read at
                   // map.matchedIndex afterward gives -9 for 1 and -10 for 2, and any other flag
                   // lets the step through.
                   if (this.map.hitsEntity(hit)) {
                    switch (this.map.entities.stateFlags[this.map.matchedIndex]) {
                        case 1:
                            return -9;
                        case 2:
                            return -10;
                    }
                   }
                    return -1;
                }
            }
        }
    }

    /**
     * Resource layout, in order: an unused UTF-16 string, a short frameCount, the ScriptVars
     * block, 4 skipped bytes, a short count of names, 4 skipped bytes, a short count of labels,
     * then byte kind, short imageId, short width and byte height. An error is printed and
     * swallowed, leaving later fields unchanged.
     */
    public void readFields(DataInputStream stream) {
        try {
            DataUtil.readUtf16(stream);
            this.frameCount = stream.readShort();
            // ScriptVars reads its own block, so the fields after it depend on that block's
            // length.
            this.data = new ScriptVars(stream);
            stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            this.names = new String[stream.readShort()];

            int i;
            for (i = 0; i < this.names.length; ++i) {
                this.names[i] = DataUtil.readUtf16(stream);
            }

            stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            this.labels = new String[stream.readShort()];

            for (i = 0; i < this.labels.length; ++i) {
                this.labels[i] = DataUtil.readUtf16(stream);
            }

            this.kind = stream.readByte();
            this.imageId = stream.readShort();
            this.width = stream.readShort();
            this.height = stream.readByte();
            // Only kinds 2 and 3 load an image, and release frees it for the same kinds.
            switch (this.kind) {
                case 2:
                case 3:
                    ImageSet.loadImage(this.imageId);
                default:
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
