/*
 * Abstract base for stored game records, holding a kind, an index, texts, sizes and stats; the
 * constructor sets default texts and a stock of zero.
 */
package unnamed;

import java.io.IOException;

public abstract class RecordBase {
    public int kind;
    public int index;
    public String noteText;
    public String nameText;
    public int width;
    public int height;
    public int stock;
    public int power;
    public int damage;
    public int cooldown;

    public RecordBase() {
        this.noteText = "这是信息";
        this.nameText = "物品名字";
        this.stock = 0;
    }

    /**
     * GameSaver pairs saveState with loadState for the item cache and saveExtra with loadExtra for
     * the buffer cache, so the two methods in each pair must use the same layout.
     */
    public abstract void loadState(final RecordStream stream) throws IOException;

    public abstract void saveState(final RecordStream stream) throws IOException;

    public abstract void loadExtra(final RecordStream stream) throws IOException;

    public abstract void saveExtra(final RecordStream stream) throws IOException;
}
