package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Tileset (declarations; the loader comes with the maps issue).
 */
public class Tileset {
	public Image image;

	public static Tileset load(String path) { return null; }
	public void init() {}
	public void update() {}
	public void release() { image = null; }
	public void reload() {}
	public Tile getTile(int index) { return null; }
	public void draw(Graphics g, int x, int y, int index, int flags) {}
	public void drawTile(Graphics g, int x, int y, int frame, int flags) {}
}
