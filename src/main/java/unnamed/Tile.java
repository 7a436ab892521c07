/*
 * One tile of a Tileset: its attributes (see the Tileset header) and its animation, an array of
 * CELL:TICKS entries with a cursor and a tick count. Attributes are kept as bytes and read back
 * unsigned, and the entry at the cursor is read as its two 16-bit halves.
 */
package unnamed;

public class Tile
{
    byte passable;
    byte terrain;
    byte priority;
    byte quality;
    byte block;
    int[] values;
    int cursor;
    long ticks;

    public Tile(int passable, int terrain, int priority, int quality, int block, int[] values)
    {
        // Each attribute is cut to its low 8 bits; the getters mask it again, so 200 is stored as
        // the byte -56 and read back as 200.
        this.passable = (byte) (passable & 0xFF);
        this.terrain = (byte) (terrain & 0xFF);
        this.priority = (byte) (priority & 0xFF);
        this.quality = (byte) (quality & 0xFF);
        this.block = (byte) (block & 0xFF);
        this.values = values;
    }

    public final boolean isPassable()
    {
        if (this.passable != 0) return true;
        return false;
    }

    public final int getTerrain()
    {
        return this.terrain & 0xFF;
    }

    public final int getBlock()
    {
        return this.block & 0xFF;
    }

    public final int getPriority()
    {
        return this.priority & 0xFF;
    }

    public int size()
    {
        // A null array counts as empty, so valueAt then throws for every index.
        if (this.values == null) return 0;
        return this.values.length;
    }

    public int valueAt(int index)
    {
        if (index >= 0 && index < this.size()) {
            return this.values[index];
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    public int getCell()
    {
        // The value 0x00030005 gives 3 here and 5 from getCellTicks.
        return this.valueAt(this.cursor) >> 16 & 0xFFFF;
    }

    public int getCellTicks()
    {
        return this.valueAt(this.cursor) >> 0 & 0xFFFF;
    }

    public void setCursor(int cursor)
    {
        this.cursor = cursor;
    }

    public void setTicks(long ticks)
    {
        this.ticks = ticks;
    }

    public long getTicks()
    {
        return this.ticks;
    }

    public void advanceCursor()
    {
        // Wraps to 0 after the last entry; with no values, the modulo divides by zero and throws
        // ArithmeticException.
        this.cursor = (this.cursor + 1) % this.size();
    }
}
