package unnamed;

import javax.microedition.lcdui.Graphics;

/*
 * Draws what lies between a map's tile layers: TileMap calls it with the layer index and the
 * priority pass it has reached (or -1), and the map owner paints its actors there.
 */
public interface ImageBank {
	public abstract void draw(Graphics g, int layer, int priority, int nextPriority, TileMap map);
}
