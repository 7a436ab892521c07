/*
 * Abstract base for rectangular boxes with an offset, a size and an enabled flag that starts true;
 * both sizes start at zero.
 */
package unnamed;

public abstract class BoundedBox {
    protected int offsetX;
    protected int offsetY;
    protected int width;
    protected int height;
    protected boolean enabled = true;

    public BoundedBox() {
        this.setWidth(0);
        this.setHeight(0);
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    protected void setWidth(final int width) {
        // The check runs before the assignment, so a rejected negative width leaves the previous
        // width in place; setHeight follows the same rule.
        if (width < 0) {
            throw new IllegalArgumentException();
        }
        this.width = width;
    }

    protected void setHeight(final int height) {
        if (height < 0) {
            throw new IllegalArgumentException();
        }
        this.height = height;
    }
}
