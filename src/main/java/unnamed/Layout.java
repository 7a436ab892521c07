/*
 * Callback reporting a triggered rectangle with its text and value.
 */
package unnamed;

public interface Layout {

	public boolean addObject(int x, int y, int width, int height, String text, int value);
}
