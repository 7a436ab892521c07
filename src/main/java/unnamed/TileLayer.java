/*
 * Loads a grid of 16-bit cells from a binary resource and splits each cell into a tileset number,
 * a tile number and flag bits. load checks a magic int and version 3. It then reads tile width,
 * tile height, columns and rows, followed by columns*rows cells. A missing resource, a header
 * mismatch or an IOException yields null. The ...At methods combine the grid lookup with the
 * decoding and turn the 1-based numbers into 0-based indexes.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class TileLayer extends BoundedBox
{
    int tileWidth;
    int tileHeight;
    int columns;
    int rows;
    /**
     * Row-major: cell (col, row) is stored at row*columns + col.
     */
    short[] tiles;
    
    public TileLayer(final int width, final int height, final int columns, final int rows, final short[] tiles) {
        this.tileWidth = width;
        this.tileHeight = height;
        this.columns = columns;
        this.rows = rows;
        this.tiles = tiles;
    }
    
    public static TileLayer load(final String path) {
        final InputStream in = "".getClass().getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            if (MathUtil.readInt(in, 0) != 1112293721) {
                return null;
            }
            if (MathUtil.readUnsignedByte(in) != 3) {
                return null;
            }
            final int tilewidth = MathUtil.readShort(in, 1);
            final int tileheight = MathUtil.readShort(in, 1);
            final int columns = MathUtil.readShort(in, 1);
            final int rows = MathUtil.readShort(in, 1);
            // Cells follow the four header shorts one short each, row by row.
            final int count = columns * rows;
            final short[] tiles = new short[count];
            for (int i = 0; i < count; ++i) {
                tiles[i] = (short)MathUtil.readShort(in, 1);
            }
            final TileLayer tileLayer = new TileLayer(tilewidth, tileheight, columns, rows, tiles);
            return tileLayer;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // Runs after every return above as well, so the stream is closed whether load succeeds
            // or not.
            try {
                in.close();
            }
            catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        return null;
    }
    
    public int getColumns() {
        return this.columns;
    }
    
    public int getRows() {
        return this.rows;
    }
    
    public int getTileWidth() {
        return this.tileWidth;
    }
    
    public int getTileHeight() {
        return this.tileHeight;
    }
    
    public int getValue(final int col, final int row) {
        if (col < 0 || col >= this.columns || row < 0 || row >= this.rows) {
            throw new IndexOutOfBoundsException();
        }
        // With 20 columns, (3, 2) reads tiles[2*20+3] = tiles[43].
        return this.tiles[row * this.columns + col];
    }
    
    // bits 12-15 of a cell: 1-based tileset number, 0 meaning empty
    public int getTilesetId(final int ll) {
        // The mask keeps the result in 0..15 even for a negative short, e.g. 0xF000 read as -4096
        // gives 15. Cell 0x2205 decodes to tileset 2, flags 1 and tile 5.
        return ll >> 12 & 0xF;
    }
    
    // bits 0-8 of a cell: 1-based tile number within the tileset
    public int getTileIndex(final int ll) {
        return ll >> 0 & 0x1FF;
    }
    
    // bits 9-11 of a cell: drawing flags
    public int getFlags(final int ll) {
        return ll >> 9 & 0x7;
    }
    
    public int getTilesetIdAt(final int col, final int row) {
        // Gives -1 for an empty cell and 0 for the first tileset.
        return this.getTilesetId(this.getValue(col, row)) - 1;
    }
    
    public int getTileIndexAt(final int col, final int row) {
        return this.getTileIndex(this.getValue(col, row)) - 1;
    }
}
