/*
 * Holds one event's id, label, area and script name, with the script name ending in ".scr" or null
 * when empty.
 */
package unnamed;

public class EventEntry {
	public String label, script;
	public Rect area;
	public int id;

	public EventEntry(int id, String label, Rect area, String script) {
		this.id = id;
		this.label = label;
		this.area = area;
		if (script != null && !script.equals("")) {
			if (!script.endsWith(".scr")) {
				this.script = script + ".scr";
			} else {
				this.script = script;
			}
		} else {
			this.script = null;
		}
	}

	public void clear() {
		label = null;
		area = null;
		script = null;
	}
}
