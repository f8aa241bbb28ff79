/*
 * Runs scripts built with Asm on the emulated phone and reads the results by reflection:
 * registers, back-buffer pixels, the context cache and a role's animation fields. Each test first
 * writes its data files with Files and Bin.
 */
package jobs;

import static jobs.Asm.I;
import static jobs.Asm.R;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Bind, draw with loop counts, swap the images of and unbind actions. */
public class ActionsTest extends PhoneTest {
	@Test
	public void anActionPlaysItsLoopsThenReportsFinished() throws Exception {
		int[] hitBox = { 0, 0, 8, 8 };
		// The images file holds a count of 201, then 201 zero shorts, so image ids up to 200
		// exist. Image 0 is red and image 200 is blue.
		phone.stats(0, 2, 0, 0, 0).file("images/images", new Bin().s(201).raw(new byte[402]).bytes())
				.image(0, 8, 0xFF0000).image(200, 8, 0x0000FF)
				.file("actions/0", Files.action(hitBox, new int[4], new int[] { 0, 0, 0, 0 }, 1, 1, 2))
				.file("actions/1", Files.action(hitBox, hitBox, new int[] { 0, 0, 0, 0 }, 1, 1, 1));
		// The draw loop adds 1 to register 4 on each pass and repeats until register 1 holds -2,
		// so register 4 counts the draws of action 10, whose loop count sits in register 2.
		run(new Asm().op(46, I, 10, I, 0).op(46, I, 11, I, 5).op(46, I, 12, I, 1).op(34, R, 2, I, 2)
				.mark("draw").op(48, R, 1, I, 10, I, 20, I, 30, I, 0, R, 2).op(18, R, 4, I, 1).op(34, R, 4, -2, 0)
				.op(16).op(27, R, 1, I, -2).op(9, "@draw")
				.op(48, R, 5, I, 12, I, 40, I, 30, I, 0, I, 0).op(49, I, 10, I, 0, I, 200)
				.op(48, R, 6, I, 10, I, 60, I, 30, I, 0, I, 0).op(47, I, 12).done());

		// Four passes, with register 2 down to 0, fit two loops of action 0's two one-tick frames.
		assertArrayEquals(new int[] { 4, 0, -1, -2 },
				new int[] { phone.register(4), phone.register(2), phone.register(5), phone.register(6) });
		assertEquals(0xFF0000, phone.pixel(22, 32));
		// Blue at (62, 32) shows that the image swap reached the later draw at (60, 30).
		assertEquals(0x0000FF, phone.pixel(62, 32));
		Object cache = Phone.get(phone.engine(), "context.cache");
		assertNull(Phone.call(cache, "find", 11));
		assertNull(Phone.call(cache, "find", 12));
	}

	@Test
	public void aRolesFacingPicksItsAnimationAndFramesFollowTheClock() throws Exception {
		phone.stats(0, 1, 2, 0, 0).file("Roles/setup", Files.setup("step", 10, "kind", 13))
				.file("Roles/0", Files.role("hero", 8, 1))
				.file("actions/0", Files.action(new int[4], new int[4], new int[0], 1, 3, 2, 4, 3, 2, 8, 3, 2));
		run(new Asm().op(3, I, 50).op(46, I, 10, I, 0).op(50, I, 1, I, 0, I, 0, I, 0, I, 0, I, 10).done()
				.op(53, R, 1, I, 1, I, 3).done().op(53, R, 1, I, 1, I, -1).done());
		Object player = Phone.call(Phone.get(phone.engine(), "context.cache"), "find", 10);
		assertEquals(0, Phone.get(player, "animIndex"));
		phone.resume();
		assertEquals(2, Phone.get(player, "animIndex"));
		phone.resume();
		assertEquals(1, Phone.get(player, "animIndex"));

		// Count 3 at 50 ms a tick shows a frame for 100 ms.
		Phone.set(player, "lastTime", System.currentTimeMillis() - 50);
		// update returns true only on the tick that wraps the last frame back to frame 0.
		assertEquals(false, Phone.call(player, "update"));
		assertEquals(0, Phone.get(player, "frameIndex"));
		Phone.set(player, "lastTime", System.currentTimeMillis() - 150);
		assertEquals(false, Phone.call(player, "update"));
		assertEquals(1, Phone.get(player, "frameIndex"));
		Phone.set(player, "lastTime", System.currentTimeMillis() - 150);
		assertEquals(true, Phone.call(player, "update"));
		assertEquals(0, Phone.get(player, "frameIndex"));
	}
}
