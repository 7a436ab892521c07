package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import basic.BeginMidlet;

/** The town's shop keeper (src/data/rc/town/town/shop.s), with the money and the pistol of the town's chest. */
public class ShopTest {

	@BeforeClass
	public static void onMap() throws Exception {
		Game.newGame(true);
		Game.onMap();
		MapEventsTest.touch(5, 7, Game.UP);
		MapEventsTest.closeMessages();
		assertEquals(100, NpcRouteQueue.money);
	}

	/** Talks to the keeper and takes a line of his list: 1 equipment, 3 the sale. */
	static void shop(int choice) throws Exception {
		MapEventsTest.touch(19, 14, Game.RIGHT);
		MapEventsTest.closeMessages();
		MapEventsTest.choose(choice);
		assertTrue(Game.onTop(GameMenu.class));
	}

	static Object message() throws Exception {
		return Game.field(BeginMidlet.mainScreen, "message");
	}

	@Test
	public void buysTwoRefusesOneWhenShortAndSellsOne() throws Exception {
		shop(1);
		RecordBase[] goods = (RecordBase[]) Game.field(BeginMidlet.mainScreen, "goods");
		assertEquals("小刀 手枪 布衣 皮甲", goods[0].nameText + " " + goods[1].nameText + " " + goods[2].nameText + " " + goods[3].nameText);
		// the price is the table's column 18 scaled by BuyConfig.rewardPercent (30): 200 -> 60, 180 -> 54
		assertEquals(60, goods[1].width);
		assertEquals(54, goods[3].width);
		Game.press(Game.DOWN, Game.FIRE);
		assertEquals(40, NpcRouteQueue.money);
		assertEquals(2, MenuTest.bagCount(2, 1));
		Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
		assertEquals("金钱不足", message());
		assertEquals(40, NpcRouteQueue.money);
		assertEquals(0, MenuTest.bagCount(5, 1));
		Game.press(Game.UP, Game.FIRE);
		assertEquals(28, NpcRouteQueue.money);
		assertEquals(1, MenuTest.bagCount(4, 1));
		Game.press(Game.SOFT_RIGHT);
		assertTrue(Game.onTop(MapScene.class));

		shop(3);
		Game.press(Game.FIRE);
		assertEquals(28 + 30, NpcRouteQueue.money);
		assertEquals(1, MenuTest.bagCount(2, 1));
		assertEquals(1, MenuTest.bagCount(4, 1));
		Game.press(Game.SOFT_RIGHT);
		assertTrue(Game.onTop(MapScene.class));
	}

	@Test
	public void fullBagRefusesAPurchase() throws Exception {
		int total = NpcRouteQueue.itemTotal;
		NpcRouteQueue.itemTotal = 45;
		int money = NpcRouteQueue.money;
		shop(1);
		Game.press(Game.FIRE);
		assertEquals("背包已满", message());
		assertEquals(money, NpcRouteQueue.money);
		Game.press(Game.SOFT_RIGHT);
		assertTrue(Game.onTop(MapScene.class));
		NpcRouteQueue.itemTotal = total;
	}

	/** A script takes goods from the stack of their kind and index that holds the amount, nothing when it holds less. */
	@Test
	public void scriptTakesGoodsOnlyWhenTheBagHoldsThem() throws Exception {
		int total = NpcRouteQueue.itemTotal, pistols = MenuTest.bagCount(2, 1);
		MenuTest.script("goods"); // two first-aid kits (item 1) and a pistol (equipment 2)
		MenuTest.script("grenade"); // item 2
		TeamTest.script("grenades"); // counted apart from the pistols, equipment 2
		assertEquals("[1]", TeamTest.calls.toString());
		MenuTest.script("take1");
		assertEquals(1, MenuTest.bagCount(1, 0));
		MenuTest.script("take3");
		assertEquals(1, MenuTest.bagCount(1, 0));
		assertEquals(total + 2, NpcRouteQueue.itemTotal);
		MenuTest.script("takePistol");
		assertEquals(pistols, MenuTest.bagCount(2, 1));
		assertEquals(1, MenuTest.bagCount(2, 0));
		MenuTest.script("take1");
		MenuTest.script("takeGrenade");
		assertEquals(total, NpcRouteQueue.itemTotal);
	}
}
