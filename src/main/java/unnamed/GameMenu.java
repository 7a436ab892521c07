package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The game's menu screen and the panel drawing every screen uses. Its screens: 0 status, 1 items,
 * 2 equipment, 3 missions, 4 settings, 5 help, 6 save (the entries of the main column), 7 the
 * title's page (its save slots to load when modeIndex is 0, the music setting when it is 1) and
 * 8 the shop. menuState is where the keys go: 0 the main column, 1 a screen's list, 2 its second
 * list (the team member an item is used on, the equipment a member wears), 3 the list of a screen
 * opened on its own, whose back key closes the menu.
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
	/** The missions the scripts keep: titles, ids and texts, saved with the game. */
	public static String[] missionTexts;
	public static String[] missionTitles;
	/** 1 when the player turned the music off in the menu. */
	public static int musicOff;
	public static int[] missionIds;
	public static String[] statusNames = { "燃烧", "中毒", "腐蚀", "冰冻", "混乱", "电磁" };

	public boolean musicFromTitle;
	/** The text on the screen has to be laid out again (TextBlock keeps its lines in one static). */
	public boolean needsLayout;
	public int modeIndex;
	public boolean loadFromTitle;

	private static final String[] ENTRIES = { "状态", "物品", "装备", "任务", "设置", "帮助", "存档" };
	private static final String[] HERO_SLOTS = { "武器", "护甲", "配件" };
	private static final int[] HERO_MODES = { 1, 3, 4 };
	private static final String[] TANK_SLOTS = { "主炮", "副炮", "特种", "底盘" };
	private static final int[] TANK_MODES = { 5, 6, 7, 8 };
	private static final int ROW = Fonts.font.getHeight() + 4;

	/** The save slots: the two lines GameSaver.loadNames gives, or nulls for an empty slot. */
	private String[][] slots = new String[3][2];
	/** Where each row of the last bag list is: its itemCache position, or -1 - its bufferCache position. */
	private int[] bagSlots = new int[90];
	private RecordBase[] goods;
	private TextBlock text = new TextBlock();
	private int textRows;
	private String message;
	private int messageTicks;

	public GameMenu() {
		text.setTextColor(0xFFFFFF);
	}

	public static void addMission(int id, String title, String text) {
		int n = findMission(-1);
		if (findMission(id) < 0) {
			int[] ids = new int[n + 1];
			String[] titles = new String[n + 1];
			String[] texts = new String[n + 1];
			if (n > 0) {
				System.arraycopy(missionIds, 0, ids, 0, n);
				System.arraycopy(missionTitles, 0, titles, 0, n);
				System.arraycopy(missionTexts, 0, texts, 0, n);
			}
			ids[n] = id;
			missionIds = ids;
			missionTitles = titles;
			missionTexts = texts;
		}
		updateMission(id, title, text);
	}

	public static void updateMission(int id, String title, String text) {
		int i = findMission(id);
		if (i < 0) {
			addMission(id, title, text);
			return;
		}
		missionTitles[i] = title;
		missionTexts[i] = text;
	}

	public static void deleteMission(int id) {
		int i = findMission(id);
		if (i < 0) {
			return;
		}
		int n = missionIds.length - 1;
		int[] ids = new int[n];
		String[] titles = new String[n];
		String[] texts = new String[n];
		System.arraycopy(missionIds, 0, ids, 0, i);
		System.arraycopy(missionIds, i + 1, ids, i, n - i);
		System.arraycopy(missionTitles, 0, titles, 0, i);
		System.arraycopy(missionTitles, i + 1, titles, i, n - i);
		System.arraycopy(missionTexts, 0, texts, 0, i);
		System.arraycopy(missionTexts, i + 1, texts, i, n - i);
		missionIds = ids;
		missionTitles = titles;
		missionTexts = texts;
	}

	/** The position of the mission with this id, or -1; with id -1, the number of missions. */
	private static int findMission(int id) {
		int n = missionIds == null ? 0 : missionIds.length;
		for (int i = 0; id != -1 && i < n; i++) {
			if (missionIds[i] == id) {
				return i;
			}
		}
		return id == -1 ? n : -1;
	}

	/** The digits the team's hp is drawn with. */
	public static void loadResources() {
		numImage = Resources.loadImage(numImage, "/ui/num.png");
	}

	/** The map's key for it: the member in route slot leaves its tank (type 0) or boards the tank it stands on (type 1). */
	public static void refreshRoute(int type, int index, int slot) {
		if (type == 0) {
			MapScene.downTeamMember(slot);
		} else {
			MapScene.upTeamMember(slot);
		}
	}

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

	public void markDirty() {
		needsLayout = true;
	}

	/** Reads the save slots that the save and load lists show. */
	public void openMenu() {
		for (int i = 0; i < slots.length; i++) {
			slots[i] = GameSaver.loadNames(i);
		}
	}

	/** Opens the shop (event 1701 with screen 8): kind -100 buys the bag's goods, kinds 0 to 3 sell rows first to last of that kind's table. */
	public void openShop(int kind, int first, int last) {
		listener.onSceneEvent(1701, 8, 0, null);
		setScreen(8, true);
		goods = kind < 0 ? null : stock(kind, first, last);
	}

	public void resetState() {
		menuState = 0;
		menuCursor = 0;
		menuPage = 0;
		selectedRow = 0;
		mainMenuOpen = true;
		messageTicks = 0;
		needsLayout = true;
	}

	/** Opens a screen on its own; without the main column when alone (the title's page, the shop). */
	public void setScreen(int screen, boolean alone) {
		screenState = screen;
		menuState = 3;
		menuCursor = 0;
		menuPage = 0;
		mainMenuOpen = !alone;
		needsLayout = true;
	}

	/** Saving to a slot (MapScene.saveSlot) shows the slot's new lines. */
	public void showSaveSlots(String[] names, int slot) {
		slots[slot] = names;
		show("已保存到存档" + (slot + 1));
	}

	public void init() {
	}

	public void update() {
		if (messageTicks > 0) {
			messageTicks--;
		}
	}

	private void show(String text) {
		message = text;
		messageTicks = 30;
	}

	/** Back where the menu came from: the title (event 1002) or the map (event 1201). */
	private void close() {
		if (loadFromTitle || musicFromTitle) {
			loadFromTitle = false;
			musicFromTitle = false;
			listener.onSceneEvent(1002, modeIndex + 1, 0, null);
		} else {
			mainMenuOpen = false;
			listener.onSceneEvent(1201, 0, 0, null);
		}
	}

	// ------------------------------------------------------------------------------------------
	// The rows of the lists
	// ------------------------------------------------------------------------------------------

	/** The team: its heroes, then its tanks. */
	private static NpcRouteQueue[] team(boolean heroes, boolean tanks) {
		int h = heroes && MapScene.npcActors != null ? MapScene.npcActors.length : 0;
		int t = tanks && MapScene.teamActors != null ? MapScene.teamActors.length : 0;
		NpcRouteQueue[] team = new NpcRouteQueue[h + t];
		for (int i = 0; i < h; i++) {
			team[i] = MapScene.npcActors[i];
		}
		for (int i = 0; i < t; i++) {
			team[h + i] = MapScene.teamActors[i];
		}
		return team;
	}

	private static RecordBase bagEntry(int slot) {
		return slot >= 0 ? NpcRouteQueue.itemCache[slot] : NpcRouteQueue.bufferCache[-1 - slot];
	}

	/** The bag's entries whose kind has its bit in kinds (items the map cannot use left out unless all), with their counts and, in the shop, the price they sell for. */
	private String[] bag(int kinds, boolean all) {
		String[] rows = new String[bagSlots.length];
		int n = 0;
		for (int c = 0; c < 2; c++) {
			RecordBase[] cache = c == 0 ? NpcRouteQueue.itemCache : NpcRouteQueue.bufferCache;
			int[] counts = c == 0 ? NpcRouteQueue.itemCounts : NpcRouteQueue.bufferCounts;
			for (int i = 0; cache != null && i < cache.length && n < rows.length; i++) {
				RecordBase e = cache[i];
				if (e != null && (kinds >> e.kind & 1) != 0 && (all || e.kind != 0 || e.damage <= 1)) {
					bagSlots[n] = c == 0 ? i : -1 - i;
					rows[n++] = e.nameText + " x" + counts[i] + (screenState == 8 ? "  " + e.width / 2 : "");
				}
			}
		}
		String[] found = new String[n];
		System.arraycopy(rows, 0, found, 0, n);
		return found;
	}

	/** Who the chosen item can be used on: heroes for hero items, tanks for tank items. */
	private NpcRouteQueue[] targets() {
		bag(5, false);
		int kind = bagEntry(bagSlots[selectedRow]).kind;
		return team(kind == 0, kind == 2);
	}

	private static String[] worn(NpcRouteQueue m) {
		Equipment[] worn = m.getItems();
		String[] names = m instanceof Hero ? HERO_SLOTS : TANK_SLOTS;
		String[] rows = new String[worn.length];
		for (int i = 0; i < worn.length; i++) {
			rows[i] = names[i] + " " + (worn[i] == null ? "无" : worn[i].nameText);
		}
		return rows;
	}

	/** The member's slots, then the bag's equipment of its kind. */
	private String[] equipRows(NpcRouteQueue m) {
		return join(worn(m), bag(m instanceof Hero ? 2 : 8, true));
	}

	private static String[] stats(NpcRouteQueue m) {
		if (m instanceof Hero) {
			Hero h = (Hero) m;
			return new String[] { "生命 " + h.hp + "/" + h.maxHp + "  攻击 " + h.attack + "  防御 " + h.defense, "命中 " + h.hitRate + "  闪避 " + h.dodge + "  速度 " + h.speed };
		}
		Tank t = (Tank) m;
		return new String[] { "装甲 " + t.health + "/" + t.maxHealth + "  载重 " + t.totalWeight };
	}

	private String[] slotRows() {
		String[] rows = new String[slots.length];
		for (int i = 0; i < slots.length; i++) {
			rows[i] = (i + 1) + " " + (slots[i][0] == null ? "空" : slots[i][0] + " " + slots[i][1]);
		}
		return rows;
	}

	private static String[] soundRows() {
		return new String[] { "音乐  " + (GameCanvas.musicOn ? "开" : "关") };
	}

	private String[] shopRows() {
		if (goods == null) {
			return bag(15, true);
		}
		String[] rows = new String[goods.length];
		for (int i = 0; i < goods.length; i++) {
			rows[i] = goods[i].nameText + "  " + goods[i].width;
		}
		return rows;
	}

	private static String[] join(String[] a, String[] b) {
		String[] rows = new String[a.length + b.length];
		System.arraycopy(a, 0, rows, 0, a.length);
		System.arraycopy(b, 0, rows, a.length, b.length);
		return rows;
	}

	/** The rows of the list that level (1 or 2) of the current screen shows. */
	private Object[] rows(int level) {
		switch (screenState) {
		case 0:
			return team(true, true);
		case 1:
			return level == 1 ? (Object[]) bag(5, false) : targets();
		case 2:
			return level == 1 ? (Object[]) team(true, true) : equipRows(team(true, true)[selectedRow]);
		case 3:
			return missionTitles == null ? new String[0] : missionTitles;
		case 4:
			return soundRows();
		case 5:
			return new String[0];
		case 6:
			return slotRows();
		case 7:
			return modeIndex == 0 ? slotRows() : soundRows();
		default:
			return shopRows();
		}
	}

	// ------------------------------------------------------------------------------------------
	// Keys
	// ------------------------------------------------------------------------------------------

	public void processInput() {
		if (KeyInput.keyState == 0 || KeyInput.keyState == 1) {
			return;
		}
		needsLayout = true;
		int level = menuState == 3 ? 1 : menuState;
		int n = level == 0 ? ENTRIES.length : rows(level).length;
		int step;
		if (KeyInput.consumeKey(8200)) {
			step = -1;
		} else if (KeyInput.consumeKey(16896)) {
			step = 1;
		} else if (KeyInput.consumeKey(524288)) {
			if (menuState == 3 || level == 0) {
				close();
			} else {
				menuState--;
				menuCursor = level == 2 ? selectedRow : 0;
				menuPage = 0;
			}
			return;
		} else if (KeyInput.consumeKey(393280)) {
			if (level == 0) {
				menuState = 1;
				menuCursor = 0;
				menuPage = 0;
				openMenu();
			} else if (menuCursor < n) {
				select(level);
			}
			return;
		} else {
			KeyInput.reset();
			return;
		}
		if (level == 0) {
			screenState = (screenState + step + n) % n;
		} else if (screenState == 5) {
			// the help scrolls a line a key
			menuPage = Math.max(0, Math.min(menuPage + step, TextBlock.lines.length - textRows));
		} else {
			menuCursor = Math.max(0, Math.min(menuCursor + step, n - 1));
		}
	}

	private void select(int level) {
		int row = menuCursor;
		switch (screenState) {
		case 1:
		case 2:
			if (level == 1) {
				selectedRow = row;
				menuState = 2;
				menuCursor = 0;
				menuPage = 0;
			} else if (screenState == 1) {
				useItem(targets()[row]);
			} else {
				equip(team(true, true)[selectedRow], row);
			}
			return;
		case 4:
			toggleMusic();
			return;
		case 6:
			MapScene.saveSlot(slots, row);
			return;
		case 7:
			if (modeIndex == 1) {
				toggleMusic();
			} else if (slots[row][0] == null) {
				show("没有存档");
			} else {
				LoadingScreen.state = 3;
				BeginMidlet.sequenceStep = 0;
				listener.onSceneEvent(1801, row, 0, null);
			}
			return;
		case 8:
			if (goods == null) {
				sell(row);
			} else {
				buy(goods[row]);
			}
			return;
		}
	}

	private static void toggleMusic() {
		musicOff = GameCanvas.musicOn ? 1 : 0;
		MusicPlayer.setVolume(GameCanvas.musicOn ? 0 : 50);
	}

	private void useItem(NpcRouteQueue m) {
		int slot = bagSlots[selectedRow];
		Item item = (Item) bagEntry(slot);
		if (slot >= 0) {
			Item.applyToCharacter((Hero) m, item);
			NpcRouteQueue.releaseItem(slot);
		} else {
			Item.applyToCombatant((Tank) m, item);
			NpcRouteQueue.releaseBuffer(-1 - slot);
		}
		show(m.name + "使用了" + item.nameText);
		menuState = 1;
		menuCursor = 0;
	}

	/** A slot row takes off what the member wears there; a bag row puts that equipment on. */
	private void equip(NpcRouteQueue m, int row) {
		boolean hero = m instanceof Hero;
		Equipment[] worn = m.getItems();
		if (row >= worn.length) {
			NpcRouteQueue.equip((Equipment) bagEntry(bagSlots[row - worn.length]), true, hero, m, -1);
		} else if (worn[row] != null && !NpcRouteQueue.hasCapacity(worn[row].kind)) {
			show("背包已满");
		} else if (worn[row] != null) {
			NpcRouteQueue.equip(null, true, hero, m, (hero ? HERO_MODES : TANK_MODES)[row]);
		}
	}

	// ------------------------------------------------------------------------------------------
	// The shop
	// ------------------------------------------------------------------------------------------

	/** Rows first to last (at most to the table's end) of the table of a kind: items 0 and 2, equipment 1 and 3. */
	private static RecordBase[] stock(int kind, int first, int last) {
		Database db;
		if (kind == 0) {
			Item.openRdDb();
			db = Item.rdDb;
		} else if (kind == 2) {
			Item.openChDb();
			db = Item.chDb;
		} else {
			Equipment.openDatabase(kind == 3 ? 0 : 1);
			db = Equipment.database;
		}
		last = Math.min(last, (kind == 0 || kind == 2 ? Item.countRecords(kind == 0 ? 1 : 0) : db.getRecordCount()) - 1);
		RecordBase[] stock = new RecordBase[Math.max(0, last - first + 1)];
		for (int i = first; i <= last; i++) {
			stock[i - first] = goods(kind, Integer.parseInt(db.getRow(i)[0]));
		}
		return stock;
	}

	private static RecordBase goods(int kind, int id) {
		if (kind == 0 || kind == 2) {
			Item item = new Item(id);
			item.kind = kind;
			item.updateByType();
			return item;
		}
		Equipment equipment = new Equipment(id);
		equipment.kind = kind;
		equipment.loadRecord();
		return equipment;
	}

	/** Buys one for its price (width) into the bag; refused when the money is short or the bag is full. */
	private void buy(RecordBase g) {
		if (NpcRouteQueue.money < g.width) {
			show("金钱不足");
		} else if (!NpcRouteQueue.hasCapacity(g.kind)) {
			show("背包已满");
		} else {
			NpcRouteQueue.money -= g.width;
			NpcRouteQueue.putInBag(goods(g.kind, g.index));
			show("买到了" + g.nameText);
		}
	}

	/** Sells one of a bag row for half its price. */
	private void sell(int row) {
		bag(15, true);
		int slot = bagSlots[row];
		RecordBase e = bagEntry(slot);
		NpcRouteQueue.money = Math.min(NpcRouteQueue.money + e.width / 2, 9999999);
		if (slot >= 0) {
			NpcRouteQueue.releaseItem(slot);
		} else {
			NpcRouteQueue.releaseBuffer(-1 - slot);
		}
		show("卖掉了" + e.nameText);
	}

	// ------------------------------------------------------------------------------------------
	// Drawing
	// ------------------------------------------------------------------------------------------

	public void paint(Graphics g) {
		int w = GameCanvas.screenWidth;
		int h = GameCanvas.screenHeight;
		g.setClip(0, 0, w, h);
		g.setFont(Fonts.font);
		drawRoundPanel(g, 0, 0, w, h);
		int x = 4;
		int y = 4;
		if (mainMenuOpen && screenState < ENTRIES.length) {
			drawRows(g, ENTRIES, x, y, 48, ENTRIES.length, screenState, menuState == 0);
			x = 56;
		} else {
			g.setColor(0xFFE400);
			g.drawString(screenState == 8 ? (goods == null ? "出售" : "商店") : modeIndex == 0 ? "读取进度" : "音乐设置", w / 2, y, Graphics.TOP | Graphics.HCENTER);
			y += ROW;
		}
		w -= x + 4;
		int level = menuState == 3 ? 1 : menuState;
		int chosen = level == 1 ? menuCursor : level == 2 ? selectedRow : -1;
		NpcRouteQueue[] team = team(true, true);
		switch (screenState) {
		case 0:
			y = drawRows(g, team, x, y, w, 6, chosen, level == 1);
			if (team.length > 0) {
				NpcRouteQueue m = team[Math.max(chosen, 0)];
				drawRows(g, join(stats(m), worn(m)), x, y + 4, w, 7, -1, false);
			}
			break;
		case 1:
			y = drawRows(g, bag(5, false), x, y, w, 8, chosen, level == 1);
			drawRows(g, level == 2 ? targets() : team, x, y + 4, w, 6, level == 2 ? menuCursor : -1, level == 2);
			break;
		case 2:
			y = drawRows(g, team, x, y, w, 4, chosen, level == 1);
			if (team.length > 0) {
				NpcRouteQueue m = team[Math.max(chosen, 0)];
				y = drawRows(g, stats(m), x, y + 4, w, 2, -1, false);
				drawRows(g, equipRows(m), x, y + 4, w, 9, level == 2 ? menuCursor : -1, level == 2);
			}
			break;
		case 3:
			y = drawRows(g, rows(1), x, y, w, 6, chosen, level == 1);
			drawText(g, chosen >= 0 && chosen < findMission(-1) ? missionTexts[chosen] : "", x, y + 4, w, h - y - ROW - 12, 0);
			break;
		case 5:
			drawText(g, (helpText == null ? "" : helpText + "/n") + helpData, x, y, w, h - y - ROW - 8, menuPage);
			break;
		default:
			drawRows(g, rows(1), x, y, w, 12, chosen, level == 1);
			break;
		}
		needsLayout = false;
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0xFFFFFF);
		h -= 4;
		g.drawString("确定", 4, h, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("返回", GameCanvas.screenWidth - 4, h, Graphics.BOTTOM | Graphics.RIGHT);
		if (!loadFromTitle && !musicFromTitle) {
			g.drawString("金钱 " + NpcRouteQueue.money, GameCanvas.screenWidth / 2, h, Graphics.BOTTOM | Graphics.HCENTER);
		}
		if (messageTicks > 0) {
			g.setColor(0xFFE400);
			g.drawString(message, GameCanvas.screenWidth / 2, h - ROW, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	private void drawText(Graphics g, String s, int x, int y, int w, int h, int first) {
		if (needsLayout) {
			textRows = text.layout(s, w - 8, h, 0, 0);
		}
		text.drawText(g, x - 5, y - 5, first);
	}

	/** Draws rows (texts, or team members with their hp and states) from y; the cursor row is yellow, on a bar when the list has the keys. Returns the y below them. */
	private int drawRows(Graphics g, Object[] rows, int x, int y, int w, int visible, int cursor, boolean focus) {
		int top = Math.max(0, cursor - visible + 1);
		if (focus && rows != ENTRIES) {
			menuPage = Math.max(Math.min(menuPage, cursor), cursor - visible + 1);
			top = menuPage;
		}
		for (int i = top; i < rows.length && i < top + visible; i++, y += ROW) {
			if (i == cursor && focus) {
				drawPanel(g, x, y, w, ROW);
			}
			g.setColor(i == cursor ? 0xFFE400 : 0xFFFFFF);
			if (rows[i] instanceof NpcRouteQueue) {
				drawMember(g, (NpcRouteQueue) rows[i], x + 2, y + 2);
			} else {
				g.drawString((String) rows[i], x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
			}
		}
		return y;
	}

	private static void drawMember(Graphics g, NpcRouteQueue m, int x, int y) {
		g.drawString(m.name, x, y, Graphics.TOP | Graphics.LEFT);
		int hy = y + (Fonts.font.getHeight() - 7) / 2;
		if (m instanceof Hero) {
			((Hero) m).drawHud(g, x + 52, hy, numImage);
		} else {
			((Tank) m).drawHud(g, x + 52, hy, numImage);
		}
		g.setColor(0xFF6040);
		m.draw(g, statusNames, x + 108, y);
	}
}
