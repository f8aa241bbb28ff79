/*
 * Runs sub.scr from a main script and checks the registers, the page table and the call stack.
 */
package jobs;

import static jobs.Asm.I;
import static jobs.Asm.R;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Hashtable;
import java.util.Stack;

import org.junit.Test;

/** Load, call, yield in, return from and release a page. */
public class PagesTest extends PhoneTest {
	@Test
	public void aCalledPageYieldsAndReturnsToItsCaller() throws Exception {
		phone.script("sub.scr", new Asm().op(34, R, 1, I, 1).op(16).op(34, R, 2, I, 2));
		run(new Asm().op(43, "sub.scr").op(44, "none.scr").op(45, "sub.scr").op(18, R, 2, I, 1)
				.op(34, R, 3, -2, 0).op(44, "sub.scr").done());

		// 3 shows that the caller went on only after sub.scr ran past its yield and set register 2
		// to 2.
		assertEquals(3, phone.register(3));
		assertFalse(((Hashtable<?, ?>) Phone.get(phone.engine(), "pagesByName")).containsKey("sub.scr"));
		assertEquals(0, ((Stack<?>) Phone.get(phone.engine(), "callStack")).size());
	}
}
