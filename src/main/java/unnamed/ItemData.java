/*
 * Loads one item record from the resource named by its id under /Goods/, keeping its fixed fields
 * and a list of effect kinds with values. getStat reads either. The constructor opens the stream,
 * loads it and closes it in that order. release frees the icon image that load loaded.
 */
package unnamed;

import java.io.DataInputStream;

public class ItemData {
	public String name, description;
	public byte category, icon, type, slot, level;
	public int id, price, weight,
			effectCount;
	public byte[] effectKinds;
	public int[] effectValues;
	public int loaded = 0, revision = 0;

	public ItemData(int id) {
		this.id = id;
		DataInputStream input = DataUtil.openResource("/Goods/" + id);
		load(input);
		DataUtil.close(input);
	}

	public void release() {
		ImageSet.releaseImage(icon);
		name = null;
		description = null;
		effectKinds = null;
		effectValues = null;
	}

	/**
	 * Negative kinds select fixed fields: -2 price, -3 icon, -4 level. Other negative kinds and
	 * unknown kinds return 0.
	 */
	public int getStat(byte effectKind) {
		int index = 0;
		if (effectKind < 0) {
			switch (effectKind) {
			case -2:
				return price;
			case -3:
				return icon;
			case -4:
				return level;
			}
			return 0;
		}
		// A non-negative kind goes through RoleIndex.indexOf, and the result indexes effectValues
		// directly; effectKinds is not searched here.
		index = RoleIndex.indexOf(effectKind);
		if (index >= 0) {
			return effectValues[index];
		}
		return 0;
	}

	public void load(DataInputStream input) {
		try {
			name = DataUtil.readUtf16(input);
			description = DataUtil.readUtf16(input);
			category = input.readByte();
			price = input.readShort();
			weight = input.readShort();
			icon = input.readByte();
			level = input.readByte();
			// The icon image is loaded here and freed in release.
			ImageSet.loadImage(icon);
			type = input.readByte();
			slot = input.readByte();
			// Four bytes are read and discarded so the stream lines up with the effect count and
			// effect list that follow.
			input.readByte();
			input.readByte();
			input.readByte();
			input.readByte();
			effectCount = input.readShort();
			effectKinds = new byte[effectCount];
			effectValues = new int[effectCount];
			for (int i = 0; i < effectCount; i++) {
				effectKinds[i] = input.readByte();
				effectValues[i] = input.readShort();
			}
		} catch (Exception e) {
		}
	}
}
