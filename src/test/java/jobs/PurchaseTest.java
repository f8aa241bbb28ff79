package jobs;

import static jobs.Asm.I;
import static jobs.Asm.R;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The purchase check asks the stand-in, which answers unpaid until a test says paid. */
public class PurchaseTest extends PhoneTest {
	@Test
	public void thePurchaseCheckAnswersUnpaid() throws Exception {
		run(new Asm().op(34, R, 1, I, 7).op(74, R, 1, I, 3).done().op(74, R, 2, I, 3).done());
		assertEquals(0, phone.register(1));

		Phone.set(Phone.get(phone.engine(), "screen.scoreChecker"), "paid", true);
		phone.resume();
		assertEquals(1, phone.register(2));
	}
}
