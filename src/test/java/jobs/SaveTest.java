package jobs;

import static jobs.Asm.I;
import static jobs.Asm.R;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 11: save a slot, change the game, load the slot back. */
public class SaveTest extends PhoneTest {
	@Test
	public void aLoadedSlotBringsBackWhatWasSaved() throws Exception {
		phone.stats(0, 1, 0, 0, 0).file("actions/0", Files.action(new int[4], new int[4], new int[0], 1, 1, 1));
		// The menu page saves, counts its passes in r6, spoils the game on the first pass and loads.
		phone.script("menu.scr", new Asm().op(83, I, 1).op(18, R, 6, I, 1).op(34, R, 6, -2, 0).op(86, R, 3, I, 1)
				.op(86, R, 4, I, 2).op(28, R, 6, I, 2).op(9, "@end").op(34, 1, 0, I, 99)
				.op(35, I, 3, I, 9, I, 9, I, 9).op(47, I, 7).op(84, I, 2).op(84, I, 1).mark("end").op(34, R, 7, I, 1));
		run(new Asm().op(85, "slot").op(1, 4).op(34, 1, 0, I, 11).op(35, I, 3, I, 1, I, 2, I, 3).op(46, I, 7, I, 0)
				.op(45, "menu.scr").done());

		assertArrayEquals(new int[] { 2, 1, -1, 1 },
				new int[] { phone.register(6), phone.register(3), phone.register(4), phone.register(7) });
		assertEquals(11, ((int[]) Phone.get(phone.engine(), "heap"))[0]);
		Object context = Phone.get(phone.engine(), "context");
		assertEquals(0x010203, Phone.call(Phone.get(context, "effects"), "getValue", 3));
		assertEquals(0, Phone.get(Phone.call(Phone.get(context, "cache"), "find", 7), "actionId"));
	}
}
