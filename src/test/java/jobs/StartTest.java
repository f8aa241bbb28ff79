package jobs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** The shipped GM.gmp and game.scr, started from the MIDlet. */
public class StartTest extends PhoneTest {
	@Test
	public void theFirstPageDrawsAFrameThatThePhoneShows() throws Exception {
		phone.start();
		Phone.waitFor("a frame on the phone",
				() -> phone.display.getDisplayImage() != null && shown(100, 100) == 0x0060A0);
		assertEquals(0xFFFFFF, shown(24, 24));
		assertEquals(7, ((int[]) Phone.get(phone.engine(), "context.stats")).length);
		assertEquals(50, Phone.get(phone.engine(), "context.minFrameTime"));
	}

	/** A pixel of the canvas as the phone's display shows it. */
	private int shown(int x, int y) {
		Rectangle canvas = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayPaintable();
		int[] rgb = new int[1];
		phone.display.getDisplayImage().getRGB(rgb, 0, 1, canvas.x + x, canvas.y + y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
