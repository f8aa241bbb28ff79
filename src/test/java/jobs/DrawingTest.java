/*
 * Writes a two-image set with Bin, runs one drawing script, then checks back-buffer pixels and
 * ImageSet's static fields by reflection.
 */
package jobs;

import static jobs.Asm.I;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Images with frame tables, shapes, numbers, the scaled copy and the shake. */
public class DrawingTest extends PhoneTest {
	@Test
	public void aScriptDrawsIntoTheBackBuffer() throws Exception {
		phone.file("images/images", new Bin().s(2, 0, 1).bytes()).image(0, 8, 0xFF0000, 0x00FF00)
				.image(1, 4, 0x000000, 0x101010, 0x202020, 0x303030, 0x404040, 0x505050, 0x606060, 0x707070,
						0x808080, 0x909090);
		run(new Asm().op(40, I, 0).op(40, I, 1).op(40, I, 9).op(41, I, 0, I, 1, I, 10, I, 20, I, 0)
				.op(88, I, 1, I, 42, I, 60, I, 80, I, 1, I, 0, I, 0, I, 0, I, 0)
				.op(35, I, 2, I, 255, I, 0, I, 255)
				.op(36, I, 50, I, 50, I, 10, I, 10, I, 2, I, 1, I, 0, I, 0, I, 0, I, 0)
				.op(91, I, 50, I, 50, I, 10, I, 10, I, 20, I, 20).op(93, I, 100, I, 100, I, 0).op(92)
				.op(42, I, 0).op(94, I, 4, I, 3, I, 3).op(7).op(16).done());

		// Green is image 0's second color, so the draw at (10, 20) used frame 1.
		assertEquals(0x00FF00, phone.pixel(12, 22));
		assertEquals(0x404040, phone.pixel(61, 81));
		assertEquals(0x202020, phone.pixel(65, 81));
		// The color 255, 0, 255 set before the shape packs to 0xFF00FF.
		assertEquals(0xFF00FF, phone.pixel(55, 55));
		// (118, 118) lies inside a 20 by 20 area at (100, 100), twice the 10 by 10 square at (50,
		// 50).
		assertEquals(0xFF00FF, phone.pixel(118, 118));
		assertNull(Phone.get(phone.type("unnamed.ImageSet"), "scaledImage"));
		assertNull(((Object[]) Phone.get(phone.type("unnamed.ImageSet"), "images"))[0]);
		assertEquals(1, ((int[]) Phone.get(phone.type("unnamed.ImageSet"), "refCounts"))[1]);
		// The shake's sign varies, so only its size, 3, is checked.
		assertTrue(Math.abs((Integer) Phone.get(phone.engine(), "context.images.offsetX")) == 3);
	}
}
