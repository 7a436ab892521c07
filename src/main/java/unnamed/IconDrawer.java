/*
 * Draws an icon backdrop by delegating to the game menu's rounded-panel drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class IconDrawer {

	public void drawIcon(Graphics g, int x, int y, int w, int h) {
		GameMenu.drawRoundPanel(g, x, y, w, h);
	}
}
