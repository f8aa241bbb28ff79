/*
 * Writes three item files and checks what the item ops leave in registers 1 to 4 and at the start
 * of the heap.
 */
package jobs;

import static jobs.Asm.I;
import static jobs.Asm.R;
import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.Test;

/** An item's stats, and the slots whose item matches. */
public class ItemsTest extends PhoneTest {
	@Test
	public void itemsAnswerTheirStatsAndMatches() throws Exception {
		phone.stats(0, 0, 0, 4, 0).file("Roles/setup", Files.setup("atk", 2, "kind", 13))
				.file("Goods/0", Files.item("Sword", 100, 0, 7, 1)).file("Goods/1", Files.item("Potion", 20, 0, 0, 2))
				.file("Goods/2", Files.item("Shield", 80, 0, 3, 1));
		run(new Asm().op(1, 8).op(63, R, 1, I, 0, I, 2).op(63, R, 2, I, 1, I, -2).op(63, R, 3, I, 3, I, -2)
				.op(98, R, 4, I, 1, I, 0, I, 2, I, 0).done());

		// 7 is the Sword's first effect and 20 the Potion's price. 0 comes from index 3, which has
		// no Goods file, and 2 counts the matches.
		assertArrayEquals(new int[] { 7, 20, 0, 2 },
				new int[] { phone.register(1), phone.register(2), phone.register(3), phone.register(4) });
		// The heap holds the two matches, 1 and 3.
		assertArrayEquals(new int[] { 1, 3, 0 }, Arrays.copyOf((int[]) Phone.get(phone.engine(), "heap"), 3));
	}
}
