package unnamed;

import java.io.DataInputStream;

/**
 * A map's blocking rectangles: a short count, then four shorts each (x, y, width, height). A read
 * error is swallowed and leaves count at the rectangles read.
 */
public class RectList {
	public int count;
	public Rect[] rects;

	public RectList(DataInputStream input) {
		try {
			rects = new Rect[input.readShort()];
			for (; count < rects.length; count++) {
				rects[count] = new Rect(input.readShort(), input.readShort(), input.readShort(), input.readShort());
			}
		} catch (Exception e) {
		}
	}

	public void clear() {
		count = 0;
		rects = null;
	}
}
