package unnamed;

public class NamedValue extends Actor2 {
    private int value;
    private String label;

    public NamedValue(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }
}
