/*
 * Each test writes stats, image, role, action, map and script files into the phone's data folder,
 * builds game.scr with Asm, and reads engine state by reflection once register 31 shows Asm.done.
 * The first test walks role 1 until the branch to @blocked is taken, then checks registers 10 to
 * 16 and what the later ops leave in the role table, cache and current map. The second steps role
 * 1 across a trigger area and counts the runs of its page.
 */
package jobs;

import static jobs.Asm.I;
import static jobs.Asm.R;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Hashtable;

import org.junit.Test;

/** Place, show, move, stat, animate, take off and clear roles. */
public class RolesTest extends PhoneTest {
	@Test
	public void aRoleMovesUntilAnotherBlocksItAndThatOnesPageRuns() throws Exception {
		int[] hitBox = { 0, -16, 16, 16 };
		// The image count is written here because Phone.image leaves /images/images to the test;
		// each call returns the phone, so every file is in place before run starts the MIDlet.
		phone.stats(1, 2, 8, 0, 1).file("images/images", new Bin().s(1, 0).bytes()).image(0, 16, 0x00FF00)
				.file("Roles/setup", Files.setup("hp", 1, "step", 10, "kind", 13))
				.file("Roles/0", Files.role("hero", 20, 8, 2)).file("Roles/1", Files.role("guard", 5, 0, 1))
				.file("actions/0", Files.action(hitBox, new int[4], new int[] { 0, 0, 0, -16 }, 4, 1, 1))
				.file("actions/1", Files.action(hitBox, new int[4], new int[] { 0, 0, 0, -32 }, 1, 1, 1))
				.file("maps/0", new Files.MapFile(20, 20, 16, 16, 0, "", new int[0]).tiles(4, 0, 20, 1)
						.entity(0, 100, 0, 1, 7, "", "talk", 100, 100, 0, 0).bytes())
				.script("talk.scr", new Asm().op(34, R, 5, I, 1));
		// The ops between the walk and blocked marks repeat, so the loop ends only through the
		// branch to @blocked; if that branch is never taken, waitDone fails after ten seconds.
		run(new Asm().op(46, I, 200, I, 0).op(46, I, 300, I, 1).op(2, I, 0)
				.op(50, I, 1, I, 0, I, 40, I, 100, I, 3, I, 200).op(52, I, 1)
				.mark("walk").op(53, R, 10, I, 1, I, 3).op(27, R, 10, I, -1).op(29, "@blocked").op(10, "@walk")
				.mark("blocked").op(87, R, 11).op(53, R, 12, I, 1, I, 0).op(53, R, 16, I, 9, I, 3)
				.op(55, I, 1, I, 1, I, 30).op(56, R, 13, I, 1, I, 1).op(56, R, 14, I, 1, I, -2)
				.op(56, R, 15, I, 7, I, -6).op(57, I, 1, I, 300, I, 0, I, 3)
				.op(6).op(16).op(6).op(16).op(6).op(16).op(6).op(16)
				.op(51, I, 1, I, 300).op(101, I, 1, I, 5).op(54, I, 1).op(58, I, 7).done());

		assertArrayEquals(new int[] { -10, 7, -7, 30, 80, 2, -1 },
				new int[] { phone.register(10), phone.register(11), phone.register(12), phone.register(13),
						phone.register(14), phone.register(15), phone.register(16) });
		// Only talk.scr names register 5, so 1 here shows the guard's page ran.
		assertEquals(1, phone.register(5));
		Object context = Phone.get(phone.engine(), "context");
		// Phone.call invokes the first public get that takes one argument, with 1 boxed as an
		// Integer key.
		Object hero = Phone.call(Phone.get(context, "roles"), "get", 1);
		assertEquals(0, Phone.get(hero, "repeats"));
		// assertSame needs the hero's sprite to be the cached object for 300 itself, not an equal
		// copy.
		assertSame(Phone.call(Phone.get(context, "cache"), "find", 300), Phone.get(hero, "sprite"));
		assertNull(Phone.get(hero, "map"));
		assertFalse(((Hashtable<?, ?>) Phone.get(context, "stage.currentMap.inactiveSprites")).containsKey(1));
		assertNull(Phone.call(Phone.get(context, "roles"), "get", 7));
		assertEquals(false, Phone.get(context, "stage.rolesBlock"));
	}

	@Test
	public void aStepIntoATriggerAreaQueuesItsPageOncePerVisit() throws Exception {
		phone.stats(1, 1, 8, 0, 1).file("Roles/setup", Files.setup("step", 10, "kind", 13))
				.file("Roles/0", Files.role("hero", 8, 2))
				.file("actions/0", Files.action(new int[] { 0, -16, 16, 16 }, new int[4], new int[0], 1, 1, 1))
				.file("maps/0", new Files.MapFile(20, 20, 16, 16, 0, "", new int[0]).trigger(80, 80, 32, 32, "door")
						.bytes())
				.script("door.scr", new Asm().op(18, R, 1, I, 1).op(34, R, 1, -2, 0));
		Asm game = new Asm().op(46, I, 200, I, 0).op(2, I, 0).op(50, I, 1, I, 0, I, 40, I, 110, I, 3, I, 200)
				.op(52, I, 1);
		// Six steps in direction 3, four in direction 2, then two more in 3. Register 1 ending at
		// 2 means door.scr ran once for each entry into the area, not once for each step inside
		// it.
		for (int direction : new int[] { 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 3, 3 }) {
			game.op(53, R, 2, I, 1, I, direction);
		}
		run(game.done());
		assertEquals(2, phone.register(1));
		assertEquals(72, Phone.get(Phone.call(Phone.get(phone.engine(), "context.roles"), "get", 1), "posX"));
	}
}
