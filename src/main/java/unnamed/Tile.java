/*
 * Holds a record of five small attributes and an int array, plus a cursor that walks the array and
 * a stored seed. Attributes are kept as bytes and read back unsigned, and the entry at the cursor
 * is read as two 16-bit halves.
 */
package unnamed;

public class Tile
{
    byte enabled;
    byte category;
    byte level;
    byte quality;
    byte rarity;
    int[] values;
    int cursor;
    long seed;

    public Tile(int enabled, int category, int level, int quality, int rarity, int[] values)
    {
        // Each attribute is cut to its low 8 bits; the getters mask it again, so 200 is stored as
        // the byte -56 and read back as 200.
        this.enabled = (byte) (enabled & 0xFF);
        this.category = (byte) (category & 0xFF);
        this.level = (byte) (level & 0xFF);
        this.quality = (byte) (quality & 0xFF);
        this.rarity = (byte) (rarity & 0xFF);
        this.values = values;
    }

    public final boolean isPassable()
    {
        if (this.enabled != 0) return true;
        return false;
    }

    public final int getTileId()
    {
        return this.category & 0xFF;
    }

    public final int getLayerValue()
    {
        return this.rarity & 0xFF;
    }

    public final int getPriority()
    {
        return this.level & 0xFF;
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

    public int getHighWord()
    {
        // The value 0x00030005 gives 3 here and 5 from getLowWord.
        return this.valueAt(this.cursor) >> 16 & 0xFFFF;
    }

    public int getLowWord()
    {
        return this.valueAt(this.cursor) >> 0 & 0xFFFF;
    }

    public void setCursor(int cursor)
    {
        this.cursor = cursor;
    }

    public void setSeed(long seed)
    {
        this.seed = seed;
    }

    public long getSeed()
    {
        return this.seed;
    }

    public void advanceCursor()
    {
        // Wraps to 0 after the last entry; with no values, the modulo divides by zero and throws
        // ArithmeticException.
        this.cursor = (this.cursor + 1) % this.size();
    }
}
