package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Team, tanks and the scripts' services on the first map: the garage owner at 23,12 gives two tanks and his mechanic, the
 * doctor at 8,11 heals, revives and repairs. The team is MapScene.routeTable: {0 tank / 1 hero, index}.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TeamTest {
	static final int KEY_1 = 49; // boards or leaves the tanks (key bit 4)
	static final Vector<Object> calls = new Vector<Object>();

	@BeforeClass
	public static void onMap() throws Exception {
		Game.newGame(true);
		Game.onMap();
	}

	/** Runs a function of /t/team.s on the game's thread; record() lands in calls. */
	static void script(String label) throws Exception {
		final Action action = Resources.createAction("/t/team.s", (runner, api) -> calls.addElement(runner.readString()));
		action.run(label);
		assertTrue(label, Game.waitFor(() -> action.getState() == Action.DONE));
	}

	static String text() throws Exception {
		String[] lines = (String[]) Game.field(MessageBox.class, "lines");
		return lines == null ? "" : String.join("", lines);
	}

	/** Waits for a message holding the words, then closes it. */
	static void message(final String words) throws Exception {
		boolean shown = Game.waitFor(() -> GameCanvas.currentScene() instanceof MessageBox
				&& ((MessageBox) GameCanvas.currentScene()).delay == 0 && text().contains(words));
		assertTrue(words + " / " + text(), shown);
		Game.press(Game.FIRE);
	}

	/** Waits for a choice, then picks an item. */
	static void choose(int item) throws Exception {
		assertTrue(Game.waitFor(() -> GameCanvas.currentScene() instanceof ListMenu
				&& ((ListMenu) GameCanvas.currentScene()).cooldown == 0));
		for (int i = 0; i < item; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
	}

	/** Walks into the NPC in front once the map has control again. */
	static void touch(int key) throws Exception {
		Game.waitFor(() -> MapScene.walkState == 1);
		WalkTest.walk(key, 1);
	}

	static String team() {
		return Arrays.deepToString(MapScene.routeTable);
	}

	static void waitTeam(final String team) throws Exception {
		assertTrue(team(), Game.waitFor(() -> team().equals(team)));
	}

	static void standsAt(final NpcRouteQueue actor, final int col, final int row) throws Exception {
		assertTrue(actor.title + " at " + actor.getCol() + "," + actor.getRow(), Game.waitFor(() -> actor.getCol() == col
				&& actor.getRow() == row && actor.getX() == col * 16 + 8 && actor.getY() == (row + 1) * 16));
	}

	@Test
	public void a_teamFollowsBoardsTowsAndKeepsToItsGround() throws Exception {
		WalkTest.walk(Game.RIGHT, 9); // to 22,12, then into the garage owner
		message("两辆战车");
		message("机械师");
		message("按1键");
		Game.waitFor(() -> MapScene.walkState == 1);
		assertEquals("[[1, 0], [1, 1]]", team());
		final Hero hunter = MapScene.npcActors[0], mechanic = MapScene.npcActors[1];
		final Tank cat = MapScene.teamActors[0], tiger = MapScene.teamActors[1];
		standsAt(cat, 20, 10); // driven out of the garage over the rough ground
		standsAt(tiger, 21, 10);
		assertEquals("机械师", mechanic.name);

		// the mechanic keeps a step behind
		WalkTest.walk(Game.UP, 2);
		WalkTest.walk(Game.LEFT, 2);
		WalkTest.at(20, 10);
		standsAt(mechanic, 21, 10);
		// each boards the tank he stands on, the hunter's tank leads
		Game.press(KEY_1);
		waitTeam("[[0, 0], [0, 1]]");
		assertSame(cat, MapScene.player);
		assertFalse(hunter.visible || mechanic.visible);
		// rough ground lets tanks in
		WalkTest.walk(Game.UP, 1);
		WalkTest.at(20, 9);
		standsAt(tiger, 20, 10);

		// the tiger is wrecked and the mechanic gets out; driving onto the wreck asks to tow it
		tiger.takeDamage(1 << 20, null);
		script("out");
		waitTeam("[[0, 0], [1, 1]]");
		WalkTest.walk(Game.DOWN, 1);
		choose(0); // 牵引
		waitTeam("[[0, 0], [1, 1], [0, 1]]");
		WalkTest.walk(Game.DOWN, 2);
		standsAt(mechanic, 20, 11);
		standsAt(tiger, 20, 10);
		// the garage cuts it loose, then brings it to its door for 200
		WalkTest.walk(Game.RIGHT, 3);
		choose(1);
		message("放在这儿");
		assertEquals("[[0, 0], [1, 1]]", team());
		assertFalse(tiger.following || tiger.inTeam);
		NpcRouteQueue.money = 300;
		touch(Game.RIGHT);
		choose(0);
		message("一共200元");
		choose(0);
		message("车库门口");
		assertEquals(100, NpcRouteQueue.money);
		standsAt(tiger, 21, 10);

		// the house's floor is for people: the tank stops at the door with the message
		WalkTest.place(6, 9);
		WalkTest.walk(Game.UP, 1);
		message("请断开牵引或下坦克才能通行");
		WalkTest.at(6, 9);
		Game.press(KEY_1);
		waitTeam("[[1, 0], [1, 1]]");
		assertSame(hunter, MapScene.player);
		WalkTest.walk(Game.UP, 1);
		WalkTest.at(6, 8);
	}

	@Test
	public void b_doctorTakesWhatHeAsksAndRestoresTheTeam() throws Exception {
		final Hero hunter = MapScene.npcActors[0], mechanic = MapScene.npcActors[1];
		final Tank cat = MapScene.teamActors[0];
		WalkTest.walk(Game.DOWN, 1); // back onto the cat
		Game.press(KEY_1);
		waitTeam("[[0, 0], [1, 1]]");
		WalkTest.walk(Game.DOWN, 2);
		WalkTest.walk(Game.RIGHT, 1);
		WalkTest.at(7, 11);
		hunter.changeHp(-30);
		cat.changeHealth(-300);
		script("kill");
		assertTrue(mechanic.dead);
		NpcRouteQueue.money = 1000;
		int heal = (hunter.maxHp - hunter.hp) / 3; // the dead mechanic costs nothing to heal
		int repair = (cat.maxHealth - cat.health) / 3;

		touch(Game.RIGHT); // the doctor
		message("医生");
		choose(0);
		message("你们2人，治疗要" + heal + "元。");
		choose(0);
		message("恢复");
		assertEquals(1000 - heal, NpcRouteQueue.money);
		assertEquals(hunter.maxHp, hunter.hp);

		touch(Game.RIGHT);
		message("医生");
		choose(1);
		message("复活一人100元");
		choose(0);
		message("救回来");
		assertEquals(900 - heal, NpcRouteQueue.money);
		assertFalse(mechanic.dead);
		assertEquals(mechanic.maxHp, mechanic.hp);

		touch(Game.RIGHT);
		message("医生");
		choose(2);
		message("修理战车要" + repair + "元。");
		choose(0);
		message("修好");
		assertEquals(900 - heal - repair, NpcRouteQueue.money);
		assertEquals(cat.maxHealth, cat.health);
	}

	/** Anyone on foot keeps the team off tanks-only ground, any tank off foot-only ground. */
	@Test
	public void c_groundIsDecidedByEveryMember() throws Exception {
		assertTrue(MapScene.isWalkable(14, 12));
		assertFalse(MapScene.isWalkable(20, 5)); // the mechanic is on foot
		assertFalse(MapScene.isWalkable(5, 5)); // the hunter is in a tank
		message("请断开牵引或下坦克才能通行");
		MapScene.teamActors[1].reset();
		script("park");
		waitTeam("[[1, 0], [1, 1]]");
		assertTrue(MapScene.isWalkable(5, 5));
		assertFalse(MapScene.isWalkable(20, 5));
		script("up0");
		script("up1");
		waitTeam("[[0, 0], [0, 1]]");
		assertTrue(MapScene.isWalkable(20, 5));
		assertFalse(MapScene.isWalkable(5, 5));
		message("请断开牵引或下坦克才能通行");
	}

	/** Boarding and leaving swap a member in his own slot; a wreck cannot be boarded. */
	@Test
	public void d_membersKeepTheirPlaceInTheTeam() throws Exception {
		final Tank cat = MapScene.teamActors[0], tiger = MapScene.teamActors[1];
		script("down1");
		waitTeam("[[0, 0], [1, 1]]");
		assertFalse(tiger.following || tiger.inTeam);
		assertEquals(-1, tiger.getDriverIndex());
		assertSame(cat, MapScene.player);
		tiger.takeDamage(1 << 20, null);
		script("up1");
		assertEquals("[[0, 0], [1, 1]]", team());
		tiger.reset();
		script("up1");
		waitTeam("[[0, 0], [0, 1]]");
		assertEquals(1, tiger.getDriverIndex());
		assertEquals(1, MapScene.npcActors[1].getTankIndex());
		script("down0");
		waitTeam("[[1, 0], [0, 1]]");
		assertSame(MapScene.npcActors[0], MapScene.player);
		assertFalse(cat.following);
	}

	/** A third of the missing hp of the heroes on foot and in tanks (the dead cost nothing), and of the tanks' damage. */
	@Test
	public void e_costIsAThirdOfWhatIsMissing() throws Exception {
		Hero hunter = MapScene.npcActors[0], mechanic = MapScene.npcActors[1];
		Tank cat = MapScene.teamActors[0], tiger = MapScene.teamActors[1];
		hunter.setHp(hunter.maxHp - 30);
		mechanic.setHp(mechanic.maxHp - 61); // drives the tiger
		tiger.health = tiger.maxHealth - 90;
		cat.health = cat.maxHealth - 300; // parked, not in the team
		calls.clear();
		script("costs");
		assertEquals("[30, 30]", calls.toString());
		hunter.die();
		calls.clear();
		script("costs");
		assertEquals("[20, 30]", calls.toString());
	}

	/** A tank the garage adds where the hunter stands is boarded there. */
	@Test
	public void f_addedTankStandsWhereItIsPut() throws Exception {
		MapScene.npcActors[0].revive();
		script("tank");
		waitTeam("[[0, 2], [0, 1]]");
		assertSame(MapScene.teamActors[2], MapScene.player);
		standsAt(MapScene.teamActors[2], 10, 12);
	}

	/** Tanks and heroes that leave take their rows with them; later indices move down. */
	@Test
	public void g_leaversTakeTheirRows() throws Exception {
		final Tank tiger = MapScene.teamActors[1], added = MapScene.teamActors[2];
		final Hero hunter = MapScene.npcActors[0];
		script("sell"); // the parked cat, tank 0
		assertEquals("[[0, 1], [0, 0]]", team());
		assertEquals(1, hunter.getTankIndex());
		assertEquals(0, MapScene.npcActors[1].getTankIndex());
		script("join"); // the mechanic gets out, a third hero boards the tiger
		waitTeam("[[0, 1], [1, 1], [0, 0]]");
		script("leave"); // the mechanic, hero 1
		assertEquals("[[0, 1], [0, 0]]", team());
		assertEquals(1, tiger.getDriverIndex());
		assertEquals(0, added.getDriverIndex());
		script("leave"); // the third hero, in the tiger: it stays as a towed tank
		assertEquals("[[0, 1], [0, 0]]", team());
		assertEquals(-1, tiger.getDriverIndex());
	}

	/** An actor script that adds itself twice is listed once. */
	@Test
	public void h_actorIsListedOnce() throws Exception {
		int listed = LabelBoxStore.actors.size();
		final Action action = Resources.createAction("/t/team.s", new Actor());
		action.run("actor");
		assertTrue(Game.waitFor(() -> action.getState() == Action.DONE));
		assertEquals(listed + 1, LabelBoxStore.actors.size());
	}
}
