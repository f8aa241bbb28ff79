/*
 * Keeps a table of event entries keyed by id, each with an area rectangle and an optional script
 * name, plus one script file name for the whole table. The constructor calls load, so a table is
 * ready once built. put updates or adds an entry and remove drops one. clear closes each entry's
 * script page through ScriptEngine and leaves entries null.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class EntryTable {
    /**
     * Stays null until load reaches the count; clear sets it back to null, and get, put and remove
     * then fail until load runs again.
     */
    public Hashtable entries = null;
    public String fileName;

    public EntryTable(DataInputStream stream) {
        this.load(stream);
    }

    public EventEntry get(int id) {
        Integer key = new Integer(id);
        // Returns null when no entry has this id.
        return (EventEntry)this.entries.get(key);
    }

    public void put(int id, int x, int y, int width, int height, String script) {
        Integer key = new Integer(id);
        EventEntry entry = null;
        if (this.entries.containsKey(key)) {
            entry = (EventEntry)this.entries.get(key);
            entry.area.x = x;
            entry.area.y = y;
            entry.area.width = width;
            entry.area.height = height;
            entry.script = null;
            // The name is completed as EventEntry completes a new entry's.
            if (script != null && !script.equals("")) {
                entry.script = script.endsWith(".scr") ? script : script + ".scr";
            }
        } else {
            this.entries.put(key, new EventEntry(id, null, new Rect(x, y, width, height), script));
        }

    }

    public void remove(int id) {
        EventEntry entry;
        if ((entry = this.get(id)) != null) {
            // The entry is cleared before its key is removed; an unknown id leaves the table
            // unchanged.
            entry.clear();
            entry = null;
        }

        this.entries.remove(new Integer(id));
    }

    public void clear() {
        Enumeration elements = this.entries.elements();

        EventEntry entry;
        while(elements.hasMoreElements()) {
            entry = (EventEntry)elements.nextElement();
            ScriptEngine.instance.closePage(entry.script);
            entry.clear();
            entry = null;
        }

        this.entries.clear();
        this.entries = null;
    }

    public void load(DataInputStream stream) {
        try {
            this.fileName = DataUtil.readUtf16(stream).trim();
            // The trimmed name gets ".scr" appended, so "intro " becomes "intro.scr", and an empty
            // name becomes null.
            if (this.fileName != null && !this.fileName.equals("")) {
                this.fileName = this.fileName + ".scr";
            } else {
                this.fileName = null;
            }

            short count = stream.readShort();
            this.entries = new Hashtable(count);
            // While the engine is restoring, records are still read so the stream moves past them,
            // but none are stored.
            boolean keep = !ScriptEngine.instance.restoring;

            for(int i = 0; i < count; ++i) {
                // Keys are each record's position in the stream, counting from 0, not a stored id.
                Integer key = new Integer(i);
                String name = DataUtil.readUtf16(stream);
                short x = stream.readShort();
                short y = stream.readShort();
                short width = stream.readShort();
                short height = stream.readShort();
                String script = DataUtil.readUtf16(stream);
                if (keep) {
                    this.entries.put(key, new EventEntry(i, name, new Rect(x, y, width, height), script));
                }
            }
        } catch (Exception e) {
        }
    }
}
