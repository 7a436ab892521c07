package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import basic.BeginMidlet;

/**
 * A scripted battle: the veteran of fighter.s (enterBattleBy: two dogs, no fleeing, type 0) and
 * the way his script goes on by isWin, for a won and a lost battle. The team: both heroes on foot.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptedBattleTest {

	@BeforeClass
	public static void besideTheVeteran() throws Exception {
		Game.newGame(true);
		Game.onMap();
		BattleTest.script("main");
		BattleTest.script("fighter");
	}

	/** Closes the message the script shows, once it takes keys. */
	static void answer() throws Exception {
		assertTrue(Game.onTop(MessageBox.class));
		final MessageBox box = (MessageBox) GameCanvas.currentScene();
		assertTrue(Game.waitFor(() -> box.delay == 0 && LoadingScreen.state == 1));
		Game.press(Game.FIRE);
	}

	/** Walks into the veteran, reads his line and takes up the offer (切磋). */
	static void challenge() throws Exception {
		Game.press(Game.RIGHT);
		answer();
		assertTrue(Game.onTop(ListMenu.class));
		final ListMenu choice = (ListMenu) GameCanvas.currentScene();
		assertTrue(Game.waitFor(() -> choice.cooldown == 0));
		Game.press(Game.FIRE);
		BattleTest.battle = BeginMidlet.battleScreen;
		assertTrue(Game.waitFor(() -> GameCanvas.currentScene() == BattleTest.battle && LoadingScreen.state == 1));
		assertEquals(0, BattleScreen.battleType);
		assertFalse(BattleScreen.canFlee); // no fleeing
		assertEquals(2, BattleTest.enemies().length); // exactly the dogs listed
	}

	static void fight() throws Exception {
		while (BattleTest.turn()) {
			BattleTest.command(0);
		}
		BattleTest.leave();
		answer(); // the script goes on with the veteran's answer

	}

	@Test
	public void a_aWonBattleTakesTheScriptToTheReward() throws Exception {
		int money = NpcRouteQueue.money;
		challenge();
		fight();
		assertEquals(6, BattleTest.battle.phase);
		answer(); // the first aid kits he gives
		assertTrue(Game.waitFor(() -> GameCanvas.currentScene() instanceof MapScene && MapScene.walkState == 1));
		assertEquals(money + 2 * 15 + 100, NpcRouteQueue.money);
		assertTrue(NpcRouteQueue.countItem(0, 1) >= 2 + 2); // and the dogs may have left some too
	}

	@Test
	public void b_aLostBattleOfType0GoesBackToTheMapAndTheLostBranch() throws Exception {
		int money = NpcRouteQueue.money;
		for (int i = 0; i < 2; i++) {
			MapScene.npcActors[i].hp = 1;
			MapScene.npcActors[i].hitRate = -100; // every blow misses
		}
		challenge();
		fight();
		assertEquals(7, BattleTest.battle.phase);
		assertTrue(Game.waitFor(() -> GameCanvas.currentScene() instanceof MapScene && MapScene.walkState == 1));
		assertEquals("town", MapScene.map.name);
		assertEquals(money, NpcRouteQueue.money);
		assertFalse(MapScene.npcActors[0].dead); // back on their feet with 1 hp
		assertEquals(1, MapScene.npcActors[1].hp);
	}
}
