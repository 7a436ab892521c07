/*
 * Holds one menu text with its grid row and column for a MapScene.
 */
package unnamed;

class MenuEntry {
	int row;
	int column;
	String text;
	private final MapScene owner;

	public MenuEntry(MapScene owner, String text, int row, int col) {
		this.owner = owner;
		this.text = text;
		this.row = row;
		this.column = col;
	}
}
