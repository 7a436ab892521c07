package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Sprite (declarations; the loader and player come with the sprites issue).
 */
public class ActionTarget {
	public String key;
	private int x;
	private int y;

	public ActionTarget(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public ActionTarget(ActionTarget other) {
		this(other.x, other.y);
		this.key = other.key;
	}

	public void load(String path, Image image) {}
	public void setImage(Image image) {}
	public void advance() {}
	public void advanceFrame() { advance(); }
	public void release() {}
	public void dispose() { release(); }
	public void draw(Graphics g, int x, int y) {}
	public void paint(Graphics g, int x, int y) { draw(g, x, y); }
	public void draw(Graphics g) { draw(g, x, y); }
	public int getActionCount() { return 0; }
	public int getAnimation() { return 0; }
	public void setAction(int action) {}
	public void setAnimation(int action) { setAction(action); }
	public int getFrame() { return 0; }
	public int getCurrentFrame() { return getFrame(); }
	public int getFrameIndex() { return getFrame(); }
	public void setFrame(int frame) {}
	public void setFrameIndex(int frame) { setFrame(frame); }
	public int getFrameCount() { return 0; }
	public int getFrameTotal() { return getFrameCount(); }
	public void setPlaying(boolean playing) {}
	public void update() {}
	public int getWidth() { return 0; }
	public int getHeight() { return 0; }
	public int getX() { return x; }
	public int getY() { return y; }
	public void setX(int x) { this.x = x; }
	public void setY(int y) { this.y = y; }
	public void setPosition(int x, int y) { this.x = x; this.y = y; }
	public void moveTo(int x, int y) { setPosition(x, y); }
	public void move(int dx, int dy) { setPosition(x + dx, y + dy); }
}
