/*
 * Builds maps with Files.MapFile and drives them with scripts, checking the current map's fields,
 * pixels and the cache between resumes. The first test passes through entering, drawing,
 * scrolling, trigger edits and leaving, one done at a time; the second counts draws.
 */
package jobs;

import static jobs.Asm.I;
import static jobs.Asm.R;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

/** Enter, draw, jump, scroll, lock and leave a map; add and remove trigger areas. */
public class MapsTest extends PhoneTest {
	@Test
	public void aSceneIsEnteredDrawnScrolledAndLeft() throws Exception {
		phone.stats(1, 1, 0, 0, 0).file("images/images", new Bin().s(2, 0, 1).bytes()).image(0, 16, 0x00FF00)
				.image(1, 8, 0xFF0000, 0x0000FF)
				.file("actions/0", Files.action(new int[] { 0, -16, 16, 16 }, new int[4], new int[] { 1, 1, 0, -8 },
						1, 1, 1))
				.file("maps/0", new Files.MapFile(20, 20, 16, 16, 0, "town", new int[] { 1, 0, 48, 48 })
						.trigger(0, 0, 16, 16, "").entity(0, 100, 2, -1, -1, "", "", 32, 64, 0, 3, 96, 64, 0, 3)
						.bytes())
				.script("town.scr", new Asm().op(34, R, 1, I, 7));
		run(new Asm().op(2, I, 0).op(17, I, 0, I, 0).op(6).op(16).op(6).op(16).op(6).done()
				.mark("scroll").op(31, I, 10, I, 12, I, 8).op(6).op(100, R, 3).op(16).op(27, R, 3, I, 0)
				.op(9, "@scroll").op(99, I, 1).op(31, I, 0, I, 0, I, 8).op(99, I, 0)
				.op(89, I, 5, I, 10, I, 10, I, 20, I, 20, I, "door").op(89, I, 5, I, 10, I, 10, I, 20, I, 20, I, "gate").op(90, I, 0).done().op(12, I, 0).done());

		Object map = Phone.get(phone.engine(), "context.stage.currentMap");
		assertEquals(7, phone.register(1));
		assertEquals(0x00FF00, phone.pixel(2, 2));
		// The decor piece, image 1 frame 0 at (48, 48), is red over the green tiles.
		assertEquals(0xFF0000, phone.pixel(50, 50));
		int x = ((int[]) Phone.get(map, "entities.xPositions"))[0];
		// The entity started at its first waypoint, x 32, and has walked toward the second, x 96.
		assertTrue(x > 32 && x <= 96);
		assertArrayEquals(new int[] { 1, 0, 0 }, (int[]) Phone.get(map, "entities.groupCounts"));
		// Its piece is image 1 frame 1 placed at (0, -8) from y 64, so it covers y 56 to 63 and (x
		// + 2, 60) is blue.
		assertEquals(0x0000FF, phone.pixel(x + 2, 60));

		phone.resume();
		// The request for (0, 0), made between the two 99 ops, leaves the scroll at 96, 64.
		assertEquals(96, Phone.get(map, "scrollX"));
		assertEquals(64, Phone.get(map, "scrollY"));
		Hashtable<?, ?> triggers = (Hashtable<?, ?>) Phone.get(map, "triggers.entries");
		// Both adds use key 5, so gate replaces door and gains .scr; op 90 removed the map's
		// trigger at key 0.
		assertEquals("gate.scr", Phone.get(triggers.get(5), "script"));
		assertFalse(triggers.containsKey(0));

		phone.resume();
		assertNull(Phone.get(phone.engine(), "context.stage.currentMap"));
		assertNull(Phone.call(Phone.get(phone.engine(), "context.cache"), "find", 100));
	}

	@Test
	public void eachDrawRunsAnEntityRolesPageOrWalksItToItsNextWaypoint() throws Exception {
		phone.stats(1, 1, 2, 0, 0).file("Roles/setup", Files.setup("step", 10, "kind", 13))
				.file("Roles/0", Files.role("walker", 8, 1))
				.file("actions/0", Files.action(new int[] { 0, -16, 16, 16 }, new int[4], new int[0], 1, 1, 1))
				.file("maps/0", new Files.MapFile(20, 20, 16, 16, 0, "", new int[0])
						.entity(0, 100, 0, 0, 7, "tick", "", 40, 100, 0, 0)
						.entity(0, 101, 0, 0, 8, "", "", 100, 140, 0, 3, 132, 140, 0, 3).bytes())
				.script("tick.scr", new Asm().op(18, R, 1, I, 1).op(34, R, 1, -2, 0));
		run(new Asm().op(2, I, 0).op(6).op(16).op(6).op(16).op(6).op(16).op(6).op(16).op(6).done());

		// tick.scr, entity 100's end page, added 1 on each of the five draws.
		assertEquals(5, phone.register(1));
		Object walker = Phone.call(Phone.get(phone.engine(), "context.roles"), "get", 8);
		// Steps of 8 cover 100 to 132 in four draws, so five draws reach the waypoint.
		assertEquals(132, Phone.get(walker, "posX"));
		assertEquals(132, ((int[]) Phone.get(phone.engine(), "context.stage.currentMap.entities.xPositions"))[1]);
	}
}
