package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The game's menu screen (declarations; its screens come with the GameMenu issue) and the panel
 * drawing every screen uses.
 */
public class GameMenu extends LoadingScreen {
	public static String helpData;
	public static String helpText;
	public static boolean mainMenuOpen;
	public static int menuCursor;
	public static int menuPage;
	public static int menuState;
	public static Image numImage;
	public static int screenState;
	public static Image selectBackImage;
	public static int selectedRow;
	public static int selectedTab;
	public static String[] settingLabels;
	public static String[] settingNames;
	public static int settingsFlag;
	public static int[] settingValues;
	public static String[] statusNames;

	public boolean busy;
	public boolean hasSavedGame;
	public int modeIndex;
	public boolean showIntro;

	public static void addMission(int id, String title, String text) {}
	public static void updateMission(int id, String title, String text) {}
	public static void deleteMission(int id) {}
	public static void loadResources() {}
	public static void refreshRoute(int type, int index, int slot) {}

	/** The panel every screen draws its boxes on: a filled rounded rectangle with a light rim. */
	public static void drawRoundPanel(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x4A6E9C);
		g.fillRoundRect(x, y, w, h, 8, 8);
		g.setColor(0xE0E8F8);
		g.drawRoundRect(x, y, w - 1, h - 1, 8, 8);
	}

	/** The bar behind a selected row. */
	public static void drawPanel(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x203A5C);
		g.fillRect(x, y, w, h);
	}

	public void markDirty() {}
	public void openMenu() {}
	public void openShop(int kind, int first, int last) {}
	public void resetState() {}
	public void setScreen(int screen, boolean fromTitle) {}
	public void showSaveSlots(String[] names, int slot) {}

	public void init() {}
	public void update() {}
	public void paint(Graphics g) {}
	public void release() {}
}
