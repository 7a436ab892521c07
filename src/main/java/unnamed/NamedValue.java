/*
 * An Actor2 with a box id that is fixed at construction and a label that can be changed later.
 */
package unnamed;

public class NamedValue extends Actor2 {
    private int boxId;
    private String label;

    public NamedValue(final int boxId) {
        this.boxId = boxId;
    }

    public int getBoxId() {
        return this.boxId;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }
}
