/*
 * Keeps one RgbColor record per int index in a Hashtable, creating the record on first write and
 * updating it in place after that. getValue returns 0 for an index that was never set. save writes
 * the entry count and then one index/value int pair per entry, in the table's enumeration order.
 * load reads that layout back through setValue, so it merges into entries already present instead
 * of replacing the map. clear empties the table and then drops it, so it ends the map's use.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 按索引保存颜色值，并可读写到数据流
 */
public class IntStateMap {
    public Hashtable entries = new Hashtable();

    /**
     * Sets the components and returns the record's packed rgb field, which RgbColor derives from
     * them.
     */
    public int setValues(int index, int r, int g, int b) {
        Integer key = new Integer(index);
        RgbColor state = null;
        if (entries.containsKey(key)) {
            state = (RgbColor) entries.get(key);
            state.setRgb(r, g, b);
        } else {
            state = new RgbColor(index, r, g, b);
            entries.put(key, state);
        }
        return state.rgb;
    }

    /**
     * Stores an already packed value as it is: a new record is built with zero components and its
     * rgb field is then overwritten, so its components and rgb can differ.
     */
    public int setValue(int index, int rgb) {
        Integer key = new Integer(index);
        RgbColor state = null;
        if (entries.containsKey(key)) {
            state = (RgbColor) entries.get(key);
            state.rgb = rgb;
        } else {
            state = new RgbColor(index, 0, 0, 0);
            state.rgb = rgb;
            entries.put(key, state);
        }
        return state.rgb;
    }

    public int getValue(int index) {
        Integer key = new Integer(index);
        if (entries.containsKey(key)) {
            return ((RgbColor) entries.get(key)).rgb;
        }
        return 0;
    }

    public void clear() {
        entries.clear();
        entries = null;
    }

    public void save(DataOutputStream output) throws IOException {
        output.writeInt(entries.size());
        Enumeration items = entries.elements();
        while (items.hasMoreElements()) {
            RgbColor state = (RgbColor) items.nextElement();
            output.writeInt(state.index);
            output.writeInt(state.rgb);
        }
    }

    /**
     * Expects the layout written by save. Duplicate indexes in the stream collapse into one entry,
     * and the last value read wins.
     */
    public void load(DataInputStream input) throws IOException {
        int count = input.readInt();
        for (int i = 0; i < count; i++) {
            setValue(input.readInt(), input.readInt());
        }
    }
}
