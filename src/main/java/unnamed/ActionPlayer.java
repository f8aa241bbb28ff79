package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one action from /actions/<actionId>: a short frame count and that many ZoneData frames,
 * then a short animation count and, per animation, a type byte (1-4 the facings, 5-8 the steps), a
 * short length and that many pairs of shorts (frame number, count) filling an OffsetTable.
 */
public class ActionPlayer {

	public int actionId;
	public int initialAnim;
	public ZoneData[] frames;
	public OffsetTable[] frameData;
	public byte[] types;
	public int animIndex = 0;
	public int frameIndex = 0;
	public long lastTime;
	public boolean loop = true;
	public boolean finished = false;

	public ActionPlayer(int actionId, int initialAnim) {
		this.actionId = actionId;
		this.initialAnim = initialAnim;
		this.lastTime = System.currentTimeMillis();
		activateAll();
	}

	/**
	 * Loads the frames, whose SpriteSets load their images, and the animations. A missing or short
	 * resource leaves both null.
	 */
	public void activateAll() {
		DataInputStream input = DataUtil.openResource("/actions/" + actionId);
		try {
			ZoneData[] zones = new ZoneData[input.readShort()];
			for (int i = 0; i < zones.length; i++) {
				zones[i] = new ZoneData(input);
			}
			OffsetTable[] animations = new OffsetTable[input.readShort()];
			types = new byte[animations.length];
			for (int i = 0; i < animations.length; i++) {
				types[i] = input.readByte();
				animations[i] = new OffsetTable(input.readShort());
				for (int j = 0; j < animations[i].size; j++) {
					animations[i].values[j] = input.readShort();
					animations[i].counts[j] = input.readShort();
				}
			}
			frames = zones;
			frameData = animations;
		} catch (Exception e) {
		}
		DataUtil.close(input);
	}

	/**
	 * Clears every frame, which releases their images.
	 */
	public void release() {
		if (frames != null) {
			for (int i = 0; i < frames.length; i++) {
				frames[i].clear();
			}
		}
		frames = null;
		frameData = null;
	}

	/**
	 * The same index keeps its place; another one starts at frame 0, not finished.
	 */
	public void setAnimation(int index, boolean loop) {
		this.loop = loop;
		if (index == animIndex) {
			return;
		}
		animIndex = index;
		frameIndex = 0;
		finished = false;
		lastTime = System.currentTimeMillis();
	}

	public void playActionByType(byte type) {
		for (int i = 0; types != null && i < types.length; i++) {
			if (types[i] == type) {
				setAnimation(i, true);
				return;
			}
		}
	}

	public int getFrameIndex() {
		return frameIndex;
	}

	public void setFrameIndex(int index) {
		frameIndex = index;
	}

	public boolean isFinished() {
		return finished;
	}

	public void seekToEnd() {
		OffsetTable animation = currentAnimation();
		if (animation != null) {
			frameIndex = animation.getSize() - 1;
		}
	}

	/**
	 * Moves to the next frame once the current one has shown for its offset. Returns true when a
	 * cycle ends: a looping animation starts again, one that does not loop stays on its last frame,
	 * finished.
	 */
	public boolean update() {
		OffsetTable animation = currentAnimation();
		if (animation == null || finished) {
			return false;
		}
		long now = System.currentTimeMillis();
		if (now - lastTime < animation.getOffset(frameIndex)) {
			return false;
		}
		lastTime = now;
		if (frameIndex + 1 < animation.getSize()) {
			frameIndex++;
			return false;
		}
		if (loop) {
			frameIndex = 0;
		} else {
			finished = true;
		}
		return true;
	}

	public void drawNoAdvance(Graphics g, int x, int y) {
		ZoneData frame = currentFrame();
		if (frame != null) {
			frame.sprites.drawAll(g, x, y);
		}
	}

	public void draw(Graphics g, int x, int y) {
		drawNoAdvance(g, x, y);
		update();
	}

	/**
	 * The current frame has an attack box.
	 */
	public boolean isCurrentFrameActive() {
		ZoneData frame = currentFrame();
		return frame != null && frame.hasTriggerArea();
	}

	/**
	 * The current frame's hit box moved by (x, y), or null where it has none.
	 */
	public Rect getHitBox(int x, int y) {
		ZoneData frame = currentFrame();
		if (frame == null || !frame.hasActiveArea()) {
			return null;
		}
		return new Rect(frame.activeArea.x + x, frame.activeArea.y + y, frame.activeArea.width, frame.activeArea.height);
	}

	/**
	 * A rectangle of the hit box's size at (x, y), or null.
	 */
	public Rect getFrameRect(int x, int y) {
		ZoneData frame = currentFrame();
		if (frame == null || !frame.hasActiveArea()) {
			return null;
		}
		return new Rect(x, y, frame.activeArea.width, frame.activeArea.height);
	}

	/**
	 * The current frame's drawing bounds, relative to the anchor; empty without a frame.
	 */
	public Rect getBounds() {
		ZoneData frame = currentFrame();
		return frame == null ? new Rect() : frame.sprites.bounds;
	}

	public void offsetFrames(int baseId, int imageId) {
		for (int i = 0; frames != null && i < frames.length; i++) {
			frames[i].swapImage(baseId, imageId);
		}
	}

	private OffsetTable currentAnimation() {
		if (frameData == null || animIndex < 0 || animIndex >= frameData.length) {
			return null;
		}
		return frameData[animIndex];
	}

	private ZoneData currentFrame() {
		OffsetTable animation = currentAnimation();
		if (animation == null || frameIndex < 0 || frameIndex >= animation.getSize()) {
			return null;
		}
		int frame = animation.getValue(frameIndex);
		return frame < 0 || frame >= frames.length ? null : frames[frame];
	}
}
