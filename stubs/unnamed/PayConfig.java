package unnamed;

/**
 * Stand-in for the purchase service that opcode 74 asks through GameCanvas.run. It always answers
 * unpaid; nothing in the program sets paid, only code in the tests may.
 */
public class PayConfig {

	private boolean paid = false;

	public boolean isUnlocked(int item) {
		return paid;
	}
}
