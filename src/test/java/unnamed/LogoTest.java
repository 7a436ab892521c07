/*
 * Starts the emulator and follows the splash scene through phases 2 and 3 to the music prompt. The
 * test answers the prompt with the right soft key, then checks that the title menu comes up with
 * music on and the title tune queued.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LogoTest {

	@Test
	public void logoThenMusicPromptThenTitleWithMusicOn() throws Exception {
		Game.start();
		assertTrue(Game.onTop(SplashScene.class));
		assertTrue(Game.waitFor(() -> ((Integer) Game.field(SplashScene.class, "phase")).intValue() == 2));
		assertEquals("/ui/logo.sprite", SplashScene.scene.key);
		assertTrue(Game.waitFor(() -> ((Integer) Game.field(SplashScene.class, "phase")).intValue() == 3));
		Game.waitFor(() -> ((Integer) Game.field(SplashScene.class, "delayFrames")).intValue() < 0);
		// The right soft key answers the prompt here; Game.newGame answers with the left one.
		Game.press(Game.SOFT_RIGHT);
		assertTrue(Game.onTop(MenuScreen.class));
		assertTrue(GameCanvas.musicOn);
		assertEquals("/music/title.mid", GameCanvas.pendingMusic);
	}
}
