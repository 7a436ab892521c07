package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Represents an entry in a resource file.
 */
public class ResourceEntry implements EventCallback {
    
    /**
     * The ID of this entry.
     */
    int entryId;
    
    /**
     * For a map event, the tile column it stands on (TileMap.findObject).
     */
    int column;
    
    /**
     * For a map event, the tile row it stands on.
     */
    int row;
    
    /**
     * The path of the resource.
     */
    String path;
    
    /**
     * Creates a new ResourceEntry.
     */
    public ResourceEntry(int entryId, int column, int row, String path) {
        this.entryId = entryId;
        this.column = column;
        this.row = row;
        this.path = path;
    }
    
    /**
     * Loads a list of resource entries from a file.
     */
    public static ResourceEntry[] loadEntries(String path) {
        if (path == null) {
            return null;
        }
        InputStream stream = "".getClass().getResourceAsStream(path);
        if (stream == null) {
            return null;
        }
        try {
            int magic = MathUtil.readInt(stream, 0);
            if (magic != 1111840325) return null;
            int version = MathUtil.readUnsignedByte(stream);
            if (version != (0x01<<0)) return null;
            int count = MathUtil.readShort(stream, 1);

            ResourceEntry[] entries = new ResourceEntry[count];
            for (int i = 0; i < count; i++) {
                int id = MathUtil.readShort(stream, 1);
                int column = MathUtil.readShort(stream, 1);
                int row = MathUtil.readShort(stream, 1);
                String str = MathUtil.readString(stream, 0);
                str = new StringBuffer().append(TileMap.getBasePath()).append(str).toString();
                entries[i] = new ResourceEntry(id, column, row, str);
            }
            return entries;
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        finally {
            try {
                stream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Returns the tile column of the entry.
     */
    public int getColumn() {
        return column;
    }
    
    /**
     * Returns the tile row of the entry.
     */
    public int getRow() {
        return row;
    }
    
    /**
     * Returns the path of the resource.
     */
    public String getPath() {
        return path;
    }
    
    /**
     * Ignores script events.
     */
    public void onEvent(Action action, String name) {

    }
}
