package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * The keys the scripts read (opcode 8), held from press to release. The touch screen acts as the
 * keys: a press holds the key of the game action under the pointer, a drag moves it, a release lets
 * it go.
 */
public class KeyState {
	private static Vector held = new Vector();
	private static int pointerKey = 0;

	public static boolean isKeyDown(int keyCode) {
		return held.contains(new Integer(keyCode));
	}

	public static void resetKeys() {
		held.removeAllElements();
	}

	public void onKeyPressed(int keyCode) {
		if (!isKeyDown(keyCode)) {
			held.addElement(new Integer(keyCode));
		}
	}

	public void onKeyReleased(int keyCode) {
		held.removeElement(new Integer(keyCode));
	}

	public void onPointerPressed(int x, int y) {
		pointerKey = GameCanvas.instance.getKeyCode(actionAt(x, y));
		onKeyPressed(pointerKey);
	}

	public void onPointerDragged(int x, int y) {
		onKeyReleased(pointerKey);
		onPointerPressed(x, y);
	}

	public void onPointerReleased(int x, int y) {
		onKeyReleased(pointerKey);
	}

	/**
	 * FIRE in the middle third of the screen; elsewhere UP, DOWN, LEFT or RIGHT by the edge the
	 * point is nearer.
	 */
	private static int actionAt(int x, int y) {
		int w = Screen.width;
		int h = Screen.height;
		if (x * 3 >= w && x * 3 < w * 2 && y * 3 >= h && y * 3 < h * 2) {
			return Canvas.FIRE;
		}
		int edge = MathUtil.min(MathUtil.min(x, w - x), MathUtil.min(y, h - y));
		if (edge == y) {
			return Canvas.UP;
		}
		if (edge == h - y) {
			return Canvas.DOWN;
		}
		return edge == x ? Canvas.LEFT : Canvas.RIGHT;
	}
}
