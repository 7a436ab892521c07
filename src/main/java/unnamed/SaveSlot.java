/*
 * Pairs a text and a count with the ScriptLoader given at construction.
 */
package unnamed;

public class SaveSlot {
	public String text;
	public int count;
	
	private final ScriptLoader owner;
	public SaveSlot(ScriptLoader _owner) {
		owner = _owner;
	}
}
