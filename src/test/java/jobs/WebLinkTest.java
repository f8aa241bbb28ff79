/*
 * Op 103 hands its URL to the emulator's platformRequest, which Phone records in requests; the
 * test expects exactly that one entry.
 */
package jobs;

import static jobs.Asm.I;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A web link goes to the phone. */
public class WebLinkTest extends PhoneTest {
	@Test
	public void theLinkIsHandedToThePhone() throws Exception {
		run(new Asm().op(103, I, "http://localhost/news").done());
		assertEquals(asList("http://localhost/news"), phone.requests);
	}
}
