/*
 * Each test saves a slot, changes state, then loads that slot, and the asserts check that what was
 * saved came back. r6 counts passes through the save: the value 2 shows the load sent control back
 * to just after the save once, and the second pass skipped to the end mark.
 */
package jobs;

import static jobs.Asm.I;
import static jobs.Asm.R;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Save a slot, change the game, load the slot back. */
public class SaveTest extends PhoneTest {
	@Test
	public void aLoadedSlotBringsBackWhatWasSaved() throws Exception {
		// One action and no maps or roles; action 0 is what cache entry 7 is checked against after
		// the load.
		phone.stats(0, 1, 0, 0, 0).file("actions/0", Files.action(new int[4], new int[4], new int[0], 1, 1, 1));
		// The menu page saves over the first save, counts its passes in r6, spoils the game on the
		// first pass and loads.
		phone.script("menu.scr", new Asm().op(83, I, 1).op(18, R, 6, I, 1).op(34, R, 6, -2, 0).op(86, R, 3, I, 1)
				.op(86, R, 4, I, 2).op(28, R, 6, I, 2).op(9, "@end").op(34, 1, 0, I, 99)
				.op(35, I, 3, I, 9, I, 9, I, 9).op(47, I, 7).op(84, I, 2).op(84, I, 1).mark("end").op(34, R, 7, I, 1));
		// The game page writes the state of the first save: heap[0] = 11, effect 3 from 1, 2, 3
		// and cache entry 7 on action 0. menu.scr's first pass then changes heap[0] to 99 and
		// effect 3 to 9, 9, 9 before loading.
		run(new Asm().op(85, "slot").op(1, 4).op(83, I, 1).op(34, 1, 0, I, 11).op(35, I, 3, I, 1, I, 2, I, 3)
				.op(46, I, 7, I, 0).op(45, "menu.scr").done());

		// r3 and r4 hold op 86's answers for 1 and 2. r7 is set only after the end mark, so 1
		// shows the page ran to its end.
		assertArrayEquals(new int[] { 2, 1, -1, 1 },
				new int[] { phone.register(6), phone.register(3), phone.register(4), phone.register(7) });
		// 11, not the 99 from the first pass, shows that the load restored the heap.
		assertEquals(11, ((int[]) Phone.get(phone.engine(), "heap"))[0]);
		Object context = Phone.get(phone.engine(), "context");
		// The three values pack one byte each, highest first: 1, 2, 3 give 0x010203, whereas the
		// spoiled 9, 9, 9 would give 0x090909.
		assertEquals(0x010203, Phone.call(Phone.get(context, "effects"), "getValue", 3));
		assertEquals(0, Phone.get(Phone.call(Phone.get(context, "cache"), "find", 7), "actionId"));
	}

	@Test
	public void aSlotSavedWithNoCallerLoadsBack() throws Exception {
		// Here the save and the load sit in game.scr itself, with no page calling it; r6 reaching
		// 2 shows that the load still resumes after the save.
		run(new Asm().op(83, I, 1).op(18, R, 6, I, 1).op(34, R, 6, -2, 0).op(28, R, 6, I, 2).op(9, "@end")
				.op(84, I, 1).mark("end").done());
		assertEquals(2, phone.register(6));
	}

	@Test
	public void aSaveWithAMapReadsBackItsMapRolesAreasAndActions() throws Exception {
		int[] hitBox = { 0, -16, 16, 16 };
		phone.stats(1, 1, 8, 0, 1).file("images/images", new Bin().s(1, 0).bytes()).image(0, 16, 0x00FF00)
				.file("Roles/setup", Files.setup("step", 10, "kind", 13)).file("Roles/0", Files.role("hero", 8, 2))
				.file("Roles/1", Files.role("guard", 0, 1))
				.file("actions/0", Files.action(hitBox, new int[4], new int[] { 0, 0, 0, -16 }, 1, 1, 1))
				.file("maps/0", new Files.MapFile(20, 20, 16, 16, 0, "", new int[0])
						.entity(0, 100, 0, 1, 7, "", "talk", 150, 100, 0, 0).bytes());
		// On its first pass the menu page runs ops naming role 1, area 5, entry 200 and map 0
		// before loading. The asserts below check the state saved before those ops.
		phone.script("menu.scr", new Asm().op(83, I, 1).op(18, R, 6, I, 1).op(34, R, 6, -2, 0).op(28, R, 6, I, 2)
				.op(9, "@end").op(53, R, 1, I, 1, I, 3).op(90, I, 5).op(47, I, 200).op(12, I, 0).op(84, I, 1)
				.mark("end"));
		run(new Asm().op(46, I, 200, I, 0).op(2, I, 0).op(17, I, 2, I, 3)
				.op(50, I, 1, I, 0, I, 40, I, 100, I, 3, I, 200).op(52, I, 1)
				.op(89, I, 5, I, 10, I, 10, I, 20, I, 20, I, "door").op(45, "menu.scr").done());

		assertEquals(2, phone.register(6));
		Object context = Phone.get(phone.engine(), "context");
		Object map = Phone.get(context, "stage.currentMap");
		assertEquals(0, Phone.get(map, "mapId"));
		assertEquals("door.scr", Phone.get(Phone.call(Phone.get(map, "triggers"), "get", 5), "script"));
		Object hero = Phone.call(Phone.get(context, "roles"), "get", 1);
		// 40 is the x given to op 50 in game.scr, so the step taken on the first pass was undone.
		assertEquals(40, Phone.get(hero, "posX"));
		assertSame(map, Phone.get(hero, "map"));
		assertSame(Phone.call(Phone.get(context, "cache"), "find", 200), Phone.get(hero, "sprite"));
		// Role 7 is the map's entity labelled talk; after the load its labelText carries the .scr
		// suffix, as the door area's script does.
		assertEquals("talk.scr", Phone.get(Phone.call(Phone.get(context, "roles"), "get", 7), "labelText"));
	}
}
