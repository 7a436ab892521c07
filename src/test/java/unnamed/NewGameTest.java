/*
 * Starts a new game with the default name and checks the first map, the hero as both first NPC
 * actor and player, and his starting cell.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

	@Test
	public void defaultNameStartsOnTheFirstMapWithTheHero() throws Exception {
		Game.newGame(true);
		Game.onMap();
		assertEquals("town", MapScene.map.name);
		assertEquals("汤姆", MapScene.npcActors[0].name);
		assertEquals(MapScene.npcActors[0], MapScene.player);
		assertEquals(14, MapScene.player.getCol());
		assertEquals(12, MapScene.player.getRow());
	}
}
