/*
 * Drives the in-game menu through its screens on one shared game, with the tests run in name
 * order. Setup starts a new game, runs the team function and waits for two heroes. The tests use
 * script to add goods and missions, open and close to go between the map and a main entry, and
 * bagCount to read the bag. State carries from test to test: the bag, the first hero's hp and
 * equipment, the music setting and the saved slot. The last two tests start on the title that h
 * leaves open.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import basic.BeginMidlet;

/** The game menu on the first map, with a second hero and goods from src/test/data's menu.s. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	@BeforeClass
	public static void onMap() throws Exception {
		Game.newGame(true);
		Game.onMap();
		script("team");
		// Two entries in npcActors show that the team function has added the second hero; later
		// tests index both 0 and 1.
		assertTrue(Game.waitFor(() -> MapScene.npcActors.length == 2));
	}

	/** Starts a function of /t/menu.s; the game's thread runs it. */
	static void script(String label) throws Exception {
		Resources.createAction("/t/menu.s", BeginMidlet.getInstance()).run(label);
		// run only starts the function, so the pause gives the game's thread time to apply it
		// before the checks read the results.
		Thread.sleep(300);
	}

	/** Opens the menu on the map and goes to a main entry (its screen). */
	static void open(int entry) throws Exception {
		Game.press(Game.SOFT_LEFT);
		assertTrue(Game.onTop(GameMenu.class));
		for (int i = 0; i < entry; i++) {
			Game.press(Game.DOWN);
		}
		// screenState must equal the entry after the DOWN presses, and after FIRE menuState must
		// be 1.
		assertEquals(entry, GameMenu.screenState);
		Game.press(Game.FIRE);
		assertEquals(1, GameMenu.menuState);
	}

	/** The back key, a list at a time, until the map is back. */
	static void close() throws Exception {
		// At most three back presses are made, one per list; if the menu is nested deeper, the map
		// check below fails.
		for (int i = 0; i < 3 && !(GameCanvas.currentScene() instanceof MapScene); i++) {
			Game.press(Game.SOFT_RIGHT);
		}
		assertTrue(Game.onTop(MapScene.class));
		// The map must be focusable again once the menu has closed.
		assertTrue(BeginMidlet.battleMap.focusable);
	}

	/**
	 * itemCache and itemCounts are parallel arrays. This returns the count at the first non-null
	 * entry that matches both index and kind, or 0 when there is none.
	 */
	static int bagCount(int index, int kind) {
		for (int i = 0; i < NpcRouteQueue.itemCache.length; i++) {
			RecordBase e = NpcRouteQueue.itemCache[i];
			if (e != null && e.index == index && e.kind == kind) {
				return NpcRouteQueue.itemCounts[i];
			}
		}
		return 0;
	}

	@Test
	public void a_statusListsBothHeroes() throws Exception {
		open(0);
		// After two DOWN presses on the status screen, the cursor is on 1.
		Game.press(Game.DOWN, Game.DOWN);
		assertEquals(1, GameMenu.menuCursor);
		assertEquals("机械师", MapScene.npcActors[1].name);
		close();
	}

	@Test
	public void b_usedItemHealsAndLeavesTheBag() throws Exception {
		script("goods");
		// The goods function leaves two of item 1 of kind 0 in the bag.
		assertEquals(2, bagCount(1, 0));
		Hero hero = MapScene.npcActors[0];
		hero.changeHp(-70);
		open(1);
		Game.press(Game.FIRE, Game.FIRE);
		// After the cut of 70, the first use leaves maxHp - 10 and the second ends exactly at
		// maxHp. Each use takes one item from the bag.
		assertEquals(hero.maxHp - 10, hero.hp);
		assertEquals(1, bagCount(1, 0));
		Game.press(Game.FIRE, Game.FIRE);
		assertEquals(hero.maxHp, hero.hp);
		assertEquals(0, bagCount(1, 0));
		close();
	}

	@Test
	public void c_wornEquipmentLeavesTheBagAndComesBack() throws Exception {
		Hero hero = MapScene.npcActors[0];
		int attack = hero.attack;
		assertEquals("小刀", hero.getItems()[0].nameText);
		open(2);
		// Equipping the pistol in slot 0 takes off the knife's 8 attack and adds the pistol's 15.
		// The pistol (2, kind 1) leaves the bag, and the knife (1, kind 1) goes into it.
		Game.press(Game.FIRE, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
		assertEquals("手枪", hero.getItems()[0].nameText);
		assertEquals(attack - 8 + 15, hero.attack);
		assertEquals(0, bagCount(2, 1));
		assertEquals(1, bagCount(1, 1));
		// Four rows up and FIRE empty the slot: attack falls to attack - 8 and the pistol goes
		// back into the bag.
		Game.press(Game.UP, Game.UP, Game.UP, Game.UP, Game.FIRE);
		assertEquals(null, hero.getItems()[0]);
		assertEquals(attack - 8, hero.attack);
		assertEquals(1, bagCount(2, 1));
		close();
	}

	@Test
	public void d_missionsAsTheScriptsLeftThem() throws Exception {
		script("missions");
		// After the missions function, exactly one title is left.
		assertEquals("[修好坦克]", Arrays.asList(GameMenu.missionTitles).toString());
		open(3);
		// The mission screen lays its text out into TextBlock.lines, which hold one line here.
		Game.waitFor(() -> TextBlock.lines != null && TextBlock.lines.length == 1);
		assertEquals("修理厂在镇子北边。", TextBlock.lines[0]);
		close();
	}

	@Test
	public void e_settingTurnsTheMusicOnAndOff() throws Exception {
		// The test starts from whatever the setting is, so it passes with music on or off. Two
		// presses must bring the setting back.
		boolean music = GameCanvas.musicOn;
		open(4);
		Game.press(Game.FIRE);
		assertEquals(!music, GameCanvas.musicOn);
		// the game's thread tries to start the music now (here with no sound device)
		Game.waitFor(() -> !GameCanvas.musicPending);
		Game.press(Game.FIRE);
		assertEquals(music, GameCanvas.musicOn);
		close();
	}

	@Test
	public void f_helpShowsMenuHelpAndHelpIni() throws Exception {
		open(5);
		assertTrue(Game.waitFor(() -> TextBlock.lines != null && TextBlock.lines[0].startsWith("方向键移动")));
		assertTrue(Arrays.asList(TextBlock.lines).contains("右软键：返回。"));
		close();
	}

	@Test
	public void g_saveListShowsTheSavedSlot() throws Exception {
		open(6);
		Game.press(Game.DOWN, Game.FIRE);
		// DOWN then FIRE saves into slot 1. slots is read by reflection: [0] is the slot's label,
		// which ends with 汤姆, and [1] must equal loadNames(1)[1], while slot 0 stays empty.
		String[][] slots = (String[][]) Game.field(BeginMidlet.mainScreen, "slots");
		assertNotNull(slots[1][0]);
		assertTrue(slots[1][0].endsWith("汤姆"));
		assertEquals(slots[1][1], GameSaver.loadNames(1)[1]);
		assertNull(slots[0][0]);
		close();
	}

	/** The load list after a save: back on the title (toGameMenu), its load page lists the slot. */
	@Test
	public void h_titleLoadPageListsTheSave() throws Exception {
		// The title function takes the game from the map back to the title.
		script("title");
		assertTrue(Game.onTop(MenuScreen.class));
		MenuScreen title = (MenuScreen) GameCanvas.currentScene();
		Game.waitFor(() -> Boolean.TRUE.equals(Game.field(title, "loaded")) && ((Integer) Game.field(title, "blinkCounter")).intValue() > 5);
		// FIRE, RIGHT and FIRE from the title open the load page: screenState 7 and mode 0. The
		// page still lists the slot saved by g.
		Game.press(Game.FIRE, Game.RIGHT, Game.FIRE);
		assertTrue(Game.onTop(GameMenu.class));
		assertEquals(7, GameMenu.screenState);
		assertEquals(0, BeginMidlet.mainScreen.modeIndex);
		String[][] slots = (String[][]) Game.field(BeginMidlet.mainScreen, "slots");
		assertTrue(slots[1][0].endsWith("汤姆"));
		assertNull(slots[2][0]);
		Game.press(Game.SOFT_RIGHT);
		assertTrue(Game.onTop(MenuScreen.class));
		// Back returns to the title with its cursor on entry 1, the entry the load page was opened
		// from.
		assertEquals(1, Game.field(title, "menuIndex"));
	}

	/** The title's music page turns the music on and off, and goes back to the title. */
	@Test
	public void i_titleSoundPageTurnsTheMusicOnAndOff() throws Exception {
		MenuScreen title = (MenuScreen) GameCanvas.currentScene();
		// RIGHT moves from entry 1 to the music page, which shows mode 1; back returns the title
		// cursor to entry 2.
		Game.press(Game.RIGHT, Game.FIRE);
		assertTrue(Game.onTop(GameMenu.class));
		assertEquals(1, BeginMidlet.mainScreen.modeIndex);
		boolean music = GameCanvas.musicOn;
		Game.press(Game.FIRE);
		assertEquals(!music, GameCanvas.musicOn);
		// the game's thread tries to start the music now (here with no sound device)
		Game.waitFor(() -> !GameCanvas.musicPending);
		Game.press(Game.FIRE);
		assertEquals(music, GameCanvas.musicOn);
		Game.press(Game.SOFT_RIGHT);
		assertTrue(Game.onTop(MenuScreen.class));
		assertEquals(2, Game.field(title, "menuIndex"));
	}

	@Test
	public void j_textBlockReadsEveryTagAndKeepsBlankLines() throws Exception {
		TextBlock block = new TextBlock();
		int width = GameCanvas.screenWidth - 20;
		// </> closes either colour tag, and # is replaced by the player's name.
		block.layout("<red>a</><blue>b</>#", width, 100, 0, 0);
		assertEquals("[ab" + BeginMidlet.playerName + "]", Arrays.toString(TextBlock.lines));
		// Six coloured runs with text between them still join into a single line.
		block.layout("<red>a</>.<red>b</>.<red>c</>.<red>d</>.<red>e</>.<red>f</>.", width, 100, 0, 0);
		assertEquals("[a.b.c.d.e.f.]", Arrays.toString(TextBlock.lines));
		// /n breaks the line, and two in a row keep an empty line between a and b.
		block.layout("a/n/nb", width, 100, 0, 0);
		assertEquals("[a, , b]", Arrays.toString(TextBlock.lines));
		String name = BeginMidlet.playerName;
		BeginMidlet.playerName = "x#"; // a name typed with the # key
		// A # that comes from the name is not replaced again: x# followed by ! stays x#!.
		block.layout("#!", width, 100, 0, 0);
		assertEquals("[x#!]", Arrays.toString(TextBlock.lines));
		BeginMidlet.playerName = name;
	}
}
