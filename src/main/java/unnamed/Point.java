/*
 * Holds an x,y pair that cannot change after construction; of simply calls the two-argument
 * constructor.
 */
package unnamed;

public final class Point {
    private int pointX;
    private int pointY;

    public Point() {
        this.pointY = 0;
        this.pointX = 0;
    }

    public Point(int x, int y) {
        this.pointX = x;
        this.pointY = y;
    }

    public static final Point of(int x, int y) {
        return new Point(x, y);
    }
}
