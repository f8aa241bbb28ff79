package jobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** A test on a phone of its own, stopped after the test. */
public abstract class PhoneTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected Phone phone;

	@Before
	public void setUpPhone() {
		phone = new Phone(folder.getRoot());
	}

	@After
	public void stopPhone() {
		phone.stop();
	}

	/** Starts game.scr and waits for it to reach Asm.done. */
	protected Phone run(Asm game) throws Exception {
		return phone.script("game.scr", game).start().waitDone();
	}
}
