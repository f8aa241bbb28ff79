/*
 * Holds Role entries keyed by role id and routes script and input requests to them. addOrUpdate
 * and readEntry add entries. handleEvent moves or turns a role and may set ScriptEngine's pending
 * call and name. getValue and setValue map negative field codes to direction and position, and all
 * other codes to the role's data. write saves each role, read feeds the same number of records
 * back through readEntry, and clear releases every role and leaves the map null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class EntryRegistry {
	
	public int capacity;
	Hashtable entries = null;
	
	public EntryRegistry(int capacity) {
		this.capacity = capacity;
		entries = new Hashtable();
	}
	
	/**
	 * Only the slot is checked against capacity. An existing entry is moved and turned in place.
	 * It gets a sprite from the shared cache only if it has none, taking its frame count from the
	 * player's action id, and a cache miss leaves it without a sprite.
	 */
	public Role addOrUpdate(int roleId, int slot, int x, int y, byte direction, int spriteId) {
		if (slot < 0 || slot >= this.capacity) {
			return null;
		}
		
		Integer key = new Integer(roleId);
		if (entries.containsKey(key)) {
			Role entry = (Role) entries.get(key);
			entry.posX = x;
			entry.posY = y;
			entry.direction = direction;
			if (entry.sprite == null) {
				ActionPlayer player = ScriptEngine.instance.context.cache.find(spriteId);
				if (player != null) {
					entry.spriteId = spriteId;
					entry.sprite = player;
					entry.frameCount = player.actionId;
				}
			}
			return entry;
		}
		
		Role created = new Role(roleId, slot, x, y, direction, spriteId);
		entries.put(key, created);
		return created;
	}
	
	public void refresh(int roleId, int spriteId) {
		Integer key = new Integer(roleId);
		Role entry = (Role) entries.get(key);
		if (entry != null) {
			entry.spriteId = spriteId;
			entry.updateSprite();
		}
	}
	
	public int handleEvent(int roleId, int direction) {
		Integer key = new Integer(roleId);
		Role entry = (Role) entries.get(key);
		// Values below -1 encode an animation index instead of a direction: -2 selects 0 and -5
		// selects 3, played looping.
		if (direction < -1) {
			int frames = MathUtil.abs(direction) - 2;
			entry.sprite.setAnimation(frames, true);
			return -1;
		}
		
		int result = -1;
		if (entry == null) {
			return result;
		}
		
		// With data field 10 at zero the role only turns and never moves.
		if (entry.data.getValue((byte) 10) == 0) {
			entry.setDirection((byte) direction);
			return result;
		}
		
		result = entry.move((byte) direction);
		switch (result) {
			case -11:
			case -10:
			case -9:
				// turn the other role to face this one
				switch (entry.direction) {
					case 0:
						entry.targetRole.setDirection((byte) 1);
						break;
					case 1:
						entry.targetRole.setDirection((byte) 0);
						break;
					case 2:
						entry.targetRole.setDirection((byte) 3);
						break;
					case 3:
						entry.targetRole.setDirection((byte) 2);
						break;
				}
				// The pending script call comes from whichever side is not the result-2 role. This
				// role's nameText is used when the target is result 2, and the target's labelText
				// when this role is. Otherwise nothing is queued.
				if (entry.data.result != 2 && entry.nameText != null && entry.targetRole.data.result == 2) {
					ScriptEngine.instance.pendingCall = true;
					ScriptEngine.instance.pendingName = entry.nameText;
					return result;
				}
				
				if (entry.data.result == 2 && entry.targetRole.labelText != null) {
					ScriptEngine.instance.pendingCall = true;
					ScriptEngine.instance.pendingName = entry.targetRole.labelText;
					return result;
				}
				return result;
		}
		// After a real step by a result-2 role, the first scripted area that overlaps the hit box
		// queues its script once. insideArea and areaQueued block repeats while inside, and leaving
		// every area clears both.
		if (direction != -1 && entry.data.result == 2) {
			Rect currentHitBox = entry.sprite.getHitBox(entry.posX, entry.posY);
			Enumeration events = entry.map.triggers.entries.elements();
			while (events.hasMoreElements()) {
				EventEntry triggerEvent = (EventEntry) events.nextElement();
				if (triggerEvent.script == null || !MathUtil.intersects(currentHitBox, triggerEvent.area)) {
					continue;
				}
				
				if (ScriptEngine.instance.insideArea) {
					return result;
				}
				if (!ScriptEngine.instance.areaQueued) {
					ScriptEngine.instance.insideArea = true;
					ScriptEngine.instance.areaQueued = true;
					ScriptEngine.instance.pendingCall = true;
					ScriptEngine.instance.pendingName = triggerEvent.script;
				}
				return result;
			}
			ScriptEngine.instance.insideArea = false;
			ScriptEngine.instance.areaQueued = false;
		}
		return result;
	}
	
	public Role readEntry(DataInputStream in) throws IOException {
		Role entry = new Role(in);
		// Records with a negative roleType are built and returned but not stored.
		if (entry.roleType >= 0) {
			entries.put(new Integer(entry.roleType), entry);
		}
		return entry;
	}
	
	public void remove(int roleId) {
		Integer key = new Integer(roleId);
		if (entries.containsKey(key)) {
			((Role) entries.get(key)).release();
			entries.remove(key);
		}
	}
	
	public Role get(int roleId) {
		Integer key = new Integer(roleId);
		if (entries.containsKey(key)) {
			return (Role) entries.get(key);
		}
		return null;
	}
	
	public void clear() {
		Enumeration values = entries.elements();
		while (values.hasMoreElements()) {
			((Role) values.nextElement()).release();
		}
		entries.clear();
		entries = null;
	}
	
	public void write(DataOutputStream out) throws IOException {
		out.writeInt(entries.size());
		Enumeration values = entries.elements();
		while (values.hasMoreElements()) {
			((Role) values.nextElement()).save(out);
		}
	}
	
	public void read(DataInputStream in) throws IOException {
		int count = in.readInt();
		int i = 0;
		while (i < count) {
			readEntry(in);
			++i;
		}
	}
	
	/**
	 * Codes -2 and -3 give x and y, -4 and -5 give them minus the current map's width and height,
	 * -6 gives the direction and -1 a constant 0. All other codes go to the role's data. For
	 * example, x 300 on a map 240 wide gives 60 for -4.
	 */
	public int getValue(int roleId, byte field) {
		Role entry = get(roleId);
		switch (field) {
			case -6:
				return entry.direction;
			case -5:
				return entry.posY - ScriptEngine.instance.context.stage.currentMap.mapHeight;
			case -4:
				return entry.posX - ScriptEngine.instance.context.stage.currentMap.mapWidth;
			case -3:
				return entry.posY;
			case -2:
				return entry.posX;
			case -1:
				return 0;
		}
		return entry.data.getValue(field);
	}
	
	public void setValue(int roleId, byte field, int value) {
		Role entry = get(roleId);
		// Codes -1, -4 and -5 are ignored here, and the direction goes through setDirection rather
		// than a plain field write.
		switch (field) {
			case -6:
				entry.setDirection((byte) value);
				break;
			case -5:
			case -4:
			case -1:
				break;
			case -3:
				entry.posY = value;
				break;
			case -2:
				entry.posX = value;
				break;
			default:
				entry.data.setValue(field, value);
				break;
		}
	}

}
