package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Walking on the first map (src/data/maps/town.txt); the hero starts at 14,12. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WalkTest {

	@BeforeClass
	public static void onMap() throws Exception {
		Game.newGame(true);
		Game.onMap();
	}

	static void place(int col, int row) throws Exception {
		Game.waitFor(() -> MapScene.walkState == 1);
		MapScene.placeActor(null, col, row);
	}

	/** Holds the key for one step at a time; a blocked step leaves the hero where he was. */
	static void walk(int key, int steps) throws Exception {
		for (int i = 0; i < steps; i++) {
			final int x = MapScene.player.getX();
			final int y = MapScene.player.getY();
			GameCanvas.instance.keyPressed(key);
			for (int wait = 0; wait < 60 && x == MapScene.player.getX() && y == MapScene.player.getY(); wait++) {
				Thread.sleep(10);
			}
			GameCanvas.instance.keyReleased(key);
			Game.waitFor(() -> MapScene.player.getX() == MapScene.player.getCol() * 16 + 8
					&& MapScene.player.getY() == (MapScene.player.getRow() + 1) * 16);
		}
	}

	static void at(int col, int row) {
		assertEquals(col + "," + row, MapScene.player.getCol() + "," + MapScene.player.getRow());
	}

	@Test
	public void a_arrowsWalkTheHeroAndTheCameraFollows() throws Exception {
		int scrollY = MapScene.map.getScrollY();
		walk(Game.DOWN, 3);
		walk(Game.LEFT, 1);
		at(13, 15);
		assertTrue(MapScene.map.getScrollY() > scrollY);
	}

	@Test
	public void b_wallsObjectsAndTankGroundBlockTheHero() throws Exception {
		place(14, 12);
		walk(Game.RIGHT, 3);
		walk(Game.UP, 6);
		at(17, 6);
		walk(Game.RIGHT, 1); // rough ground: tanks only
		at(17, 6);
		place(16, 15);
		walk(Game.DOWN, 1); // the guard, an object of the map
		at(16, 15);
		place(10, 6);
		walk(Game.LEFT, 1); // the house's wall
		at(10, 6);
	}

	@Test
	public void c_terrainClassesDecideWhoWalks() throws Exception {
		assertTrue(MapScene.isWalkable(14, 12));
		assertFalse(MapScene.isWalkable(0, 0)); // wall
		assertTrue(MapScene.isWalkable(5, 5)); // house floor, on foot only
		assertFalse(MapScene.isWalkable(20, 5)); // rough ground, tanks only
		assertFalse(MapScene.isWalkable(5, 16)); // water
		assertFalse(MapScene.isWalkable(13, 3)); // tree on the upper layer
	}
}
