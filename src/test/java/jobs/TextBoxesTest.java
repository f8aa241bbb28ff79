/*
 * Tests create text boxes through op 102 and op 72, then read the engine's text box table and the
 * back-buffer pixels by reflection. Tag output is checked against the role and item files the test
 * writes. The paint checks look for color 2, which each colored script first sets to 255, 0, 255.
 */
package jobs;

import static jobs.Asm.I;
import static jobs.Asm.R;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

/** Text boxes with tags, shown page by page, moved and cleared. */
public class TextBoxesTest extends PhoneTest {
	private static final String TAGGED = "{C 0,2}Hi {D 0,42}|{I 0,1,0,0}|{R 0,1,0,-1} {R 0,5,0,-1}";

	@Test
	public void boxesShowTheirTextPageByPage() throws Exception {
		phone.stats(0, 0, 2, 4, 0).file("Roles/0", Files.role("hero")).file("Goods/1", Files.item("Gem", 5, 0));
		// r7 goes in at -1 and comes back 36. That is the value op 72 is later given after the
		// same width 150 for the same text.
		run(new Asm().op(35, I, 2, I, 255, I, 0, I, 255).op(50, I, 1, I, 0, I, 0, I, 0, I, 0, I, -1)
				.op(34, R, 7, I, -1).op(102, R, 1, TAGGED, I, -1, I, 0, I, -1, I, 10, I, 10, I, 150, R, 7, I, -1,
						I, -1, I, 12, I, 0, I, 0, I, 0, I, 0, I, 0)
				.op(102, R, 2, "one|two|three", I, -1, I, 0, I, -1, I, 10, I, 100, I, 150, I, 24, I, -1, I, -1,
						I, 12, I, 0, I, 0, I, 0, I, 0, I, 0)
				.op(102, R, 3, "one|two|three", I, -1, I, 0, I, -1, I, 10, I, 100, I, 150, I, 24, I, -1, I, -1,
						I, 12, I, 0, I, 0, I, 1, I, 0, I, 0)
				.done()
				.op(72, R, 4, TAGGED, I, 20, I, 10, I, 150, I, 36, I, -1, I, -1, I, 12, I, 0, I, 0, I, 0, I, 0, I, 0)
				.op(73).done());

		assertArrayEquals(new int[] { 1, 36, 1, -1 },
				new int[] { phone.register(1), phone.register(7), phone.register(2), phone.register(3) });
		Hashtable<?, ?> boxes = (Hashtable<?, ?>) Phone.get(phone.engine(), "context.textBoxes.elements");
		assertArrayEquals(new String[] { "Hi 42", "Gem", "hero null" }, (String[]) Phone.get(boxes.get(TAGGED), "lines"));
		// Only the tagged box stays in the table after the three op 102 calls, and some pixel in
		// its 150 by 12 band shows color 2.
		assertTrue(boxes.size() == 1 && shows(0xFF00FF, 10, 10, 150, 12));

		// resume runs op 72 and op 73 from the script's second half; r4 = 1 and an empty table are
		// what they leave.
		phone.resume();
		assertEquals(1, phone.register(4));
		assertTrue(boxes.isEmpty());
	}

	@Test
	public void aBoxRevealsItsLimitThenTurnsPagesToTheEnd() throws Exception {
		Asm game = new Asm();
		// One line a page, two characters a paint; word 27 asks for the next page.
		for (int turn = 0; turn < 6; turn++) {
			// All six calls use the same text, so each continues from what the earlier ones left;
			// only the operand that switches at turn 3 differs between calls.
			game.op(102, R, turn + 1, "abcdef|gh", I, -1, I, 0, I, -1, I, 10, I, 10, I, 150, I, 12, I, 2, I, -1,
					I, 12, I, 0, I, 0, I, turn < 3 ? 0 : 1, I, 0, I, 0);
		}
		run(game.done());
		assertArrayEquals(new int[] { 0, 0, 1, 1, -1, 0 }, new int[] { phone.register(1), phone.register(2),
				phone.register(3), phone.register(4), phone.register(5), phone.register(6) });
	}

	@Test
	public void aColorTagAtALinesEndColorsTheNextLine() throws Exception {
		run(new Asm().op(35, I, 2, I, 255, I, 0, I, 255).op(102, R, 1, "ab{C 0,2}|cd", I, -1, I, 0, I, -1, I, 10,
				I, 10, I, 150, I, -1, I, -1, I, -1, I, 12, I, 0, I, 0, I, 0, I, 0, I, 0).done());
		// The 30-row band starting at y 10 takes in the line after ab, which the tag at ab's end
		// must color.
		assertTrue(shows(0xFF00FF, 10, 10, 150, 30));
	}

	/**
	 * Scans the rectangle row by row, with i % w as the column and i / w as the row: for w = 150,
	 * i = 151 is (x + 1, y + 1). Stops at the first match; a zero width or height checks nothing
	 * and returns false.
	 */
	private boolean shows(int color, int x, int y, int w, int h) {
		for (int i = 0; i < w * h; i++) {
			if (phone.pixel(x + i % w, y + i / w) == color) {
				return true;
			}
		}
		return false;
	}
}
