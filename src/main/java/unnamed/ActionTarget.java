/*
 * A sprite: frames cut from one image and played as actions. The sprite file is text, one entry a
 * line ('#' starts a comment):
 *   size W H          frame cell size; cells are numbered row by row from the image's top left
 *   anchor X Y        point of a frame placed at the drawing position (default: bottom centre)
 *   delay N           advances each frame stays (default 1); 0 keeps the frame the code sets
 *   action C C ...    one action: the cells of its frames, in order
 * A walking character is one action of eight frames chosen by the code (delay 0): 0-3 standing
 * and 4-7 walking, facing down, left, up, right; an emote or a chest picks its frame the same way.
 * Copies share the parsed file and the image, and keep their own action, frame and position.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ActionTarget {
	public String key;
	private Image image;
	private int width;
	private int height;
	private int anchorX;
	private int anchorY;
	private int delay = 1;
	private int[][] actions = new int[][] { { 0 } };

	private int action;
	private int frame;
	private int wait;
	private boolean playing = true;
	private int x;
	private int y;

	public ActionTarget(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public ActionTarget(ActionTarget other) {
		this(other.x, other.y);
		key = other.key;
		image = other.image;
		width = other.width;
		height = other.height;
		anchorX = other.anchorX;
		anchorY = other.anchorY;
		delay = other.delay;
		actions = other.actions;
	}

	/** Reads the sprite file at path; throws when it is missing or malformed. */
	public void load(String path, Image image) throws Exception {
		InputStream in = getClass().getResourceAsStream(path);
		StringBuffer text = new StringBuffer();
		for (int b = in.read(); b != -1; b = in.read()) {
			text.append((char) b);
		}
		in.close();
		java.util.Vector parsed = new java.util.Vector();
		String[] lines = MathUtil.split(text.toString(), '\n');
		boolean anchored = false;
		for (int i = 0; i < lines.length; i++) {
			String[] words = MathUtil.split(lines[i].trim(), ' ');
			if (words.length == 0 || words[0].startsWith("#")) {
				continue;
			}
			if (words[0].equals("size")) {
				width = Integer.parseInt(words[1]);
				height = Integer.parseInt(words[2]);
			} else if (words[0].equals("anchor")) {
				anchorX = Integer.parseInt(words[1]);
				anchorY = Integer.parseInt(words[2]);
				anchored = true;
			} else if (words[0].equals("delay")) {
				delay = Integer.parseInt(words[1]);
			} else if (words[0].equals("action")) {
				int[] cells = new int[words.length - 1];
				for (int j = 0; j < cells.length; j++) {
					cells[j] = Integer.parseInt(words[j + 1]);
				}
				parsed.addElement(cells);
			}
		}
		if (width <= 0 || height <= 0 || parsed.isEmpty()) {
			throw new IllegalArgumentException("bad sprite " + path);
		}
		if (!anchored) {
			anchorX = width / 2;
			anchorY = height;
		}
		actions = new int[parsed.size()][];
		parsed.copyInto(actions);
		key = path;
		setImage(image);
		setAction(0);
	}

	public void setImage(Image image) {
		this.image = image;
	}

	/** Drops the image; the sprite draws nothing until setImage gives it one again. */
	public void release() {
		image = null;
	}

	public void dispose() {
		release();
	}

	// ---- actions and frames --------------------------------------------------------------

	public int getActionCount() {
		return actions.length;
	}

	public int getAnimation() {
		return getFrame();
	}

	/**
	 * Selects an action (out of range ones are clamped) and rewinds it; the action already playing
	 * goes on where it is (the battle waits on a last frame that way; setFrame(0) rewinds).
	 */
	public void setAction(int action) {
		action = Math.max(0, Math.min(action, actions.length - 1));
		if (action != this.action) {
			this.action = action;
			frame = 0;
			wait = 0;
		}
	}

	public void setAnimation(int frame) {
		setFrame(frame);
	}

	public int getFrame() {
		return frame;
	}

	public int getCurrentFrame() {
		return getFrame();
	}

	public int getFrameIndex() {
		return getFrame();
	}

	public void setFrame(int frame) {
		this.frame = Math.max(0, Math.min(frame, getFrameCount() - 1));
		wait = 0;
	}

	public void setFrameIndex(int frame) {
		setFrame(frame);
	}

	public int getFrameCount() {
		return actions[action].length;
	}

	public int getFrameTotal() {
		return getFrameCount();
	}

	/** Every delay calls, the next frame of the action, back to the first after the last. */
	public void advance() {
		if (delay > 0 && ++wait >= delay) {
			wait = 0;
			frame = (frame + 1) % getFrameCount();
		}
	}

	public void advanceFrame() {
		advance();
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	/** One game tick of a playing sprite. */
	public void update() {
		if (playing) {
			advance();
		}
	}

	// ---- size, position and drawing -----------------------------------------------------

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void moveTo(int x, int y) {
		setPosition(x, y);
	}

	public void move(int dx, int dy) {
		setPosition(x + dx, y + dy);
	}

	/** Draws the current frame with its anchor at x, y. */
	public void draw(Graphics g, int x, int y) {
		if (image == null) {
			return;
		}
		int cell = actions[action][frame];
		int columns = Math.max(1, image.getWidth() / width);
		int sx = cell % columns * width;
		int sy = cell / columns * height;
		if (sx + width <= image.getWidth() && sy + height <= image.getHeight()) {
			g.drawRegion(image, sx, sy, width, height, 0, x - anchorX, y - anchorY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void paint(Graphics g, int x, int y) {
		draw(g, x, y);
	}

	public void draw(Graphics g) {
		draw(g, x, y);
	}
}
