package unnamed;

/**
 * The frames of one image: a rectangle on the sheet each, and two shape values.
 */
public class FrameTable {
	public Rect[] frames;
	public int[][] shapes;

	public FrameTable(int count) {
		frames = new Rect[count];
		shapes = new int[count][];
	}

	public void setFrame(int index, int x, int y, int width, int height) {
		frames[index] = new Rect(x, y, width, height);
	}

	/**
	 * Null where the index has no frame.
	 */
	public Rect getFrame(int index) {
		if (index < 0 || index >= frames.length) {
			return null;
		}
		return frames[index];
	}

	public void setShape(int index, int a, int b) {
		shapes[index] = new int[] { a, b };
	}

	public void clear() {
		frames = null;
		shapes = null;
	}
}
