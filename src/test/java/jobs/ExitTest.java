package jobs;

import static jobs.Asm.I;
import static jobs.Asm.R;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Exit saves the registers and ends the MIDlet; the next start has them. */
public class ExitTest extends PhoneTest {
	@Test
	public void registersOutliveTheMidlet() throws Exception {
		phone.script("game.scr", new Asm().op(27, R, 5, I, 0).op(29, "@second").op(81, 40).op(34, R, 5, I, 42).op(13)
				.mark("second").op(34, R, 6, I, 1).done()).start();
		Phone.waitFor("the end", () -> phone.engine() == null);

		phone.start().waitDone();
		assertEquals(40, ((int[]) Phone.get(phone.engine(), "registers")).length);
		assertEquals(42, phone.register(5));
	}
}
