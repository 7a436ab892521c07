package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import basic.BeginMidlet;

/** NPC talks, chests, trigger tiles with map changes, and the scripts' services on the town's content (src/data/rc/town). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapEventsTest {

	@BeforeClass
	public static void onMap() throws Exception {
		Game.newGame(true);
		Game.onMap();
	}

	/** Pages through the message boxes until the map has control again or a choice is asked. */
	static void closeMessages() throws Exception {
		for (int i = 0; i < 20 && !(MapScene.walkState == 1 || GameCanvas.currentScene() instanceof ListMenu); i++) {
			if (GameCanvas.currentScene() instanceof MessageBox) {
				Game.press(Game.FIRE);
			} else {
				Thread.sleep(200);
			}
		}
	}

	static void choose(int index) throws Exception {
		assertTrue(Game.onTop(ListMenu.class));
		ListMenu menu = (ListMenu) GameCanvas.currentScene();
		Game.waitFor(() -> menu.cooldown == 0);
		for (int i = 0; i < index; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
	}

	static void touch(int col, int row, int key) throws Exception {
		WalkTest.place(col, row);
		WalkTest.walk(key, 1);
		assertTrue(Game.waitFor(() -> MapScene.walkState != 1));
	}

	@Test
	public void a_chestGivesGoodsAndMoneyOnce() throws Exception {
		touch(5, 7, Game.UP);
		closeMessages();
		assertEquals(100, NpcRouteQueue.money);
		assertEquals("手枪", NpcRouteQueue.itemCache[0].nameText);
		assertTrue(LabelBoxStore.isBoxOpen(1));
		assertEquals(1, LabelBoxStore.getLabel(1));
		WalkTest.place(5, 7);
		WalkTest.walk(Game.UP, 1); // an open chest does nothing
		assertEquals(1, MapScene.walkState);
		assertEquals(100, NpcRouteQueue.money);
	}

	@Test
	public void b_elderTalksAndTheChoiceDecides() throws Exception {
		LabelBoxStore.setLabel(1, 0);
		touch(12, 12, Game.LEFT);
		closeMessages();
		choose(1); // buy the map for 50
		closeMessages();
		assertEquals(50, NpcRouteQueue.money);
		assertEquals("西边的田野", GameMenu.missionTitles[0]);
		touch(12, 12, Game.LEFT);
		closeMessages();
		choose(0); // news: a sub-script that returns to the elder and pays 20
		closeMessages();
		assertTrue(Game.waitFor(() -> MapScene.walkState == 1));
		assertEquals(70, NpcRouteQueue.money);
		LabelBoxStore.setLabel(1, 1);
		touch(12, 12, Game.LEFT);
		closeMessages();
		assertTrue(GameMenu.missionTexts[0].startsWith("你已经找到了宝箱"));
	}

	@Test
	public void c_guideWalksAndTheCameraFollows() throws Exception {
		touch(16, 11, Game.UP);
		closeMessages();
		choose(0);
		assertTrue(Game.waitFor(() -> MapScene.findNpc(2).getCol() == 18 && MapScene.findNpc(2).getRow() == 12));
		closeMessages();
		assertTrue(Game.waitFor(() -> MapScene.walkState == 1));
		assertEquals("/music/title.mid", GameCanvas.pendingMusic);
		assertEquals(16, MapScene.findNpc(2).getCol());
	}

	/** Waits for the arrival on a map: the player at the column, the map's name shown, the mechanic with the player. */
	static boolean arrived(String map, int col, String name) throws Exception {
		return Game.waitFor(() -> MapScene.map != null && map.equals(MapScene.map.name) && MapScene.player.getCol() == col
				&& GameCanvas.currentScene() instanceof MapScene && name.equals(MapScene.instance.mapNameText) && MapScene.instance.messageTicks > 0
				&& MapScene.npcActors[1].getCol() == col && MapScene.npcActors[1].getRow() == MapScene.player.getRow());
	}

	@Test
	public void d_triggerTileLeadsToTheFieldAndBackWithTheTeam() throws Exception {
		MenuTest.script("team");
		assertTrue(Game.waitFor(() -> MapScene.npcActors.length == 2));
		WalkTest.place(27, 20);
		WalkTest.walk(Game.RIGHT, 1);
		assertTrue(arrived("field", 1, "田野"));
		WalkTest.walk(Game.LEFT, 1);
		assertTrue(arrived("town", 27, "小镇"));
		assertNotNull(MapScene.findNpc(1));
		assertTrue(LabelBoxStore.isBoxOpen(1)); // the chest stays open after the map change
	}

	@Test
	public void e_guardBuysThePistolAndTheGuideLeaves() throws Exception {
		int money = NpcRouteQueue.money;
		touch(16, 15, Game.DOWN);
		closeMessages();
		assertTrue(Game.waitFor(() -> MapScene.walkState == 1));
		assertEquals(money + 150, NpcRouteQueue.money);
		assertEquals(null, NpcRouteQueue.itemCache[0]);
		assertEquals(0, GameMenu.missionTitles.length);
		assertEquals(null, MapScene.findNpc(2));
	}

	@Test
	public void f_blackOutTellsItsListenerOnce() throws Exception {
		final int[] told = new int[1];
		FadeScreen fade = new FadeScreen();
		fade.setListener((step, type, detail, message) -> told[0]++);
		fade.start(9, 9, 16000);
		Graphics graphics = Image.createImage(240, 320).getGraphics();
		fade.paint(graphics);
		fade.paint(graphics);
		assertEquals(1, told[0]);
	}

	/** Paints the box until its last page; each character comes back as r or b when drawn red or blue, . in the text colour, and | ends a page. */
	static String pages(MessageBox box) {
		final StringBuilder drawn = new StringBuilder();
		Graphics recorder = new Graphics() {
			int colour;
			public void setClip(int x, int y, int w, int h) {}
			public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {}
			public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {}
			public void setColor(int rgb) { colour = rgb; }
			public void drawChar(char c, int x, int y, int anchor) {
				drawn.append(colour == 0xFF0000 ? 'r' : colour == 0x0000FF ? 'b' : colour == MessageBox.textColor ? '.' : '?');
			}
		};
		box.setListener((id, type, detail, message) -> {});
		MessageBox.scrollInterval = 1; // every paint turns the page; the last page ends the scrolling
		for (MessageBox.scrolling = true; MessageBox.scrolling; drawn.append('|')) {
			box.paint(recorder);
		}
		MessageBox.scrollInterval = 0;
		return drawn.toString();
	}

	static String repeat(String s, int times) {
		return times == 0 ? "" : s + repeat(s, times - 1);
	}

	@Test
	public void g_messageBoxReadsEveryTagAndColoursEachRunOnEveryPage() throws Exception {
		assertTrue(Game.waitFor(() -> MapScene.walkState == 1)); // no message of the game's is open
		MessageBox box = new MessageBox();
		box.setBounds(0, 0, 4 + 10 * MessageBox.CHAR_WIDTH, 3 * MessageBox.LINE_HEIGHT); // 3 lines of 10
		box.setText("<red>ab</red><blue>c</blue>#");
		assertEquals("abc" + BeginMidlet.playerName, String.join("", (String[]) Game.field(MessageBox.class, "lines")));
		assertEquals(0x0000FF, box.highlightColors[1]);
		String name = BeginMidlet.playerName;
		BeginMidlet.playerName = "x#"; // a name typed with the # key
		box.setText("#!");
		assertEquals("x#!", String.join("", (String[]) Game.field(MessageBox.class, "lines")));
		BeginMidlet.playerName = name;
		box.setText("<red>a</red>" + repeat("x", 29) + "<blue>b</blue>c");
		assertEquals("r" + repeat(".", 29) + "|b.|", pages(box));
		box.setText(repeat("<red>r</red>x", 10) + "y");
		assertEquals(repeat("r.", 10) + ".|", pages(box));
		box.setText(repeat("x", 130) + "<red>r</red>y");
		String drawn = pages(box); // the fifth page holds characters 120 to 131
		assertEquals("|..........r.|", drawn.substring(drawn.length() - 14));
	}
}
