package unnamed;

/*
 * One named script of a compiled script file: its index and its code blocks.
 */
class ScriptBundle {
	String name;
	int index;
	byte[][] data;
}
