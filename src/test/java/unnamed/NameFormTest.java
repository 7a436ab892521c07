/*
 * Drives the name form of a new game: an empty name is submitted and refused, then a typed name
 * becomes the hero's name on the map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import basic.BeginMidlet;

public class NameFormTest {

	@Test
	public void typedNameIsUsedAndAnEmptyOneRefused() throws Exception {
		Game.newGame(false);
		assertTrue(Game.waitFor(() -> BeginMidlet.nameInputBox != null && NameForm.active));
		NameForm form = BeginMidlet.nameInputBox;
		form.nameField.setString("");
		form.commandAction(form.okCommand, form);
		// No player exists yet, so the empty name started nothing.
		assertNull(MapScene.player);
		assertTrue(NameForm.active);
		form.nameField.setString("阿强");
		form.commandAction(form.okCommand, form);
		Game.onMap();
		assertEquals("阿强", MapScene.player.name);
	}
}
