/*
 * Runs the app's pause and resume on the map, then a game-over script that leads back to the title
 * and into a fresh game. The tests share one game started once and run in name order, so the
 * second test begins where the first left the hero.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import basic.BeginMidlet;

/** Hiding and showing the app, and game over back to the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

	@BeforeClass
	public static void onMap() throws Exception {
		Game.newGame(true);
		Game.onMap();
	}

	@Test
	public void a_hiddenGamePausesAndResumesFromTheDialogEachTime() throws Exception {
		// Two rounds of pause and resume, each followed by one step down from row 12: the hero
		// must reach 13, then 14, which shows the map takes keys again.
		for (int row = 13; row <= 14; row++) {
			MIDletBridge.getMIDletAccess().pauseApp(); // what the host does when its window is iconified
			assertTrue(BeginMidlet.paused);
			long frames = GameCanvas.frameCount;
			Thread.sleep(300);
			// No frame was counted during the sleep, so drawing stopped while paused.
			assertEquals(frames, GameCanvas.frameCount);
			MIDletBridge.getMIDletAccess().startApp(); // and when it is restored
			ListMenu dialog = BeginMidlet.getInstance().secondSpeechBox;
			assertEquals("继续游戏", ((MenuItem) ((java.util.Vector) Game.field(ListMenu.class, "items")).elementAt(0)).text);
			Game.waitFor(() -> dialog.cooldown == 0);
			Game.press(Game.FIRE);
			assertTrue(Game.waitFor(() -> BeginMidlet.getInstance().secondSpeechBox == null));
			WalkTest.walk(Game.DOWN, 1);
			assertEquals(row, MapScene.player.getRow());
		}
	}

	@Test
	public void b_gameOverReturnsToTheTitleAndANewGameStartsAgain() throws Exception {
		Resources.createAction("/t/over.s", BeginMidlet.getInstance()).run("main");
		assertTrue(Game.onTop(MenuScreen.class));
		// Game over leaves no player.
		assertEquals(null, MapScene.player);
		MenuScreen menu = (MenuScreen) GameCanvas.currentScene();
		Game.waitFor(() -> Boolean.TRUE.equals(Game.field(menu, "loaded")) && ((Integer) Game.field(menu, "blinkCounter")).intValue() > 5);
		Game.press(Game.FIRE, Game.FIRE, Game.FIRE);
		Game.onMap();
		assertEquals(14, MapScene.player.getCol());
	}
}
