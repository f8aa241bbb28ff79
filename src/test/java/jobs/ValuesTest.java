/*
 * One script computes results into registers 0 to 23 and heap[2]. The test then compares them with
 * fixed numbers, or with what the screen and the calendar give.
 */
package jobs;

import static jobs.Asm.I;
import static jobs.Asm.R;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;

/** Heap, registers, arithmetic, comparisons, logic, branches, random, screen, time. */
public class ValuesTest extends PhoneTest {
	@Test
	public void aScriptComputesIntoRegistersAndTheHeap() throws Exception {
		Asm game = new Asm().op(81, 40).op(81, 16).op(1, 8)
				.op(18, I, 5, I, 7).op(19, I, 5, I, 7).op(20, I, 5, I, 7).op(21, I, -7, I, 2).op(22, I, -7, I, 3)
				.op(23, I, 7, I, 5).op(24, I, 5, I, 5).op(25, I, 7, I, 5).op(26, I, 5, I, 5).op(27, I, 5, I, 5)
				.op(28, I, 5, I, 5).op(33, I, -1).op(76, I, 0, I, 3).op(77, I, 2, I, 0).op(78, I, 6, I, 3)
				.op(79, I, 6, I, 3);
		// Kinds -2 to -17 copy the sixteen results into registers 0 to 15. For example, op 18 on 5
		// and 7 gives 12, and op 21 on -7 and 2 gives -3, which is division rounded toward zero.
		for (int slot = 0; slot < 16; slot++) {
			game.op(34, R, slot, -2 - slot, 0);
		}
		// r16 counts to 5 in a loop; r17 is set to 1, then each jump skips a write of 99.
		game.op(34, R, 16, I, 0).mark("loop").op(25, R, 16, I, 5).op(9, "@out").op(18, R, 16, I, 1)
				.op(34, R, 16, -2, 0).op(10, "@loop").mark("out")
				.op(27, R, 16, I, 5).op(4, "@bad").op(34, R, 17, I, 1)
				.op(28, R, 16, I, 5).op(29, "@a").mark("bad").op(34, R, 17, I, 99)
				.mark("a").op(11, "@b").op(34, R, 17, I, 99).mark("b").op(14, "@c").op(34, R, 17, I, 99)
				.mark("c").op(15, "@d").op(34, R, 17, I, 99).mark("d")
				.op(34, 1, 2, I, 9).op(18, 1, 2, I, 1).op(34, R, 18, -2, 0)
				.op(37, R, 19, I, 3, I, 5).op(38, R, 20).op(39, R, 21).op(82, R, 22, 23, 24, 25, 26, 27, 28).done();
		run(game);

		int[] registers = (int[]) Phone.get(phone.engine(), "registers");
		assertEquals(40, registers.length);
		// r16 ends at 5 from the loop, r17 at 1 because no write of 99 landed, and r18 at 10,
		// which is heap[2]'s 9 plus 1.
		assertArrayEquals(new int[] { 12, -2, 35, -3, -1, 1, 1, 0, 1, 1, 0, 0, 1, 0, 7, 2, 5, 1, 10 },
				Arrays.copyOf(registers, 19));
		assertEquals(9, ((int[]) Phone.get(phone.engine(), "heap"))[2]);
		// r19 is random, so only its range, 3 to 5, is checked.
		assertTrue(registers[19] >= 3 && registers[19] <= 5);
		assertEquals(Phone.call(Phone.get(phone.engine(), "screen"), "getWidth"), registers[20]);
		assertEquals(Phone.call(Phone.get(phone.engine(), "screen"), "getHeight"), registers[21]);
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), registers[22]);
		// Calendar months count from 0, so the month plus 1 is expected.
		assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, registers[23]);
	}
}
