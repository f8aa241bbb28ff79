/*
 * Scripts copy key states into registers 1 to 4 on every pass. Meanwhile the test sends key and
 * pointer events through the emulator's display and waits until the registers match.
 */
package jobs;

import static jobs.Asm.I;
import static jobs.Asm.R;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.device.DeviceFactory;

/** Key states from the keys and the touch screen, and their reset. */
public class InputTest extends PhoneTest {
	@Test
	public void scriptsSeeKeysAndTouchesUntilTheyAreReset() throws Exception {
		// Setting register 30 to 1 makes the next pass run op 75 and clear register 30; otherwise
		// the jump to keys skips both. Register 2 reads code -99, which no event here sends, so it
		// stays 0.
		phone.script("game.scr", new Asm().op(34, R, 31, I, 1).mark("read").op(27, R, 30, I, 1).op(29, "@keys")
				.op(75).op(34, R, 30, I, 0).mark("keys").op(8, Canvas.KEY_NUM5, R, 1).op(8, -99, R, 2)
				.op(8, key(Canvas.FIRE), R, 3).op(8, key(Canvas.UP), R, 4).op(16).op(10, "@read")).start()
				.waitDone();
		phone.displayAccess().keyPressed(Canvas.KEY_NUM5);
		waitFor(1, 0, 0, 0);
		// A touch at (88, 88) holds fire, and dragging it to (88, 3) turns it into up.
		phone.displayAccess().pointerPressed(88, 88);
		waitFor(1, 0, 1, 0);
		phone.displayAccess().pointerDragged(88, 3);
		waitFor(1, 0, 0, 1);
		phone.displayAccess().pointerReleased(88, 3);
		waitFor(1, 0, 0, 0);
		((int[]) Phone.get(phone.engine(), "registers"))[30] = 1;
		waitFor(0, 0, 0, 0);
		phone.displayAccess().keyReleased(Canvas.KEY_NUM5);
		phone.displayAccess().keyPressed(Canvas.KEY_NUM5);
		waitFor(1, 0, 0, 0);
		assertEquals(0, phone.register(30));
	}

	@Test
	public void aTouchNearAnEdgeHoldsThatDirection() throws Exception {
		phone.script("game.scr", new Asm().op(34, R, 31, I, 1).mark("read").op(8, key(Canvas.LEFT), R, 1)
				.op(8, key(Canvas.RIGHT), R, 2).op(8, key(Canvas.DOWN), R, 3).op(8, key(Canvas.UP), R, 4).op(16)
				.op(10, "@read")).start().waitDone();
		// Each row gives touch x and y, then the expected left, right, down and up; 3 and 173 lie
		// near the edges.
		int[][] touches = { { 3, 100, 1, 0, 0, 0 }, { 173, 70, 0, 1, 0, 0 }, { 100, 173, 0, 0, 1, 0 },
				{ 70, 3, 0, 0, 0, 1 } };
		for (int[] touch : touches) {
			phone.displayAccess().pointerPressed(touch[0], touch[1]);
			waitFor(touch[2], touch[3], touch[4], touch[5]);
			phone.displayAccess().pointerReleased(touch[0], touch[1]);
			waitFor(0, 0, 0, 0);
		}
	}

	private static int key(int action) {
		return DeviceFactory.getDevice().getInputMethod().getKeyCode(action);
	}

	private void waitFor(int... held) {
		Phone.waitFor("keys", () -> phone.register(1) == held[0] && phone.register(2) == held[1]
				&& phone.register(3) == held[2] && phone.register(4) == held[3]);
	}
}
