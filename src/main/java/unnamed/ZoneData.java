/*
 * Reads a zone from a stream: an active rectangle, a trigger rectangle and a SpriteSet, in that
 * order. A rectangle whose four fields are all zero counts as absent for hasActiveArea and
 * hasTriggerArea. A read error leaves the fields not yet read null. clear disposes the sprites and
 * drops every reference.
 */
package unnamed;

import java.io.DataInputStream;

public class ZoneData {
	public Rect activeArea, triggerArea;
	public SpriteSet sprites;

	public ZoneData(DataInputStream input) {
		try {
			activeArea = new Rect(input.readShort(), input.readShort(),
					input.readShort(), input.readShort());
			triggerArea = new Rect(input.readShort(), input.readShort(),
					input.readShort(), input.readShort());
			sprites = new SpriteSet(input);
		} catch (Exception e) {
		}
	}

	public void swapImage(int baseId, int imageId) {
		sprites.swapImage(baseId, imageId);
	}

	public boolean hasTriggerArea() {
		if (triggerArea.x == 0 && triggerArea.y == 0 && triggerArea.width == 0
				&& triggerArea.height == 0) {
			return false;
		}
		return true;
	}

	public boolean hasActiveArea() {
		if (activeArea.x == 0 && activeArea.y == 0 && activeArea.width == 0
				&& activeArea.height == 0) {
			return false;
		}
		return true;
	}

	public void clear() {
		activeArea = null;
		triggerArea = null;
		sprites.dispose();
		sprites = null;
	}
}
