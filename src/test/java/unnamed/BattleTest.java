package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import basic.BeginMidlet;

/**
 * Battles on the wild map (EnemyLayout.db), reached by the tile at 28,12 in the town: random
 * battles won, fled and lost. The team is the leader in a tank and the mechanic on foot; the last
 * test ends at the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	static BattleScreen battle;

	@BeforeClass
	public static void toTheWild() throws Exception {
		Game.newGame(true);
		Game.onMap();
		script("main");
		script("tank");
		assertTrue(Game.waitFor(() -> MapScene.routeTable.length == 2 && MapScene.routeTable[0][0] == 0));
		step(Game.DOWN); // row 12 has the townsfolk on it
		for (int i = 0; i < 14; i++) {
			step(Game.RIGHT);
		}
		step(Game.UP); // the road out at 28,12
		assertTrue(Game.waitFor(() -> MapScene.map != null && "wild".equals(MapScene.map.name) && MapScene.walkState == 1
				&& "荒野".equals(MapScene.instance.mapNameText) && MapScene.instance.messageTicks > 0));
	}

	/** Runs a function of the tests' script /bt/team.s. */
	static void script(String function) throws Exception {
		final Action action = Preloader.create().load("/bt/team.s", BeginMidlet.getInstance());
		action.run(function);
		assertTrue(Game.waitFor(() -> action.getState() == Action.DONE));
	}

	static void step(int key) throws Exception {
		Game.press(key);
		Game.waitFor(() -> GameCanvas.currentScene() instanceof BattleScreen || MapScene.player.getX() == MapScene.player.getCol() * 16 + 8
				&& MapScene.player.getY() == (MapScene.player.getRow() + 1) * 16);
	}

	/** Walks to and fro on the wild until a battle has loaded. */
	static void walkToBattle() throws Exception {
		int key = Game.RIGHT;
		for (int i = 0; i < 80 && !(GameCanvas.currentScene() instanceof BattleScreen); i++) {
			int col = MapScene.player.getCol();
			key = col <= 3 ? Game.RIGHT : col >= 9 ? Game.LEFT : key;
			step(key);
		}
		battle = BeginMidlet.battleScreen;
		assertTrue(Game.waitFor(() -> GameCanvas.currentScene() == battle && LoadingScreen.state == 1));
	}

	static int number(String field) throws Exception {
		return ((Number) Game.field(battle, field)).intValue();
	}

	static Enemy[] enemies() throws Exception {
		return (Enemy[]) Game.field(battle, "enemies");
	}

	/** Waits for a member's turn, true, or for the end of the battle, false. */
	static boolean turn() throws Exception {
		while (true) {
			assertTrue(Game.waitFor(() -> battle.phase >= 6 || battle.phase == 3 && number("commandState") == 0 && BattleScreen.popupTimer <= 0));
			if (battle.phase == 3) {
				return true;
			}
			Thread.sleep(300); // the end is set before the last blow's number has been shown
			if (battle.phase >= 6) {
				return false;
			}
		}
	}

	/** Picks a command of the menu (tank: 副炮 主炮 道具 乘降; hero: 攻击 道具 乘降 逃跑), and the first enemy if it asks for one. */
	static void command(int index) throws Exception {
		while (number("menuIndex") != index) {
			Game.press(Game.RIGHT);
		}
		Game.press(Game.FIRE);
		if (number("commandState") == 3) {
			Game.press(Game.FIRE);
		}
	}

	/** Uses the item on the given row of the member's bag, on the first target if it asks for one. */
	static void item(int row) throws Exception {
		command(number("side") == 0 ? 2 : 1);
		for (int i = 0; i < row; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
		if (number("commandState") == 3) {
			Game.press(Game.FIRE);
		}
	}

	/** The end panel (victory, defeat or escape) waits for a key. */
	static void leave() throws Exception {
		Game.press(Game.FIRE);
		assertTrue(Game.waitFor(() -> !GameCanvas.sceneStack.contains(battle)));
	}

	@Test
	public void a_randomBattleIsWonWithAttacksTheMainGunAndAGrenade() throws Exception {
		BattleRulesTest.rolls(1); // a known start: after seven steps, two of EnemyLayout's second enemy (杀人蜂, 40 hp)
		walkToBattle();
		BattleRulesTest.random(new Random()); // the fight itself is left to chance
		assertEquals(2, enemies().length);
		int gold = 0;
		int exp = 0;
		for (Enemy enemy : enemies()) {
			gold += enemy.goldReward;
			exp += enemy.expReward;
		}
		int money = NpcRouteQueue.money;
		Equipment chassis = MapScene.teamActors[0].getItems()[3];
		int phase = chassis.experience;
		final int[] gun = MapScene.teamActors[0].getItems()[0].getCurrentStats();
		final int ammo = gun[1];
		boolean shot = false;
		boolean thrown = false;
		while (turn()) {
			if (number("side") == 0 && !shot) {
				command(1); // the main gun spends a shell
				assertTrue(Game.waitFor(() -> gun[1] == ammo - 1));
				shot = true;
			} else if (number("side") == 0) {
				command(0); // the secondary gun hits every enemy
			} else if (!thrown && shot) {
				item(1); // the grenade on every enemy, once the tank has fired: the mechanic is faster and would end it first
				thrown = true;
			} else {
				command(0);
			}
		}
		assertEquals(6, battle.phase);
		assertTrue(shot);
		assertEquals(0, NpcRouteQueue.countItem(0, 2));
		leave();
		assertTrue(Game.waitFor(() -> GameCanvas.currentScene() instanceof MapScene && LoadingScreen.state == 1));
		assertEquals("wild", MapScene.map.name);
		assertEquals(money + gold, NpcRouteQueue.money);
		Equipment raised = MapScene.teamActors[0].getItems()[3];
		assertTrue(raised == chassis ? raised.experience == phase + exp : raised.level == 1 && phase + exp >= 100);
	}

	@Test
	public void b_theMechanicFleesARandomBattle() throws Exception {
		walkToBattle();
		int money = NpcRouteQueue.money;
		while (turn()) {
			int side = number("side");
			command(3); // out of the tank first (乘降), then 逃跑
			if (battle.phase != 9 && side == 1) {
				assertEquals("逃跑失败", BattleScreen.popupText); // half the tries fail and cost the turn
			}
		}
		assertEquals(9, battle.phase);
		leave();
		assertTrue(Game.waitFor(() -> GameCanvas.currentScene() instanceof MapScene && LoadingScreen.state == 1));
		assertEquals(money, NpcRouteQueue.money);
	}

	@Test
	public void c_aLostRandomBattleEndsAtTheTitle() throws Exception {
		for (int i = 0; i < 2; i++) {
			MapScene.npcActors[i].hp = 1;
			MapScene.npcActors[i].hitRate = -100; // every blow misses
		}
		walkToBattle();
		while (turn()) {
			command(number("side") == 0 ? 3 : 0); // the leader gets out of the tank and fights on foot
		}
		assertEquals(7, battle.phase);
		leave();
		assertTrue(Game.onTop(MenuScreen.class));
		assertEquals(null, MapScene.player);
	}
}
