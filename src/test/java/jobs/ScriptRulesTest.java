/*
 * Tests of operand reading, page calls and frame unwinding, each run through game.scr and checked
 * by reflection on the engine's registers, heap, call stack and page table. The second and third
 * tests end with an empty call stack. That shows that closing a page, while it or a page under it
 * is running, leaves no frame behind.
 */
package jobs;

import static jobs.Asm.I;
import static jobs.Asm.R;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Stack;

import org.junit.Test;

/** The rules scripts rest on: operand kinds and heap links, page calls and unwinding. */
public class ScriptRulesTest extends PhoneTest {
	@Test
	public void operandKindsFollowTheirHeapLinks() throws Exception {
		// heap[0] = 5, heap[5] = 7, heap[7] = 9; kind n reads n links, writes through n - 1.
		run(new Asm().op(1, 16).op(34, 1, 0, I, 5).op(34, 1, 5, I, 7).op(34, 1, 7, I, 9)
				.op(34, R, 1, 1, 0).op(34, R, 2, 2, 0).op(34, R, 3, 3, 0).op(34, 2, 0, I, 8).op(34, I, 4, I, 6)
				.op(18, I, 1, I, 2).op(18, I, 3, I, 4).op(34, R, 4, -3, 0).op(82, 1, 9)
				.op(72, R, 6, "box", 2, 0, 3, 5, I, 50, I, 12, I, -1, I, -1, I, 12, I, 0, I, 0, I, 0, I, 0, I, 0)
				.done());

		// Kinds 1, 2 and 3 from 0 read heap[0] = 5, heap[5] = 7 and heap[7] = 9 in turn.
		assertArrayEquals(new int[] { 5, 7, 9, 7 },
				new int[] { phone.register(1), phone.register(2), phone.register(3), phone.register(4) });
		int[] heap = (int[]) Phone.get(phone.engine(), "heap");
		// Writing through kind 2 from 0 sets heap[heap[0]], so heap[5] turns from 7 to 8. Op 82
		// with kind 1 at 9 puts the year in heap[9].
		assertEquals(Arrays.asList(8, 9, Calendar.getInstance().get(Calendar.YEAR)),
				Arrays.asList(heap[5], heap[7], heap[9]));
		// readOperand (72's operands) follows as many links as readValue: kind 3 from 5 reads heap[0].
		Object box = ((Hashtable<?, ?>) Phone.get(phone.engine(), "context.textBoxes.elements")).get("box");
		// x uses kind 2 from 0, which now reads the rewritten heap[5] = 8.
		assertEquals(Arrays.asList(8, 5), Arrays.asList(Phone.get(box, "x"), Phone.get(box, "y")));
	}

	@Test
	public void aPageEndingOnACallUnwindsPastItsCaller() throws Exception {
		phone.script("a.scr", new Asm().op(34, R, 1, I, 1).op(45, "b.scr"))
				.script("b.scr", new Asm().op(44, "b.scr").op(18, R, 1, I, 1).op(34, R, 1, -2, 0));
		run(new Asm().op(45, "a.scr").op(18, R, 1, I, 1).op(34, R, 2, -2, 0).done());

		// r1 becomes 1 in a.scr and 2 in b.scr, and game.scr adds 1 into r2. So 3 shows that
		// b.scr's add ran and that control came back to game.scr after a.scr ended on its call.
		assertEquals(3, phone.register(2));
		assertEquals(0, ((Stack<?>) Phone.get(phone.engine(), "callStack")).size());
		Hashtable<?, ?> pages = (Hashtable<?, ?>) Phone.get(phone.engine(), "pagesByName");
		// b.scr closed itself with op 44 and is no longer held by name.
		assertFalse(pages.containsKey("b.scr"));
	}

	@Test
	public void aNestedRunPopsTheFrameOfAPageClosedUnderIt() throws Exception {
		phone.stats(1, 0, 0, 0, 0).file("maps/0", new Files.MapFile(20, 20, 16, 16, 0, "m", new int[0]).bytes())
				.script("m.scr", new Asm().op(45, "o.scr"))
				.script("o.scr", new Asm().op(44, "m.scr").op(34, R, 1, I, 1));
		// The game page never calls m.scr itself; m.scr is reached through map 0, whose file names
		// m, and o.scr closes it while still running under it.
		run(new Asm().op(2, I, 0).op(34, R, 2, I, 2).done());

		assertArrayEquals(new int[] { 1, 2 }, new int[] { phone.register(1), phone.register(2) });
		assertEquals(0, ((Stack<?>) Phone.get(phone.engine(), "callStack")).size());
	}
}
