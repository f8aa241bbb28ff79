/*
 * Counts retains of a ScriptLoader for a ScriptEngine; release drops the target without changing
 * the count.
 */
package unnamed;

class Reference {
	
	public ScriptLoader target;
	public int refCount;
	private final ScriptEngine owner;
	
	public Reference(ScriptEngine owner, ScriptLoader target) {
		this.owner = owner;
		this.target = target;
		this.retain();
	}
	
	public void retain() {
		++this.refCount;
	}
	
	public void release() {
		this.target = null;
	}
}
