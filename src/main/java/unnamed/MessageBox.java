/*
 * Shows text in a paged box drawn on a rounded panel. setBounds places the panel, and setText
 * strips colour tags, puts the player name in place of '#' and cuts the text into fixed-width
 * lines. paint draws the current page. The next page comes on a recognised key in release, or,
 * while scrolling is set, after every scrollInterval paint calls; after the last page the listener
 * gets callbackId. Highlight offsets saved by setText are matched against character positions
 * while drawing, and savedHighlightIndex carries the run position between pages. setBounds must
 * run before setText, because the line width comes from width.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Graphics;

public class MessageBox extends LoadingScreen {

	/**
	 * Every character is drawn in a cell this wide whatever its glyph, so the text is monospaced;
	 * LINE_HEIGHT adds two pixels of spacing between rows.
	 */
	public static final int CHAR_WIDTH = GameCanvas.fontHeight + 1;
	public static final int LINE_HEIGHT = CHAR_WIDTH + 2;

	/**
	 * How many lines fit in height; setText keeps it at least 1.
	 */
	private int linesPerPage;

	private int textX;
	private int textY;
	private int width;
	private int height;
	/**
	 * Index in lines of the top visible line; it grows by linesPerPage per page.
	 */
	private int firstLine;

	/**
	 * Static, so every instance shares the lines from the last setText call.
	 */
	private static String[] lines;

	protected int callbackId;
	protected Notifier listener3;

	public int delay;
	public static int textColor = 0xC25C0B;

	protected boolean inHighlight = false;
	protected boolean hasHighlights = false;
	public static int redColor = 0xFF0000;

	/**
	 * Run arrays hold up to ten highlighted runs; starts and ends are character offsets into the
	 * text after the tags are removed.
	 */
	protected int highlightStart = 0;
	protected int highlightEnd = 0;
	protected int[] highlightStarts = new int[10];
	protected int[] highlightEnds = new int[10];
	protected int[] highlightColors = new int[10];

	/**
	 * Absolute run index reached at the end of the last drawn page; paging copies it into
	 * highlightOffset.
	 */
	private byte savedHighlightIndex = 0;
	protected byte highlightIndex = 0;
	/**
	 * While setText runs it counts the opened runs; while drawing it is the first run index the
	 * current page checks.
	 */
	protected byte highlightOffset = 0;

	protected int charsPerLine = 0;

	public static int speakerId = -1;
	/**
	 * When true, setBounds aligns the box vertically and paint turns pages by itself.
	 */
	public static boolean scrolling = false;
	public static boolean paused = false;
	/**
	 * Used by setBounds when scrolling: -1 puts the box at the top, 0 centres it, 1 puts it at the
	 * bottom.
	 */
	public static int alignment = 0;

	/**
	 * Counts paint calls since the last automatic page turn.
	 */
	public static int scrollTick = 0;
	public static int scrollInterval = 0;

	public static int lastPage = 0;

	public MessageBox() {
		this.state = 1;
	}

	public void setStep(int i) {
		this.callbackId = i;
	}

	public void setListener(Notifier ex) {
		this.listener3 = ex;
	}

	/**
	 * The x argument is ignored and textX is always 10. Example for centred alignment: with
	 * screenHeight 320 and height 100, textY = (320 - 100) >> 1 = 110.
	 */
	public void setBounds(int x, int y, int width, int height) {
		this.textX = 10;
		this.textY = y;
		this.width = width;
		this.height = height;
		if (scrolling) {
			switch (MessageBox.alignment) {
				case -1:
					this.textY = 2;
				break;
				case 0:
					this.textY = GameCanvas.screenHeight - height >> 1;
				break;
				case 1:
					this.textY = GameCanvas.screenHeight - this.height - 2;
				break;
				default:
				break;
			}
		}
	}

	/**
	 * An opening tag is '<name>' and a closing tag is any '<...>' after it; each tag is removed by
	 * deleting its text plus the two brackets. Example "ab<red>cd</red>e": "red" is removed at
	 * offset 2, so run 0 starts at 2 in red; "/red" is then found at offset 4, so run 0 ends at 4.
	 * The text left is "abcde", with "cd" highlighted.
	 */
	public void setText(String text) {
		StringBuffer buffer = new StringBuffer(text);
		this.charsPerLine = (this.width - 4) / CHAR_WIDTH;
		this.highlightIndex = 0;
		this.highlightOffset = 0;
		for (int kCounter = 0; kCounter < this.highlightStarts.length; ++kCounter) {
			this.highlightStarts[kCounter] = 0;
			this.highlightEnds[kCounter] = 0;
		}
		// Is 0 outside a run and 1 inside one, so the next tag is read as an opening or a closing
		// tag in turn.
		int counter = 0;
		// Strip colour tags, remember where each highlighted run starts and ends,
		// and replace '#' with the player's name
		for (int kCounter = 0; kCounter < buffer.length(); ++kCounter) {
			if (buffer.charAt(kCounter) == '<') {
				String tag = null;
				if (counter == 0) {
					tag = this.findTag(buffer, kCounter + 1, true);
					if (tag != null) {
						counter = 1;
						for (int j = 0, jLength = tag.length() + 2; j < jLength; ++j) {
							buffer.deleteCharAt(kCounter);
						}
						this.highlightStart = kCounter;
						this.hasHighlights = true;
						this.highlightStarts[this.highlightIndex] = kCounter;
						this.highlightColors[this.highlightIndex] = this.parseColor(tag);
						++this.highlightOffset;
						// The character moved into the tag's place is read next.
						--kCounter;
					}
				} else {
					tag = this.findTag(buffer, kCounter + 1, false);
					if (tag != null) {
						counter = 0;
						for (int j = 0, jLength = tag.length() + 2; j < jLength; ++j) {
							buffer.deleteCharAt(kCounter);
						}
						this.highlightEnd = kCounter;
						this.highlightEnds[this.highlightIndex] = kCounter;
						++this.highlightIndex;
						--kCounter;
					}
				}
			} else if (buffer.charAt(kCounter) == '#') {
				buffer.deleteCharAt(kCounter);
				buffer.insert(kCounter, BeginMidlet.playerName);
				// The name is not read again, so a '#' in it is kept as it is.
				kCounter += BeginMidlet.playerName.length() - 1;
			}
		}
		this.highlightIndex = 0;
		// lineCount is the length divided by charsPerLine, rounded up. Example: 30 characters at
		// 12 per line gives 2 with remainder 6, so 3 lines covering 0-12, 12-24 and 24-30.
		int lineCount = buffer.toString().length() / this.charsPerLine;
		if (buffer.toString().length() % this.charsPerLine != 0) {
			++lineCount;
		}
		MessageBox.lines = new String[lineCount];
		for (int lineIndex = 0; lineIndex < lineCount; ++lineIndex) {
			MessageBox.lines[lineIndex] = buffer.toString().substring(lineIndex * this.charsPerLine, Math.min((lineIndex + 1) * this.charsPerLine, buffer.toString().length()));
		}
		this.linesPerPage = this.height / MessageBox.LINE_HEIGHT;
		this.linesPerPage = Math.max(this.linesPerPage, 1);
		this.firstLine = 0;
		// Drawing starts matching from run 0 on the first page.
		this.highlightOffset = 0;
	}

	/**
	 * Maps the four known colour names to fixed values; any other tag name gives 16777215.
	 */
	private int parseColor(String string) {
		if (string.equals("red")) {
			return 16711680;
		}
		if (string.equals("yellow")) {
			return 16776960;
		}
		if (string.equals("blue")) {
			return 255;
		}
		if (string.equals("black")) {
			return 0;
		}
		return 16777215;
	}

	/**
	 * Looks at most ten characters past the '<' for '>' and returns the text in between, with any
	 * leading '/'. Null means no tag, and setText then keeps the '<' as ordinary text.
	 */
	private String findTag(StringBuffer buffer, int start, boolean opening) {
		for (int index = start; index < Math.min(start + 10, buffer.length()); ++index) {
			if (buffer.charAt(index) == '>') {
				if (!opening && buffer.charAt(index - 1) == '/') {
					return buffer.toString().substring(start, index);
				}
				return buffer.toString().substring(start, index);
			}
		}
		return null;
	}

	/**
	 * The clip is reset to the full screen first, because other drawing may have narrowed it.
	 * Example for automatic paging: with scrollInterval 30, the page turns on every 30th paint.
	 */
	public void paint(Graphics graphics) {
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameMenu.drawRoundPanel(graphics, this.textX, this.textY, this.width, this.height);
		this.drawText(graphics);
		if (MessageBox.scrollInterval > 0 && MessageBox.scrolling) {
			MessageBox.scrollTick++;
			if (MessageBox.scrollTick >= MessageBox.scrollInterval) {
				// This is the last page, so the listener is told once and scrolling is cleared to
				// stop any more ticks.
				if (this.firstLine + this.linesPerPage >= MessageBox.lines.length) {
					this.listener3.onSceneEvent(this.callbackId, 0, 0, null);
					MessageBox.scrolling = false;
				} else {
					this.firstLine += this.linesPerPage;
					// Keeps firstLine a valid index if the step goes past the end.
					this.firstLine = Math.min(this.firstLine, MessageBox.lines.length - 1);
					// The next page starts matching from the run where the previous page stopped
					// drawing.
					this.highlightOffset = this.savedHighlightIndex;
				}
				MessageBox.scrollTick = 0;
			}
		}
	}

	/**
	 * Each character's absolute offset, line * charsPerLine + ci, is compared with the start and
	 * end of the current run. Matching an end moves on to the next run, and run characters are
	 * drawn in that run's colour. Anchor 4|16 is Graphics.LEFT|Graphics.TOP.
	 */
	public void drawText(Graphics graphics) {
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		graphics.setColor(MessageBox.textColor);
		this.highlightIndex = 0;
		int lastLine = Math.min(this.firstLine + this.linesPerPage, MessageBox.lines.length);
		for (int line = this.firstLine; line < lastLine; ++line) {
			char[] chars = MessageBox.lines[line].toCharArray();
			int x = this.textX + 10;
			// Rows sit 7 pixels below the panel top and LINE_HEIGHT apart.
			int y = this.textY + 7 + (line - this.firstLine) * MessageBox.LINE_HEIGHT;
			for (int ci = 0; ci < chars.length; ++ci) {
				// After the tenth run there is no run left to match.
				if (this.highlightIndex + this.highlightOffset < this.highlightStarts.length && this.highlightStarts[this.highlightIndex + this.highlightOffset] == line * this.charsPerLine + ci) {
					this.inHighlight = true;
				}
				if (this.highlightIndex + this.highlightOffset < this.highlightEnds.length && this.highlightEnds[this.highlightIndex + this.highlightOffset] == line * this.charsPerLine + ci) {
					this.inHighlight = false;
					++this.highlightIndex;
				}
				if (this.inHighlight) {
					graphics.setColor(this.highlightColors[this.highlightIndex + this.highlightOffset]);
					graphics.drawChar(chars[ci], x + ci * MessageBox.CHAR_WIDTH, y, 4 | 16);
				} else {
					graphics.setColor(MessageBox.textColor);
					graphics.drawChar(chars[ci], x + ci * MessageBox.CHAR_WIDTH, y, 4 | 16);
				}
			}
			// At the end of the page inHighlight is cleared, so the next page starts in textColor.
			// The absolute run index is saved for the next page.
			if (line == lastLine - 1) {
				this.inHighlight = false;
				this.savedHighlightIndex = (byte) (this.highlightIndex + this.highlightOffset);
			}
		}
	}

	public void update() {
	}

	/**
	 * While delay is positive, each call uses up one step and clears the key state, so keys held
	 * from earlier are ignored. After that, any of five key masks advances the page or, on the
	 * last page, notifies the listener; any other input resets KeyInput.
	 */
	public void processInput() {
		if (this.delay > 0) {
			--this.delay;
			KeyInput.keyState = 0;
		} else if (KeyInput.consumeKey(131136) || KeyInput.consumeKey(16896) || KeyInput.consumeKey(8200) || KeyInput.consumeKey(32800) || KeyInput.consumeKey(65664)) {
			if (this.firstLine + this.linesPerPage >= MessageBox.lines.length) {
				this.listener3.onSceneEvent(this.callbackId, 0, 0, null);
			} else {
				this.firstLine += this.linesPerPage;
				this.firstLine = Math.min(this.firstLine, MessageBox.lines.length - 1);
				this.highlightOffset = this.savedHighlightIndex;
			}
		} else {
			KeyInput.reset();
		}
	}

	public void init() {
	}
}
