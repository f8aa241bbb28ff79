package jobs;

import java.io.IOException;
import java.util.Arrays;

/** The engine's data files, in the layouts its readers take. */
public final class Files {

	/** A SpriteSet: per piece an image id, frame, x and y. */
	public static Bin pieces(Bin bin, int... pieces) throws IOException {
		bin.s(pieces.length / 4);
		for (int i = 0; i < pieces.length; i += 4) {
			bin.b(pieces[i], pieces[i + 1], 0, 0, 0).s(pieces[i + 2], pieces[i + 3]);
		}
		return bin;
	}

	/**
	 * /actions/<id> with one frame: a hit box, an attack box (all zero for none) and the pieces; then
	 * animations of a type each, showing that frame for count ticks, once per entry of frames.
	 */
	public static byte[] action(int[] hitBox, int[] attackBox, int[] pieces, int... typeCountFrames)
			throws IOException {
		Bin bin = pieces(new Bin().s(1).s(hitBox).s(attackBox), pieces).s(typeCountFrames.length / 3);
		for (int i = 0; i < typeCountFrames.length; i += 3) {
			bin.b(typeCountFrames[i]).s(typeCountFrames[i + 2]);
			for (int frame = 0; frame < typeCountFrames[i + 2]; frame++) {
				bin.s(0, typeCountFrames[i + 1]);
			}
		}
		return bin.bytes();
	}

	/** /Roles/setup: stat names and ids. */
	public static byte[] setup(Object... namesAndIds) throws IOException {
		Bin bin = new Bin().i(0).s(namesAndIds.length / 2);
		for (int i = 0; i < namesAndIds.length; i += 2) {
			bin.utf((String) namesAndIds[i]).b((Integer) namesAndIds[i + 1]);
		}
		return bin.bytes();
	}

	/** /Roles/<id>: constant values, in the order of /Roles/setup, and one name. */
	public static byte[] role(String name, int... values) throws IOException {
		Bin bin = new Bin().utf("").s(1).i(0).s(values.length);
		for (int value : values) {
			bin.b(0).utf(Integer.toString(value));
		}
		return bin.i(0).s(1).utf(name).i(0).s(0).b(0).s(0, 16).b(16).bytes();
	}

	/** /Goods/<id>: name, description, price, icon image and effect values. */
	public static byte[] item(String name, int price, int icon, int... effects) throws IOException {
		Bin bin = new Bin().utf(name).utf("about " + name).b(0).s(price, 0).b(icon, 1, 0, 0, 0, 0, 0, 0)
				.s(effects.length);
		for (int effect : effects) {
			bin.b(0).s(effect);
		}
		return bin.bytes();
	}

	/** /maps/<id>: a map of square tiles, built up by its methods, then bytes(). */
	public static final class MapFile {
		private final Bin head = new Bin();
		private final int[] tiles;
		private final int columns;
		private final int[] decor;
		private int blockers;
		private int triggers;
		private int entities;
		private final Bin blockerBin = new Bin();
		private final Bin triggerBin = new Bin();
		private final Bin entityBin = new Bin();
		private final String page;

		/** Every tile is the given int: image id << 24 | frame << 16 | collision. */
		public MapFile(int columns, int rows, int width, int height, int tile, String page, int[] decor)
				throws IOException {
			this.page = page;
			this.columns = columns;
			this.decor = decor;
			this.tiles = new int[columns * rows];
			Arrays.fill(tiles, tile);
			head.i(0).utf("map").s(columns * width, rows * height, width, height);
		}

		public MapFile tiles(int row, int column, int count, int tile) {
			Arrays.fill(tiles, row * columns + column, row * columns + column + count, tile);
			return this;
		}

		public MapFile blocker(int x, int y, int w, int h) throws IOException {
			blockers++;
			blockerBin.s(x, y, w, h);
			return this;
		}

		public MapFile trigger(int x, int y, int w, int h, String script) throws IOException {
			triggers++;
			triggerBin.utf("area").s(x, y, w, h).utf(script);
			return this;
		}

		/**
		 * An entity: its action and cache key, its state flags, a role (resource id and key, or -1)
		 * with its end and touch pages, and waypoints of x, y, wait and leg direction.
		 */
		public MapFile entity(int action, int key, int state, int role, int roleKey, String end, String touch,
				int... waypoints) throws IOException {
			entities++;
			entityBin.s(action, 0, 0).b(state, 0, 0).s(0, -16, 16, 16).s(role + 1, roleKey, key).utf("").utf(end)
					.utf("").utf(touch).s(waypoints.length / 4);
			for (int i = 0; i < waypoints.length; i += 4) {
				entityBin.s(waypoints[i], waypoints[i + 1]).b(0, waypoints[i + 2], waypoints[i + 3]);
			}
			return this;
		}

		public byte[] bytes() throws IOException {
			Bin bin = new Bin().raw(head.bytes()).i(tiles);
			return pieces(pieces(pieces(bin, new int[0]), decor), new int[0]).s(blockers).raw(blockerBin.bytes()).utf(page).s(triggers)
					.raw(triggerBin.bytes()).s(entities).raw(entityBin.bytes()).bytes();
		}
	}
}
