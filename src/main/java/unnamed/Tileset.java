/*
 * A tileset: 16x16 cells of one image, and per tile the attributes the map rules read. The file is
 * text, one entry a line ('#' starts a comment):
 *   image PATH                                  the PNG, cells numbered row by row
 *   tile PASSABLE TERRAIN PRIORITY BLOCK [CELL:TICKS ...]
 * Tiles are numbered from 0 in file order. PASSABLE 0 blocks everyone; TERRAIN is 0 for anyone,
 * 1 on foot only, 2 tanks only; PRIORITY is the draw pass; BLOCK above 0 blocks while
 * Resources.enabled. The CELL:TICKS pairs animate the tile (each cell shown TICKS updates);
 * without them tile i shows cell i. The three layer flag bits pick a mirror or rotation.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Tileset {
	public static final int SIZE = 16;
	private static final int[] TRANSFORMS = { 0, 2, 1, 3, 5, 7, 4, 6 };

	public Image image;
	private String imagePath;
	private Tile[] tiles;

	public static Tileset load(String path) {
		try {
			InputStream in = path.getClass().getResourceAsStream(path);
			StringBuffer text = new StringBuffer();
			for (int b = in.read(); b != -1; b = in.read()) {
				text.append((char) b);
			}
			in.close();
			Tileset tileset = new Tileset();
			Vector tiles = new Vector();
			String[] lines = MathUtil.split(text.toString(), '\n');
			for (int i = 0; i < lines.length; i++) {
				String[] words = MathUtil.split(lines[i].trim(), ' ');
				if (words.length == 0 || words[0].startsWith("#")) {
					continue;
				}
				if (words[0].equals("image")) {
					tileset.imagePath = words[1];
				} else if (words[0].equals("tile")) {
					int[] frames = new int[Math.max(1, words.length - 5)];
					frames[0] = tiles.size() << 16 | 1;
					for (int j = 5; j < words.length; j++) {
						String[] pair = MathUtil.split(words[j], ':');
						frames[j - 5] = Integer.parseInt(pair[0]) << 16 | Integer.parseInt(pair[1]);
					}
					tiles.addElement(new Tile(Integer.parseInt(words[1]), Integer.parseInt(words[2]),
							Integer.parseInt(words[3]), 0, Integer.parseInt(words[4]), frames));
				}
			}
			tileset.tiles = new Tile[tiles.size()];
			tiles.copyInto(tileset.tiles);
			tileset.reload();
			return tileset.image == null ? null : tileset;
		} catch (Exception e) {
			Debug.log("tileset " + path + ": " + e);
			return null;
		}
	}

	/** Every animation back to its first cell. */
	public void init() {
		for (int i = 0; i < tiles.length; i++) {
			tiles[i].setCursor(0);
			tiles[i].setTicks(0);
		}
	}

	/** One game tick of the tile animations. */
	public void update() {
		for (int i = 0; i < tiles.length; i++) {
			Tile tile = tiles[i];
			if (tile.size() > 1) {
				tile.setTicks(tile.getTicks() + 1);
				if (tile.getTicks() >= tile.getCellTicks()) {
					tile.setTicks(0);
					tile.advanceCursor();
				}
			}
		}
	}

	public void release() {
		image = null;
	}

	public void reload() {
		image = Resources.loadImage(null, imagePath);
	}

	public Tile getTile(int index) {
		return index >= 0 && index < tiles.length ? tiles[index] : null;
	}

	/** Draws tile index at x, y in its current animation cell; flags are the layer cell's bits 9-11. */
	public void draw(Graphics g, int x, int y, int index, int flags) {
		Tile tile = getTile(index);
		if (tile == null || image == null) {
			return;
		}
		int cell = tile.getCell();
		int columns = image.getWidth() / SIZE;
		g.drawRegion(image, cell % columns * SIZE, cell / columns * SIZE, SIZE, SIZE, TRANSFORMS[flags & 7], x, y,
				Graphics.TOP | Graphics.LEFT);
	}

	public void drawTile(Graphics g, int x, int y, int frame, int flags) {
		draw(g, x, y, frame, flags);
	}
}
