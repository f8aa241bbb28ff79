/*
 * Creates one ItemData per slot on first use and counts how often each slot was acquired. clear
 * releases them all and nulls both arrays.
 */
package unnamed;

public class SlotPool {
	
	private ItemData[] slots;
	public int size;
	public int[] counts;
	
	public SlotPool(int size) {
		this.size = size;
		this.slots = new ItemData[size];
		this.counts = new int[size];
	}
	
	public ItemData acquire(int slot) {
		if (slot < 0 || slot >= size) {
			return null;
		}
		if (counts[slot] == 0) {
			slots[slot] = new ItemData(slot);
			counts[slot]++;
		} else {
			++counts[slot];
		}
		return slots[slot];
	}
	
	public ItemData get(int slot, boolean autoCreate) {
		if (counts[slot] > 0) {
			return slots[slot];
		}
		return acquire(slot);
	}
	
	public void clear() {
		for (int i = 0; i < size; ++i) {
			if (slots[i] != null) {
				slots[i].release();
				counts[i] = 0;
				slots[i] = null;
			}
		}
		slots = null;
		counts = null;
	}
	
	/**
	 * Scans slots min..max inclusive, creating missing ones, and writes slot+1 for each slot whose
	 * stat 13 equals value, then a 0 terminator. Matches in slots 3 and 5 write 4, 6, 0 and return
	 * 2.
	 */
	public int collectMatches(int value, int min, int max, int outOffset, int[] out) {
		int matches = 0;
		int i = min;
		while (i <= max) {
			ItemData data = this.get(i, true);
			if (data.getStat((byte) 13) == value) {
				out[outOffset++] = i+1;
				matches++;
			}
			++i;
		}
		out[outOffset] = 0;
		return matches;
	}

}
