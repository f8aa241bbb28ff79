package unnamed;

/**
 * A color marker of a TextBox: the line and column it applies from, its color and its index among
 * the box's markers. The owning TextBox is fixed at construction.
 */
public class Cell {
	
	private final TextBox owner;
	int line;
	int column;
	int color;
	int index;
	
	public Cell(TextBox owner) {
		this.owner = owner;
	}

}
