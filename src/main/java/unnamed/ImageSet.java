/*
 * Caches numbered images with reference counts and draws their frames, digit strings and simple
 * shapes onto MIDP Graphics. The constructor reads the image index and sizes the static arrays;
 * images then load lazily, each with a frame table from a companion data resource, and are dropped
 * when releaseImage brings the count to zero. Frame drawing sets the clip to the frame's rectangle
 * so only that part of the sheet shows. Each instance also owns a screen-sized back buffer and a
 * motion mode that advance() uses to move the buffer's drawing offset, and writeState and
 * readState save and restore the reference counts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageSet {

	private int[] imageIds;

	/**
	 * Indexed by image number like refCounts and frameTables; loadImageIndex sizes all three, and
	 * an entry is null until loaded or after release.
	 */
	public static Image[] images;

	public static int[] refCounts;

	private static FrameTable[] frameTables;

	private static int imageCount;

	static private int[] table = {
			0, 16384, 8192, 180, 8462, 350, 8282
	};

	/**
	 * Bounds of the frame last drawn by drawFrameAt, after anchoring.
	 */
	public static Rect clipRect = new Rect();

	/**
	 * drawNumber scratch: digits least significant first, then the sign frame.
	 */
	public static int[] digits = new int[33];

	public static Image scratchImage = null;

	public static Image scaledImage = null;

	public static Graphics scratchGraphics = null;

	public static Graphics scaledGraphics = null;

	public static int scaledWidth = 0;

	public static int scaledHeight = 0;


	public ImageSet() {
		createBuffer();
		loadImageIndex();
	}


	public static void drawFrame(Graphics g, int index, int frame, int x, int y, int w, int h, int anchor) {
		drawFrameAligned(g, index, frame, x, y, w, h, 0, 0, anchor);
	}


	/**
	 * Moves the point (x+xOffset, y+yOffset) by the anchor, then clips to where the frame overlaps
	 * the box (x, y, w, h); no overlap draws nothing. BASELINE is handled like BOTTOM. Example: a
	 * 16 by 24 frame anchored BOTTOM|HCENTER is shifted 8 left and 24 up.
	 */
	public static void drawFrameAligned(Graphics g, int index, int frame, int x, int y, int w, int h, int xOffset, int yOffset, int anchor) {
		Image image = getImage(index);
		if (image == null) {
			return;
		}
		Rect frameRect = frameTables[index].getFrame(frame);
		if (frameRect == null) {
			frameRect = new Rect(0, 0, image.getWidth(), image.getHeight());
		}
		if (anchor == 0) {
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		switch (anchor & (Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM | Graphics.VCENTER)) {
			case Graphics.VCENTER:
				yOffset -= frameRect.height >> 1;
				break;
			case Graphics.BOTTOM:
			case Graphics.BASELINE:
				yOffset -= frameRect.height;
			default:
				break;
		}
		switch (anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) {
			case Graphics.HCENTER:
				xOffset -= frameRect.width >> 1;
				break;
			case Graphics.RIGHT:
				xOffset -= frameRect.width;
			default:
				break;
		}
		Rect box = new Rect(x, y, w, h);
		Rect anchoredRect = new Rect(x + xOffset, y + yOffset, frameRect.width, frameRect.height);
		Rect clip = Rect.intersection(box, anchoredRect);
		box = null;
		anchoredRect = null;
		if (clip == null) {
			frameRect = null;
			return;
		}
		// The sheet is offset by the frame's own origin so the frame's top-left lands on the
		// anchored point.
		int dx = x + xOffset - frameRect.x;
		int dy = y + yOffset - frameRect.y;
		g.setClip(clip.x, clip.y, clip.width, clip.height);
		frameRect = null;
		clip = null;
		drawImageAt(g, image, dx, dy, 0);
	}


	/**
	 * Anchors like drawFrameAligned but clips only to the frame itself, and leaves the drawn
	 * bounds in clipRect.
	 */
	public static void drawFrameAt(Graphics g, int index, int frame, int x, int y, int anchor) {
		Image image = getImage(index);
		if (image == null) {
			return;
		}
		Rect frameRect = frameTables[index].getFrame(frame);
		if (frameRect == null) {
			frameRect = new Rect(0, 0, image.getWidth(), image.getHeight());
		}
		if (anchor == 0) {
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		switch (anchor & (Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM | Graphics.VCENTER)) {
			case Graphics.VCENTER:
				y -= frameRect.height >> 1;
				break;
			case Graphics.BOTTOM:
			case Graphics.BASELINE:
				y -= frameRect.height;
			default:
				break;
		}
		switch (anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) {
			case Graphics.HCENTER:
				x -= frameRect.width >> 1;
				break;
			case Graphics.RIGHT:
				x -= frameRect.width;
			default:
				break;
		}
		int dx = x - frameRect.x;
		int dy = y - frameRect.y;
		g.setClip(x, y, frameRect.width, frameRect.height);
		drawImageAt(g, image, dx, dy, 0);
		clipRect.x = x;
		clipRect.y = y;
		clipRect.width = frameRect.width;
		clipRect.height = frameRect.height;
		frameRect = null;
	}


	public static void drawImageAt(Graphics g, Image img, int x, int y, int anchor) {
		g.drawImage(img, x, y, anchor);
	}


	/**
	 * tileset must be in range, as no check is made. A null frame entry yields the whole image's
	 * bounds.
	 */
	public static Rect getFrameRect(int tileset, int frame) {
		if (images[tileset] == null) {
			loadImage(tileset);
		}
		Rect frameRect = frameTables[tileset].getFrame(frame);
		if (frameRect == null) {
			frameRect = new Rect(0, 0, images[tileset].getWidth(), images[tileset].getHeight());
		}
		return frameRect;
	}


	public static Image getImage(int index) {
		if (isOutOfRange(index)) {
			return null;
		}
		if (images[index] == null) {
			loadImage(index);
		}
		return images[index];
	}


	/**
	 * The file is read only when the count is zero, and every call increments the count, so each
	 * successful loadImage needs a matching releaseImage.
	 */
	public static boolean loadImage(int index) {
		if (isOutOfRange(index)) {
			return false;
		}
		if (refCounts[index] == 0) {
			images[index] = readImageFile(index);
		}
		refCounts[index]++;
		return true;
	}


	/**
	 * At zero or below, the image and frame table are dropped and the count is reset to 0, so an
	 * extra release leaves no negative count.
	 */
	public static boolean releaseImage(int index) {
		if (isOutOfRange(index)) {
			return false;
		}
		refCounts[index]--;
		if (refCounts[index] <= 0) {
			images[index] = null;
			refCounts[index] = 0;
			if (frameTables[index] != null) {
				frameTables[index].clear();
			}
			frameTables[index] = null;
		}
		return true;
	}


	/**
	 * Clears every slot whatever its count, then asks for garbage collection.
	 */
	public static void releaseAll() {
		for (int i = 0; i < imageCount; i++) {
			if (refCounts[i] > 0) {
				if (frameTables[i] != null) {
					frameTables[i].clear();
				}
			}
			refCounts[i] = 0;
			images[i] = null;
			frameTables[i] = null;
		}
		System.gc();
	}


	public static boolean isOutOfRange(int index) {
		if (index < 0 || index >= imageCount) {
			return true;
		}
		return false;
	}


	/**
	 * Image n reads /images/n with frames from /images/nd: a short frame count, then per frame
	 * four shorts for setFrame and two for setShape. Without the data resource nothing is loaded;
	 * exceptions are caught and whatever was read is kept.
	 */
	private static Image readImageFile(int index) {
		String filename = "/images/" + index;
		String dataName = "/images/" + index + "d";
		Image img = null;
		DataInputStream dis = DataUtil.openResource(dataName);
		if (dis == null) {
			return null;
		}
		try {
			img = Image.createImage(filename);
			short rectCount = dis.readShort();
			frameTables[index] = new FrameTable(rectCount);
			int i = -1;
			while (++i < rectCount) {
				frameTables[index].setFrame(i, dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort());
				frameTables[index].setShape(i, dis.readShort(), dis.readShort());
			}
		} catch (Exception e) {
		}
		DataUtil.close(dis);
		return img;
	}


	/**
	 * /images/images holds a short image count followed by one short per image.
	 */
	private void loadImageIndex() {
		DataInputStream dis = DataUtil.openResource("/images/images");
		try {
			imageCount = dis.readShort();
			imageIds = new int[imageCount];
			images = new Image[imageCount];
			refCounts = new int[imageCount];
			frameTables = new FrameTable[imageCount];
			int i = -1;
			while (++i < imageCount) {
				imageIds[i] = dis.readShort();
			}
			DataUtil.close(dis);
		} catch (Exception e) {
			dis = null;
		}
	}


	/**
	 * Frame numbers equal digit values; with showSign, frame 10 is the plus sign and 11 the
	 * minus. With ltr, x is the left glyph and drawing goes rightward; otherwise drawing goes
	 * leftward from x. For example, 42 with pad 5, ltr and leadingZeros draws 0,0,0,4,2.
	 */
	public static final void drawNumber(Graphics g, int tileset, int number, int x, int y, boolean ltr, int pad, boolean leadingZeros, boolean showSign, int anchor) {
		int index;
		boolean isNegative = number < 0;
		int n = 0;
		int base = 10;
		if (isNegative) {
			number = -number;
		}
		// Example: 305 stores 5, 0, 3 with n left at 2, the index of the top digit.
		while (number >= base) {
			digits[n++] = number % 10;
			number /= base;
		}
		digits[n] = number;
		if (showSign) {
			if (isNegative) {
				digits[++n] = 11;
			} else {
				digits[++n] = 10;
			}
		}
		n++;
		// Every glyph advances x by frame 0's width.
		Rect glyphRect = ImageSet.getFrameRect(tileset, 0);
		int width = n;
		int padSlack = 0;
		if (showSign) {
			width--;
		}
		if (showSign && ltr) {
			drawFrameAt(g, tileset, digits[n - 1], x, y, anchor);
			x += glyphRect.width;
		}
		// A pad below the entry count truncates to the lowest digits: 12345 with pad 3 draws 3, 4,
		// 5.
		if (pad > 0) {
			width = pad;
			if (showSign) {
				width--;
			}
		}
		if (pad > n) {
			padSlack = pad - n;
			if (showSign) {
				padSlack--;
			}
			width -= padSlack;
			if (showSign) {
				width--;
			}
		}
		if (padSlack > 0 && ltr && leadingZeros) {
			for (int i = 0; i < padSlack; i++) {
				drawFrameAt(g, tileset, 0, x, y, anchor);
				x += glyphRect.width;
			}
		}
		// Right to left, x is the least significant digit; padding zeros, then the sign, go
		// further left.
		if (!ltr) {
			index = 0;
			while (index < width) {
				drawFrameAt(g, tileset, digits[index], x, y, anchor);
				x -= glyphRect.width;
				index++;
			}
		} else {
			for (index = width - 1; index >= 0; index--) {
				drawFrameAt(g, tileset, digits[index], x, y, anchor);
				x += glyphRect.width;
			}
		}
		if (padSlack > 0 && !ltr) {
			for (int i = 0; i < padSlack; i++) {
				if (leadingZeros) {
					drawFrameAt(g, tileset, 0, x, y, anchor);
				}
				x -= glyphRect.width;
			}
		}
		if (showSign && !ltr) {
			drawFrameAt(g, tileset, digits[n - 1], x, y, anchor);
		}
	}


	public static final void drawRectOrFill(Graphics g, int x, int y, int w, int h, int color, boolean fill) {
		g.setClip(x, y, w, h);
		g.setColor(color);
		if (fill) {
			g.fillRect(x, y, w, h);
		} else {
			// drawRect covers w+1 by h+1 pixels, so the outline shrinks by one to stay inside the
			// w by h clip.
			g.drawRect(x, y, w - 1, h - 1);
		}
	}


	/**
	 * Nonzero start or end selects an arc, with end as the arc angle in degrees; otherwise nonzero
	 * arcW or arcH gives a rounded rectangle.
	 */
	public static final void drawShape(Graphics g, int x, int y, int w, int h, int color, boolean fill, int start, int end, int arcW, int arcH) {
		g.setClip(0, 0, Screen.width, Screen.height);
		g.setColor(color);
		if (start == 0 && end == 0) {
			if (arcW == 0 && arcH == 0) {
				if (fill) {
					g.fillRect(x, y, w, h);
				} else {
					g.drawRect(x, y, w, h);
				}
			} else {
				if (fill) {
					g.fillRoundRect(x, y, w, h, arcW, arcH);
				} else {
					g.drawRoundRect(x, y, w, h, arcW, arcH);
				}
			}
		} else {
			if (fill) {
				g.fillArc(x, y, w, h, start, end);
			} else {
				g.drawArc(x, y, w, h, start, end);
			}
		}
	}


	/**
	 * Nearest-neighbour scale of the width by height region at (dx, dy) to destWidth by
	 * destHeight. Columns go into scratchImage, then rows into scaledImage. destWidth and destHeight
	 * must be positive.
	 */
	public static void drawScaled(Image img, int dx, int dy, int width, int height, int destWidth, int destHeight) {
		if (scratchImage == null) {
			// Buffers only grow and never shrink, so scaledWidth and scaledHeight record the used
			// part.
			scratchImage = Image.createImage(destWidth, height);
			scratchGraphics = scratchImage.getGraphics();
		} else if (destWidth > scratchImage.getWidth() || height > scratchImage.getHeight()) {
			scratchImage = null;
			scratchImage = Image.createImage(destWidth, height);
			scratchGraphics = scratchImage.getGraphics();
		}
		int shift = 16;
		// Source step per destination pixel in 16.16 fixed point, starting half a step in to
		// sample pixel centres. Example: width 10 scaled to 20 gives step 32768, so destination
		// columns 0 to 3 take source columns 0, 0, 1, 1.
		int step = (width << shift) / destWidth;
		int srcX = step >> 1;
		int x = -1;
		while (++x < destWidth) {
			scratchGraphics.setClip(x, 0, 1, height);
			// A one-pixel clip per column, with the image shifted so that region column srcX>>16
			// lands on x.
			drawImageAt(scratchGraphics, img, x - (srcX >> shift) - dx, -dy, Graphics.LEFT | Graphics.TOP);
			srcX += step;
		}
		if (scaledImage == null) {
			scaledImage = Image.createImage(destWidth, destHeight);
			scaledGraphics = scaledImage.getGraphics();
		} else if (destWidth > scaledImage.getWidth() || destHeight > scaledImage.getHeight()) {
			scaledImage = null;
			scaledImage = Image.createImage(destWidth, destHeight);
			scaledGraphics = scaledImage.getGraphics();
		}
		step = (height << shift) / destHeight;
		int srcY = step >> 1;
		int y = -1;
		while (++y < destHeight) {
			scaledGraphics.setClip(0, y, destWidth, 1);
			drawImageAt(scaledGraphics, scratchImage, 0, y - (srcY >> shift), Graphics.LEFT | Graphics.TOP);
			srcY += step;
		}
		scaledWidth = destWidth;
		scaledHeight = destHeight;
	}

	/**
	 * GameCanvas.paint draws this at (offsetX, offsetY).
	 */
	public Image buffer;

	public Graphics bufferGraphics;

	public int offsetX = 0;

	public int offsetY = 0;

	/**
	 * 0 leaves the offsets alone; 1 to 6 pick the patterns in advance().
	 */
	public int mode = 0;

	public int speedX = 3;

	public int speedY = 3;

	public int phase = 0;


	/**
	 * Both offsets start at zero but phase is kept, so the new mode continues from the old phase.
	 */
	public void setMotion(byte mode, int speedX, int speedY) {
		this.mode = mode;
		offsetY = 0;
		offsetX = 0;
		this.speedX = speedX;
		this.speedY = speedY;
	}


	/**
	 * One step per call. Mode 1 cycles offsetX through -speedX, 0, speedX, 0; mode 2 cycles
	 * offsetY through -speedY, 0, speedY; mode 3 does mode 2's cycle on both axes. Modes 4, 5 and
	 * 6 alternate between minus and plus speed on x, y or both.
	 */
	public void advance() {
		switch (mode) {
			case 1: {
				switch (phase) {
					case 1:
						phase = 2;
						offsetX = 0;
						break;
					case 2:
						phase = 3;
						offsetX = speedX;
						break;
					case 3:
						phase = 0;
						offsetX = 0;
						break;
					default:
						phase = 1;
						offsetX = -speedX;
				}
			}
			break;
			case 2: {
				switch (phase) {
					case 1:
						phase = 2;
						offsetY = 0;
						break;
					case 2:
						phase = 0;
						offsetY = speedY;
						break;
					case 3:
						phase = 0;
						offsetY = 0;
						break;
					default:
						phase = 1;
						offsetY = -speedY;
				}
			}
			break;
			case 3: {
				switch (phase) {
					case 1:
						phase = 2;
						offsetY = 0;
						offsetX = 0;
						break;
					case 2:
						phase = 0;
						offsetY = speedY;
						offsetX = speedX;
						break;
					case 3:
						phase = 0;
						offsetX = 0;
						offsetY = 0;
						break;
					default:
						phase = 1;
						offsetY = -speedY;
						offsetX = -speedX;
				}
			}
			break;
			case 4: {
				switch (phase) {
					case 1:
						phase = 0;
						offsetX = speedX;
						break;
					default:
						phase = 1;
						offsetX = -speedX;
				}
			}
			break;
			case 5: {
				switch (phase) {
					case 1:
						phase = 0;
						offsetY = speedY;
						break;
					default:
						phase = 1;
						offsetY = -speedY;
				}
			}
			break;
			case 6: {
				switch (phase) {
					case 1:
						phase = 0;
						offsetY = speedY;
						offsetX = speedX;
						break;
					default:
						phase = 1;
						offsetY = -speedY;
						offsetX = -speedX;
				}
			}
			break;
		}
	}


	/**
	 * Created once at screen size, so paint can call this every frame cheaply.
	 */
	public void createBuffer() {
		if (buffer == null) {
			buffer = Image.createImage(Screen.width, Screen.height);
		}
		if (bufferGraphics == null) {
			bufferGraphics = buffer.getGraphics();
		}
	}


	public Graphics getBufferGraphics() {
		if (bufferGraphics == null && buffer != null) {
			bufferGraphics = buffer.getGraphics();
		}
		return bufferGraphics;
	}


	/**
	 * Layout read back by readState: imageCount, then one int count per image.
	 */
	public void writeState(DataOutputStream dos) throws IOException {
		dos.writeInt(imageCount);
		for (int i = 0; i < imageCount; i++) {
			dos.writeInt(refCounts[i]);
		}
	}


	/**
	 * Restores counts for the first min(saved, current) images, loading any that is saved as
	 * referenced but not loaded, and reads past surplus entries to keep the stream aligned. Saved
	 * zeros leave current counts alone. Example: 12 saved against 10 images restores 10 and skips
	 * 2.
	 */
	public void readState(DataInputStream dis) throws IOException {
		int end = dis.readInt();
		int count = end;
		if (count > imageCount) {
			count = imageCount;
		}
		for (int i = 0, refCount; i < count; i++) {
			refCount = dis.readInt();
			if (refCount != 0) {
				if (ImageSet.refCounts[i] == 0) {
					loadImage(i);
				}
				ImageSet.refCounts[i] = refCount;
			}
		}
		for (int i = count; i < end; i++) {
			dis.readInt();
		}
	}
}
