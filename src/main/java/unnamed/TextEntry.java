package unnamed;

/**
 * One call frame: the page name and the ip it resumes at.
 */
class TextEntry {

	public String text;
	public int value;
	private final ScriptEngine owner;

	public TextEntry(ScriptEngine owner, String text, int value) {
		this.owner = owner;
		this.text = text;
		this.value = value;
	}
}
