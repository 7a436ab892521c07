/*
 * Runs the walking map screen: it holds the tile map, the map's npcs and boxes, and a party made
 * of heroes (npcActors) and tanks (teamActors), and it drives input, movement, camera and drawing
 * for them. Each frame processInput either reads keys (walkState 1) or steps the player toward its
 * tile target (walkState 2), and update moves followers, the camera and parked tanks. routeTable
 * lists the party in follow order, and the actor in row 0 normally becomes player. Scripts reach
 * the scene by name through onEvent, and most state is static, so any code that touches these
 * fields affects the one shared scene.
 */
package unnamed;

import basic.BeginMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapScene extends LoadingScreen implements Scorer, Layout,
		EventCallback, ImageBank {
	/**
	 * Current tile map. initMap replaces it, clearAll sets it to null, and most methods
	 * dereference it without a check, so they must only run while a map is loaded.
	 */
	public static TileMap map;
	/**
	 * Set by the constructor so static code can reach the scene, for example appendActor calling
	 * instance.addTeamRow.
	 */
	public static MapScene instance;
	/**
	 * Camera speeds are in thousandths of a pixel per frame; scrollToward moves at most
	 * cameraSpeed / 1000 pixels per axis per frame, so 8000 gives 8 px.
	 */
	public static int cameraSpeedX = 8000;
	public static int cameraSpeedY = 8000;
	/**
	 * Flat list of every drawable actor, rebuilt by rebuildActorList from npcs, boxes, heroes and
	 * tanks and sorted by y on each paint. Any change to those sources needs a rebuild to show up
	 * here.
	 */
	public static Actor2[] actors;
	/**
	 * Actor moved by keys and updatePlayerMove. linkTeamRoutes sets it to the row 0 actor, and
	 * leaveTank and boardTank swap it between hero 0 and the tank it drives.
	 */
	public static NpcRouteQueue player;
	private static Vector npcs = new Vector();
	private static Vector boxes = new Vector();
	/**
	 * Read only by paintItemScreens; while null nothing is drawn from it.
	 */
	public static Vector itemScreens;
	public static Vector sprites = new Vector();
	/**
	 * Tanks, addressed by index from routeTable rows of type 0, from Hero tank indices and from
	 * findEmptyTankAt. Adding or removing one reallocates the array, so saved references to the
	 * old array go stale.
	 */
	public static Tank[] teamActors;
	public static Hero[] npcActors;
	/**
	 * Sizes used by reset to allocate the hero and tank arrays, raised by appendActor and
	 * appendTkActor and lowered by removeHero and removeTank.
	 */
	public static int npcActorCount = 0;
	public static int teamActorCount = 0;
	// each entry: {0 = tank / 1 = hero, index into that array}
	public static int[][] routeTable;
	/**
	 * 1 means waiting for keys, 2 means the player is stepping toward its target, and any other
	 * value makes processInput do nothing.
	 */
	public static int walkState;
	/**
	 * Camera mode read by updateView: 0 leaves the camera still, 1 follows routeTable row
	 * viewIndex, 2 follows focusNpc, 3 pans through the path buffer.
	 */
	private static int viewMode;
	private static NormalNpc focusNpc;
	/**
	 * When true, updateView drops focusNpc once the camera has reached it.
	 */
	private boolean focusOnce;
	/**
	 * Script action kept unfinished until the camera arrives. updateView then marks it finished
	 * and clears this field.
	 */
	public static Action viewWaiter;
	public static int viewIndex = 0;
	/**
	 * Tile script currently running. triggerTileScript stops it before starting another, so at
	 * most one runs from here at a time; touchScript plays the same role for box scripts.
	 */
	private static Action mapScript;
	private static Action touchScript;
	private static int touchIndex;
	/**
	 * Walk state and view mode saved by saveState while a script or touch runs, and put back by
	 * restoreState.
	 */
	private static int savedWalkState;
	private static int savedViewMode;
	private static Image boxImage;
	/**
	 * Id of the box whose touch script started last, returned to scripts by getBoxId.
	 */
	private static int boxId;
	public static Vector mapImages = new Vector();
	/**
	 * handleKeys runs from processInput only while this is true; the setControl event sets it.
	 */
	private static boolean controlEnabled;
	/**
	 * paintLooks draws npc look sprites only while this is true, and clears it once no npc has one
	 * left.
	 */
	public static boolean showLook;
	private static Vector scriptTiles = new Vector();
	private static SpawnController spawnController;
	/**
	 * Blocked moves call touchAhead only while this is 2. Nothing in this class assigns it after
	 * its declaration.
	 */
	private static int moveMode = 2;
	/**
	 * Ring of 20 camera targets in tile units for viewMode 3. pathWrite and pathRead only grow and
	 * are taken modulo the length, so entries come out in the order they were written; updateView
	 * sets both back to 0 when the ring is empty.
	 */
	private int[][] pathBuffer;
	private int pathRead;
	private int pathWrite;
	/**
	 * Player and follower speed in thousandths of a pixel per frame: 4000 moves 4 px per frame, so
	 * one 16 px tile takes 4 frames.
	 */
	public static int playerSpeedX = 4000;
	public static int playerSpeedY = 4000;
	/**
	 * Party row type and index of the dead tank found under the player, added to the party if the
	 * tow prompt is answered with choice 0.
	 */
	private int towType;
	private int towIndex;
	/**
	 * Names of maps with random battles, taken from column 1 of the enemy layout database;
	 * checkFightTrigger compares map.name with each.
	 */
	private String[] encounterMaps;
	/**
	 * While true, processInput does nothing; onMenuSelected clears it once the tow prompt has been
	 * answered.
	 */
	private boolean speechPending;
	public static String mapName;
	/**
	 * Frames left to show the map name banner. paint draws it and counts this down by one each
	 * call.
	 */
	public int messageTicks = 0;
	public String mapNameText;
	/**
	 * Steps completed since the last map load or random battle. Both initMap and a triggered
	 * battle reset it to 0.
	 */
	private static int stepCounter = 0;
	/**
	 * tickArmed and tickMark let checkFightTrigger test only on a call where stepCounter differs
	 * from the count it recorded.
	 */
	private boolean tickArmed = true;
	private int tickMark;
	/**
	 * Toggled by one key in handleKeys; the new value picks which row type has its routes
	 * refreshed.
	 */
	private boolean onFoot = true;
	private boolean speechQueued = false;
	/**
	 * Paint calls waited since the tow prompt was queued, counted by showTowChoice.
	 */
	private byte speechFrames = 0;
	public static boolean touchEnemyEnabled = true;
	public static boolean shieldEnabled = true;
	/**
	 * Set true after a plain step and false after touching a box or npc. checkFightTrigger needs
	 * it true, so touching something does not lead straight into a battle.
	 */
	public static boolean stepPending = true;
	/**
	 * Step threshold for a random battle. It starts at 99, so until the first redraw only the
	 * 36-step cap can start one.
	 */
	int encounterSteps = 99;
	public static boolean sceneFlag = false;
	/**
	 * When set, update runs linkTeamPos and then linkTeamRoutes once, then clears it.
	 */
	public static boolean relinkPending = false;
	/**
	 * When true, update skips updateFollowers, so party members stay where they are.
	 */
	public boolean stopOnTeamFlag = false;
	public static boolean teamFlag = false;
	// map names, indexed by getMapID
	String[] mapNamesById = { "dawu", "dawu2", "mingduo", "kalande", "andawu",
			"najidawu", "mingduodw", "kalandw", "najiacun", "shmcun", "shmxw" };

	/**
	 * Sets the shared instance, then opens the enemy layout database once and shares it through
	 * BattleScreen.battleLayoutDb. A failed open only prints its stack trace.
	 */
	public MapScene() {
		instance = this;
		if (this.encounterMaps == null) {
			if (BattleScreen.battleLayoutDb == null)
				try {
					BattleScreen.battleLayoutDb = Database
							.open("/data/EnemyLayout.db");
				} catch (Exception localException) {
					localException.printStackTrace();
				}
			this.encounterMaps = ((String[]) BattleScreen.battleLayoutDb
					.getColumn(1));
		}
	}

	/**
	 * With true, also resets the loading flags so the screen starts again and is drawn. Allocates
	 * hero and tank arrays of the counted sizes with empty slots, clears the party and makes a new
	 * 20-slot path buffer; the path read and write counters keep their values.
	 */
	public void reset(boolean paramBoolean) {
		if (paramBoolean) {
			this.state = 0;
			this.active = true;
			this.dirty = true;
			this.focusable = true;
		}
		viewMode = 0;
		if (npcActorCount > 0)
			npcActors = new Hero[npcActorCount];
		if (teamActorCount > 0)
			teamActors = new Tank[teamActorCount];
		this.pathBuffer = new int[20][2];
		routeTable = null;
	}

	/**
	 * Appends a camera target at the write counter modulo the buffer length; for example, with
	 * pathWrite at 21 the pair goes into slot 1.
	 */
	private void writePath(int paramInt1, int paramInt2) {
		this.pathBuffer[(this.pathWrite % this.pathBuffer.length)][0] = paramInt1;
		this.pathBuffer[(this.pathWrite % this.pathBuffer.length)][1] = paramInt2;
		this.pathWrite += 1;
	}

	/**
	 * Returns and consumes the oldest unread target, or null when the read counter has caught up
	 * with the write counter.
	 */
	private int[] nextPathEntry() {
		int[] arrayOfInt = null;
		if (this.pathRead < this.pathWrite) {
			arrayOfInt = this.pathBuffer[(this.pathRead % this.pathBuffer.length)];
			this.pathRead += 1;
		}
		return arrayOfInt;
	}

	/**
	 * Same test as nextPathEntry but leaves the entry in place, so updateView can keep scrolling
	 * toward it over several frames.
	 */
	private int[] peekPath() {
		if (this.pathRead < this.pathWrite)
			return this.pathBuffer[(this.pathRead % this.pathBuffer.length)];
		return null;
	}

	public void addScriptTile(ScriptTile paramScriptTile) {
		scriptTiles.addElement(paramScriptTile);
	}

	/**
	 * Walks backward so removing an element does not skip the next one; every tile bound to the
	 * given script name is removed.
	 */
	public void removeScriptTile(String paramString) {
		for (int i = scriptTiles.size() - 1; i >= 0; i--) {
			ScriptTile localScriptTile = (ScriptTile) scriptTiles.elementAt(i);
			if (localScriptTile.scriptName.equals(paramString))
				scriptTiles.removeElementAt(i);
		}
	}

	public void setFocus(NormalNpc paramNpc, boolean paramBoolean) {
		focusNpc = paramNpc;
		this.focusOnce = paramBoolean;
	}

	public static void addMapImage(CachedImage paramCachedImage) {
		mapImages.addElement(paramCachedImage);
	}

	/**
	 * Matches by image identity and removes only the first matching entry.
	 */
	public static void removeMapImage(Image paramImage) {
		int i = mapImages.size();
		for (int j = 0; j < i; j++)
			if (((CachedImage) mapImages.elementAt(j)).image == paramImage) {
				mapImages.removeElementAt(j);
				return;
			}
	}

	/**
	 * Returns the cached image for the key, otherwise loads it through Resources and caches it
	 * under that key. The second loop repeats the lookup that hasMapImage already did and logs a
	 * message if it still finds nothing.
	 */
	public Image getMapImage(String paramString) {
		System.out.println(new StringBuffer().append("imageName =")
				.append(paramString).toString());
		if (hasMapImage(paramString)) {
			for (int i = mapImages.size() - 1; i >= 0; i--) {
				CachedImage localCachedImage = (CachedImage) mapImages
						.elementAt(i);
				if (localCachedImage.key.equals(paramString))
					return localCachedImage.image;
			}
			Debug.log(new StringBuffer().append("getMapImage wrong:")
					.append(paramString).toString());
			return null;
		}
		CachedImage localCachedImage = new CachedImage(this, null);
		localCachedImage.key = paramString;
		localCachedImage.image = Resources.loadImage(localCachedImage.image,
				paramString);
		addMapImage(localCachedImage);
		return localCachedImage.image;
	}

	public static boolean hasMapImage(String paramString) {
		for (int i = mapImages.size() - 1; i >= 0; i--) {
			if (((CachedImage) mapImages.elementAt(i)).key.equals(paramString))
				return true;
		}
		return false;
	}

	/**
	 * Undoes saveState by restoring the saved walk state and view mode.
	 */
	public void restoreState() {
		walkState = savedWalkState;
		viewMode = savedViewMode;
	}

	/**
	 * Saves the walk state and view mode, then sets both to 0, so the player stops reading keys
	 * and the camera stops moving while a script runs.
	 */
	public static void saveState() {
		savedWalkState = walkState;
		walkState = 0;
		savedViewMode = viewMode;
		viewMode = 0;
	}

	public static void setWalkState(int paramInt) {
		walkState = paramInt;
	}

	public static void setViewMode(int paramInt) {
		viewMode = paramInt;
	}

	/**
	 * Adds an npc and rebuilds the actor list. removeNpc does not rebuild, so its callers, such as
	 * the delNpc event, rebuild afterwards.
	 */
	public static void addNpc(NormalNpc paramNpc) {
		npcs.addElement(paramNpc);
		rebuildActorList();
	}

	/**
	 * Disposes the sprite of every npc with this id and removes it. The actors array keeps the old
	 * references until the next rebuild.
	 */
	public static void removeNpc(int paramInt) {
		for (int i = npcs.size() - 1; i >= 0; i--) {
			NormalNpc localNpc = (NormalNpc) npcs.elementAt(i);
			if (localNpc.getId() == paramInt) {
				localNpc.getSprite().dispose();
				npcs.removeElementAt(i);
			}
		}
	}

	/**
	 * Searches from the end, so when ids repeat the npc added last wins; returns null when none
	 * matches.
	 */
	public static NormalNpc findNpc(int paramInt) {
		for (int i = npcs.size() - 1; i >= 0; i--) {
			NormalNpc localNpc = (NormalNpc) npcs.elementAt(i);
			if (localNpc.getId() == paramInt)
				return localNpc;
		}
		return null;
	}

	public static void addBox(NamedValue paramNamedValue) {
		boxes.addElement(paramNamedValue);
		rebuildActorList();
	}

	public static void setPlayer(NpcRouteQueue paramNpcRouteQueue) {
		player = paramNpcRouteQueue;
	}

	/**
	 * A null npc means the player. Pixel position is the tile's bottom centre: x = col * 16 + 8
	 * and y = (row + 1) * 16, so tile (3, 2) becomes (56, 48). Grid and tile target are both set
	 * so the actor stands still there.
	 */
	public static void placeActor(NormalNpc paramNormalNpc, int paramInt1,
			int paramInt2) {
		if (paramNormalNpc == null) {
			if (player != null) {
				player.setGridPos(paramInt1, paramInt2);
				player.setTileTarget(paramInt1, paramInt2);
				player.setPixelPos(paramInt1 * 16 + 8, (paramInt2 + 1) * 16);
			}
		} else {
			paramNormalNpc.setGridPos(paramInt1, paramInt2);
			paramNormalNpc.setTileTarget(paramInt1, paramInt2);
			paramNormalNpc.setPixelPos(paramInt1 * 16 + 8, (paramInt2 + 1) * 16);
		}
	}

	/**
	 * Builds the actors array in the order npcs, boxes, heroes, tanks; i is always 0. For example,
	 * 2 npcs, 1 box, 3 heroes and 2 tanks give 8 slots, with heroes at 3 to 5 and tanks at 6 and
	 * 7. paintScene re-sorts the array by y.
	 */
	public static void rebuildActorList() {
		int i = 0;
		int j = npcs.size();
		int k = boxes.size();
		int m = 0;
		int n = 0;
		if (npcActors != null)
			m = npcActors.length;
		if (teamActors != null)
			n = teamActors.length;
		actors = new Actor2[i + j + k + m + n];
		for (int i1 = 0; i1 < j; i1++) {
			actors[(i1 + i)] = ((Actor2) npcs.elementAt(i1));
		}
		for (int i1 = 0; i1 < k; i1++) {
			actors[(i1 + i + j)] = ((Actor2) boxes.elementAt(i1));
		}
		for (int i1 = 0; i1 < n; i1++) {
			actors[(i1 + i + j + k + m)] = teamActors[i1];
		}
		for (int i1 = 0; i1 < m; i1++) {
			actors[(i1 + i + j + k)] = npcActors[i1];
		}
	}

	/**
	 * Same placement arithmetic as placeActor for the map npc found by id.
	 */
	public static void placeActorById(int id, int col, int row) {
		NormalNpc localNpc = findNpc(id);
		localNpc.setGridPos(col, row);
		localNpc.setTileTarget(col, row);
		localNpc.setPixelPos(col * 16 + 8, (row + 1) * 16);
	}

	/**
	 * Unloads the previous map and clears the static TileMap.renderer before creating the new one,
	 * with this scene passed as both callbacks. It then rebuilds the actor list and resets the
	 * step counter, so encounter counting starts again on the new map.
	 */
	public void initMap(String paramString) {
		System.out.println(new StringBuffer().append("initBGX :")
				.append(paramString).toString());
		if (map != null) {
			map.unload();
			TileMap.renderer = null;
			map = null;
		}
		map = Resources.createTileMap(paramString, this, this);
		map.setViewSize(GameCanvas.screenWidth, GameCanvas.screenHeight);
		rebuildActorList();
		stepCounter = 0;
	}

	/**
	 * Draws the map, gives the tow prompt a chance to open, and while messageTicks is positive
	 * draws the map name banner 20 px in from each side, lowering the counter each frame.
	 */
	public void paint(Graphics paramGraphics) {
		if (focusNpc != null)
			System.out.println(focusNpc.getRoute());
		if (map != null)
			map.paint(paramGraphics);
		if (this.speechPending)
			showTowChoice(paramGraphics);
		if (this.messageTicks > 0) {
			int i = 20;
			Resources.iconDrawer.drawIcon(paramGraphics, i, 5, GameCanvas.screenWidth
					- i * 2, Fonts.font.getHeight() + 6);
			paramGraphics.setColor(16776960);
			paramGraphics.drawString(this.mapNameText,
					GameCanvas.screenWidth / 2, 8, 17);
			this.messageTicks -= 1;
		}
	}

	/**
	 * The post-increment lets the prompt appear on the fourth paint after it was queued, when
	 * speechFrames has reached 3. It then shows the two-choice speech and resets the counters; the
	 * answer comes back through onMenuSelected.
	 */
	private void showTowChoice(Graphics paramGraphics) {
		if (this.speechQueued && this.speechFrames++ > 2) {
			BeginMidlet.getInstance().showSpeech("\u7275\u5f15,\u4e0d\u7275\u5f15", true, 0);
			this.dirty = false;
			this.speechQueued = false;
			this.speechFrames = 0;
		}
	}

	/**
	 * Moves each item screen to its item's position, then draws and updates it only when it is on
	 * screen and its item is visible.
	 */
	public void paintItemScreens(Graphics paramGraphics) {
		if (itemScreens != null) {
			for (int j = itemScreens.size() - 1; j >= 0; j--) {
				ItemScreen localItemScreen = (ItemScreen) itemScreens
						.elementAt(j);
				localItemScreen.setPixelPos(localItemScreen.getItem().getX(),
						localItemScreen.getItem().getY());
				if (!isOffScreen(localItemScreen.getX(), localItemScreen.getY())
						&& localItemScreen.getItem().visible) {
					localItemScreen.draw(
							paramGraphics,
							localItemScreen.getX() - map.getScrollX(),
							localItemScreen.getY() - map.getScrollY());
					localItemScreen.update();
				}
			}
		}
	}

	/**
	 * Positions are tested against the view with no allowance at left and top, 16 px past the
	 * right edge and 32 px past the bottom, so actors just past those edges are still drawn.
	 */
	public boolean isOffScreen(int paramInt1, int paramInt2) {
		return (paramInt1 < map.getScrollX())
				|| (paramInt1 > map.getScrollX() + GameCanvas.screenWidth
						+ 16)
				|| (paramInt2 < map.getScrollY())
				|| (paramInt2 > map.getScrollY() + GameCanvas.screenHeight
						+ 32);
	}

	/**
	 * Order per frame: followers, camera, parked tanks, a pending party relink, map animations,
	 * then the player's own update.
	 */
	public void update() {
		if (!this.stopOnTeamFlag)
			updateFollowers();
		updateView();
		moveParkedTanks();
		if (relinkPending) {
			this.linkTeamPos();
			this.linkTeamRoutes();
			relinkPending = false;
		}
		if (map != null)
			map.tickAnimations();
		if (player != null)
			player.update();
	}

	/**
	 * Mode 1 stops once the followed row's actor is within 16 px horizontally of the screen centre
	 * plus 8, and 24 px vertically; otherwise it scrolls and finishes the waiting script once the
	 * scroll equals the clamped target. Mode 2 follows focusNpc the same way. Mode 3 pans to each
	 * queued tile times 16 and, when the queue is empty, returns to mode 0, resets the counters
	 * and clears Action.skipFocus.
	 */
	public void updateView() {
		if (viewMode == 1) {
			if (player == null)
				return;
			int i = 0;
			int j = 0;
			int k = routeTable[viewIndex][0];
			int m = routeTable[viewIndex][1];
			if (k == 0) {
				i = teamActors[m].getX();
				j = teamActors[m].getY();
			} else if (k == 1) {
				i = npcActors[m].getX();
				j = npcActors[m].getY();
			}
			if ((i > map.getScrollX() + GameCanvas.screenWidth / 2 + 8 - 16)
					&& (i < map.getScrollX() + GameCanvas.screenWidth / 2 + 8 + 16)
					&& (j > map.getScrollY() + GameCanvas.screenHeight / 2
							- 16 - 8)
					&& (j < map.getScrollY() + GameCanvas.screenHeight / 2
							+ 16 + 8)) {
				if (viewWaiter != null) {
					viewWaiter.setFinished(true);
					viewWaiter = null;
				}
				return;
			}
			int[] arrayOfInt = scrollToward(i - GameCanvas.screenWidth / 2, j
					- GameCanvas.screenHeight / 2);
			int n = arrayOfInt[0];
			int i1 = arrayOfInt[1];
			int i2 = Math.max(n, 0);
			int i3 = Math.max(i1, 0);
			if ((map.getScrollX() == i2) && (map.getScrollY() == i3)
					&& (viewWaiter != null)) {
				viewWaiter.setFinished(true);
				viewWaiter = null;
			}
		} else if (viewMode == 2) {
			if (focusNpc == null)
				return;
			int[] arrayOfInt = scrollToward(focusNpc.getX()
					- GameCanvas.screenWidth / 2, focusNpc.getY()
					- GameCanvas.screenHeight / 2);
			int i = arrayOfInt[0];
			int j = arrayOfInt[1];
			if ((map.getScrollX() == i) && (map.getScrollY() == j)) {
				if (viewWaiter != null) {
					viewWaiter.setFinished(true);
					viewWaiter = null;
				}
				if (this.focusOnce)
					focusNpc = null;
			}
		} else if (viewMode == 3) {
			int[] arrayOfInt = peekPath();
			if (arrayOfInt != null) {
				int k = arrayOfInt[0] * 16;
				int m = arrayOfInt[1] * 16;
				scrollToward(k, m);
				if (reachedTarget(k, m, arrayOfInt)) {
					this.nextPathEntry();
				}
			} else {
				setViewMode(0);
				this.pathRead = 0;
				this.pathWrite = 0;
				Action.skipFocus = false;
			}
		}
	}

	/**
	 * Counts the pan as done when both axes match, and also when one axis matches and the other
	 * cannot move further because the view already meets the map edge, or the queued coordinate is
	 * negative.
	 */
	private boolean reachedTarget(int paramInt1, int paramInt2,
			int[] paramArrayOfInt) {
		if (map.getScrollX() == paramInt1) {
			if ((map.getScrollY() == paramInt2)
					|| (paramArrayOfInt[1] + map.getViewHeight() / 16 >= map.getHeight2())
					|| (paramArrayOfInt[0] < 0))
				return true;
		} else if ((map.getScrollY() == paramInt2)
				&& ((paramArrayOfInt[0] + map.getViewWidth() / 16 >= map.getWidth2())
						|| (paramArrayOfInt[1] < 0))) {
			return true;
		}
		return false;
	}

	/**
	 * Clamps the target to between 0 and the map size in pixels minus the screen size, then moves
	 * each axis by at most cameraSpeed / 1000. For example, a 40-tile map 640 px wide with a 240
	 * px screen clamps a target of 500 to 400; a scroll at 390 then moves min(8, 10) = 8 to 398.
	 * Returns the clamped target.
	 */
	private int[] scrollToward(int paramInt1, int paramInt2) {
		int[] arrayOfInt = new int[2];
		int i = Math.max(paramInt1, 0);
		int j = Math.max(paramInt2, 0);
		int k = Math.min(i, map.getWidth2() * 16 - GameCanvas.screenWidth);
		int m = Math.min(j, map.getHeight2() * 16
				- GameCanvas.screenHeight);
		if (map.getScrollY() < m)
			map.scrollBy(0, Math.min(cameraSpeedY / 1000, m
					- map.getScrollY()));
		else if (map.getScrollY() > m)
			map.scrollBy(0, Math.max(-cameraSpeedY / 1000, m
					- map.getScrollY()));
		if (map.getScrollX() < k)
			map.scrollBy(Math.min(cameraSpeedX / 1000, k - map.getScrollX()),
					0);
		else if (map.getScrollX() > k)
			map.scrollBy(Math.max(-cameraSpeedX / 1000, k - map.getScrollX()),
					0);
		arrayOfInt[0] = k;
		arrayOfInt[1] = m;
		return arrayOfInt;
	}

	/**
	 * A free target tile starts a step with walkState 2. A tile blocked only by terrain lets the
	 * player slide down or up when both the tile beside the target and the one beside the player
	 * are free. The called move then finds its own target free, so the recursion stops after one
	 * call. Otherwise the player faces left, stops and touches what is ahead. Frames 4, 5, 6 and 7
	 * face down, left, up and right, as in moveActor.
	 */
	public void moveLeft() {
		int i = player.getCol() - 1;
		int j = player.getRow();
		if (isFree(i, j)) {
			player.setTileTarget(i, j);
			player.setFrame(5);
			setWalkState(2);
		} else if ((isNoNpcAt(i, j)) && (isNoBoxAt(i, j))) {
			if ((isFree(i, j + 1)) && (isFree(i + 1, j + 1)))
				moveDown();
			else if ((isFree(i, j - 1)) && (isFree(i + 1, j - 1)))
				moveUp();
			else {
				player.setFrame(5);
				stopPlayer();
				if (moveMode == 2)
					touchAhead();
			}
		} else {
			player.setFrame(5);
			stopPlayer();
			if (moveMode == 2)
				touchAhead();
		}
	}

	/**
	 * Mirror of moveLeft for the tile to the right, sliding down or up around terrain.
	 */
	public void moveRight() {
		int i = player.getCol() + 1;
		int j = player.getRow();
		if (isFree(i, j)) {
			player.setTileTarget(i, j);
			player.setFrame(7);
			setWalkState(2);
		} else if ((isNoNpcAt(i, j)) && (isNoBoxAt(i, j))) {
			if ((isFree(i, j + 1)) && (isFree(i - 1, j + 1)))
				moveDown();
			else if ((isFree(i, j - 1)) && (isFree(i - 1, j - 1)))
				moveUp();
			else {
				player.setFrame(7);
				stopPlayer();
				if (moveMode == 2)
					touchAhead();
			}
		} else {
			player.setFrame(7);
			stopPlayer();
			if (moveMode == 2)
				touchAhead();
		}
	}

	/**
	 * Mirror of moveLeft for the tile above, sliding left or right when the tiles beside both the
	 * target and the player are free.
	 */
	public void moveUp() {
		int i = player.getCol();
		int j = player.getRow() - 1;
		if (isFree(i, j)) {
			player.setTileTarget(i, j);
			player.setFrame(6);
			setWalkState(2);
		} else if ((isNoNpcAt(i, j)) && (isNoBoxAt(i, j))) {
			if ((isFree(i - 1, j)) && (isFree(i - 1, j + 1)))
				moveLeft();
			else if ((isFree(i + 1, j)) && (isFree(i + 1, j + 1)))
				moveRight();
			else {
				player.setFrame(6);
				stopPlayer();
				if (moveMode == 2)
					touchAhead();
			}
		} else {
			player.setFrame(6);
			stopPlayer();
			if (moveMode == 2)
				touchAhead();
		}
	}

	/**
	 * Mirror of moveUp for the tile below.
	 */
	public void moveDown() {
		int i = player.getCol();
		int j = player.getRow() + 1;
		if (isFree(i, j)) {
			player.setTileTarget(i, j);
			player.setFrame(4);
			setWalkState(2);
		} else if ((isNoNpcAt(i, j)) && (isNoBoxAt(i, j))) {
			if ((isFree(i - 1, j)) && (isFree(i - 1, j - 1)))
				moveLeft();
			else if ((isFree(i + 1, j)) && (isFree(i + 1, j - 1)))
				moveRight();
			else {
				player.setFrame(4);
				stopPlayer();
				if (moveMode == 2)
					touchAhead();
			}
		} else {
			player.setFrame(4);
			stopPlayer();
			if (moveMode == 2)
				touchAhead();
		}
	}

	public void stopPlayer() {
		player.stop();
	}

	/**
	 * Outside the map is never free. When the player's moveMode is 1, any in-bounds tile counts as
	 * free; otherwise terrain, boxes and npcs must all allow it.
	 */
	public static boolean isFree(int paramInt1, int paramInt2) {
		if ((paramInt1 < 0) || (paramInt1 >= map.getWidth2())
				|| (paramInt2 < 0) || (paramInt2 >= map.getHeight2()))
			return false;
		if (player.moveMode == 1)
			return true;
		if (!isWalkable(paramInt1, paramInt2))
			return false;
		if (!isNoBoxAt(paramInt1, paramInt2))
			return false;
		if (!isNoNpcAt(paramInt1, paramInt2))
			return false;
		return true;
	}

	/**
	 * Compares grid positions only, so hidden npcs still block.
	 */
	public static boolean isNoNpcAt(int paramInt1, int paramInt2) {
		for (int i = npcs.size() - 1; i >= 0; i--) {
			NormalNpc localNpc = (NormalNpc) npcs.elementAt(i);
			if ((localNpc.getCol() == paramInt1) && (localNpc.getRow() == paramInt2))
				return false;
		}
		return true;
	}

	public static boolean isNoBoxAt(int paramInt1, int paramInt2) {
		for (int i = boxes.size() - 1; i >= 0; i--) {
			NamedValue localNamedValue = (NamedValue) boxes.elementAt(i);
			if ((localNamedValue.getCol() == paramInt1)
					&& (localNamedValue.getRow() == paramInt2))
				return false;
		}
		return true;
	}

	/**
	 * Every layer's tile at the cell must be passable and allowed for the party's terrain. When
	 * Resources.enabled is set, a block value above 0 also stops the party. Empty layers are
	 * skipped, so a cell with no tiles is walkable.
	 */
	public static boolean isWalkable(int paramInt1, int paramInt2) {
		if ((paramInt1 < 0) || (paramInt1 >= map.getWidth2())
				|| (paramInt2 < 0) || (paramInt2 >= map.getHeight2()))
			return false;
		int i = map.getLayerCount();
		int j = 0;
		for (int k = 0; k < i; k++) {
			Tile localTile = map.getTile(k, paramInt1, paramInt2);
			if (localTile != null) {
				j = localTile.getTerrain();
				if (!localTile.isPassable() || !canTeamEnter(j))
					return false;
				if ((Resources.enabled) && (localTile.getBlock() > 0))
					return false;
			}
		}
		return true;
	}

	/**
	 * Terrain 0 is open to all. Tank rows allow only terrain 2, and any other terrain also shows a
	 * fixed message; hero rows allow only terrain 1, and a locked member (lockCount 1) is refused
	 * first unless the terrain is 3. So a party with both kinds can only cross terrain 0, and
	 * because isFree probes call this, the message can appear during slide checks too.
	 */
	private static boolean canTeamEnter(int paramInt) {
		if (paramInt == 0)
			return true;
		if (routeTable != null)
			for (int i = 0; i < routeTable.length; i++) {
				int j = routeTable[i][0];
				switch (j) {
				case 0:
					if ((teamActors[routeTable[i][1]].lockCount == 1)
							&& (paramInt != 3))
						return false;
					if (paramInt != 2) {
						MessageBox.scrollInterval = 50;
						MessageBox.scrollTick = 0;
						MessageBox.scrolling = true;
						MessageBox.alignment = 0;
						BeginMidlet localBeginMidlet = BeginMidlet.getInstance();
						String str = "\u8bf7\u65ad\u5f00\u7275\u5f15\u6216\u4e0b\u5766\u514b\u624d\u80fd\u901a\u884c";
						localBeginMidlet.showMessage(str);
						return false;
					}
					break;
				case 1:
					if ((npcActors[routeTable[i][1]].lockCount == 1)
							&& (paramInt != 3))
						return false;
					if (paramInt != 1)
						return false;
					break;
				default:
					break;
				}
			}
		return true;
	}

	/**
	 * The four direction masks are read with isPressed, so a held key keeps walking, and they only
	 * act when canTeamMove allows it. The other masks are consumed once: two send event 1701 to
	 * the listener and open the main menu, and another toggles onFoot and refreshes the routes of
	 * rows of the matching type. If nothing is pressed and the player is at its target, it stops.
	 */
	public void handleKeys() {
		if (player == null)
			return;
		if ((KeyInput.isPressed(32800)) && (canTeamMove()))
			moveLeft();
		else if ((KeyInput.isPressed(65664)) && (canTeamMove()))
			moveRight();
		else if ((KeyInput.isPressed(8200)) && (canTeamMove()))
			moveUp();
		else if ((KeyInput.isPressed(16896)) && (canTeamMove()))
			moveDown();
		else if ((KeyInput.consumeKey(2048))
				|| (KeyInput.consumeKey(1024))
				|| (KeyInput.consumeKey(4096)))
			return;
		else if (KeyInput.consumeKey(262144)) {
			this.listener.onSceneEvent(1701, 0, 0, null);
		} else if (KeyInput.consumeKey(524288)) {
			return;
		} else if (KeyInput.consumeKey(256)) {
			this.listener.onSceneEvent(1701, 6, 0, null);
			BeginMidlet.battleMap.active = false;
			GameMenu.menuCursor = 0;
			GameMenu.menuPage = 0;
			GameMenu.menuState = 3;
			GameMenu.mainMenuOpen = true;
		} else if (KeyInput.consumeKey(4)) {
			this.onFoot = (!this.onFoot);
			int i = this.onFoot ? 0 : 1;
			// After the toggle, row type 0 (tanks) is refreshed when onFoot is true and type 1
			// (heroes) when it is false.
			for (int k = 0; k < routeTable.length; k++) {
				if (routeTable[k][0] == i)
					GameMenu.refreshRoute(routeTable[k][0], routeTable[k][1],
							k);
			}
			if (!shieldEnabled)
				refreshShield();
		} else if (isAtTarget(player)) {
			stopPlayer();
		}
	}

	/**
	 * Has no body, so every call made after a shield change does nothing.
	 */
	public static void refreshShield() {
	}

	public void refreshNoop() {
		refreshShield();
	}

	/**
	 * For each tank row whose tank is alive and has a live driver, the driver gets out; leaveTank
	 * turns that row into a hero row in place, so the loop can keep indexing the same table.
	 */
	public static void downAllTeam() {
		if (teamActors != null) {
			for (int k = 0; k < routeTable.length; k++) {
				if ((routeTable[k][0] == 0) && (teamActors[routeTable[k][1]] != null)
						&& (!teamActors[routeTable[k][1]].dead)) {
					int i = teamActors[routeTable[k][1]].getDriverIndex();
					if ((i != -1) && (npcActors[i] != null)
							&& (!npcActors[i].dead))
						leaveTank(routeTable[k][1], i, k, true);
				}
			}
		}
		if (!shieldEnabled)
			refreshShield();
	}

	/**
	 * Same as downAllTeam for one party row, and only when that row holds a tank.
	 */
	public static void downTeamMember(int paramInt) {
		int i = paramInt;
		if (teamActors != null) {
			if (routeTable[i][0] != 0)
				return;
			if (teamActors[routeTable[i][1]] != null) {
				int j = teamActors[routeTable[i][1]].getDriverIndex();
				if ((j != -1) && (npcActors[j] != null)
						&& (!npcActors[j].dead))
					leaveTank(routeTable[i][1], j, i, true);
			}
		}
		if (!shieldEnabled)
			refreshShield();
	}

	/**
	 * Removes every tank row without a driver, that is every towed tank, snapping the tank to its
	 * target and releasing it from the team. Walking backward keeps the indices of rows not yet
	 * visited valid. For example, rows [hero, driven tank, towed tank] become [hero, driven tank].
	 */
	public static void cutTowLinks() {
		for (int i = routeTable.length - 1; i >= 0; i--) {
			int j = routeTable[i][0];
			int k = routeTable[i][1];
			if (j == 0 && teamActors[k].getDriverIndex() == -1) {
				teamActors[k].inTeam = false;
				teamActors[k].following = false;
				teamActors[k].stop();
				teamActors[k].setPixelPos(teamActors[k].getTargetX(),
						teamActors[k].getTargetY());
				teamActors[k].setGridPos(teamActors[k].getHomeX(),
						teamActors[k].getHomeY());
				int[][] arrayOfInt = routeTable;
				routeTable = null;
				routeTable = new int[arrayOfInt.length - 1][2];
				if (i == arrayOfInt.length - 1) {
					System.arraycopy(arrayOfInt, 0, routeTable, 0,
							arrayOfInt.length - 1);
				} else {
					System.arraycopy(arrayOfInt, 0, routeTable, 0, i);
					System.arraycopy(arrayOfInt, i + 1, routeTable, i,
							arrayOfInt.length - 1 - i);
				}
			}
		}
		if (!shieldEnabled)
			refreshShield();
	}

	/**
	 * Moves the driver out: the hero takes the tank's position, route, targets, speed, tick
	 * counters and map key, and the party row becomes the hero's. Grid is derived back from
	 * pixels, col = (x - 8) / 16 and row = y / 16 - 1, so (56, 48) gives (3, 2). The tank stops
	 * where it is, and if the hero is number 0 it becomes the player again. Returns false for an
	 * index of -1.
	 */
	public static boolean leaveTank(int paramInt1, int paramInt2,
			int paramInt3, boolean paramBoolean) {
		if ((paramInt1 == -1) || (paramInt2 == -1))
			return false;
		teamActors[paramInt1].setDriverIndex(-1);
		npcActors[paramInt2].visible = true;
		npcActors[paramInt2].setPixelPos(teamActors[paramInt1].getX(),
				teamActors[paramInt1].getY());
		npcActors[paramInt2].setGridPos(
				(teamActors[paramInt1].getX() - 8) / 16,
				teamActors[paramInt1].getY() / 16 - 1);
		npcActors[paramInt2].setTankIndex(-1);
		npcActors[paramInt2].copyRoute(
				teamActors[paramInt1].getRouteSteps(),
				teamActors[paramInt1].routeTail,
				teamActors[paramInt1].routeHead);
		npcActors[paramInt2].setTarget(teamActors[paramInt1].getTargetX(),
				teamActors[paramInt1].getTargetY());
		npcActors[paramInt2].setTileTarget(teamActors[paramInt1].getHomeX(),
				teamActors[paramInt1].getHomeY());
		npcActors[paramInt2].setSpeed(teamActors[paramInt1].getSpeedX(),
				teamActors[paramInt1].getSpeedY());
		npcActors[paramInt2].pauseTicks = teamActors[paramInt1].pauseTicks;
		npcActors[paramInt2].spareTicks = teamActors[paramInt1].spareTicks;
		npcActors[paramInt2].following = true;
		teamActors[paramInt1].following = false;
		teamActors[paramInt1].inTeam = false;
		routeTable[paramInt3][0] = 1;
		routeTable[paramInt3][1] = paramInt2;
		npcActors[paramInt2].key = teamActors[paramInt1].key;
		teamActors[paramInt1].setTarget(teamActors[paramInt1].getX(),
				teamActors[paramInt1].getY());
		teamActors[paramInt1].setTileTarget(teamActors[paramInt1].getCol(),
				teamActors[paramInt1].getRow());
		if (paramBoolean) {
			npcActors[paramInt2].setSprite(Resources.getSprite(
					Actor.actorMapSprites[npcActors[paramInt2].kindIndex],
					Actor.actorMapImages[npcActors[paramInt2].kindIndex]));
			npcActors[paramInt2].setFrame(teamActors[paramInt1].getDirIndex());
		}
		teamActors[paramInt1].stop();
		if (paramInt2 == 0) {
			player = actorAt(1, paramInt2);
		}
		return true;
	}

	/**
	 * Boards the hero in the given row into a tank when the hero is visible and alive and that row
	 * is a hero row.
	 */
	public static void upTeamMember(int paramInt) {
		int i = paramInt;
		if (npcActors != null) {
			if (routeTable[i][0] != 1)
				return;
			if ((npcActors[routeTable[i][1]] != null)
					&& (npcActors[routeTable[i][1]].visible)
					&& (!npcActors[routeTable[i][1]].dead))
				boardTank(routeTable[i][1], i, true);
		}
		if (!shieldEnabled)
			refreshShield();
	}

	/**
	 * Needs an empty, living tank on this map at exactly the hero's pixel position; returns false
	 * otherwise. The tank takes over the hero's route, targets, speed and counters, the hero is
	 * hidden with its sprite optionally disposed, and the row switches to the tank. Hero 0
	 * boarding makes the tank the player.
	 */
	public static boolean boardTank(int paramInt1, int paramInt2,
			boolean paramBoolean) {
		int i = findEmptyTankAt(npcActors[paramInt1].getX(),
				npcActors[paramInt1].getY());
		if ((i == -1) || (teamActors[i] == null) || (teamActors[i].dead))
			return false;
		teamActors[i].setDriverIndex(paramInt1);
		npcActors[paramInt1].setTankIndex(i);
		teamActors[i].copyRoute(npcActors[paramInt1].getRouteSteps(),
				npcActors[paramInt1].routeTail,
				npcActors[paramInt1].routeHead);
		teamActors[i].setTarget(npcActors[paramInt1].getTargetX(),
				npcActors[paramInt1].getTargetY());
		teamActors[i].setTileTarget(npcActors[paramInt1].getHomeX(),
				npcActors[paramInt1].getHomeY());
		teamActors[i].setSpeed(npcActors[paramInt1].getSpeedX(),
				npcActors[paramInt1].getSpeedY());
		teamActors[i].pauseTicks = npcActors[paramInt1].pauseTicks;
		teamActors[i].spareTicks = npcActors[paramInt1].spareTicks;
		teamActors[i].following = true;
		teamActors[i].inTeam = true;
		npcActors[paramInt1].inTeam = true;
		npcActors[paramInt1].visible = false;
		npcActors[paramInt1].following = false;
		if (paramBoolean) {
			npcActors[paramInt1].getSprite().dispose();
			npcActors[paramInt1].setSprite(null);
		}
		teamActors[i].key = map.name;
		routeTable[paramInt2][0] = 0;
		routeTable[paramInt2][1] = i;
		if (paramInt1 == 0) {
			player = actorAt(0, i);
		}
		return true;
	}

	/**
	 * Returns the first empty tank on the current map whose pixel position matches exactly, or -1.
	 */
	public static int findEmptyTankAt(int paramInt1, int paramInt2) {
		for (int i = 0; (teamActors != null)
				&& (i < teamActors.length); i++) {
			if (teamActors[i] != null) {
				int j = teamActors[i].getX();
				int k = teamActors[i].getY();
				if ((teamActors[i].key.equals(map.name))
						&& (paramInt1 == j)
						&& (paramInt2 == k)
						&& (teamActors[i].getDriverIndex() == -1))
					return i;
			}
		}
		return -1;
	}

	/**
	 * Direction index 0 to 3 means down, left, up, right; a box on the tile ahead is touched
	 * before an npc. Touching either clears stepPending so the next step cannot start a random
	 * battle. A locked player touches nothing.
	 */
	public void touchAhead() {
		if (player.lockCount == 1)
			return;
		int i = player.getDirIndex();
		int j;
		int k;
		switch (i) {
		case 0:
			j = player.getCol();
			k = player.getRow() + 1;
			break;
		case 1:
			j = player.getCol() - 1;
			k = player.getRow();
			break;
		case 2:
			j = player.getCol();
			k = player.getRow() - 1;
			break;
		case 3:
			j = player.getCol() + 1;
			k = player.getRow();
			break;
		default:
			return;
		}
		if (!isNoBoxAt(j, k)) {
			triggerBoxAt(j, k);
			stepPending = false;
			return;
		}
		if (!isNoNpcAt(j, k)) {
			triggerNpcTouch(j, k, i);
			stepPending = false;
			return;
		}
	}

	/**
	 * Freezes movement and camera with saveState, sets the shared facing direction and sends touch
	 * to the first matching npc found from the end.
	 */
	public void triggerNpcTouch(int paramInt1, int paramInt2, int paramInt3) {
		for (int i = npcs.size() - 1; i >= 0; i--) {
			NormalNpc localNpc = (NormalNpc) npcs.elementAt(i);
			if ((localNpc.getCol() != paramInt1)
					|| (localNpc.getRow() != paramInt2))
				continue;
			saveState();
			NormalNpc.setFaceDirection(paramInt3);
			localNpc.sendMessage("touch");
			return;
		}
	}

	/**
	 * Ignores boxes already open. Stops any earlier box script, builds the script named by the box
	 * label and, when it exists, records the box index and id, freezes input and runs its touch
	 * entry.
	 */
	public void triggerBoxAt(int paramInt1, int paramInt2) {
		for (int i = boxes.size() - 1; i >= 0; i--) {
			NamedValue localNamedValue = (NamedValue) boxes.elementAt(i);
			if ((localNamedValue.getCol() != paramInt1)
					|| (localNamedValue.getRow() != paramInt2))
				continue;
			if (LabelBoxStore.isBoxOpen(localNamedValue.getBoxId()))
				return;
			if (touchScript != null) {
				BeginMidlet.stopScript(touchScript);
			}
			touchScript = Resources.createAction(localNamedValue.getLabel(),
					this);
			if (touchScript != null) {
				touchIndex = i;
				saveState();
				boxId = localNamedValue.getBoxId();
				touchScript.run("touch");
			}
			return;
		}
	}

	/**
	 * Moves the player by speed / 1000 on each axis without passing the target. On arrival it
	 * checks for a dead tank at the reached position, which queues the tow prompt for the next
	 * paint calls, then counts the step and runs finishMove.
	 */
	public void updatePlayerMove() {
		if (player.getX() < player.getTargetX()) {
			int i = Math.min(player.getX() + player.getSpeedX() / 1000,
					player.getTargetX());
			player.setPixelPos(i, player.getY());
		} else if (player.getX() > player.getTargetX()) {
			int i = Math.max(player.getX() - player.getSpeedX() / 1000,
					player.getTargetX());
			player.setPixelPos(i, player.getY());
		}
		if (player.getY() < player.getTargetY()) {
			int m = Math.min(player.getTargetY(), player.getY() + player.getSpeedY() / 1000);
			player.setPixelPos(player.getX(), m);
		} else if (player.getY() > player.getTargetY()) {
			int m = Math.max(player.getTargetY(), player.getY() - player.getSpeedY() / 1000);
			player.setPixelPos(player.getX(), m);
		}
		if (isAtTarget(player)) {
			// a towable tank under the player asks whether to tow it
			int[] arrayOfInt = findTowableTankAt(player.getTargetX(), player.getY());
			if (arrayOfInt != null) {
				this.speechPending = true;
				this.speechQueued = true;
				this.speechFrames = 0;
				this.towType = arrayOfInt[0];
				this.towIndex = arrayOfInt[1];
			}
			stepCounter += 1;
			finishMove();
		}
	}

	/**
	 * True only when both pixel coordinates equal the target; movement is clamped, so they meet
	 * exactly.
	 */
	private boolean isAtTarget(NpcRouteQueue paramNpcRouteQueue) {
		if ((paramNpcRouteQueue.getX() == paramNpcRouteQueue.getTargetX())
				&& (paramNpcRouteQueue.getY() == paramNpcRouteQueue.getTargetY()))
			return true;
		return false;
	}

	/**
	 * Finds a dead, unteamed tank on this map at the exact pixel spot. The last match wins and the
	 * type written is always 0.
	 */
	private int[] findTowableTankAt(int paramInt1, int paramInt2) {
		int[] arrayOfInt = null;
		if (teamActors != null)
			for (int j = 0; j < teamActors.length; j++) {
				if ((teamActors[j] != null)
						&& (teamActors[j].key.equals(map.name))
						&& (teamActors[j].getX() == paramInt1)
						&& (teamActors[j].getY() == paramInt2)
						&& (teamActors[j].dead)
						&& (!teamActors[j].inTeam)) {
					arrayOfInt = new int[2];
					arrayOfInt[0] = 0;
					arrayOfInt[1] = j;
				}
			}
		return arrayOfInt;
	}

	/**
	 * Steps an actor like the player, setting the facing frame; when both axes move, the vertical
	 * frame wins. On arrival it snaps and takes its grid from its home. Non-followers stop.
	 * Followers pop their next step and, if one existed, pass the tile just left to the next party
	 * row so the chain keeps the same path. moveParkedTanks passes routeTable.length, so there is
	 * no next row.
	 */
	public void moveActor(NpcRouteQueue paramNpcRouteQueue, int paramInt) {
		if (paramNpcRouteQueue.getX() < paramNpcRouteQueue.getTargetX()) {
			paramNpcRouteQueue.setPixelPos(
					Math.min(paramNpcRouteQueue.getX() + paramNpcRouteQueue.getSpeedX() / 1000,
							paramNpcRouteQueue.getTargetX()), paramNpcRouteQueue.getY());
			paramNpcRouteQueue.setFrame(7);
		} else if (paramNpcRouteQueue.getX() > paramNpcRouteQueue.getTargetX()) {
			paramNpcRouteQueue.setPixelPos(
					Math.max(paramNpcRouteQueue.getX() - paramNpcRouteQueue.getSpeedX() / 1000,
							paramNpcRouteQueue.getTargetX()), paramNpcRouteQueue.getY());
			paramNpcRouteQueue.setFrame(5);
		}
		if (paramNpcRouteQueue.getY() < paramNpcRouteQueue.getTargetY()) {
			int j = Math.min(paramNpcRouteQueue.getTargetY(), paramNpcRouteQueue.getY() + paramNpcRouteQueue.getSpeedY() / 1000);
			paramNpcRouteQueue.setPixelPos(paramNpcRouteQueue.getX(), j);
			paramNpcRouteQueue.setFrame(4);
		} else if (paramNpcRouteQueue.getY() > paramNpcRouteQueue.getTargetY()) {
			int j = Math.max(paramNpcRouteQueue.getTargetY(), paramNpcRouteQueue.getY() - paramNpcRouteQueue.getSpeedY() / 1000);
			paramNpcRouteQueue.setPixelPos(paramNpcRouteQueue.getX(), j);
			paramNpcRouteQueue.setFrame(6);
		}
		if (isAtTarget(paramNpcRouteQueue)) {
			paramNpcRouteQueue.setPixelPos(paramNpcRouteQueue.getTargetX(),
					paramNpcRouteQueue.getTargetY());
			paramNpcRouteQueue.setGridPos(paramNpcRouteQueue.getHomeX(),
					paramNpcRouteQueue.getHomeY());
			if (!paramNpcRouteQueue.following) {
				paramNpcRouteQueue.stop();
				return;
			}
			int homeX = paramNpcRouteQueue.getHomeX();
			int homeY = paramNpcRouteQueue.getHomeY();
			int[] arrayOfInt = paramNpcRouteQueue.nextStep();
			if (arrayOfInt != null) {
				paramNpcRouteQueue.setTileTarget(arrayOfInt[0], arrayOfInt[1]);
				if (paramInt < routeTable.length - 1) {
					actorAt(routeTable[(paramInt + 1)][0],
							routeTable[(paramInt + 1)][1]).addStep(homeX, homeY);
				}
			}
		}
	}

	/**
	 * Stops any running tile script, then prefers the map's own object at the tile and falls back
	 * to the registered script tiles. Before running main, it freezes input and camera and clears
	 * key state so a held key does not carry into the script.
	 */
	public void triggerTileScript(int paramInt1, int paramInt2) {
		if (mapScript != null) {
			BeginMidlet.stopScript(mapScript);
			mapScript = null;
		}
		ResourceEntry localTileScript = map.findObject(paramInt1, paramInt2);
		if (localTileScript != null) {
			mapScript = Resources.createAction(localTileScript.getPath(), this);
		}
		if (mapScript != null) {
			saveState();
			KeyInput.reset();
			mapScript.run("main");
		} else {
			for (int i = scriptTiles.size() - 1; i >= 0; i--) {
				ScriptTile localScriptTile = (ScriptTile) scriptTiles.elementAt(i);
				if (localScriptTile.tileX == paramInt1 && localScriptTile.tileY == paramInt2) {
					mapScript = Resources.createAction(localScriptTile.scriptName, this);
					if (mapScript != null) {
						saveState();
						KeyInput.reset();
						mapScript.run("main");
					}
					return;
				}
			}
		}
	}

	/**
	 * Same two sources as triggerTileScript: the map object first, then the script tiles.
	 */
	public boolean hasTileScript(int paramInt1, int paramInt2) {
		if (map.findObject(paramInt1, paramInt2) != null)
			return true;
		for (int i = scriptTiles.size() - 1; i >= 0; i--) {
			ScriptTile localScriptTile = (ScriptTile) scriptTiles.elementAt(i);
			if (localScriptTile.tileX == paramInt1 && localScriptTile.tileY == paramInt2)
				return true;
		}
		return false;
	}

	/**
	 * Queues the leader's home tile on row 1, so the first follower walks onto the tile the leader
	 * just reached. Later rows get their steps as moveActor passes them along.
	 */
	public static void linkFirstFollower() {
		if (routeTable.length <= 1)
			return;
		NpcRouteQueue leader = actorAt(routeTable[0][0], routeTable[0][1]);
		NpcRouteQueue follower = actorAt(routeTable[1][0], routeTable[1][1]);
		if (follower != null && leader != null)
			follower.addStep(leader.getHomeX(), leader.getHomeY());
	}

	/**
	 * Order matters: snap the player, feed the first follower, return to walkState 1, then run a
	 * tile script if there is one, else check for a random battle. Only a plain step sets
	 * stepPending and calls handleKeys at once, so a held key goes on walking without an idle
	 * frame.
	 */
	public void finishMove() {
		player.setPixelPos(player.getTargetX(), player.getTargetY());
		player.setGridPos(player.getHomeX(), player.getHomeY());
		linkFirstFollower();
		setWalkState(1);
		if (hasTileScript(player.getCol(), player.getRow())) {
			stopPlayer();
			triggerTileScript(player.getHomeX(), player.getHomeY());
			return;
		}
		if (checkFightTrigger()) {
			stopPlayer();
			return;
		}
		stepPending = true;
		handleKeys();
	}

	private void waitForChoice() {
	}

	/**
	 * Choice 0 adds the towed tank as a new last party row and rebuilds the actor list. Any choice
	 * closes the prompt and marks the screen for redraw.
	 */
	public void onMenuSelected(int paramInt) {
		if (paramInt == 0) {
			addTeamRow(this.towType, this.towIndex);
			rebuildActorList();
			if (!shieldEnabled)
				refreshShield();
		}
		this.speechPending = false;
		this.dirty = true;
	}

	/**
	 * Movement is refused while any tank in the party has an item with index 2 in equipment slot
	 * 3.
	 */
	private boolean canTeamMove() {
		if (routeTable != null) {
			for (int i = 0; i < routeTable.length; i++) {
				if (routeTable[i][0] != 0)
					continue;
				Equipment[] arrayOfEquipment = teamActors[routeTable[i][1]]
						.getItems();
				if ((arrayOfEquipment[3] != null)
						&& (arrayOfEquipment[3].index == 2))
					return false;
			}
		}
		return true;
	}

	public void processInput() {
		if (this.speechPending) {
			waitForChoice();
			return;
		}
		switch (walkState) {
		case 1:
			if (controlEnabled)
				handleKeys();
			break;
		case 2:
			updatePlayerMove();
			break;
		default:
			break;
		}
	}

	// random encounter check while walking on enemy maps
	private boolean checkFightTrigger() {
		// Runs on a map listed in encounterMaps. The first call after arming records the step
		// count and does nothing, and the next call with a new count tests; steps alternate, so 1
		// records, 2 tests, 3 records and so on. On a test where the count is a multiple of 6, the
		// threshold is redrawn. A battle starts when shield, stepPending and touchEnemy are all on
		// and the count has reached the threshold with more than 6 steps, or has reached 36.
		if (this.focusable && this.encounterMaps != null) {
			for (int i = 0; i < this.encounterMaps.length; i++) {
				if (map.name.equals(this.encounterMaps[i])) {
					if (this.tickArmed) {
						this.tickMark = stepCounter;
						this.tickArmed = false;
					}
					if (stepCounter != this.tickMark) {
						this.tickArmed = true;
						if (stepCounter % 6 == 0)
							this.encounterSteps = MathUtil.randomRangeAbs(6, 50);
						if ((shieldEnabled)
								&& (stepPending)
								&& (touchEnemyEnabled)
								&& (((stepCounter >= this.encounterSteps) && (stepCounter > 6)) || (stepCounter >= 36))) {
							// Sets up the random battle, resets the step count and sends event
							// 1601; true makes finishMove stop the player.
							BattleScreen.battleType = 1;
							BattleScreen.randomIds = true;
							BattleScreen.canSwapVehicle = true;
							BattleScreen.canFlee = true;
							BattleScreen.autoPlay = true;
							BattleScreen.setupIndex = 0;
							stepCounter = 0;
							this.listener.onSceneEvent(1601, 0, 0, null);
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Row 0 is the player, moved by updatePlayerMove, so the loop starts at row 1. A member with
	 * queued steps moves, and one without stops.
	 */
	public void updateFollowers() {
		for (int i = 1; (routeTable != null)
				&& (i < routeTable.length); i++) {
			int j = routeTable[i][0];
			int k = routeTable[i][1];
			switch (j) {
			case 0:
				if ((teamActors[k] != null)
						&& (teamActors[k].hasSteps()))
					moveActor(teamActors[k], i);
				else if ((teamActors[k] != null)
						&& (!teamActors[k].hasSteps()))
					teamActors[k].stop();
				break;
			case 1:
				if ((npcActors[k] != null)
						&& (npcActors[k].hasSteps()))
					moveActor(npcActors[k], i);
				else if ((npcActors[k] != null)
						&& (!npcActors[k].hasSteps()))
					npcActors[k].stop();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Tanks that are not following keep walking to their own targets, for example after setRoute,
	 * with no hand-off to another row.
	 */
	private void moveParkedTanks() {
		for (int i = 0; (teamActors != null)
				&& (i < teamActors.length); i++) {
			if ((teamActors[i] != null) && (!teamActors[i].following))
				moveActor(teamActors[i], routeTable.length);
		}
	}

	/**
	 * Makes the row 0 actor the player, then gives each row a straight route to the actor in the
	 * row before and marks both as following. A party of one row leaves player unchanged.
	 */
	public void linkTeamRoutes() {
		for (int i1 = 1; (routeTable != null) && (i1 < routeTable.length); i1++) {
			NpcRouteQueue localNpcRouteQueue = actorAt(routeTable[(i1 - 1)][0],
					routeTable[(i1 - 1)][1]);
			if (i1 - 1 == 0)
				player = localNpcRouteQueue;
			NpcRouteQueue localObject2 = actorAt(routeTable[i1][0], routeTable[i1][1]);
			alignRoute(localObject2, localNpcRouteQueue);
			localObject2.following = true;
			localNpcRouteQueue.following = true;
		}
	}

	/**
	 * Returns null for any row type other than 0 (tank) or 1 (hero).
	 */
	private static NpcRouteQueue actorAt(int paramInt1, int paramInt2) {
		switch (paramInt1) {
		case 0:
			return teamActors[paramInt2];
		case 1:
			return npcActors[paramInt2];
		default:
			return null;
		}
	}

	/**
	 * Clears the follower's route and queues one step per tile toward the leader along the column
	 * if the columns differ, else along the row. Only one axis is covered, and a shared tile
	 * queues a step in place. For example, follower column 2 and leader column 5 give steps at
	 * columns 3, 4, 5. Both get the party speed, and the first step becomes the follower's target.
	 */
	private void alignRoute(NpcRouteQueue paramNpcRouteQueue1,
			NpcRouteQueue paramNpcRouteQueue2) {
		paramNpcRouteQueue1.resetRoute();
		if (paramNpcRouteQueue1.getCol() != paramNpcRouteQueue2.getCol()) {
			if (paramNpcRouteQueue1.getCol() < paramNpcRouteQueue2.getCol()) {
				for (int k = paramNpcRouteQueue1.getCol() + 1; k <= paramNpcRouteQueue2.getCol(); k++) {
					paramNpcRouteQueue1.addStep(k, paramNpcRouteQueue1.getRow());
				}
			} else {
				for (int k = paramNpcRouteQueue1.getCol() - 1; k >= paramNpcRouteQueue2.getCol(); k--) {
					paramNpcRouteQueue1.addStep(k, paramNpcRouteQueue1.getRow());
				}
			}
		} else if (paramNpcRouteQueue1.getRow() != paramNpcRouteQueue2.getRow()) {
			if (paramNpcRouteQueue1.getRow() < paramNpcRouteQueue2.getRow()) {
				for (int k = paramNpcRouteQueue1.getRow() + 1; k <= paramNpcRouteQueue2.getRow(); k++) {
					paramNpcRouteQueue1.addStep(paramNpcRouteQueue1.getCol(), k);
				}
			} else {
				for (int k = paramNpcRouteQueue1.getRow() - 1; k >= paramNpcRouteQueue2.getRow(); k--) {
					paramNpcRouteQueue1.addStep(paramNpcRouteQueue1.getCol(), k);
				}
			}
		} else if ((paramNpcRouteQueue1.getRow() == paramNpcRouteQueue2.getRow())
				&& (paramNpcRouteQueue1.getCol() == paramNpcRouteQueue2.getCol())) {
			paramNpcRouteQueue1.addStep(paramNpcRouteQueue1.getCol(),
					paramNpcRouteQueue1.getRow());
		}
		paramNpcRouteQueue1.setSpeed(playerSpeedX, playerSpeedY);
		paramNpcRouteQueue2.setSpeed(playerSpeedX, playerSpeedY);
		int[] arrayOfInt = paramNpcRouteQueue1.nextStep();
		if (arrayOfInt != null)
			paramNpcRouteQueue1.setTileTarget(arrayOfInt[0], arrayOfInt[1]);
	}

	public void draw(Graphics paramGraphics, int paramInt1, int paramInt2,
			int paramInt3, TileMap paramTileMap) {
		paintScene(paramGraphics, paramInt1, paramInt2, paramInt3, paramTileMap);
	}

	/**
	 * Arguments (-1, -1, -1) draw only the look overlays. The listed other combinations draw
	 * sprites, then every visible actor sorted by y; tanks appear only on the map named by their
	 * key. Actors update even when off screen and draw only when on screen.
	 */
	public void paintScene(Graphics paramGraphics, int paramInt1, int paramInt2,
			int paramInt3, TileMap paramTileMap) {
		if ((paramInt1 == -1) && (paramInt2 == -1) && (paramInt3 == -1)) {
			paintLooks(paramGraphics);
		} else if (((paramInt1 == 1) && (paramInt3 > 0))
				|| ((paramInt1 == 1) && (paramInt3 == -1) && (paramInt2 <= 0))
				|| ((paramInt1 == 100) && (paramInt2 == 100) && (paramInt3 == 100))) {
			paintSprites(paramGraphics);
			if (actors != null) {
				MathUtil.sort(actors, 0, actors.length - 1, false, 0, this);
				int i = actors.length;
				for (int j = 0; j < i; j++) {
					if ((actors[j] != null) && (actors[j].visible)
							&& (!((actors[j] instanceof Tank))
									|| (paramTileMap.name.equals(actors[j].key)))) {
						actors[j].update();
						if (!isOffScreen(actors[j].getX(), actors[j].getY()))
							actors[j].draw(paramGraphics, actors[j].getX()
									- paramTileMap.getScrollX(), actors[j].getY()
									- paramTileMap.getScrollY());
					}
				}
			}
			if (!shieldEnabled)
				paintItemScreens(paramGraphics);
		}
	}

	/**
	 * Heroes and tanks with a look sprite are drawn whatever showLook says, while map npcs are
	 * drawn only while it is on. It switches itself off once no npc has one.
	 */
	public void paintLooks(Graphics paramGraphics) {
		if (npcActors != null) {
			int i = npcActors.length;
			for (int j = 0; j < i; j++) {
				if (npcActors[j].sprite2 != null)
					npcActors[j].drawSprite(paramGraphics, npcActors[j].getX()
							- map.getScrollX(), npcActors[j].getY()
							- map.getScrollY());
			}
		}
		if (teamActors != null) {
			int i = teamActors.length;
			for (int j = 0; j < i; j++) {
				if (teamActors[j].sprite2 != null)
					teamActors[j].drawSprite(
							paramGraphics,
							teamActors[j].getX() - map.getScrollX(),
							teamActors[j].getY() - map.getScrollY());
			}
		}
		if (!showLook)
			return;
		int i = npcs.size();
		boolean noLook = true;
		for (int j = i - 1; j >= 0; j--) {
			NormalNpc localNormalNpc = (NormalNpc) npcs.elementAt(j);
			if (localNormalNpc.sprite2 == null)
				continue;
			localNormalNpc.drawSprite(paramGraphics, localNormalNpc.getX()
					- map.getScrollX(), localNormalNpc.getY()
					- map.getScrollY());
			noLook = false;
		}
		if (noLook)
			showLook = false;
	}

	/**
	 * Creates the spawn controller on first use and hands every object to it; always returns true.
	 */
	public boolean addObject(int paramInt1, int paramInt2, int paramInt3,
			int paramInt4, String paramString, int paramInt5) {
		if (spawnController == null)
			spawnController = new SpawnController();
		spawnController.spawn(paramInt1, paramInt2, paramInt3, paramInt4,
				paramString, paramInt5);
		return true;
	}

	private void setViewScroll(int paramInt1, int paramInt2) {
		if (map != null)
			map.setScroll(paramInt1, paramInt2);
	}

	/**
	 * Appends a party row, marks that actor as in the team and relinks all routes. The relink also
	 * reassigns player to row 0 whenever the party has more than one row.
	 */
	public void addTeamRow(int paramInt1, int paramInt2) {
		if (routeTable == null) {
			routeTable = new int[1][2];
			routeTable[0][0] = paramInt1;
			routeTable[0][1] = paramInt2;
		} else {
			int[][] arrayOfInt = routeTable;
			routeTable = new int[arrayOfInt.length + 1][2];
			System.arraycopy(arrayOfInt, 0, routeTable, 0, arrayOfInt.length);
			routeTable[arrayOfInt.length][0] = paramInt1;
			routeTable[arrayOfInt.length][1] = paramInt2;
		}
		switch (paramInt1) {
		case 0:
			teamActors[paramInt2].inTeam = true;
			break;
		case 1:
			npcActors[paramInt2].inTeam = true;
			break;
		default:
			break;
		}
		linkTeamRoutes();
	}

	/**
	 * Script API: each name reads its arguments from the action in a fixed order, so reads must
	 * stay in step with the scripts. setResult returns a value, and setFinished(false) keeps the
	 * calling script waiting until some later code finishes it.
	 */
	public void onEvent(Action paramAction, String paramString) {
		System.out.println(new StringBuffer().append("mapDraw callApi:")
				.append(paramString).toString());
		if (paramString.equals("upCar")) {
			upTeamMember(paramAction.readInt());
		} else if (paramString.equals("downCar")) {
			downTeamMember(paramAction.readInt());
		} else if (paramString.equals("downAllCar")) {
			downAllTeam();
		} else if (paramString.equals("isUpCar")) {
			// A non-negative index asks whether that party row is a tank. A negative one scans the
			// rows: a tank sets true and the first hero sets false and stops. So [tank, tank]
			// gives true and [tank, hero] gives false.
			int k = paramAction.readInt();
			boolean inTank = false;
			if (k >= 0) {
				if (routeTable[k][0] == 0)
					inTank = true;
			} else {
				for (int m = 0; (routeTable != null)
						&& (m < routeTable.length); m++) {
					int i = routeTable[m][0];
					if (i == 0) {
						inTank = true;
					} else if (i == 1) {
						inTank = false;
						break;
					}
				}
			}
			paramAction.setResult(inTank);
		} else if (paramString.equals("getNpcPosition")) {
			// Ids below 100 are map npcs, 100 to 119 are heroes (reporting their tank's facing
			// while driving), and larger ids are tanks.
			int k = paramAction.readInt();
			if (k < 100) {
				paramAction.setResult(findNpc(k).getDirIndex());
			} else if (k < 120) {
				int m = Actor.findActorIndex(k);
				byte n;
				if (npcActors[m].getTankIndex() != -1)
					n = teamActors[npcActors[m].getTankIndex()].getDirIndex();
				else
					n = npcActors[m].getDirIndex();
				paramAction.setResult(n);
			} else {
				int m = Actor.findTkActorIndex(k);
				paramAction.setResult(teamActors[m].getDirIndex());
			}
		} else if (paramString.equals("linkTeamPos")) {
			linkTeamPos();
			linkTeamRoutes();
		} else if (paramString.equals("getMapID")) {
			paramAction.setResult(findMapIndex(map.name));
		} else if (paramString.equals("w")) {
			// Reads an id and a category: 0 searches the map actors, 1 the hero codes and 2 the
			// tank codes; the result is whether it exists.
			int k = paramAction.readInt();
			int j = paramAction.readInt();
			boolean found = false;
			switch (j) {
			case 0:
				for (int m = 0; m < actors.length; m++) {
					if ((((NormalNpc) actors[m]).getId() == k)
							&& (((NormalNpc) actors[m]).actorType == 0)) {
						found = true;
						break;
					}
				}
				break;
			case 1:
				for (int m = 0; m < Actor.actorCodes.length; m++) {
					if (k == Actor.actorCodes[m]) {
						found = true;
						break;
					}
				}
				break;
			case 2:
				for (int m = 0; m < Actor.tkCodes.length; m++) {
					if (k == Actor.tkCodes[m]) {
						found = true;
						break;
					}
				}
				break;
			default:
				break;
			}
			paramAction.setResult(found);
		} else if (paramString.equals("sayAt")) {
			// Sets the message box to scroll but paused with no interval, then handles the same
			// arguments as say.
			MessageBox.scrolling = true;
			MessageBox.paused = true;
			MessageBox.scrollInterval = 0;
			MessageBox.scrollTick = 0;
			onEvent(paramAction, "say");
		} else if (paramString.equals("say")) {
			// Reads alignment, look action, text and speaker id. Speaker ids of 100 and above are
			// heroes: with a look action the look overlay goes on the hero, or on its tank and
			// tank speaker id while driving. Other positive ids are map npcs. The calling script
			// becomes the active one and waits while the message shows.
			MessageBox.alignment = paramAction.readInt();
			int k = paramAction.readInt();
			String str = paramAction.readString();
			int i1 = paramAction.readInt();
			MessageBox.speakerId = i1;
			if (i1 >= 100) {
				int m = Actor.findActorIndex(i1);
				if ((m != -1) && (k > -1)) {
					showLook = true;
					if (npcActors[m].getTankIndex() == -1) {
						npcActors[m].setSprite2(Resources.getSprite(
								"/role/look.sprite", "/role/look.png"));
						npcActors[m].setLookAction(k);
					} else {
						showLook = true;
						MessageBox.speakerId = teamActors[npcActors[m].getTankIndex()].code;
						teamActors[npcActors[m].getTankIndex()].setSprite2(Resources
								.getSprite("/role/look.sprite", "/role/look.png"));
						teamActors[npcActors[m].getTankIndex()].setLookAction(k);
					}
				}
				BeginMidlet.getInstance();
				BeginMidlet.activeScript = paramAction;
				BeginMidlet.getInstance();
				BeginMidlet.activeScript.setFinished(false);
				BeginMidlet.getInstance().showMessage(str);
			} else {
				if (i1 > 0 && k > -1) {
					NormalNpc localNpc = findNpc(i1);
					if (localNpc == null) {
						Debug.log(new StringBuffer()
								.append("setNpcLook id wrong:")
								.append(i1).toString());
						return;
					}
					showLook = true;
					localNpc.setSprite2(Resources.getSprite(
							"/role/look.sprite", "/role/look.png"));
					localNpc.setLookAction(k);
				}
				MessageBox.scrolling = false;
				BeginMidlet.getInstance();
				BeginMidlet.activeScript = paramAction;
				BeginMidlet.getInstance();
				BeginMidlet.activeScript.setFinished(false);
				BeginMidlet.getInstance().showMessage(str);
			}
		} else if (paramString.equals("delNpc")) {
			// Reads a code and a category: 0 removes map npcs by id, 1 a hero by code and 2 a tank
			// by code, each followed by an actor list rebuild.
			int k = paramAction.readInt();
			int j = paramAction.readInt();
			switch (j) {
			case 0:
				removeNpc(k);
				rebuildActorList();
				break;
			case 1:
				for (int i = 0; i < npcActors.length; i++) {
					if (k == npcActors[i].getCode()) {
						removeHero(i);
						rebuildActorList();
						break;
					}
				}
				break;
			case 2:
				for (int i = 0; i < teamActors.length; i++) {
					if (k == teamActors[i].getCode()) {
						removeTank(i);
						rebuildActorList();
						break;
					}
				}
				break;
			default:
				break;
			}
		} else if (paramString.equals("hideNpc")) {
			// In category 1 a driven tank row is shown or hidden only when its driver's code
			// matches, while an undriven tank row changes whatever the code; hero rows must match
			// the code.
			boolean hide = paramAction.readBool();
			int k = paramAction.readInt();
			int j = paramAction.readInt();
			switch (j) {
			case 0: {
				int i2 = npcs.size();
				for (int i = 0; i < i2; i++) {
					NormalNpc npc = (NormalNpc) npcs.elementAt(i);
					if ((npc.getId() == k)
							&& (npc.actorType == 0)) {
						npc.visible = (!hide);
						break;
					}
				}
				break;
			}
			case 1:
				for (int i = 0; (routeTable != null)
						&& (i < routeTable.length); i++) {
					switch (routeTable[i][0]) {
					case 0:
						if (teamActors[routeTable[i][1]]
								.getDriverIndex() != -1) {
							if (npcActors[teamActors[routeTable[i][1]]
									.getDriverIndex()].getCode() == k)
								teamActors[routeTable[i][1]].visible = (!hide);
							break;
						}
						teamActors[routeTable[i][1]].visible = (!hide);
						break;
					case 1:
						if (npcActors[routeTable[i][1]].getCode() == k)
							npcActors[routeTable[i][1]].visible = (!hide);
						break;
					default:
						break;
					}
				}
				break;
			case 2:
				for (int i = 0; (teamActors != null)
						&& (i < teamActors.length); i++) {
					if (teamActors[i].getCode() == k) {
						teamActors[i].visible = (!hide);
						break;
					}
				}
				break;
			default:
				break;
			}
		} else if (paramString.equals("getGoodsNum")) {
			// Categories 0 and 1 count bag items and 2 and 3 count the second store; others give
			// 0.
			int k = paramAction.readInt();
			int j = paramAction.readInt();
			int m = 0;
			switch (j) {
			case 0:
			case 1:
				m = NpcRouteQueue.countItem(j, k);
				break;
			case 2:
			case 3:
				m = NpcRouteQueue.countBuffer(j, k);
				break;
			default:
				break;
			}
			paramAction.setResult(m);
		} else if (paramString.equals("addGoods")) {
			// Reads announce, count, id and kind, then passes them to giveGoods as kind, id,
			// count. With announce, the script waits while the message shows.
			boolean announce = paramAction.readBool();
			if (announce) {
				BeginMidlet.activeScript = paramAction;
				paramAction.setFinished(false);
			}
			int k = paramAction.readInt();
			int j = paramAction.readInt();
			giveGoods(paramAction.readInt(), j, k, (short) 0, announce);
		} else if (paramString.equals("delGoods")) {
			// Reads count, id and kind, picks the last slot of that id and kind holding at least
			// count, and releases it count times; nothing changes when no slot qualifies.
			int k = paramAction.readInt();
			int j = paramAction.readInt();
			int m = paramAction.readInt();
			int found = -1;
			switch (m) {
			case 0:
			case 1:
				for (int i = 0; i < NpcRouteQueue.itemCache.length; i++) {
					if ((NpcRouteQueue.itemCache[i] != null)
							&& (NpcRouteQueue.itemCache[i].index == j)
							&& (NpcRouteQueue.itemCache[i].kind == m)
							&& (NpcRouteQueue.itemCounts[i] >= k))
						found = i;
				}
				if (found != -1)
					for (int i = 0; i < k; i++)
						NpcRouteQueue.releaseItem(found);
				break;
			case 2:
			case 3:
				for (int i = 0; i < NpcRouteQueue.bufferCache.length; i++) {
					if ((NpcRouteQueue.bufferCache[i] != null)
							&& (NpcRouteQueue.bufferCache[i].index == j)
							&& (NpcRouteQueue.bufferCache[i].kind == m)
							&& (NpcRouteQueue.bufferCounts[i] >= k))
						found = i;
				}
				if (found != -1)
					for (int i = 0; i < k; i++)
						NpcRouteQueue.releaseBuffer(found);
				break;
			default:
				break;
			}
		} else if (paramString.equals("clearGoods")) {
			// Empties both goods stores and gives each 45 new empty slots.
			NpcRouteQueue.itemTotal = 0;
			NpcRouteQueue.bufferTotal = 0;
			NpcRouteQueue.itemCache = null;
			NpcRouteQueue.itemCounts = null;
			NpcRouteQueue.bufferCache = null;
			NpcRouteQueue.bufferCounts = null;
			NpcRouteQueue.itemCache = new RecordBase[45];
			NpcRouteQueue.itemCounts = new int[45];
			NpcRouteQueue.bufferCache = new RecordBase[45];
			NpcRouteQueue.bufferCounts = new int[45];
		} else if (paramString.equals("showMapName")) {
			this.messageTicks = paramAction.readInt();
			this.mapNameText = paramAction.readString();
		} else if (paramString.equals("appendTkActor")) {
			// Reads row, column and database code; the new tank gets index teamActorCount - 1 and
			// stands at that tile's bottom centre. The array grows by one, but the tank does not
			// join the party.
			int k = paramAction.readInt();
			int j = paramAction.readInt();
			int code = paramAction.readInt();
			teamActorCount += 1;
			int m = findIndexOf(code, Actor.tkCodes);
			if (teamActors == null) {
				teamActors = new Tank[teamActorCount];
				teamActors[0] = new Tank(Actor.tkCodes[m]);
				teamActors[0].setIdAndType(0, 2);
				teamActors[0].setCode(Actor.tkCodes[m]);
				teamActors[0].initFromData();
				teamActors[0].setSprite(Resources.getSprite(
						Actor.tkMapSprites[m], Actor.tkMapImages[m]));
				teamActors[0].key = map.name;
				teamActors[0].setPixelPos(j * 16 + 16 / 2, (k + 1) * 16);
				teamActors[0].setGridPos(j, k);
				teamActors[0].setTileTarget(j, k);
				teamActors[0].kindIndex = m;
				rebuildActorList();
			} else {
				Tank localTank = new Tank(Actor.tkCodes[m]);
				localTank.setIdAndType(teamActorCount - 1, 2);
				localTank.setCode(Actor.tkCodes[m]);
				localTank.initFromData();
				localTank.setSprite(Resources.getSprite(
						Actor.tkMapSprites[m], Actor.tkMapImages[m]));
				localTank.key = map.name;
				localTank.setPixelPos(j * 16 + 16 / 2, (k + 1) * 16);
				localTank.setGridPos(j, k);
				localTank.kindIndex = m;
				localTank.setTileTarget(j, k);
				Tank[] arrayOfTank = teamActors;
				teamActors = new Tank[arrayOfTank.length + 1];
				System.arraycopy(arrayOfTank, 0, teamActors, 0,
						arrayOfTank.length);
				teamActors[arrayOfTank.length] = null;
				teamActors[arrayOfTank.length] = localTank;
				rebuildActorList();
			}
		} else if (paramString.equals("moveDrTKTo")) {
			onEvent(paramAction, "moveTKTo");
		} else if (paramString.equals("moveTKTo")) {
			// Reads row, column and map key, and moves every tank that is not following to that
			// map. Each tank is placed at the column plus its own array index, so tanks 0 and 2 at
			// column 10 land on 10 and 12.
			int k = paramAction.readInt();
			int j = paramAction.readInt();
			String mapKey = paramAction.readString();
			for (int m = 0; m < teamActors.length; m++) {
				if (!teamActors[m].following) {
					teamActors[m].key = mapKey;
					teamActors[m].setGridPos(j + m, k);
					teamActors[m].setPixelPos(j * 16 + 16 / 2 + m * 16,
							(k + 1) * 16);
					teamActors[m].setTileTarget(j + m, k);
				}
			}
		} else if (paramString.equals("appendActor")) {
			// The first hero becomes party row 0. setPlayer must follow because addTeamRow's
			// relink does nothing for a single row. Later heroes join as new rows on the previous
			// hero's tile and the party is relinked.
			int k = paramAction.readInt();
			npcActorCount += 1;
			int m = findIndexOf(k, Actor.actorCodes);
			if (npcActors == null) {
				npcActors = new Hero[npcActorCount];
				npcActors[0] = new Hero(Actor.actorCodes[m]);
				npcActors[0].setIdAndType(0, 1);
				npcActors[0].setCode(Actor.actorCodes[m]);
				npcActors[0].initFromData();
				npcActors[0].setSprite(Resources.getSprite(
						Actor.actorMapSprites[m], Actor.actorMapImages[m]));
				npcActors[0].following = true;
				npcActors[0].key = map.name;
				npcActors[0].kindIndex = m;
				if (BeginMidlet.playerName != null)
					npcActors[0].name = BeginMidlet.playerName
							.toString();
				instance.addTeamRow(1, 0);
				setPlayer(npcActors[0]);
				rebuildActorList();
			} else {
				Hero localHero = new Hero(Actor.actorCodes[m]);
				localHero.setIdAndType(npcActorCount - 1, 1);
				localHero.setCode(Actor.actorCodes[m]);
				localHero.initFromData();
				localHero.setSprite(Resources.getSprite(Actor.actorMapSprites[m],
						Actor.actorMapImages[m]));
				localHero.key = map.name;
				Hero[] arrayOfNpcActor = npcActors;
				npcActors = new Hero[arrayOfNpcActor.length + 1];
				System.arraycopy(arrayOfNpcActor, 0, npcActors, 0,
						arrayOfNpcActor.length);
				npcActors[arrayOfNpcActor.length] = null;
				npcActors[arrayOfNpcActor.length] = localHero;
				instance.addTeamRow(1, localHero.getId());
				int i2 = npcActorCount - 1;
				npcActors[i2].following = true;
				npcActors[i2].setPixelPos(npcActors[(i2 - 1)].getX(),
						npcActors[(i2 - 1)].getY());
				npcActors[i2].setGridPos(npcActors[(i2 - 1)].getCol(),
						npcActors[(i2 - 1)].getRow());
				npcActors[i2].kindIndex = m;
				rebuildActorList();
				linkTeamRoutes();
			}
		} else if (paramString.equals("setFocusToSite")) {
			// Reads pause, row and column. Scroll tile = current scroll tile + (target - screen
			// centre tile), clamped so the view stays inside the map. For example, with a 240 px
			// screen at scroll 0 the centre tile is 7, so column 20 gives scroll tile 13. The
			// clamped tile is queued and viewMode 3 pans to it.
			setViewMode(3);
			int k = (map.getScrollX() + (GameCanvas.screenWidth >> 1)) / 16;
			int j = (map.getScrollY() + (GameCanvas.screenHeight >> 1)) / 16;
			boolean pause = paramAction.readBool();
			int row = paramAction.readInt();
			int col = paramAction.readInt();
			if (pause)
				Action.skipFocus = true;
			int i1 = col - k;
			int i2 = row - j;
			int m = map.getScrollX() / 16 + i1;
			int n = map.getScrollY() / 16 + i2;
			if (m < 0) {
				m = 0;
			} else if (m + map.getViewWidth() / 16 > map.getWidth2()) {
				m = map.getWidth2() - map.getViewWidth() / 16;
			}
			if (n < 0) {
				n = 0;
			} else if (n + map.getViewHeight() / 16 > map.getHeight2()) {
				n = map.getHeight2() - map.getViewHeight() / 16;
			}
			writePath(m, n);
		} else if (paramString.equals("setWindowPosition")) {
			// Reads y before x.
			int j = paramAction.readInt();
			setViewScroll(paramAction.readInt(), j);
		} else if (paramString.equals("addBox")) {
			// Reads row, column, script label and box id; an already open box starts on frame 1, a
			// closed one on frame 0.
			boxImage = getMapImage("/role/box.png");
			int k = paramAction.readInt();
			int j = paramAction.readInt();
			String script = paramAction.readString();
			int i2 = paramAction.readInt();
			NamedValue localNamedValue = new NamedValue(i2);
			localNamedValue.setGridPos(j, k);
			localNamedValue.setPixelPos(j * 16 + 8, (k + 1) * 16);
			localNamedValue.setSprite(Resources.loadSprite("/role/box.sprite",
					boxImage));
			localNamedValue.setLabel(new StringBuffer().append("")
					.append(script).toString());
			if (LabelBoxStore.isBoxOpen(i2))
				localNamedValue.setFrame(1);
			else
				localNamedValue.setFrame(0);
			addBox(localNamedValue);
		} else if (paramString.equals("openBox")) {
			// The store is updated even when no box with that id is on this map; that case is only
			// logged.
			int k = paramAction.readInt();
			LabelBoxStore.openBox(k);
			for (int j = boxes.size() - 1; j >= 0; j--) {
				NamedValue localNamedValue = (NamedValue) boxes.elementAt(j);
				if (localNamedValue.getBoxId() == k) {
					localNamedValue.setFrame(1);
					return;
				}
			}
			Debug.log(new StringBuffer().append("openBox :")
					.append(k).append("\u6ca1\u6709\u627e\u5230")
					.toString());
		} else if (paramString.equals("closeBox")) {
			int k = paramAction.readInt();
			LabelBoxStore.closeBox(k);
			for (int j = boxes.size() - 1; j >= 0; j--) {
				NamedValue localNamedValue = (NamedValue) boxes.elementAt(j);
				if (localNamedValue.getBoxId() == k) {
					localNamedValue.setFrame(0);
					return;
				}
			}
			Debug.log(new StringBuffer().append("openBox :")
					.append(k).append("\u6ca1\u6709\u627e\u5230")
					.toString());
		} else if (paramString.equals("setMapView")) {
			// Reads row then column and centres the view on that tile. Only the bottom limit is
			// clamped here, and mode 0 keeps the camera from moving on afterwards.
			int j = paramAction.readInt();
			int i = 16 * paramAction.readInt() + 8 - GameCanvas.screenWidth / 2;
			int min = Math.min(16 * j + 8 - GameCanvas.screenHeight / 2,
					map.getHeight2() * 16 - GameCanvas.screenHeight);
			map.setScroll(i, min);
			setViewMode(0);
		} else if (paramString.equals("addNpc")) {// 在指定坐标点添加一个Npc
			// Reads row, column, script and id. The npc keeps the calling action as its callback,
			// the action waits, and the npc's own script starts at main; the npc is not added to
			// npcs here.
			int j = paramAction.readInt();
			int k = paramAction.readInt();
			String script = paramAction.readString();
			int i2 = paramAction.readInt();
			paramAction.setFinished(false);
			NormalNpc localNormalNpc = new NormalNpc();
			localNormalNpc.setIdAndType(i2, 0);
			localNormalNpc.setGridPos(k, j);
			localNormalNpc.setPixelPos(k * 16 + 8, (j + 1) * 16);
			localNormalNpc.setCallback(paramAction);
			localNormalNpc.setScript(Resources.createAction(new StringBuffer()
					.append("").append(script).toString(), localNormalNpc));
			localNormalNpc.sendMessage("main");
		} else if (paramString.equals("getBoxId")) {
			paramAction.setResult(boxId);
		} else if (paramString.equals("setViewToNpc")) {// 摄像头移到指定位置
			// Id -1 reads a tile and focuses a throwaway npc there, dropped once reached;
			// otherwise an npc is followed until the mode changes. With wait, the script resumes
			// when the camera arrives.
			boolean wait = paramAction.readBool();
			int k = paramAction.readInt();
			NormalNpc npc;
			boolean once;
			if (k == -1) {
				int j = paramAction.readInt();
				int m = paramAction.readInt();
				npc = new NormalNpc();
				npc.setGridPos(m, j);
				npc.setPixelPos(m * 16 + 8, (j + 1) * 16);
				once = true;
			} else {
				npc = findNpc(k);
				if (npc == null) {
					Debug.log(new StringBuffer()
							.append("setViewToNpc id \u9519\u8bef\uff1a")
							.append(k).toString());
					return;
				}
				once = false;
			}
			setFocus(npc, once);
			setViewMode(2);
			if (wait) {
				viewWaiter = paramAction;
				viewWaiter.setFinished(false);
			} else {
				viewWaiter = null;
			}
		} else if (paramString.equals("setViewToActor")) {
			int j = paramAction.readInt();
			setViewMode(1);
			viewIndex = j;
		} else if (paramString.equals("setViewToPlayer")) {
			boolean wait = paramAction.readBool();
			setViewMode(1);
			viewIndex = 0;
			if (wait) {
				viewWaiter = paramAction;
				viewWaiter.setFinished(false);
			} else {
				viewWaiter = null;
			}
		} else if (paramString.equals("setActorAction")) {
			int j = paramAction.readInt();
			if ((j >= 0) && (j < routeTable.length)) {
				int k = routeTable[j][1];
				if (routeTable[j][0] == 0) {
					teamActors[k].onEvent(paramAction, "setAction");
				} else if (routeTable[j][0] == 1) {
					npcActors[k].onEvent(paramAction, "setAction");
				}
			} else {
				Debug.log(new StringBuffer()
						.append("setActorAction index1 :")
						.append(j).toString());
				Debug.log(new StringBuffer()
						.append("setActorAction wrong:")
						.append(j).toString());
			}
		} else if (paramString.equals("setNpcAction")) {// 设置npc动作
			int k = paramAction.readInt();
			NormalNpc npc = findNpc(k);
			if (npc == null) {
				Debug.log(new StringBuffer()
						.append("setNpc id :").append(k)
						.toString());
				Debug.log(new StringBuffer()
						.append("setNpcAction wrong:")
						.append(k).toString());
				return;
			}
			npc.onEvent(paramAction, "setAction");
		} else if (paramString.equals("setControl")) {
			// Turning control on also returns to key reading and points the camera at party row 0.
			if (!paramAction.readBool()) {
				controlEnabled = false;
			} else {
				controlEnabled = true;
				setWalkState(1);
				viewMode = 1;
				viewIndex = 0;
			}
		} else if (paramString.equals("loadMap")) {
			// With the script bundle, a leading "/map" is cut from the name. Per-map data is
			// cleared, the new map is built and every party member's key is set to it. active
			// stays false until setMapShow.
			mapName = paramAction.readString();
			if (ScriptLoader.useScriptBundle && mapName.startsWith("/map")) {
				mapName = mapName.substring(4, mapName.length());
			}
			clearMapData();
			initMap(new StringBuffer().append("").append(mapName)
					.toString());
			if (routeTable != null) {
				int i2 = routeTable.length;
				for (int j = 0; j < i2; j++) {
					int k = routeTable[j][0];
					int m = routeTable[j][1];
					switch (k) {
					case 0:
						teamActors[m].key = map.name;
						break;
					case 1:
						npcActors[m].key = map.name;
						break;
					default:
						break;
					}
				}
			}
			this.active = false;
		} else if (paramString.equals("setMapShow")) {
			this.active = true;
			this.focusable = true;
		} else if (paramString.equals("setNpcTo")) {
			// Reads row, column, then npc id.
			int k = paramAction.readInt();
			int j = paramAction.readInt();
			placeActorById(paramAction.readInt(), j, k);
		} else if (paramString.equals("setActorTo")) {
			int k = paramAction.readInt();
			int j = paramAction.readInt();
			int m = paramAction.readInt();
			if (m >= routeTable.length)
				return;
			switch (routeTable[m][0]) {
			case 0:
				teamActors[routeTable[m][1]].setTilePosition(j, k);
				break;
			case 1:
				npcActors[routeTable[m][1]].setTilePosition(j, k);
				break;
			default:
				break;
			}
		} else if (paramString.equals("setPlayerTo")) {
			// Reads row then column.
			int j = paramAction.readInt();
			placeActor(null, paramAction.readInt(), j);
		} else if (paramString.equals("setPlayerAction")) {
			int k = paramAction.readInt();
			player.setFrame(k);
		} else if (paramString.equals("setActorRoute")) {
			// Reads row, wait flag and route. When row 0 is a hero, the player's speed halves
			// before the route starts.
			int k = paramAction.readInt();
			boolean wait = paramAction.readBool();
			String route = paramAction.readString();
			if ((k >= 0) && (k < routeTable.length)) {
				int i3 = k;
				if (routeTable[i3][0] == 0) {
					teamActors[routeTable[i3][1]].setRoute(wait,
							route, paramAction);
				} else if (routeTable[i3][0] == 1) {
					if (k == 0) {
						player.setSpeed(playerSpeedX / 2, playerSpeedY / 2);
					}
					npcActors[routeTable[i3][1]].setRoute(wait,
							route, paramAction);
				}
			} else {
				Debug.log(new StringBuffer()
						.append("setActorAction index1 :")
						.append(k).toString());
				Debug.log(new StringBuffer()
						.append("setActorAction wrong:")
						.append(k).toString());
			}
		} else if (paramString.equals("setTKRoute")) {
			int k = paramAction.readInt();
			boolean wait = paramAction.readBool();
			String route = paramAction.readString();
			teamActors[Actor.findTankIndexByCode(k)].setRoute(wait,
					route, paramAction);
		} else if (paramString.equals("setPlayerRoute")) {
			player.onEvent(paramAction, "setRoute");
		} else if (paramString.equals("setTeamRoute")) {// 设置队友路线
			// Reads the wait flag and the leader's route, then builds shifted routes for the whole
			// party.
			boolean flag = paramAction.readBool();
			String route = paramAction.readString();
			setupTeamRoute(flag, route, -1, paramAction);
		} else if (paramString.equals("setNpcLook")) {
			int j = paramAction.readInt();
			int k = paramAction.readInt();
			NormalNpc localNormalNpc = findNpc(k);
			if (localNormalNpc == null) {
				Debug.log(new StringBuffer()
						.append("setNpcLook id wrong:")
						.append(k).toString());
				return;
			}
			showLook = true;
			localNormalNpc.setSprite2(Resources.getSprite("/role/look.sprite",
					"/role/look.png"));
			localNormalNpc.setLookAction(j);
		} else if (paramString.equals("closeNpcLook")) {
			int k = paramAction.readInt();
			NormalNpc localNormalNpc2 = findNpc(k);
			if (localNormalNpc2 == null) {
				Debug.log(new StringBuffer()
						.append("closeNpcLook id wrong:")
						.append(k).toString());
				return;
			}
			localNormalNpc2.setSprite2(null);
		} else if (paramString.equals("setActorLook")) {
			int j = paramAction.readInt();
			int k = paramAction.readInt();
			int m = routeTable[k][1];
			if ((m >= 0) && (m < (routeTable[k][0] == 0 ? teamActors.length : npcActors.length))) {
				if (routeTable[k][0] == 0) {
					teamActors[m].setSprite2(Resources.getSprite(
							"/role/look.sprite", "/role/look.png"));
					teamActors[m].setLookAction(j);
				} else if (routeTable[k][0] == 1) {
					npcActors[m].setSprite2(Resources.getSprite(
							"/role/look.sprite", "/role/look.png"));
					npcActors[m].setLookAction(j);
				}
			}
		} else if (paramString.equals("closeActorLook")) {
			int k = paramAction.readInt();
			int m = routeTable[k][1];
			if ((m >= 0) && (m < (routeTable[k][0] == 0 ? teamActors.length : npcActors.length))) {
				if (routeTable[k][0] == 0)
					teamActors[m].setSprite2(null);
				else if (routeTable[k][0] == 1)
					npcActors[m].setSprite2(null);
			}
		} else if (paramString.equals("addScriptTile")) {
			int k = paramAction.readInt();
			int j = paramAction.readInt();
			String script = paramAction.readString();
			addScriptTile(new ScriptTile(this, new StringBuffer().append("")
					.append(script).toString(), j, k));
		} else if (paramString.equals("delectScriptTile")) {
			removeScriptTile(new StringBuffer().append("")
					.append(paramAction.readString()).toString());
		} else if (paramString.equals("setActorDispose")) {
			int actionA = paramAction.readInt();
			int actionB = paramAction.readInt();
			int leadAction = paramAction.readInt();
			int dyA = paramAction.readInt();
			int dxA = paramAction.readInt();
			int dyB = paramAction.readInt();
			int dxB = paramAction.readInt();
			int dyLead = paramAction.readInt();
			int dxLead = paramAction.readInt();
			int slotA = paramAction.readInt();
			int slotB = paramAction.readInt();
			int leadSlot = paramAction.readInt();
			int n = routeTable[leadSlot][1];
			int m = 0;
			int i6 = 0;
			if (routeTable[leadSlot][0] == 0) {
				m = teamActors[n].getCol() + dxLead;
				i6 = teamActors[n].getRow() + dyLead;
				teamActors[n].placeFormation(m, i6, false, leadAction, paramAction);
			} else if (routeTable[leadSlot][0] == 1) {
				m = npcActors[n].getCol() + dxLead;
				i6 = npcActors[n].getRow() + dyLead;
				npcActors[n].placeFormation(m, i6, false, leadAction, paramAction);
			}
			boolean wait = true;
			if ((slotA >= 0) && (slotA < routeTable.length)) {
				int i8 = m + dxA;
				int i9 = i6 + dyA;
				int i10 = routeTable[slotA][1];
				if (routeTable[slotA][0] == 0) {
					teamActors[i10].placeFormation(i8, i9, wait, actionA, paramAction);
				} else if (routeTable[slotA][0] == 1) {
					npcActors[i10].placeFormation(i8, i9, wait, actionA, paramAction);
				}
				wait = false;
			}
			if ((slotB >= 0) && (slotB < routeTable.length)) {
				int i8 = m + dxB;
				int i9 = i6 + dyB;
				int i10 = routeTable[slotB][1];
				if (routeTable[slotB][0] == 0) {
					teamActors[i10].placeFormation(i8, i9, wait, actionB, paramAction);
				} else if (routeTable[slotB][0] == 1) {
					npcActors[i10].placeFormation(i8, i9, wait, actionB, paramAction);
				}
			}
		} else if (paramString.equals("setNpcSpeed")) {
			int j = paramAction.readInt();
			NormalNpc localNormalNpc1 = findNpc(j);
			if (localNormalNpc1 == null) {
				Debug.log(new StringBuffer()
						.append("setNpcSpeed id wrong:")
						.append(j).toString());
				return;
			}
			localNormalNpc1.onEvent(paramAction, "setSpeed");
		} else if (paramString.equals("setPlayerSpeed")) {
			// Reads y speed then x speed and applies them to every follower and the player.
			int k = paramAction.readInt();
			playerSpeedX = paramAction.readInt();
			playerSpeedY = k;
			for (int j = 1; (routeTable != null)
					&& (j < routeTable.length); j++) {
				switch (routeTable[j][0]) {
				case 0:
					teamActors[routeTable[j][1]].setSpeed(playerSpeedX,
							playerSpeedY);
					break;
				case 1:
					npcActors[routeTable[j][1]].setSpeed(playerSpeedX,
							playerSpeedY);
					break;
				default:
					break;
				}
			}
			player.setSpeed(playerSpeedX, playerSpeedY);
		} else if (paramString.equals("setCameraSpeed")) {
			int k = paramAction.readInt();
			cameraSpeedX = paramAction.readInt();
			cameraSpeedY = k;
		} else if (paramString.equals("onTeam")) {
			this.linkTeamRoutes();
		} else if (paramString.equals("stopOnTeam")) {
			this.stopOnTeamFlag = paramAction.readBool();
		} else if (paramString.equals("clearMemory")) {
			// Keeps only the calling script, unloads the map and its data, and asks the canvas to
			// show loading.
			BeginMidlet.keepOnlyScript(paramAction);
			clearAll();
			GameCanvas.showLoading = true;
		} else if (paramString.equals("isHasSpace")) {
			paramAction.setResult(NpcRouteQueue.hasCapacity(paramAction
					.readInt()));
		} else if (paramString.equals("enterShop")) {
			// The three values read are passed to openShop in reverse order.
			int k = paramAction.readInt();
			int j = paramAction.readInt();
			int m = paramAction.readInt();
			BeginMidlet.mainScreen.openShop(m, j, k);
		} else if (paramString.equals("saleGoods")) {
			BeginMidlet.mainScreen.openShop(-100, 0, 0);
		} else if (paramString.equals("isEquipment")) {
			// Looks for an item with the trimmed name on the tank or hero with the given code. The
			// first hit returns true; otherwise false.
			boolean ofTank = paramAction.readBool();
			String name = paramAction.readString();
			int n = paramAction.readInt();
			String trimmed = name.trim();
			if (ofTank) {
				if (teamActors != null) {
					for (int j = 0; j < teamActors.length; j++) {
						if (teamActors[j].code == n) {
							Equipment[] items = teamActors[j].getItems();
							for (int k = 0; k < items.length; k++) {
								if ((items[k] != null)
										&& (items[k].nameText.trim()
												.equals(trimmed))) {
									paramAction.setResult(true);
									return;
								}
							}
						}
					}
				}
			} else if (npcActors != null) {
				for (int j = 0; j < npcActors.length; j++) {
					if (npcActors[j].code == n) {
						Equipment[] items = npcActors[j].getItems();
						for (int k = 0; k < items.length; k++) {
							if ((items[k] != null)
									&& (items[k].nameText.trim()
											.equals(trimmed))) {
								paramAction.setResult(true);
								return;
							}
						}
					}
				}
			}
			paramAction.setResult(false);
		} else if (paramString.equals("getEquipmentLv")) {
			// Same search as isEquipment but returns the item's level, or false when not found.
			boolean ofTank = paramAction.readBool();
			String name = paramAction.readString();
			int n = paramAction.readInt();
			String trimmed = name.trim();
			if (ofTank) {
				if (teamActors != null) {
					for (int j = 0; j < teamActors.length; j++) {
						if (teamActors[j].code == n) {
							Equipment[] items = teamActors[j].getItems();
							for (int k = 0; k < items.length; k++) {
								if ((items[k] != null)
										&& (items[k].nameText.trim()
												.equals(trimmed))) {
									paramAction.setResult(items[k].level);
									return;
								}
							}
						}
					}
				}
			} else if (npcActors != null) {
				for (int j = 0; j < npcActors.length; j++) {
					if (npcActors[j].code == n) {
						Equipment[] items = npcActors[j].getItems();
						for (int k = 0; k < items.length; k++) {
							if ((items[k] != null)
									&& (items[k].nameText.trim()
											.equals(trimmed))) {
								paramAction.setResult(items[k].level);
								return;
							}
						}
					}
				}
			}
			paramAction.setResult(false);
		} else if (paramString.equals("isHaveEquip")) {
			// Slot codes 5 to 8 test tank slots 0 to 3, and 1, 3 and 4 test hero slots 0 to 2;
			// true if any party-sized array member has that slot filled.
			boolean ofTank = paramAction.readBool();
			int j = paramAction.readInt();
			if (ofTank) {
				if (teamActors != null) {
					for (int k = 0; k < teamActors.length; k++) {
						Equipment[] items = teamActors[k].getItems();
						switch (j) {
						case 5:
							if (items[0] != null) {
								paramAction.setResult(true);
								return;
							}
							break;
						case 6:
							if (items[1] != null) {
								paramAction.setResult(true);
								return;
							}
							break;
						case 7:
							if (items[2] != null) {
								paramAction.setResult(true);
								return;
							}
							break;
						case 8:
							if (items[3] != null) {
								paramAction.setResult(true);
								return;
							}
							break;
						default:
							break;
						}
					}
				}
			} else if (npcActors != null) {
				for (int k = 0; k < npcActors.length; k++) {
					Equipment[] items = npcActors[k].getItems();
					switch (j) {
					case 1:
						if (items[0] != null) {
							paramAction.setResult(true);
							return;
						}
						break;
					case 3:
						if (items[1] != null) {
							paramAction.setResult(true);
							return;
						}
						break;
					case 4:
						if (items[2] != null) {
							paramAction.setResult(true);
							return;
						}
						break;
					default:
						break;
					}
				}
			}
			paramAction.setResult(false);
		} else if (paramString.equals("hideAllActor")) {
			if (paramAction.readBool()) {
				for (int j = 0; j < routeTable.length; j++) {
					switch (routeTable[j][0]) {
					case 0:
						teamActors[routeTable[j][1]].visible = false;
						break;
					case 1:
						npcActors[routeTable[j][1]].visible = false;
						break;
					default:
						break;
					}
				}
			} else {
				for (int j = 0; j < routeTable.length; j++) {
					switch (routeTable[j][0]) {
					case 0:
						teamActors[routeTable[j][1]].visible = true;
						break;
					case 1:
						npcActors[routeTable[j][1]].visible = true;
						break;
					default:
						break;
					}
				}
			}
		} else if (paramString.equals("cutTow")) {
			cutTowLinks();
		} else if (paramString.equals("upDateShield")) {
			refreshNoop();
		} else if (paramString.equals("alterShield")) {
			shieldEnabled = paramAction.readBool();
			if (!shieldEnabled)
				refreshShield();
		} else if (paramString.equals("getMoveTKCost")) {
			// Costs 200 for each tank that is not following.
			int k = 0;
			for (int j = 0; (teamActors != null) && (j < teamActors.length); j++) {
				if (!teamActors[j].following)
					k++;
			}
			paramAction.setResult(k * 200);
		} else if (paramString.equals("touchEnemy")) {
			touchEnemyEnabled = paramAction.readBool();
		} else if (paramString.equals("isHaveGoods")) {
			// True when either goods store or any party member's equipment holds anything. No
			// result is set when the item store is null.
			if (NpcRouteQueue.itemCache != null) {
				for (int k = 0; k < NpcRouteQueue.itemCache.length; k++) {
					if (NpcRouteQueue.itemCache[k] != null) {
						paramAction.setResult(true);
						return;
					}
				}
				if (NpcRouteQueue.bufferCache != null) {
					for (int k = 0; k < NpcRouteQueue.bufferCache.length; k++) {
						if (NpcRouteQueue.bufferCache[k] != null) {
							paramAction.setResult(true);
							return;
						}
					}
				}
				for (int j = 0; j < routeTable.length; j++) {
					Equipment[] items = (routeTable[j][0] == 0 ? (NpcRouteQueue[]) teamActors
							: (NpcRouteQueue[]) npcActors)[routeTable[j][1]]
							.getItems();
					for (int m = 0; (items != null) && (m < items.length); m++) {
						if (items[m] != null) {
							paramAction.setResult(true);
							return;
						}
					}
				}
				paramAction.setResult(false);
			}
		} else if (paramString.equals("isMaxLv")) {
			paramAction.setResult(hasUpgradableEquipment());
		} else if (paramString.equals("updateLv")) {
			updateLv((short) paramAction.readInt());
		}
	}

	/**
	 * Returns the position of id in the array, or prints a message and returns -1.
	 */
	private int findIndexOf(int id, int[] paramArrayOfInt) {
		for (int j = 0; j < paramArrayOfInt.length; j++) {
			if (id == paramArrayOfInt[j])
				return j;
		}
		System.out.println(new StringBuffer().append("\u6ca1\u6709\u627e\u5230\u8be5dbid=").append(id)
				.toString());
		return -1;
	}

	/**
	 * Compares y only for key 0: with the flag false a smaller y scores -1 and a larger y scores
	 * 1, and other keys score 0. paintScene passes false.
	 */
	public int score(Object paramObject1, Object paramObject2,
			int paramInt, boolean paramBoolean) {
		if (paramInt == 0) {
			Actor2 localActor1 = (Actor2) paramObject1;
			Actor2 localActor2 = (Actor2) paramObject2;
			localActor2.getY();
			if (localActor1.getY() < localActor2.getY())
				return paramBoolean ? 1 : -1;
			if (localActor1.getY() > localActor2.getY())
				return paramBoolean ? -1 : 1;
		}
		return 0;
	}

	/**
	 * Clears everything tied to the current map (images, npcs with their sprites, boxes, sprites,
	 * script tiles, the actor list, scripts) but leaves the party arrays and routeTable alone.
	 */
	public static void clearMapData() {
		mapImages.removeAllElements();
		for (int i = 0; (npcs != null) && (i < npcs.size()); i++) {
			((NormalNpc) npcs.elementAt(i)).setSprite(null);
		}
		npcs.removeAllElements();
		boxes.removeAllElements();
		sprites.removeAllElements();
		scriptTiles.removeAllElements();
		if (actors != null) {
			for (int i = 0; i < actors.length; i++)
				actors[i] = null;
			actors = null;
		}
		mapScript = null;
		touchScript = null;
	}

	/**
	 * Stops walking, unloads the map, clears map data, focus and the box image, then asks for
	 * garbage collection.
	 */
	public static void clearAll() {
		walkState = 0;
		if (map != null)
			map.unload();
		map = null;
		clearMapData();
		focusNpc = null;
		boxImage = null;
		System.gc();
	}

	/**
	 * Clears the party, the counts, the item stores and money.
	 */
	public static void clearMapState() {
		if (routeTable != null) {
			for (int i = 0; i < routeTable.length; i++)
				routeTable[i] = null;
		}
		routeTable = null;
		if (npcActors != null) {
			for (int i = 0; i < npcActors.length; i++)
				npcActors[i] = null;
		}
		npcActors = null;
		if (teamActors != null) {
			for (int i = 0; i < teamActors.length; i++)
				teamActors[i] = null;
		}
		teamActors = null;
		npcActorCount = 0;
		teamActorCount = 0;
		NpcRouteQueue.clearCaches();
		NpcRouteQueue.money = 0;
	}

	/**
	 * Only advances progress by one per call; the branches are empty.
	 */
	public void init() {
		if (this.progress == 1) {
		}
		if (this.progress == 2) {
		}
		if (this.progress == 3) {
		}
		if (this.progress >= 13) {
		}
		this.progress += 1;
	}

	/**
	 * Rows are fixed before the array shrinks so leaveTank can still read the tank. Heroes driving
	 * later tanks get their tank index lowered, then the tank is disposed. Removing tank 1 of 3
	 * makes tank 2 into tank 1 in every row. A single tank leaves the array null.
	 */
	private void removeTank(int paramInt) {
		Tank[] arrayOfTank = teamActors;
		// the driver gets out in the tank's row, a towed tank's row goes; later tanks move one index down
		for (int i = routeTable.length - 1; i >= 0; i--) {
			if ((routeTable[i][0] == 0) && (routeTable[i][1] > paramInt)) {
				routeTable[i][1] -= 1;
			} else if ((routeTable[i][0] == 0) && (routeTable[i][1] == paramInt)
					&& !leaveTank(paramInt, teamActors[paramInt].getDriverIndex(), i, true)) {
				int[][] arrayOfInt = routeTable;
				routeTable = new int[arrayOfInt.length - 1][2];
				System.arraycopy(arrayOfInt, 0, routeTable, 0, i);
				System.arraycopy(arrayOfInt, i + 1, routeTable, i,
						arrayOfInt.length - 1 - i);
			}
		}
		for (int i = 0; (npcActors != null) && (i < npcActors.length); i++) {
			if (npcActors[i].getTankIndex() > paramInt)
				npcActors[i].setTankIndex(npcActors[i].getTankIndex() - 1);
		}
		teamActors[paramInt].getSprite().dispose();
		teamActors[paramInt].release();
		teamActors[paramInt] = null;
		if (teamActorCount > 0)
			teamActorCount -= 1;
		if (arrayOfTank.length == 1) {
			teamActors = null;
			return;
		}
		teamActors = new Tank[arrayOfTank.length - 1];
		if (paramInt == 0) {
			System.arraycopy(arrayOfTank, 1, teamActors, 0,
					arrayOfTank.length - 1);
		} else if (paramInt == arrayOfTank.length - 1) {
			System.arraycopy(arrayOfTank, 0, teamActors, 0,
					arrayOfTank.length - 1);
		} else {
			System.arraycopy(arrayOfTank, 0, teamActors, 0, paramInt);
			System.arraycopy(arrayOfTank, paramInt + 1, teamActors,
					paramInt,
					arrayOfTank.length - paramInt - 1);
		}
	}

	/**
	 * A single hero only nulls the array. The rows copied into the new table are the same row
	 * arrays, so lowering a later hero's index after copying still updates the new table; for
	 * example, removing hero 1 turns a row for hero 2 into hero 1. Tanks driven by later heroes
	 * get their driver index lowered the same way.
	 */
	private void removeHero(int paramInt) {
		if (npcActors.length <= 1) {
			npcActors = null;
			return;
		}
		Hero[] arrayOfNpcActor = npcActors;
		int[][] arrayOfInt = routeTable;
		int t = arrayOfNpcActor[paramInt].getTankIndex();
		npcActors = new Hero[arrayOfNpcActor.length - 1];
		// a hero on foot takes his row with him, a driver leaves his tank towed in its row
		routeTable = new int[t == -1 ? arrayOfInt.length - 1 : arrayOfInt.length][arrayOfInt[0].length];
		if (t != -1)
			teamActors[t].setDriverIndex(-1);
		// later heroes move one index down, in their rows and in the tanks they drive
		for (int i = 0, j = 0; i < arrayOfInt.length; i++) {
			if ((arrayOfInt[i][0] != 1) || (arrayOfInt[i][1] != paramInt))
				routeTable[j++] = arrayOfInt[i];
			if ((arrayOfInt[i][0] == 1) && (arrayOfInt[i][1] > paramInt))
				arrayOfInt[i][1] -= 1;
		}
		for (int i = 0; (teamActors != null) && (i < teamActors.length); i++) {
			if (teamActors[i].getDriverIndex() > paramInt)
				teamActors[i].setDriverIndex(teamActors[i].getDriverIndex() - 1);
		}
		// After the shift the player is reset to hero 0 when row 0 is a hero; removing the last
		// hero leaves player unchanged.
		if (paramInt == 0) {
			System.arraycopy(arrayOfNpcActor, 1, npcActors, 0,
					arrayOfNpcActor.length - 1);
			if (routeTable[0][0] == 1) {
				setPlayer(npcActors[0]);
			}
		} else if (paramInt == arrayOfNpcActor.length - 1) {
			System.arraycopy(arrayOfNpcActor, 0, npcActors, 0,
					arrayOfNpcActor.length - 1);
		} else {
			System.arraycopy(arrayOfNpcActor, 0, npcActors, 0, paramInt);
			System.arraycopy(arrayOfNpcActor, paramInt + 1, npcActors,
					paramInt,
					arrayOfNpcActor.length - paramInt - 1);
			if (routeTable[0][0] == 1) {
				setPlayer(npcActors[0]);
			}
		}
		if (npcActorCount > 0)
			npcActorCount -= 1;
	}

	/**
	 * Position of the name in mapNamesById, or -1 when the name is not listed.
	 */
	public int findMapIndex(String name) {
		int i = -1;
		int j = this.mapNamesById.length;
		for (int k = 0; k < j; k++) {
			if (name.equals(this.mapNamesById[k])) {
				i = k;
				break;
			}
		}
		return i;
	}

	/**
	 * Snaps each row onto the actor of the row before, copying pixel and grid position, facing and
	 * move mode, so the whole party ends up on the leader's tile.
	 */
	public void linkTeamPos() {
		if ((routeTable == null) || (routeTable.length <= 1)) {
			return;
		}
		for (int i = 1; (routeTable != null) && (i < routeTable.length); i++) {
			int j = routeTable[i][0];
			int k = routeTable[(i - 1)][0];
			int m = routeTable[i][1];
			int n = routeTable[(i - 1)][1];
			NormalNpc localObject = k == 0 ? (NormalNpc) teamActors[n]
					: (NormalNpc) npcActors[n];
			switch (j) {
			case 0:
				teamActors[m].setPixelPos(localObject.getX(),
						localObject.getY());
				teamActors[m].setGridPos(localObject.getCol(),
						localObject.getRow());
				teamActors[m].setGridPos(localObject.getCol(),
						localObject.getRow());
				teamActors[m].globalFaceDirection = localObject.globalFaceDirection;
				teamActors[m].moveMode = localObject.moveMode;
				break;
			case 1:
				npcActors[m].setPixelPos(localObject.getX(),
						localObject.getY());
				npcActors[m].setGridPos(localObject.getCol(),
						localObject.getRow());
				npcActors[m].globalFaceDirection = localObject.globalFaceDirection;
				npcActors[m].moveMode = localObject.moveMode;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Gives a one-tile step token toward the second point, with x tested before y; the same point
	 * gives an empty string.
	 */
	public final String directionName(int paramInt1, int paramInt2, int paramInt3,
			int paramInt4) {
		int i = paramInt3 - paramInt1;
		int j = paramInt4 - paramInt2;
		if (i != 0)
			return i > 0 ? "R1" : "L1";
		if (j != 0)
			return j > 0 ? "D1" : "U1";
		return "";
	}

	/**
	 * Takes one step off the end of a route: the last character is read as a count digit and
	 * lowered by one, or when it is 1 the last two characters are dropped. "R3U2" becomes "R3U1",
	 * "R3U1" becomes "R3" and "U1" becomes "". A last character that is not a digit makes
	 * Integer.valueOf throw.
	 */
	public final String shortenRoute(String paramString) {
		System.out.println(new StringBuffer().append(" oldS   ")
				.append(paramString).toString());
		StringBuffer localStringBuffer = new StringBuffer(paramString);
		int i = paramString.length();
		if (i < 2)
			return "";
		int j = Integer.valueOf(String.valueOf(localStringBuffer.charAt(i - 1)))
				.intValue();
		if (j > 1)
			return new StringBuffer().append(
					(Object) localStringBuffer.deleteCharAt(localStringBuffer.length() - 1))
					.append(String.valueOf(j - 1)).toString();
		if (paramString.length() > 2) {
			localStringBuffer.setLength(i - 2);
			return localStringBuffer.toString();
		}
		return "";
	}

	// each follower gets the leader's route shifted by one step
	public void setupTeamRoute(boolean paramBoolean, String paramString,
			int paramInt, Action paramAction) {
		// Each follower's route is a step from its own tile toward the previous member plus the
		// previous route with its last step removed. The leading step is added only when that
		// route is longer than 2 characters. Leader at (5,5) with "R3U2" and follower at (4,5)
		// gives "R1R3U1". Only row 0 gets the action to finish, and an empty route leaves that
		// member idle.
		String[] localObject = new String[routeTable.length];
		localObject[0] = paramString;
		int n = 0;
		int i1 = 0;
		int j = routeTable.length;
		player.setSpeed(playerSpeedX / 2, playerSpeedY / 2);
		for (int i = 0; i < j; i++) {
			boolean localObject1 = paramBoolean;
			if (routeTable[i][0] == 0) {
				int k = teamActors[routeTable[i][1]].getCol();
				int m = teamActors[routeTable[i][1]].getRow();
				if (i != 0) {
					localObject[i] = new StringBuffer()
							.append(localObject[(i - 1)].length() > 2 ? directionName(k, m, n, i1) : "")
							.append(shortenRoute(localObject[(i - 1)])).toString();
				}
				if ((localObject[i] != null) && !localObject[i].equals("")) {
					teamActors[routeTable[i][1]].setRoute(localObject1,
							localObject[i], i == 0 ? paramAction : null);
					if (paramInt != -1) {
						teamActors[routeTable[i][1]].pendingAction = paramInt;
					}
					n = k;
					i1 = m;
				}
			} else if (routeTable[i][0] == 1) {
				int k = npcActors[routeTable[i][1]].getCol();
				int m = npcActors[routeTable[i][1]].getRow();
				if (i != 0) {
					localObject[i] = new StringBuffer()
							.append(localObject[(i - 1)].length() > 2 ? directionName(k, m, n, i1) : "")
							.append(shortenRoute(localObject[(i - 1)])).toString();
					System.out
							.println(new StringBuffer()
									.append("11 =")
									.append((localObject[(i - 1)].length() > 2) ? directionName(
											k, m, n, i1) : "").toString());
				}
				if ((localObject[i] != null) && !localObject[i].equals("")) {
					npcActors[routeTable[i][1]].setRoute(localObject1,
							localObject[i], i == 0 ? paramAction : null);
					if (paramInt != -1) {
						npcActors[routeTable[i][1]].pendingAction = paramInt;
					}
					n = k;
					i1 = m;
				}
			}
		}
	}

	/**
	 * True as soon as any party member, or a tank's driver, holds an item whose level is not 9.
	 */
	public boolean hasUpgradableEquipment() {
		for (int i = 0; i < routeTable.length; i++) {
			Equipment[] arrayOfEquipment;
			switch (routeTable[i][0]) {
			case 0:
				arrayOfEquipment = teamActors[routeTable[i][1]].getItems();
				for (int j = 0; j < arrayOfEquipment.length; j++) {
					if ((arrayOfEquipment[j] != null)
							&& (arrayOfEquipment[j].level != 9))
						return true;
				}
				int k = teamActors[routeTable[i][1]].getDriverIndex();
				if (k != -1) {
					arrayOfEquipment = npcActors[k].getItems();
					for (int j = 0; j < arrayOfEquipment.length; j++) {
						if ((arrayOfEquipment[j] != null)
								&& (arrayOfEquipment[j].level != 9))
							return true;
					}
				}
				break;
			case 1:
				arrayOfEquipment = npcActors[routeTable[i][1]].getItems();
				for (int j = 0; j < arrayOfEquipment.length; j++) {
					if ((arrayOfEquipment[j] != null)
							&& (arrayOfEquipment[j].level != 9))
						return true;
				}
				break;
			default:
				break;
			}
		}
		return false;
	}

	public void updateLv(short paramShort) {
		for (int i = 0; i < routeTable.length; i++) {
			switch (routeTable[i][0]) {
			case 0:
				upgradeEquipment(teamActors[routeTable[i][1]].getItems(),
						false, paramShort, teamActors[routeTable[i][1]]);
				int j = teamActors[routeTable[i][1]].getDriverIndex();
				if (j != -1) {
					upgradeEquipment(npcActors[j].getItems(),
							true, paramShort, npcActors[j]);
				}
				break;
			case 1:
				upgradeEquipment(npcActors[routeTable[i][1]].getItems(),
						true, paramShort, npcActors[routeTable[i][1]]);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * For each item below level 9, raises it to level + n, equips a copy of it, and calls
	 * changeLevel(false, n) on the original.
	 */
	private void upgradeEquipment(Equipment[] paramArrayOfEquipment,
			boolean paramBoolean, short paramShort, NpcRouteQueue paramNpcRouteQueue) {
		for (int i = 0; (paramArrayOfEquipment != null)
				&& (i < paramArrayOfEquipment.length); i++) {
			if ((paramArrayOfEquipment[i] == null)
					|| (paramArrayOfEquipment[i].level >= 9))
				continue;
			paramArrayOfEquipment[i].changeLevel(true,
					(short) (paramArrayOfEquipment[i].level + paramShort));
			Equipment localEquipment = new Equipment();
			paramArrayOfEquipment[i].copyTo(localEquipment);
			paramArrayOfEquipment[i].changeLevel(false, paramShort);
			NpcRouteQueue.equip(localEquipment, false, paramBoolean, paramNpcRouteQueue, -1);
		}
	}

	/**
	 * With null names, all three slots' names are loaded first. The stored play time is frames *
	 * 63, split into hours by 3600000 and minutes by 60000, so 100000 frames give 6300000, that is
	 * 1 hour 5 minutes. It then saves the name line, time and slot under "jb2_game" plus the slot
	 * number.
	 */
	public static void saveSlot(String[][] paramArrayOfString, int paramInt) {
		if (paramArrayOfString == null) {
			paramArrayOfString = new String[3][2];
			for (int i = 0; i < paramArrayOfString.length; i++) {
				paramArrayOfString[i] = GameSaver.loadNames(i);
			}
		}
		long l1 = (GameCanvas.frameCount + GameCanvas.savedFrames) * 63L;
		int j = (int) (l1 / 3600000L);
		int k = (int) (l1 % 3600000L / 60000L);
		paramArrayOfString[paramInt][0] = new StringBuffer()
				.append("\u4e3b\u89d2\u540d       ").append(npcActors[0].name).toString();
		paramArrayOfString[paramInt][1] = new StringBuffer().append(j)
				.append("\u5c0f\u65f6").append(k).append("\u5206\u949f")
				.toString();
		GameSaver.saveTime(GameCanvas.frameCount + GameCanvas.savedFrames,
				(byte) paramInt);
		GameSaver.saveNames(paramArrayOfString[paramInt], paramInt);
		GameSaver.saveSlot(new StringBuffer().append("jb2_game")
				.append(paramInt).toString());
		if (BeginMidlet.mainScreen != null)
			BeginMidlet.mainScreen.showSaveSlots(paramArrayOfString[paramInt],
					paramInt);
	}

	/**
	 * Kinds 0 and 2 are built as Item and kinds 1 and 3 as Equipment. With a non-zero level the
	 * equipment is raised and replaced by a copy. The same object goes into the bag once per unit
	 * of the count. Announce shows the name and count as a message.
	 */
	private void giveGoods(int paramInt1, int paramInt2, int paramInt3,
			short paramShort, boolean paramBoolean) {
		String name = "";
		switch (paramInt1) {
		case 0:
		case 2: {
			Item localShopStock = new Item(paramInt2);
			localShopStock.kind = paramInt1;
			localShopStock.updateByType();
			name = localShopStock.nameText;
			for (int i = 0; i < paramInt3; i++) {
				NpcRouteQueue.putInBag(localShopStock);
			}
			break;
		}
		case 1:
		case 3: {
			Equipment localObject2 = new Equipment(paramInt2);
			localObject2.kind = paramInt1;
			localObject2.loadRecord();
			name = localObject2.nameText;
			if (paramShort != 0) {
				localObject2.changeLevel(true, paramShort);
				Equipment localObject1 = new Equipment();
				localObject2.copyTo(localObject1);
				localObject2 = localObject1;
			}
			for (int i = 0; i < paramInt3; i++) {
				NpcRouteQueue.putInBag(localObject2);
			}
			break;
		}
		default:
			break;
		}
		if (paramBoolean)
			BeginMidlet.getInstance().showMessage(
					60,
					0,
					new StringBuffer().append("\u83b7\u5f97\uff1a").append(name)
							.append("X").append(paramInt3).toString());
	}

	public static void addSprite(ActionTarget paramActionTarget) {
		sprites.addElement(paramActionTarget);
	}

	/**
	 * Sprites off screen are skipped entirely, including their update, unlike actors in
	 * paintScene.
	 */
	public void paintSprites(Graphics paramGraphics) {
		for (int i = sprites.size() - 1; i >= 0; i--) {
			ActionTarget localActionTarget = (ActionTarget) sprites.elementAt(i);
			if (isOffScreen(localActionTarget.getX(), localActionTarget.getY()))
				continue;
			localActionTarget.update();
			localActionTarget.draw(paramGraphics, localActionTarget.getX()
					- map.getScrollX(), localActionTarget.getY()
					- map.getScrollY());
		}
	}
}
