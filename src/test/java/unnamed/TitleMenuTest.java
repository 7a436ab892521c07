/*
 * Walks the title menu: its seven items cycle both ways, about and help open a scrolling viewer,
 * more games shows its page, and exit asks before ending the app. The menu is fetched once and the
 * tests run in name order, reading its private page, menuIndex and text fields; page 0 is where
 * each closed page returns.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import basic.BeginMidlet;

/** The items of the title menu that /mainMenu.s builds; the last test leaves the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
	static MenuScreen menu;

	@BeforeClass
	public static void toTitle() throws Exception {
		menu = Game.toTitleMenu(Game.SOFT_LEFT);
	}

	static int state() throws Exception {
		return ((Byte) Game.field(menu, "page")).intValue();
	}

	/**
	 * Presses RIGHT at most seven times, one full cycle, until the index matches, so any item is
	 * reached from any start; then FIRE opens it.
	 */
	static void select(int index) throws Exception {
		for (int i = 0; i < 7 && ((Integer) Game.field(menu, "menuIndex")).intValue() != index; i++) {
			Game.press(Game.RIGHT);
		}
		assertEquals("state " + state(), index, Game.field(menu, "menuIndex"));
		Game.press(Game.FIRE);
	}

	@Test
	public void a_itemsCycleBothWays() throws Exception {
		assertFalse(GameCanvas.musicOn);
		assertEquals(0, state());
		String[] items = (String[]) Game.field(menu, "menuItems");
		assertEquals(7, items.length);
		// LEFT from item 0 wraps to 6, and two RIGHTs from 6 wrap through 0 to 1.
		Game.press(Game.LEFT);
		assertEquals(6, Game.field(menu, "menuIndex"));
		Game.press(Game.RIGHT, Game.RIGHT);
		assertEquals(1, Game.field(menu, "menuIndex"));
	}

	@Test
	public void b_aboutAndHelpOpenTheScrollingViewer() throws Exception {
		select(3);
		assertTrue(Game.waitFor(() -> state() == 3));
		String about = (String) Game.field(menu, "synopsis");
		Game.press(Game.DOWN);
		assertEquals((short) 1, Game.field(menu, "scrollOffset"));
		Game.press(Game.SOFT_RIGHT);
		assertEquals(0, state());
		select(4);
		// Help uses page 3 as well, so only its different synopsis text tells it apart from about.
		assertTrue(Game.waitFor(() -> state() == 3 && !about.equals(Game.field(menu, "synopsis"))));
		Game.press(Game.SOFT_RIGHT);
	}

	@Test
	public void c_moreGamesShowsItsPage() throws Exception {
		select(5);
		assertTrue(Game.waitFor(() -> state() == 4));
		Game.press(Game.SOFT_RIGHT);
		assertEquals(0, state());
	}

	@Test
	public void d_exitAsksThenEndsTheMidlet() throws Exception {
		select(6);
		assertEquals(5, state());
		Game.press(Game.SOFT_LEFT);
		assertEquals(0, state());
		select(6);
		Game.press(Game.SOFT_RIGHT);
		assertTrue(BeginMidlet.exitRequested);
	}
}
