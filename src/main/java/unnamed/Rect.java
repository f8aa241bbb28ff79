package unnamed;

/**
 * Mutable rectangle, with x and y as the top-left corner.
 */
public final class Rect {

	/**
	 * The x-coordinate of this rectangle.
	 */
	public int x;
	/**
	 * The y-coordinate of this rectangle.
	 */
	public int y;

	/**
	 * The width of this rectangle.
	 */
	public int width;

	/**
	 * The height of this rectangle.
	 */
	public int height;


	public Rect() {
	}


	public Rect(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
	}


	public static final Rect of(int x, int y, int w, int h) {
		return new Rect(x, y, w, h);
	}


	public static final Rect copyOf(Rect r) {
		return new Rect(r.x, r.y, r.width, r.height);
	};


	/**
	 * Null when the rectangles are disjoint. Touching edges give a zero-size result, for example
	 * (10,0,0,5).
	 */
	public static final Rect intersection(Rect a, Rect b) {
		int nx, ny, nw, nh;
		Rect intersection = null;
		if (MathUtil.intersectsCoords(a.x, a.y, a.width, a.height, b.x, b.y, b.width, b.height)) {
			nx = MathUtil.max(a.x, b.x);
			ny = MathUtil.max(a.y, b.y);
			nw = MathUtil.min(a.x + a.width, b.x + b.width) - nx;
			nh = MathUtil.min(a.y + a.height, b.y + b.height) - ny;
			intersection = new Rect(nx, ny, nw, nh);
		}
		return intersection;
	};

}
