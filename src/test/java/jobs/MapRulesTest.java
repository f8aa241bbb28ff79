package jobs;

import static jobs.Asm.I;
import static jobs.Asm.R;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The rules maps rest on, on tiles 16 wide and 8 high: Role.checkMove's codes, scrolling to a target. */
public class MapRulesTest extends PhoneTest {
	private static final int[] HIT_BOX = { 0, -16, 16, 16 };

	@Test
	public void checkMoveNamesWhatBlocksAStep() throws Exception {
		phone.stats(1, 1, 8, 0, 1).file("images/images", new Bin().s(1, 0).bytes()).image(0, 16, 0x00FF00)
				.file("Roles/setup", Files.setup("step", 10, "kind", 13)).file("Roles/0", Files.role("hero", 8, 2))
				.file("Roles/1", Files.role("idle", 8, 0)).file("Roles/2", Files.role("wall", 8, 1))
				.file("Roles/3", Files.role("ally", 8, 2))
				.file("actions/0", Files.action(HIT_BOX, new int[4], new int[0], 1, 1, 1))
				.file("maps/0", new Files.MapFile(20, 40, 16, 8, 0, "", new int[0]).tiles(10, 5, 1, 1)
						.tiles(12, 8, 1, 1).blocker(120, 120, 16, 16).blocker(120, 80, 4, 4)
						.entity(0, 100, 1, -1, -1, "", "", 40, 280, 0, 0)
						.entity(0, 101, 2, -1, -1, "", "", 100, 280, 0, 0).bytes());
		run(new Asm().op(46, I, 200, I, 0).op(2, I, 0).op(50, I, 1, I, 0, I, 150, I, 150, I, 3, I, 200)
				.op(50, I, 2, I, 1, I, 200, I, 200, I, 0, I, 200).op(50, I, 3, I, 2, I, 200, I, 260, I, 0, I, 200)
				.op(50, I, 4, I, 3, I, 260, I, 200, I, 0, I, 200).op(52, I, 1).op(52, I, 2).op(52, I, 3)
				.op(52, I, 4).done());

		Object hero = Phone.call(Phone.get(phone.engine(), "context.roles"), "get", 1);
		// x, y, direction, code: the map's edges, a tile, a blocker, roles of results 0, 1 and 2 while
		// roles block, entities of state 1 and 2, a free step.
		int[][] steps = { { 150, 16, 0, -3 }, { 150, 320, 1, -6 }, { 0, 150, 2, -4 }, { 304, 150, 3, -5 },
				{ 60, 96, 3, -7 }, { 96, 136, 3, -8 }, { 176, 200, 3, -9 }, { 176, 260, 3, -10 },
				{ 236, 200, 3, -11 }, { 40, 280, 3, -9 }, { 100, 280, 3, -10 }, { 150, 150, 2, -1 } };
		for (int[] step : steps) {
			assertEquals(step[3], checkMove(hero, step));
		}
		Phone.set(Phone.get(phone.engine(), "context.stage"), "rolesBlock", false);
		assertEquals(-1, checkMove(hero, new int[] { 176, 200, 3 }));
		assertEquals(-1, checkMove(hero, new int[] { 236, 200, 3 }));
		assertEquals(-10, checkMove(hero, new int[] { 176, 260, 3 }));
		// A step into the tile slides up past it, one step.
		checkMove(hero, new int[] { 60, 96, 3 });
		assertEquals(-1, Phone.call(hero, "move", (byte) 3));
		assertEquals(88, Phone.get(hero, "posY"));
		// A step down onto a tile slides right, for a blocker stands beside the role on the left.
		assertEquals(-7, checkMove(hero, new int[] { 128, 96, 1 }));
		assertEquals(4, Phone.get(hero, "moveMode"));
	}

	@Test
	public void scrollingReachesTheTargetWithTheTilesInPlace() throws Exception {
		// A checkerboard of 16 by 8 tiles, frame (row + column) % 2.
		Files.MapFile map = new Files.MapFile(20, 40, 16, 8, 0, "", new int[0]);
		for (int row = 0; row < 40; row++) {
			for (int column = (row + 1) % 2; column < 20; column += 2) {
				map.tiles(row, column, 1, 1 << 16);
			}
		}
		phone.stats(1, 0, 0, 0, 0).file("images/images", new Bin().s(1, 0).bytes())
				.image(0, 16, 0xFF0000, 0x0000FF).file("maps/0", map.bytes());
		run(new Asm().op(2, I, 0).op(17, I, 0, I, 0).op(6).done().mark("scroll").op(31, I, 30, I, 15, I, 8)
				.op(6).op(100, R, 1).op(16).op(27, R, 1, I, 0).op(9, "@scroll").done());
		assertShows(0, 0);

		phone.resume();
		Object page = Phone.get(phone.engine(), "context.stage.currentMap");
		assertEquals(144, Phone.get(page, "scrollX"));
		assertEquals(144, Phone.get(page, "scrollY"));
		assertFalse((Boolean) Phone.call(page, "isScrolling"));
		assertShows(144, 144);
	}

	private static Object checkMove(Object hero, int[] step) {
		Phone.set(hero, "posX", step[0]);
		Phone.set(hero, "posY", step[1]);
		return Phone.call(hero, "checkMove", (byte) step[2], 8);
	}

	/** The screen shows the checkerboard from (scrollX, scrollY). */
	private void assertShows(int scrollX, int scrollY) {
		for (int y = 1; y < 176; y += 7) {
			for (int x = 1; x < 176; x += 15) {
				int frame = ((scrollY + y) / 8 + (scrollX + x) / 16) % 2;
				assertEquals("at " + x + "," + y, frame == 0 ? 0xFF0000 : 0x0000FF, phone.pixel(x, y));
			}
		}
	}
}
