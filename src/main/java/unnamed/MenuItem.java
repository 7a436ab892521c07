/*
 * Holds the rectangle and label of one menu entry and draws it: a rounded panel through
 * GameMenu.drawRoundPanel, then the label centred horizontally near the panel's bottom edge.
 * Calling drawShadowText before drawText leaves the offset yellow copy behind the white label.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class MenuItem
{
    int x;
    int y;
    int width;
    int height;
    String text;
    private final ListMenu owner;

    public MenuItem(ListMenu owner, int x, int yOffset, int width, int heightOffset, String text)
    {
        this.owner = owner;
        this.x = x;
        // The stored rectangle sits one pixel lower and two pixels taller than the values passed
        // in.
        this.y = yOffset + 1;
        this.width = width;
        this.height = heightOffset + 2;
        this.text = text;
    }

    /**
     * Draw the item's panel.
     */
    public void drawFrame(Graphics graphics)
    {
        GameMenu.drawRoundPanel(graphics, this.x, this.y, this.width, this.height);
    }

    /**
     * Draw the item's panel.
     */
    public void drawBorder(Graphics graphics)
    {
        GameMenu.drawRoundPanel(graphics, this.x, this.y, this.width, this.height);
    }

    /**
     * Draw the item text in yellow, one pixel up and to the left.
     */
    public void drawShadowText(Graphics graphics)
    {
        // setColor reads only the low 24 bits as RGB, so the top byte has no effect here.
        graphics.setColor(0x0FFFF000);
        // The bottom anchor sits one eighth of the height above the bottom edge, for example y+21
        // for height 24, and this copy is one pixel left of and above that.
        graphics.drawString(this.text, this.x + this.width / 2 - 1,
                this.y + this.height - this.height * 1 / 8 - 1,
                Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Draw the white item label.
     */
    public void drawText(Graphics graphics)
    {
        graphics.setColor(0xFFFFFF);
        graphics.drawString(this.text, this.x + this.width / 2,
                this.y + this.height - this.height * 1 / 8,
                Graphics.HCENTER | Graphics.BOTTOM);
    }
}
