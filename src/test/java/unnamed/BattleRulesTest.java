package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The battle's rules on the built tables (NPC, NPCSkill, chushi, rzhb, rdaoju), on a BattleScreen that no game runs. */
public class BattleRulesTest {
	final BattleScreen battle = new BattleScreen();
	Hero leader;
	Hero second;

	/** From now on every roll MathUtil makes is this value, taken modulo the roll's range. */
	static void rolls(final int value) throws Exception {
		random(new Random() {
			public int nextInt() {
				return value;
			}
		});
	}

	/** The source of MathUtil's rolls from now on. */
	static void random(Random source) throws Exception {
		Field random = MathUtil.class.getDeclaredField("random");
		random.setAccessible(true);
		random.set(null, source);
	}

	static Hero hero(int code) {
		Hero hero = new Hero(code);
		hero.setCode(code);
		hero.initFromData();
		return hero;
	}

	void set(String name, Object value) throws Exception {
		Field field = BattleScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(battle, value);
	}

	Object call(String name) throws Exception {
		Method method = BattleScreen.class.getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(battle);
	}

	/** The two heroes of chushi.db against the given enemies of NPC.db. */
	Enemy[] fight(int... ids) throws Exception {
		leader = hero(100);
		second = hero(101);
		Enemy[] enemies = new Enemy[ids.length];
		for (int i = 0; i < ids.length; i++) {
			enemies[i] = new Enemy(ids[i]);
		}
		set("heroes", new Hero[] { leader, second });
		set("tanks", new Tank[0]);
		set("turnOrder", new int[][] { { 1, 0 }, { 1, 1 } });
		set("enemies", enemies);
		return enemies;
	}

	@BeforeClass
	public static void device() {
		Game.start(); // the MIDP device the screen's fonts come from
	}

	@Before
	public void tables() throws Exception {
		Enemy.initTable();
		rolls(50);
	}

	@Test
	public void damageIsAttackLessDefenseAndRollsDecideHitAndCritical() throws Exception {
		Enemy dog = fight(1)[0];
		assertEquals(26, leader.attack); // 18 and the knife's 8
		assertTrue(leader.attackFoe(dog)); // 86% to hit (hit rate 91 less evasion 5); a roll of 51 hits
		assertEquals(-22, dog.lastDamage); // 26 less defense 4
		assertEquals(38, dog.hp);
		assertFalse(dog.isCritical);
		dog.lastDamage = 0;
		rolls(90); // 91 is over 86: a miss leaves no damage, which the battle draws as miss.png
		assertFalse(leader.attackFoe(dog));
		assertEquals(0, dog.lastDamage);
		assertEquals(38, dog.hp);
		rolls(4); // within the hero's crit chance of 10: double damage, drawn with the critical digits
		assertTrue(leader.attackFoe(dog));
		assertTrue(dog.isCritical);
		assertEquals(-48, dog.lastDamage);
		assertTrue(dog.dead);
		rolls(50);
		Enemy cannon = new Enemy(4);
		cannon.attack(10, 0, false); // defense 20 takes the whole blow: 1 to 9 still get through
		assertEquals(-6, cannon.lastDamage);
		dog.currentSkill = -1;
		assertTrue(second.takeDamage(dog.getAttackValue(), dog)); // 22 against the mechanic's defense 15
		assertEquals(105 - 7, second.hp);
		assertEquals(-7, second.lastChange);
	}

	@Test
	public void leatherArmourRaisesTheDefenseOverTheStartingClothesAsTheNotesSay() throws Exception {
		leader = hero(100);
		assertEquals(8 + 5, leader.defense); // chushi's 8 and the 布衣's 5 (rzhb column 12)
		Equipment leather = new Equipment(5);
		leather.kind = 1;
		leather.loadRecord();
		leader.setArmor(leather, false);
		assertEquals(8 + 10, leader.defense);
	}

	@Test
	public void aTankOfAnyKindStartsAndAHitUnderHalfTheDefenceHealsNoOne() throws Exception {
		new Tank(124).initFromData(); // no starting equipment in the tables for this kind
		leader = hero(100);
		Tank cat = new Tank(120);
		cat.initFromData();
		assertEquals(300, cat.maxHealth); // the chassis, chzhb id 10
		assertEquals(20 + 10, cat.totalWeight); // the two guns' column 12, which taking them off subtracts
		cat.health = 200;
		assertTrue(cat.takeUnitHit(10, leader)); // 10 against half the chassis' armour of 30
		assertEquals(200, cat.health);
		leader.hp = 50;
		assertTrue(leader.takeUnitHit(5, hero(101))); // 5 against half the hero's defence of 13
		assertEquals(50, leader.hp);
	}

	@Test
	public void aHeroTwiceAsFastAsTheEnemyActsTwiceForEachOfItsTurns() throws Exception {
		fight(1);
		set("heroes", new Hero[] { leader });
		set("turnOrder", new int[][] { { 1, 0 } });
		for (String gauge : new String[] { "teamTicks", "teamGauges", "enemyTicks", "enemyGauges" }) {
			set(gauge, new int[1]);
		}
		assertEquals(16, leader.speed); // against the dog's agility 8
		StringBuffer turns = new StringBuffer();
		battle.phase = 1;
		for (int tick = 0; tick < 40 && turns.length() < 6; tick++) {
			battle.update();
			if (battle.phase != 1) {
				turns.append(battle.phase == 3 ? 'H' : 'E');
				call("endAction");
			}
		}
		assertEquals("HHEHHE", turns.toString());
	}

	@Test
	public void skillsAndItemsHitTheTargetsTheirTablesName() throws Exception {
		Enemy[] enemies = fight(2, 1);
		enemies[0].currentSkill = 0; // the bee's 毒针雨: the whole team, 80% of attack 16; 12 under defenses 13 and 15: 1 to 9 get through
		call("updateEnemyAttack");
		assertEquals(125 - 6, leader.hp);
		assertEquals(105 - 6, second.hp);
		set("activeIndex", 1);
		set("actionTarget", 1);
		enemies[1].currentSkill = 0; // the dog's 撕咬: one member, 150% of attack 22, less defense 15
		call("updateEnemyAttack");
		assertEquals(125 - 6, leader.hp);
		assertEquals(105 - 6 - 18, second.hp);

		enemies = fight(3, 1);
		enemies[1].hp = 10;
		enemies[0].currentSkill = 1; // the bandit's 急救 heals the weakest enemy by 20% of its hp
		set("activeIndex", 0);
		call("targetWeakestEnemy");
		call("updateEnemyMove");
		assertEquals(10 + 12, enemies[1].hp);
		assertEquals(90, enemies[0].hp);

		NpcRouteQueue.clearCaches();
		Item grenade = new Item(2);
		grenade.updateByType();
		NpcRouteQueue.putInBag(grenade);
		NpcRouteQueue.putInBag(grenade);
		set("entries", new Item[] { grenade });
		set("entryIds", new int[] { 0 });
		set("targetMode", grenade.targetScope);
		call("applyItemToEnemies"); // 手雷: power 40 on every enemy, whatever its defense
		assertEquals(90 - 40, enemies[0].hp);
		assertEquals(0, enemies[1].hp);
		assertTrue(enemies[1].dead);
		assertEquals(1, NpcRouteQueue.itemCounts[0]); // one grenade left in the heroes' bag
	}

	@Test
	public void aWinPaysGoldAndExperienceThatRaisesEquipmentALevel() throws Exception {
		fight(1, 1);
		set("turnOrder", new int[][] { { 1, 0 } });
		NpcRouteQueue.money = 0;
		Equipment knife = leader.getItems()[0];
		assertEquals(100, knife.height); // experience the knife needs for level 1 (rzhb column 19)
		call("grantRewards");
		assertEquals(30, NpcRouteQueue.money); // 15 gold a dog
		assertEquals(60, knife.experience); // 30 experience a dog
		assertEquals(Arrays.asList("金钱: 30", "经验: 60"), Arrays.asList((String[]) Game.field(battle, "messages")).subList(0, 2));
		call("grantRewards");
		Equipment raised = leader.getItems()[0];
		assertNotSame(knife, raised);
		assertEquals(1, raised.level);
		assertEquals(0, raised.experience);
		assertEquals(26 + 2, leader.attack); // a level adds rzhb column 5
		assertEquals(126, leader.maxHp); // the armour went up too: column 10
		assertTrue(Arrays.asList((String[]) Game.field(battle, "messages")).contains("小刀升级"));
	}
}
