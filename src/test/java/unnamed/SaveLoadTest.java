/*
 * Saves two slots at different places in one game and loads each back through the title menu. The
 * tests run in name order on a game started once: the first writes slot 0 from the menu in the
 * house and slot 1 by script outside, and the next two load those slots and check position, money,
 * items, box flags and missions.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import basic.BeginMidlet;

/** Saving and loading: two saves at different places, then each loaded back from the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {

	@BeforeClass
	public static void onMap() throws Exception {
		Game.newGame(true);
		Game.onMap();
	}

	/**
	 * Goes to the title and waits until its menu is loaded and its blink counter is past 5. Then
	 * FIRE, RIGHT, FIRE opens the load list, and one DOWN per slot moves to the slot. The last
	 * wait needs the map live with a player walking.
	 */
	static void loadFromTitle(int slot) throws Exception {
		MenuTest.script("title");
		assertTrue(Game.onTop(MenuScreen.class));
		MenuScreen title = (MenuScreen) GameCanvas.currentScene();
		Game.waitFor(() -> Boolean.TRUE.equals(Game.field(title, "loaded")) && ((Integer) Game.field(title, "blinkCounter")).intValue() > 5);
		Game.press(Game.FIRE, Game.RIGHT, Game.FIRE);
		assertTrue(Game.onTop(GameMenu.class));
		for (int i = 0; i < slot; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
		assertTrue(Game.waitFor(() -> LoadingScreen.state == 1 && GameCanvas.currentScene() instanceof MapScene
				&& MapScene.player != null && MapScene.walkState == 1));
	}

	@Test
	public void a_savesTwoSlotsWithNameAndPlayTime() throws Exception {
		MapEventsTest.touch(5, 7, Game.UP); // the chest: money, a pistol, a box flag and label 1
		MapEventsTest.closeMessages();
		MenuTest.script("missions");
		MenuTest.open(6);
		Game.press(Game.FIRE); // slot 0, in the house
		MenuTest.close();
		WalkTest.place(20, 18);
		NpcRouteQueue.money = 40;
		Resources.createAction("/t/save.s", BeginMidlet.getInstance()).run("main"); // slot 1, outside
		// The script's save is awaited until slot 1 lists a name.
		assertTrue(Game.waitFor(() -> GameSaver.loadNames(1)[0] != null));
		assertTrue(GameSaver.loadNames(0)[0].endsWith("汤姆"));
		// Entry 0 of a slot's names ends with the hero's name; entry 1 is the play time in hours
		// and minutes.
		assertTrue(GameSaver.loadNames(1)[1].matches("\\d+小时\\d+分钟"));
	}

	@Test
	public void b_loadsTheFirstSlotAsItWasSaved() throws Exception {
		loadFromTitle(0);
		assertEquals("town", MapScene.map.name);
		assertEquals("5,7", MapScene.player.getCol() + "," + MapScene.player.getRow());
		// 100 is the chest's money, saved in slot 0 before the money was set to 40.
		assertEquals(100, NpcRouteQueue.money);
		assertEquals("手枪", NpcRouteQueue.itemCache[0].nameText);
		assertTrue(LabelBoxStore.isBoxOpen(1));
		assertEquals(1, LabelBoxStore.getLabel(1));
		assertEquals("修好坦克", GameMenu.missionTitles[0]);
		assertEquals("汤姆", MapScene.npcActors[0].name);
		assertTrue(java.util.Arrays.asList(MapScene.actors).contains(MapScene.player)); // drawn
		MapEventsTest.touch(12, 12, Game.LEFT); // the map's people talk again
		MapEventsTest.closeMessages();
	}

	@Test
	public void c_loadsTheSecondSlotAndAnEmptySlotStaysOnTheList() throws Exception {
		loadFromTitle(1);
		assertEquals("20,18", MapScene.player.getCol() + "," + MapScene.player.getRow());
		assertEquals(40, NpcRouteQueue.money);
		MenuTest.script("title");
		assertTrue(Game.onTop(MenuScreen.class));
		MenuScreen title = (MenuScreen) GameCanvas.currentScene();
		Game.waitFor(() -> Boolean.TRUE.equals(Game.field(title, "loaded")) && ((Integer) Game.field(title, "blinkCounter")).intValue() > 5);
		// Two DOWNs pick slot 2, which was never saved; after FIRE the load list stays on screen.
		Game.press(Game.FIRE, Game.RIGHT, Game.FIRE, Game.DOWN, Game.DOWN, Game.FIRE);
		Thread.sleep(500);
		assertTrue(GameCanvas.currentScene() instanceof GameMenu);
	}
}
