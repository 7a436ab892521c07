/*
 * Loads built resources straight from their classes and checks how each format reads: sprite
 * frames and their timing, tileset terrain rules and water animation, layer cell values, map
 * painting through a callback, database rows, and archive entries. Only the tests that need images
 * start the emulator first.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Sprites, tilesets, layers, maps, tables and archives as the built data holds them. */
public class MapDataTest {

	@Test
	public void spriteFramesArePosesOrAnimation() throws Exception {
		ActionTarget hero = new ActionTarget(0, 0);
		hero.load("/role/hero.sprite", null);
		assertEquals(8, hero.getFrameCount()); // poses: 0-3 standing, 4-7 walking
		hero.setFrameIndex(5);
		hero.advance();
		hero.update();
		assertEquals(5, hero.getCurrentFrame()); // delay 0: only the code changes the pose
		hero.setFrame(99);
		// An index past the end is held at the last of the eight frames, which is 7.
		assertEquals(7, hero.getFrame());
		ActionTarget logo = new ActionTarget(0, 0);
		logo.load("/ui/logo.sprite", null);
		for (int i = 0; i < 4; i++) {
			logo.update();
		}
		assertEquals(1, logo.getFrame()); // delay 4: one frame every four updates
		logo.setPlaying(false);
		for (int i = 0; i < 4; i++) {
			logo.update();
		}
		// With playing off, four more updates leave the frame at 1.
		assertEquals(1, logo.getFrame());
		// The copy gets its own frame state: setting it to 0 leaves the logo on 1. The width of 64
		// carries over.
		ActionTarget copy = new ActionTarget(logo);
		copy.setFrame(0);
		assertEquals(1, logo.getFrame());
		assertEquals(64, copy.getWidth());
	}

	@Test
	public void tilesetHoldsTheTerrainRulesAndAnimatesWater() {
		Game.start(); // images need the emulator's device
		Tileset town = Tileset.load("/tilesets/town.ts");
		assertTrue(town.getTile(0).isPassable());
		assertFalse(town.getTile(1).isPassable());
		assertEquals(1, town.getTile(2).getTerrain());
		assertEquals(2, town.getTile(3).getTerrain());
		assertFalse(town.getTile(6).isPassable());
		assertEquals(1, town.getTile(6).getPriority());
		Tile water = town.getTile(4);
		// init puts the water tile on cell 4, and after six updates it shows cell 5.
		town.init();
		assertEquals(4, water.getCell());
		for (int i = 0; i < 6; i++) {
			town.update();
		}
		assertEquals(5, water.getCell());
	}

	@Test
	public void layerCellsNameTilesetTileAndFlags() {
		TileLayer ground = TileLayer.load("/town/0.lay");
		assertEquals(30, ground.getColumns());
		// One int cell value carries the tileset id, the tile index and the flags, and the getters
		// take them back out: cell 0,0 is tile 2 of tileset 1 with no flags.
		int wall = ground.getValue(0, 0);
		assertEquals(1, ground.getTilesetId(wall));
		assertEquals(2, ground.getTileIndex(wall));
		assertEquals(0, ground.getFlags(wall));
		assertEquals(1, ground.getTileIndex(ground.getValue(14, 12)));
		TileLayer upper = TileLayer.load("/town/1.lay");
		assertEquals(7, upper.getTileIndex(upper.getValue(13, 3)));
		assertEquals(0, upper.getTilesetId(upper.getValue(14, 12)));
	}

	@Test
	public void mapPaintsItsActorsOnceAndGivesTheClipBack() {
		Game.start();
		final int[] actorPasses = new int[1];
		// The first callback counts the calls whose layer, priority and next are all -1, the
		// actors' pass. The second callback returns true for every call.
		TileMap town = Resources.createTileMap("/town/town.ini", (g, layer, priority, next, map) -> {
			if (layer == -1 && priority == -1 && next == -1) {
				actorPasses[0]++;
			}
		}, (x, y, width, height, text, value) -> true);
		town.setViewSize(160, 160);
		Graphics graphics = Image.createImage(240, 320).getGraphics();
		// The clip is set before paint, and the assertions require paint to leave it at exactly
		// 10, 20, 200, 250.
		graphics.setClip(10, 20, 200, 250);
		town.paint(graphics);
		assertEquals(1, actorPasses[0]);
		assertEquals(10, graphics.getClipX());
		assertEquals(20, graphics.getClipY());
		assertEquals(200, graphics.getClipWidth());
		assertEquals(250, graphics.getClipHeight());
	}

	@Test
	public void tableKeysFindTheRowsGetRowShows() throws Exception {
		Database keys = Database.open("/data/keys.db"); // src/test/data/db/keys.txt: a byte key column
		assertEquals("200", keys.getRow(1)[0]);
		// findRow finds a row by its key text "200", and column 1 of that row holds high.
		assertEquals("high", keys.findRow("200")[1]);
	}

	@Test
	public void archiveEntriesComeWholeFromAStreamThatGivesOneByteACall() throws Exception {
		// The reference bytes come from a separately opened archive read through its own unwrapped
		// stream.
		byte[] team = ResourceArchive.open("/t.rc").readEntry("/t/team.s");
		ResourceArchive archive = ResourceArchive.open("/t.rc");
		// Each read and skip moves at most one byte, so readEntry matches the reference only if it
		// loops until the whole skip and the whole entry are done.
		archive.stream = new FilterInputStream(archive.stream) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 1));
			}

			public long skip(long n) throws IOException {
				return super.skip(Math.min(n, 1));
			}
		};
		assertArrayEquals(team, archive.readEntry("/t/team.s"));
	}
}
