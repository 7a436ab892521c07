/*
 * Draws the first two layers of a TileMap through an off-screen image used as a wrapping tile
 * buffer. The order of calls is: the constructor reads tile and map sizes from layer 0,
 * setScreenSize sizes the buffer, and start allocates it. Then, each frame, setScroll,
 * update to paint only the tile columns and rows that came into view, and paint to blit within the
 * viewport. Each tile sits at its map pixel position modulo the buffer size, so the buffer is
 * never shifted, and paint copies it in four pieces to undo the wrap. redrawAll clears and repaints
 * the whole visible block while Resources.enabled is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapRenderer {

	/**
	 * Map pixel position shown at the top-left of the buffer view.
	 */
	public int mapX;
	public int mapY;
	/**
	 * Position at the last update. -1 means nothing has been drawn yet, which forces a full draw.
	 */
	public int prevMapX;
	public int prevMapY;
	public int prevCol;
	public int prevRow;

	Image image;
	int bufferWidth;
	int bufferHeight;
	/**
	 * Buffer size in tiles, set by setScreenSize.
	 */
	int tilesX;
	int tilesY;
	Graphics bufferGraphics;

	public int viewX;
	public int viewY;
	int viewWidth;
	int viewHeight;

	TileMap map;
	int tileWidth;
	int tileHeight;
	int mapCols;
	int mapRows;

	/**
	 * Must run again whenever the map's size changes. The -1 values make the next update draw the
	 * whole block.
	 */
	public void resetMapSize() {
		this.mapCols = this.map.getLayer(0).getColumns();
		this.mapRows = this.map.getLayer(0).getRows();
		this.tileWidth = this.map.getLayer(0).getTileWidth();
		this.tileHeight = this.map.getLayer(0).getTileHeight();
		this.prevCol = -1;
		this.prevRow = -1;
		this.prevMapX = -1;
		this.prevMapY = -1;
	}

	public MapRenderer(TileMap map) {
		this.map = map;
		System.out.println("befor kbufbg reset");
		this.resetMapSize();
		System.out.println("after kbufbg reset");
	}

	public void setEnabled(boolean active) {
	}

	public void setScroll(int x, int y) {
		this.mapX = x;
		this.mapY = y;
	}

	public void setViewport(int x, int y, int width, int height) {
		this.viewX = x;
		this.viewY = y;
		this.viewWidth = width;
		this.viewHeight = height;
	}

	/**
	 * Adds one spare tile, plus one more if the size is not a whole number of tiles, so a view
	 * that crosses tile edges is still covered. Example with 16-pixel tiles: width 176 gives 11+1
	 * = 12 tiles (192 px), and width 180 gives 13 tiles (208 px).
	 */
	public void setScreenSize(int width, int height) {
		this.tilesX = width / this.tileWidth + 1;
		if (width % this.tileWidth != 0) {
			++this.tilesX;
		}

		this.tilesY = height / this.tileHeight + 1;
		if (height % this.tileHeight != 0) {
			++this.tilesY;
		}

		this.bufferWidth = this.tilesX * this.tileWidth;
		this.bufferHeight = this.tilesY * this.tileHeight;
	}

	/**
	 * Needs the sizes from setScreenSize, so it must be called after it.
	 */
	public void start() {
		this.image = Image.createImage(this.bufferWidth, this.bufferHeight);
		this.bufferGraphics = this.image.getGraphics();
	}

	// Redraws into the wrapping buffer only the tile strips that scrolled into view
	public void update() {
		int col = this.mapX / this.tileWidth;
		int row = this.mapY / this.tileHeight;
		int oldCol = this.prevMapX / this.tileWidth;
		int oldRow = this.prevMapY / this.tileHeight;
		// Still in the same tile, so the buffer is still right and only the position is recorded.
		if (col == this.prevCol && row == this.prevRow) {
			this.prevMapX = this.mapX;
			this.prevMapY = this.mapY;
		} else {
			// On the first draw, or after a jump as wide as the buffer, every buffered tile is
			// stale, so the whole tilesX by tilesY block is drawn.
			if ((this.prevCol == -1 && this.prevRow == -1) || Math.abs(col - oldCol) >= this.tilesX || Math.abs(row - oldRow) >= this.tilesY) {
				this.drawTiles(this.bufferGraphics, col, row, col + this.tilesX, row + this.tilesY);
			} else {
				// baseCol and baseRow are the smaller of the old and new indices, and otherCol and
				// otherRow the larger, whichever way the view moved.
				int baseCol = this.mapX >= this.prevMapX ? oldCol : col;
				int baseRow = this.mapY >= this.prevMapY ? oldRow : row;
				int otherCol = col + oldCol - baseCol;
				int otherRow = row + oldRow - baseRow;
				// The new columns are those between the old and new edge on the side of motion.
				// Example moving right, with oldCol 5, col 6 and tilesX 12: colStart 17 and colEnd
				// 18, so column 17 is drawn. Moving left, columns col to oldCol-1 are drawn.
				int colStart = this.prevMapX < this.mapX ? baseCol + this.tilesX : baseCol;
				int colEnd = colStart - baseCol + otherCol;
				// The two are equal only when the column index did not change. The range is then
				// widened by one column on the side of motion, so that edge column is drawn again.
				if (colStart == colEnd) {
					if (this.mapX > this.prevMapX) {
						--colStart;
					} else if (this.mapX < this.prevMapX) {
						++colEnd;
					}
				}

				// The column strip runs down a full buffer height, starting at the new row.
				int rowStart = this.prevMapY <= this.mapY ? otherRow : baseRow;
				int rowEnd = rowStart + this.tilesY;
				this.drawTiles(this.bufferGraphics, colStart, rowStart, colEnd, rowEnd);
				// The row strip covers the columns that both positions share. Its rows are the new
				// rows below the old bottom edge when moving down, or from row to oldRow when
				// moving up.
				int stripColStart = otherCol;
				int stripColEnd = baseCol + this.tilesX;
				int stripRowStart = this.prevMapY < this.mapY ? baseRow + this.tilesY : baseRow;
				int stripRowEnd = this.prevMapY < this.mapY ? otherRow + this.tilesY : otherRow;
				if (stripRowStart == stripRowEnd) {
					if (this.mapY > this.prevMapY) {
						--stripRowStart;
					} else if (this.mapY < this.prevMapY) {
						++stripRowEnd;
					}
				}

				this.drawTiles(this.bufferGraphics, stripColStart, stripRowStart, stripColEnd, stripRowEnd);
			}

			// Recording the position here makes the next update measure motion from this frame.
			this.prevCol = col;
			this.prevRow = row;
			this.prevMapX = this.mapX;
			this.prevMapY = this.mapY;
		}
	}

	/**
	 * The range is first limited to the map, and an empty range draws nothing. Each tile goes to
	 * its pixel position modulo the buffer size; for example, column 17 with 16-pixel tiles and a
	 * 192-pixel buffer lands at 272 % 192 = 80. Tileset ids and frame numbers stored in the layer
	 * count from 1, so both are lowered by one.
	 */
	public void drawTiles(Graphics graphics, int startCol, int startRow, int endCol, int endRow) {
		if (startCol < 0) {
			startCol = 0;
		}

		if (startRow < 0) {
			startRow = 0;
		}

		if (endCol > this.mapCols) {
			endCol = this.mapCols;
		}

		if (endRow > this.mapRows) {
			endRow = this.mapRows;
		}

		if (startCol != endCol && startRow != endRow) {
			graphics.setClip(0, 0, this.bufferWidth, this.bufferHeight);

			for(int tileCol = startCol; tileCol < endCol; ++tileCol) {
				for(int tileRow = startRow; tileRow < endRow; ++tileRow) {
					int tileIndex = tileCol + tileRow * this.mapCols;
					int drawX = tileCol * this.tileWidth % this.bufferWidth;
					int drawY = tileRow * this.tileHeight % this.bufferHeight;
					TileLayer layer = this.map.getLayer(0);
					int layerTileWidth = layer.getTileWidth();
					int layerTileHeight = layer.getTileHeight();
					int value = layer.getValue(tileCol, tileRow);
					int tilesetId = layer.getTilesetId(value);
					// Where layer 0 has no tileset the cell is filled with colour 255, so no old
					// tile stays behind.
					if (tilesetId == 0) {
						graphics.setColor(255);
						graphics.fillRect(drawX, drawY, layerTileWidth, layerTileHeight);
					} else {
						Tileset tileset = this.map.getTileset(tilesetId - 1);
						int frame = layer.getTileIndex(value) - 1;
						int flags = layer.getFlags(value);
						if (tileset != null) {
							tileset.drawTile(graphics, drawX, drawY, frame, flags);
						}
					}

					layer = this.map.getLayer(1);
					int upperTileWidth = layer.getTileWidth();
					int upperTileHeight = layer.getTileHeight();
					int upperValue = layer.getValue(tileCol, tileRow);
					int upperTilesetId = layer.getTilesetId(upperValue);
					// A layer-1 cell with no tileset draws nothing, leaving layer 0 visible.
					if (upperTilesetId != 0) {
						Tileset upperTileset = this.map.getTileset(upperTilesetId - 1);
						int upperFrame = layer.getTileIndex(upperValue) - 1;
						int upperFlags = layer.getFlags(upperValue);
						if (upperTileset != null) {
							upperTileset.drawTile(graphics, drawX, drawY, upperFrame, upperFlags);
						}
					}
				}
			}
		}
	}

	public void redrawAll() {
		if (Resources.enabled) {
			this.bufferGraphics.setColor(0);
			this.bufferGraphics.fillRect(0, 0, this.image.getWidth(), this.image.getHeight());
			int col = this.mapX / this.tileWidth;
			int row = this.mapY / this.tileHeight;
			this.drawTiles(this.bufferGraphics, col, row, col + this.tilesX, row + this.tilesY);
		}
	}

	// The buffer wraps around, so it is blitted in four quadrants
	public void paint(Graphics graphics) {
		int offsetX = this.mapX % this.bufferWidth;
		int offsetY = this.mapY % this.bufferHeight;
		int leftWidth = this.bufferWidth - offsetX;
		int rightWidth = this.bufferWidth - leftWidth;
		int topHeight = this.bufferHeight - offsetY;
		int bottomHeight = this.bufferHeight - topHeight;
		this.drawBuffer(graphics, 0, 0, leftWidth, topHeight, -offsetX, -offsetY);
		this.drawBuffer(graphics, leftWidth, 0, rightWidth, topHeight, leftWidth, -offsetY);
		this.drawBuffer(graphics, 0, topHeight, leftWidth, bottomHeight, -offsetX, topHeight);
		this.drawBuffer(graphics, leftWidth, topHeight, rightWidth, bottomHeight, leftWidth, topHeight);
	}

	/**
	 * Trims the target rectangle to the viewport, then draws the whole image under that clip with
	 * anchor 20 (TOP|LEFT), so only the chosen piece shows.
	 */
	public void drawBuffer(Graphics graphics, int x, int y, int width, int height, int imageX, int imageY) {
		if (x < this.viewX) {
			width -= this.viewX - x;
			x = this.viewX;
		}

		if (y < this.viewY) {
			height -= this.viewY - y;
			y = this.viewY;
		}

		if (x + width > this.viewX + this.viewWidth) {
			width = this.viewX + this.viewWidth - x;
		}

		if (y + height > this.viewY + this.viewHeight) {
			height = this.viewY + this.viewHeight - y;
		}

		if (width > 0 && height > 0) {
			graphics.setClip(x, y, width, height);
			graphics.drawImage(this.image, imageX, imageY, 20);
		}
	}
}
