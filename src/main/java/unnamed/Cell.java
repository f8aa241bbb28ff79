package unnamed;

/**
 * Position and size of one cell; the owning TextBox is fixed at construction.
 */
public class Cell {
	
	private final TextBox owner;
	int xPos;
	int yPos;
	int width;
	int height;
	
	public Cell(TextBox owner) {
		this.owner = owner;
	}

}
