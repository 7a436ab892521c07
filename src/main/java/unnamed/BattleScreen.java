/*
 * Runs a turn-based fight between the party (tanks and heroes listed in turnOrder) and a group of
 * enemies. init loads the battle step by step, and after that update, processInput and paint are
 * called each frame. The integer phase picks the mode: 1 fills action gauges, 2 plays an enemy
 * turn, 3 runs a party member's command menu and attack, 4 shows floating damage numbers until it
 * returns to savedPhase, and 6, 7 and 9 show the victory, wipe and escape panels. Within phase 3,
 * commandState picks the menu, the item lists, the target cursor or the attack animation. Units
 * and weapons refer to sprites by index into one growable array, and unitSprites hold the effect
 * sprites that setupEffect places and updateUnit moves.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loading is driven by the inherited progress counter, which init advances one step per call until
 * it sets the inherited state to 1; finishBattle sets progress back to 0 so the next battle loads
 * from the start.
 */
public class BattleScreen extends LoadingScreen {
	// 是否允许乘降
	public static boolean canSwapVehicle = true;
	// 是否允许逃跑
	public static boolean canFlee = true;
	public boolean paused = false;
	/**
	 * Suffix of the background file "/battle/ui/bg<id>.png"; loadEnemyData sets it from the last
	 * field of a layout row, and init sets it again just before loading the image.
	 */
	public static String backgroundId = "1";
	/**
	 * Sub-state of phase 3: 0 command menu, 2 item entry list, 3 target cursor, 4 attack
	 * animation, 5 effect list playback, 6 battle item list; drawPhase, drawStatusBar and
	 * handleMenuInput all switch on it.
	 */
	private short commandState;
	/**
	 * Value at which a gauge is full; gauge bars are 45 pixels wide, so the fill width in pixels
	 * equals the gauge value, 0 to 44.
	 */
	private final int maxGauge = 44;
	/**
	 * Battle mode: 1 gauges, 2 enemy turn, 3 party turn, 4 damage display, 6 victory, 7 party
	 * wiped, 9 escaped; update, paint and processInput each switch on it.
	 */
	public int phase;
	/**
	 * Index of the unit whose turn it is: into turnOrder while phase is 3 and into enemies while
	 * phase is 2, so its meaning follows the phase.
	 */
	private int activeIndex;
	private Enemy[] enemies;
	private int enemyCount;
	/**
	 * Per-enemy frame counters and gauge values, parallel to enemies; addEnemy creates them again
	 * at the new length each time the enemy array grows.
	 */
	private int[] enemyTicks;
	private int[] enemyGauges;
	private Tank[] tanks;
	private Hero[] heroes;
	/**
	 * One row per party member as {type, index}: type 0 means index points into tanks, type 1 into
	 * heroes; rows are taken from MapScene.routeTable.
	 */
	private int[][] turnOrder;
	/**
	 * Gauge values and tick counters parallel to turnOrder, created at load step 2 once turnOrder
	 * has its final length.
	 */
	private int[] teamGauges;
	private int[] teamTicks;
	/**
	 * Every battle sprite; units, weapons and effects keep an int index into this array, so slots
	 * are replaced in place rather than removed.
	 */
	private ActionTarget[] sprites;
	private int spriteCount;
	private int counter;
	/**
	 * Selected column of the four-entry command menu; side decides whether it means a tank command
	 * or a hero command.
	 */
	private int menuIndex;
	/**
	 * Equipment slot passed to tank attacks: 1 for the secondary gun, 0 for the main gun, as set
	 * by executeCommand.
	 */
	private int weaponSlot;
	/**
	 * Row of the highlight inside the visible window of a list; the list element is always
	 * cursorIndex + scrollOffset.
	 */
	private int cursorIndex;
	private int scrollOffset;
	/**
	 * Current target: an index into enemies when targetingEnemies is true, otherwise an index into
	 * turnOrder.
	 */
	private int selectedIndex;
	private Image backgroundImage;
	/**
	 * init loads one number-strip file and assigns it to damageImage, criticalImage and
	 * numberImage alike; missImage is a separate picture.
	 */
	private Image missImage;
	private Image damageImage;
	private Image criticalImage;
	private Image numberImage;
	private ActionTarget currentSprite;
	/**
	 * Effect sprites drawn in commandState 5; updateBattleEffects advances them, adds copies at
	 * set frames and clears the list when the last one finishes.
	 */
	private Vector effects;
	private byte bgmVolume = 3;
	/**
	 * Effect sprites created by loadBattleResources (maxUnits of them); only the first activeUnits
	 * are placed, moved and drawn for the current effect.
	 */
	private ActionTarget[] unitSprites;
	/**
	 * Shakes the background by two pixels per frame in drawBackground; endAction clears it.
	 */
	private boolean shakeActive;
	private boolean drawFlag;
	/**
	 * While set, shake code alternates shakeOffset between 1 and 3 on even and odd frames, which
	 * shifts the targeted enemy sprites left in drawEnemies.
	 */
	private boolean hitShake;
	/**
	 * Placement recipe for a unit starting in flight (mode 0) in positionUnit; effectKind is the
	 * recipe for a unit played in place (mode 1).
	 */
	private int effectType;
	private int effectKind;
	/**
	 * Half-widths of the random x and y scatter that positionUnit adds to effect positions, e.g.
	 * range 20 puts a unit anywhere from base-20 to base+20.
	 */
	private int effectRange;
	private int effectJitter;
	private int jitterX;
	private int jitterY;
	/**
	 * Added to each flying unit's velocity (offsetX/offsetY) after every move in updateUnit,
	 * curving the path.
	 */
	private int accelX;
	private int accelY;
	/**
	 * Direction signs for the arrival test in updateUnit: a negative targetDirX means x counts as
	 * arrived once it is at or left of the target.
	 */
	private int targetDirX;
	private int targetDirY;
	/**
	 * Destination of each flying effect unit; updateUnit switches a unit to in-place play once
	 * both coordinates pass these.
	 */
	private int[] targetPosX;
	private int[] targetPosY;
	/**
	 * Per-unit velocity of the effect sprites: updateUnit moves a flying unit by these each frame
	 * and then adds accelX/accelY to them.
	 */
	public int[] offsetX;// x轴偏移量
	public int[] offsetY;
	/**
	 * Per-unit motion: 0 flying toward targetPosX/Y, 1 playing its animation where it stands.
	 */
	private int[] moveMode;
	/**
	 * Completed animation cycles per unit, compared against stepLimit; holdTicks counts the same
	 * cycles but is only zeroed when setupEffect configures all units at once.
	 */
	private int[] moveTicks;
	private int[] holdTicks;
	/**
	 * Cycles each unit plays before it stops; every preset in setupEffect sets it to 1.
	 */
	private int stepLimit;
	/**
	 * Cycles the last unit must hold before the effect counts as done, and the limit below which
	 * launchMode 0 relaunches a unit.
	 */
	private int lastTick;
	/**
	 * How a unit restarts after finishing a cycle while hitPending: 0 relaunches it in flight, 1
	 * replays it in place.
	 */
	private int launchMode;
	/**
	 * Aiming rule for positionUnit: 0 aims at party slots (enemy skills), 1 aims at the current
	 * target on the side given by targetingEnemies.
	 */
	private int turnMode;
	/**
	 * True while an effect sequence is still running; updateUnit clears it when the last unit has
	 * finished, and the attack only resolves after that.
	 */
	private boolean hitPending;
	/**
	 * Stagger thresholds in updateUnit: a unit starts once the previous one reaches frame
	 * waitLimitUp (in place) or y position waitLimitDown (in flight).
	 */
	private int waitLimitUp;
	private int waitLimitDown;
	private int unitTotal;
	public int unitIndex;
	public int attackType;
	/**
	 * Number of unitSprites the current effect uses, set by setupEffect and capped at maxUnits.
	 */
	public int activeUnits;
	/**
	 * When true each effect unit aims at the slot matching its own index; when false all units aim
	 * at the one current target.
	 */
	public boolean flagSet;
	public int maxUnits = 6;
	private int zeroValue = 0;
	/**
	 * Sprite index of the weapon or action sprite whose animation drives a party attack;
	 * finishAction waits for its last frame.
	 */
	private int actorSpriteIndex;
	/**
	 * Screen position where the attack or hit sprite is drawn, set per command and per attacker
	 * slot.
	 */
	private int drawX;
	private int drawY;
	/**
	 * Per-target hit sprite positions for an enemy skill aimed at all targets; a 0 entry means
	 * that target is skipped when drawing.
	 */
	private int[] cursorXs;
	private int[] cursorYs;
	/**
	 * Action index given to the acting member's sprite when the attack starts.
	 */
	private int actorFrame;
	private Equipment activeWeapon;
	/**
	 * Effect preset ids passed to setupEffect for hero and tank actions.
	 */
	private int heroEffect;
	private int tankEffect;
	/**
	 * Which side the pending action hits: true for enemies, false for party members; it selects
	 * the target lists, cursor and damage display.
	 */
	private boolean targetingEnemies;
	/**
	 * Target scope: 0 a single target, 1 every target, 2 every target of the same group (npcId for
	 * enemies, member type for the party).
	 */
	private int targetMode;
	private final int stateSelect = 5;
	private final int stateItem = 4;
	private final int stateNone = 0;
	private final int stateTarget = 2;
	private final int stateMenu = 3;
	private final int stateCommand = 1;
	/**
	 * Kind of pending action: 0 and 2 weapon attack, 1 enemy heal shown on actionTarget, 3 status
	 * change at turn start, 4 item use, 5 the all-enemy hit in applyEnemyDamage.
	 */
	private int subState;
	private final int modeA = 0;
	private final int modeB = 1;
	private final int modeC = 2;
	/**
	 * Steps of an enemy turn: updateGauges sets 2 (choose a move), startAttack sets 1 (animate),
	 * updateTurnAnimation sets 0 (resolve in updateMove).
	 */
	private int phaseSub;
	/**
	 * Delay within enemy animation: 0 waits one update, then 1 runs updateTurnAnimation.
	 */
	private int actionStep;
	/**
	 * Where the acting enemy is drawn while its move animates, computed next to the target by
	 * setupMove.
	 */
	private int effectX;
	private int effectY;
	/**
	 * Phase to return to when drawDamageNumbers finds nothing left to show.
	 */
	private int savedPhase;
	private final int modeX = 0;
	private final int modeY = 1;
	/**
	 * Which side an action hits: 0 enemies, 1 party members; for party attackers, 1 also marks a
	 * confused hit on allies.
	 */
	private int subMode;
	/**
	 * Target index chosen for an enemy move: into turnOrder when subMode is 1 and into enemies
	 * when it is 0; -1 when no target was found.
	 */
	private int actionTarget;
	/**
	 * Item list for commandState 6 with the cache slot of each item in itemIds; both arrays stay
	 * the same length.
	 */
	private Item[] battleItems;
	private int[] itemIds;
	/**
	 * Item list built by openItemMenu; entryIds holds each entry's slot in the bag cache so counts
	 * and removal can find it.
	 */
	private Item[] entries;
	private int[] entryIds;
	private ActionTarget cursorSprite;
	/**
	 * How many list rows fit in the status panel, computed in openItemMenu.
	 */
	private int visibleRows;
	/**
	 * Which command menu is shown: 0 tank, 1 hero; set from the member type at turn start and
	 * changed by swapVehicle.
	 */
	private int side;
	private final int maxValue = 150;
	/**
	 * Sprite index of the hit animation drawn on targets of enemy attacks.
	 */
	private int hitSpriteIndex;
	private int tankSkillIndex;
	/**
	 * Hit count of the current enemy skill; -1 for moves that play only the hit sprite.
	 */
	private int hitCount;
	/**
	 * Horizontal jitter of targeted enemies; finishAction resolves only once it is 0 or less.
	 */
	private int shakeOffset;
	/**
	 * Visibility switches for the attack animation: the actor sprite, the weapon effect, the
	 * effect units and the target highlight.
	 */
	private boolean showSprite;
	private boolean showFx;
	private boolean showUnits;
	private boolean showTarget = true;
	/**
	 * Set when the acting member's animation starts; stepAttack does nothing until then.
	 */
	private boolean sequenceStarted;
	/**
	 * Screen positions of the three party slots, assigned in turnOrder order by
	 * loadBattleResources.
	 */
	private final int[] slotXs = { 204, 196, 205 };
	private final int[] slotYs = { 141, 189, 239 };
	/**
	 * Screen positions of the enemies, chosen by enemy count in loadBattleEnemies.
	 */
	private int[] spreadX;
	private int[] spreadY;
	/**
	 * When true, paint draws the battlefield and the status panel.
	 */
	private boolean screenReady;
	/**
	 * Enemy layout database, opened on first use and kept in a static field across battles.
	 */
	public static Database battleLayoutDb = null;
	/**
	 * Enemy ids for this battle, filled by loadEnemyLayout before loadBattleEnemies creates the
	 * enemies.
	 */
	private int[] battleEnemyIds;
	/**
	 * Reward lines built by grantRewards, with room for 20; null entries are skipped when drawn.
	 */
	private String[] messages;
	private int messageCount;
	/**
	 * Popup text shown while popupTimer is positive; drawPopup lowers the timer once per paint,
	 * and processInput ignores keys until it reaches 0.
	 */
	public static String popupText = "";
	public static int popupTimer = 0;
	/**
	 * Counts paint calls; its parity drives the two-frame shake patterns.
	 */
	private int frameCounter;
	/**
	 * Enemy ids used as given when setupIndex is not 0.
	 */
	public static int[] scriptEnemyIds = { 1, 2, -1, 1 };
	public static int battleType = 0;
	/**
	 * When true, loadBattleEnemies picks a random enemy count and random ids from battleEnemyIds.
	 */
	public static boolean randomIds = false;
	/**
	 * Selects the enemy source: 0 looks up the current map in the layout database, any other value
	 * uses scriptEnemyIds.
	 */
	public static int setupIndex = 0;
	int tankSpriteIndex = 0;
	private int skillSpriteIndex;
	public static boolean autoPlay = true;
	/**
	 * Positions of unitSprites saved on the first frame of an all-target animation so each target
	 * row can be drawn offset from the same start; cacheFilled 0 means no snapshot yet.
	 */
	private short cacheFilled = 0;
	private short[] cacheX;
	private short[] cacheY;
	private short cacheIndex = 0;
	private int frameIndex;
	/**
	 * Shared x position for scrolling long banner text; menu and list handlers set it back to half
	 * the screen width when the selection changes.
	 */
	private static short textScrollX = (short) GameCanvas.screenWidth;
	private short yOffset;

	public BattleScreen() {
	}

	/**
	 * Appends a sprite and returns its slot, which callers store as a sprite index. The array
	 * starts at 10 and grows by 10 when full: adding an eleventh sprite copies the 10 old slots
	 * into a 20-slot array.
	 */
	public int addSprite(ActionTarget sprite) {
		if (sprites == null) {
			sprites = new ActionTarget[10];
			sprites[spriteCount] = sprite;
		} else if (spriteCount < sprites.length) {
			sprites[spriteCount] = sprite;
		} else {
			ActionTarget[] tmp = sprites;
			sprites = new ActionTarget[tmp.length + 10];
			System.arraycopy(tmp, 0, sprites, 0, tmp.length);
			sprites[spriteCount] = sprite;
		}
		spriteCount++;
		return spriteCount - 1;
	}

	private void addMessage(String text) {
		messages[messageCount] = text;
		messageCount++;
	}

	/**
	 * Appends an enemy, growing the arrays one slot at a time; the tick and gauge arrays are
	 * created again at the new length, so every enemy's tick and gauge starts at 0 again.
	 */
	public void addEnemy(Enemy enemy) {
		if (enemies == null) {
			enemies = new Enemy[1];
			enemyTicks = new int[1];
			enemyGauges = new int[1];
			enemies[0] = enemy;
		} else if (enemyCount < enemies.length) {
			enemies[enemyCount] = enemy;
		} else {
			Enemy[] tmp = enemies;
			enemies = new Enemy[tmp.length + 1];
			System.arraycopy(tmp, 0, enemies, 0, tmp.length);
			enemies[enemyCount] = enemy;
			// Tick and gauge arrays are replaced here so they keep the same length as enemies,
			// which updateGauges and endAction index by enemy.
			enemyTicks = null;
			enemyGauges = null;
			enemyTicks = new int[enemies.length];
			enemyGauges = new int[enemies.length];
		}
		enemyCount++;
	}

	/**
	 * Appends an effect sprite to unitSprites in the same way addSprite does, counting with
	 * unitTotal and growing by 10.
	 */
	public int addEffect(ActionTarget sprite) {
		if (unitSprites == null) {
			unitSprites = new ActionTarget[10];
			unitSprites[unitTotal] = sprite;
		} else if (unitTotal < unitSprites.length) {
			unitSprites[unitTotal] = sprite;
		} else {
			ActionTarget[] tmp = unitSprites;
			unitSprites = new ActionTarget[tmp.length + 10];
			System.arraycopy(tmp, 0, unitSprites, 0, tmp.length);
			unitSprites[unitTotal] = sprite;
		}
		unitTotal++;
		return unitTotal - 1;
	}

	/**
	 * Adds one entry and its cache slot, growing both arrays by exactly one so they stay parallel.
	 */
	private void addEntry(Item entry, int id) {
		if (entries == null) {
			entries = new Item[1];
			entryIds = new int[1];
			entries[0] = entry;
			entryIds[0] = id;
		} else {
			Item[] oldEntries = entries;
			int[] oldIds = entryIds;
			entries = new Item[oldEntries.length + 1];
			entryIds = new int[oldIds.length + 1];
			System.arraycopy(oldEntries, 0, entries, 0, oldEntries.length);
			System.arraycopy(oldIds, 0, entryIds, 0, oldIds.length);
			entries[entries.length - 1] = entry;
			entryIds[entryIds.length - 1] = id;
		}
	}

	/**
	 * The first call only sets actionStep to 1, so the animation starts one update later.
	 */
	private void updateAttackState() {
		switch (actionStep) {
		case 0:
			actionStep = 1;
			break;
		case 1:
			updateTurnAnimation();
			break;
		default:
			break;
		}
	}

	/**
	 * Clears status bits 1, 2, 3, 5 and 6 of the unit's flags and keeps the others; for example
	 * flags 127 become 17, leaving bits 0 and 4.
	 */
	private void clearStatusFlags(NpcRouteQueue unit) {
		int[] statusTypes = { 3, 1, 2, 5, 6 };
		for (int i = 0; i < statusTypes.length; i++) {
			// 将对应位恢复为0
			unit.flags &= ~(1 << statusTypes[i]);
		}
	}

	/**
	 * Moves the tank menu selection left or right through four entries with wraparound, e.g. left
	 * from 0 goes to 3.
	 */
	private void handleFireSelect() {
		if (KeyInput.consumeKey(32800)) {
			if (menuIndex > 0) {
				menuIndex--;
			} else {
				menuIndex = 3;
			}
		} else if (KeyInput.consumeKey(65664)) {
			if (menuIndex < 3) {
				menuIndex++;
			} else {
				menuIndex = 0;
			}
		}
		// Restarts the banner text scroll so the newly selected description starts in view.
		textScrollX = (short) (GameCanvas.screenWidth >> 1);
	}

	/**
	 * Moves the cursor among living enemies for single (0) and group (2) targeting; mode 1 never
	 * reaches here because beginTargeting starts all-target attacks at once.
	 */
	private void handleEnemyTargetSelect() {
		switch (targetMode) {
		case 0:
			if (KeyInput.consumeKey(16896)) {
				selectedIndex = findNextAlive();
				break;
			}
			if (KeyInput.consumeKey(8200)) {
				selectedIndex = findPreviousAlive();
				break;
			}
			// Confirming starts the attack; in mode 0 the target highlight is shown as well.
			if (KeyInput.consumeKey(393280)) {
				showTarget = true;
				startActionPhase();
			}
			break;
		case 2:
			if (KeyInput.consumeKey(16896)) {
				selectedIndex = findNextAlive();
				break;
			}
			if (KeyInput.consumeKey(8200)) {
				selectedIndex = findPreviousAlive();
				break;
			}
			if (KeyInput.consumeKey(393280)) {
				startActionPhase();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Cancel backs out of the target cursor: an item use (subState 4) returns to the entry list,
	 * and weapon attacks (subState 0 or 2) return to the command menu.
	 */
	private void handleInput() {
		if (KeyInput.consumeKey(524288)) {
			if (subState == 4) {
				commandState = 2;
			} else if (subState == 0) {
				commandState = 0;
			} else if (subState == 2) {
				commandState = 0;
			}
			return;
		}
		if (targetingEnemies) {
			handleEnemyTargetSelect();
		} else {
			handleMemberTargetSelect();
		}
	}

	/**
	 * Target cursor for items used on party members. The item's targetKind decides what may be
	 * confirmed: 0 needs a living hero in the selected slot, 1 and 2 need a living tank; any other
	 * pick is ignored and the cursor stays.
	 */
	private void handleMemberTargetSelect() {
		if (KeyInput.consumeKey(16896)) {
			selectedIndex = findNextTarget();
		} else if (KeyInput.consumeKey(8200)) {
			selectedIndex = findPreviousTarget();
		} else if (KeyInput.consumeKey(393280)) {
			// The item is read from the list position cursorIndex + scrollOffset, so the entry
			// list must still hold the chosen item.
			switch (entries[cursorIndex + scrollOffset].targetKind) {
			case 0:
				// A tank user sets the tank effect with in-place aiming and launch; a hero user
				// only sets heroEffect and startActionPhase chooses the launch mode.
				if (turnOrder[selectedIndex][0] == 1 && !heroes[turnOrder[selectedIndex][1]].dead) {
					commandState = 4;
					if (side == 0) {
						tankEffect = entries[cursorIndex + scrollOffset].effectId;
						launchMode = 0;
						turnMode = 1;
						attackType = 0;
						actorFrame = 3;
					} else {
						heroEffect = entries[cursorIndex + scrollOffset].effectId;
					}
					startActionPhase();
				}
				break;
			case 1:
			case 2:
				// Tank-targeted items also hide the target highlight and use attack type 3, which
				// keeps updateUnit from turning on hit shake for tanks.
				if (turnOrder[selectedIndex][0] == 0 && !tanks[turnOrder[selectedIndex][1]].dead) {
					commandState = 4;
					if (side == 0) {
						tankEffect = entries[cursorIndex + scrollOffset].effectId;
						launchMode = 1;
						turnMode = 0;
						showTarget = false;
						attackType = 3;
						actorFrame = 2;
					} else {
						heroEffect = entries[cursorIndex + scrollOffset].effectId;
					}
					startActionPhase();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Picks the living enemy with the lowest hp; ties go to the later index, and the start index 0
	 * is replaced by any living enemy if enemy 0 is dead. For hp [dead, 30, 30] the result is 2.
	 * If all are dead it stays 0.
	 */
	private void targetWeakestEnemy() {
		int targetIndex = 0;
		for (int i = 1; i < enemies.length; i++) {
			// The dead check on the current pick lets the first living enemy replace a dead
			// starting index regardless of hp.
			if (!enemies[i].dead && (enemies[targetIndex].dead || enemies[i].hp <= enemies[targetIndex].hp)) {
				targetIndex = i;
			}
		}
		// subMode 0 with targetingEnemies makes the following enemy move resolve on enemies, as
		// updateEnemyMove does.
		targetingEnemies = true;
		actionTarget = targetIndex;
		subMode = 0;
	}

	/**
	 * Runs each frame of phase 1: every living unit's gauge is ticks*44/(83/speed), so speed 4
	 * gives 83/4 = 20 and the gauge reaches 44 on the call that sees ticks 20, the 21st frame.
	 * Party members are checked first, and the first full gauge takes the turn and returns, so an
	 * enemy can fill in the same frame but acts later.
	 */
	private void updateGauges() {
		int speed = 0;
		// The continue statements skip dead members entirely, so their ticks do not advance.
		for (int i = 0; i < teamTicks.length; i++) {
			switch (turnOrder[i][0]) {
			case 0:
				if (tanks[turnOrder[i][1]].dead) {
					continue;
				}
				speed = tanks[turnOrder[i][1]].getSpeed();
				break;
			case 1:
				if (heroes[turnOrder[i][1]].dead) {
					continue;
				}
				speed = heroes[turnOrder[i][1]].speed;
				break;
			default:
				break;
			}
			// Integer division: a faster unit gets a shorter duration, e.g. speed 2 gives 41
			// ticks, speed 5 gives 16.
			int duration = 83 / speed;
			// The gauge is computed from the tick count before it is incremented, so it lags the
			// counter by one frame.
			teamGauges[i] = teamTicks[i] * maxGauge / duration;
			teamTicks[i]++;
			// A full gauge clamps to 44, switches to phase 3 with the command menu open, and sets
			// side from the member type.
			if (teamGauges[i] >= maxGauge) {
				activeIndex = i;
				teamGauges[i] = maxGauge;
				phase = 3;
				commandState = 0;
				menuIndex = 0;
				side = turnOrder[activeIndex][0];
				// updateStates returns false when the member cannot act this turn; endAction then
				// returns to phase 1 and resets its ticks, and subState 3 marks a status result
				// for display.
				if (!updateActorStates()) {
					endAction();
					subState = 3;
				}
				// Must run last: if the member's status update produced a value to show, this
				// moves to phase 4 and keeps the current phase in savedPhase.
				checkPendingEffect();
				return;
			}
		}
		// Enemies use agility the same way; a full enemy gauge switches to phase 2 with phaseSub
		// 2, so the next update chooses its move.
		for (int i = 0; i < enemyTicks.length; i++) {
			if (enemies[i] != null && !enemies[i].dead) {
				int duration = 83 / enemies[i].agility;
				enemyGauges[i] = enemyTicks[i] * maxGauge / duration;
				enemyTicks[i]++;
				if (enemyGauges[i] >= maxGauge) {
					enemyGauges[i] = maxGauge;
					phase = 2;
					phaseSub = 2;
					activeIndex = i;
					phaseSub = 2;
					// startTurn and updateStates run before the move is chosen; if updateStates
					// returns false, endAction ends the turn at once.
					enemies[activeIndex].startTurn();
					if (!enemies[activeIndex].updateStates()) {
						endAction();
					}
					// Damage from the enemy's own status is shown first: phase 4 with subState 3
					// draws it on activeIndex, then returns to the saved phase.
					if (enemies[activeIndex].lastDamage != 0) {
						targetingEnemies = true;
						savedPhase = phase;
						phase = 4;
						subState = 3;
						enemies[activeIndex].shiftY = 0;
					}
					return;
				}
			}
		}
	}

	/**
	 * Input for the battle item list (commandState 6). Cancel returns to the command menu; down
	 * moves the highlight until the window's last row and then scrolls, so with 3 visible rows and
	 * 5 items scrollOffset stops at 2.
	 */
	private void handleCursor() {
		if (KeyInput.consumeKey(524288)) {
			commandState = 0;
			screenReady = true;
		}
		// With no items there is nothing to move through; the key state is cleared so the key is
		// not handled again elsewhere.
		if (battleItems == null) {
			KeyInput.keyState = 0;
			return;
		}
		if (KeyInput.consumeKey(16896)) {
			if (visibleRows < battleItems.length) {
				// Item未全部可见时支持翻页
				if (cursorIndex < visibleRows - 1) {
					cursorIndex++;
				} else if (scrollOffset < battleItems.length - visibleRows) {
					scrollOffset++;
				}
			} else if (cursorIndex < battleItems.length - 1) {
				cursorIndex++;
			}
		} else if (KeyInput.consumeKey(8200)) {
			if (cursorIndex > 0) {
				cursorIndex--;
			} else if (scrollOffset > 0) {
				scrollOffset--;
			}
		} else if (KeyInput.consumeKey(393280)) {
			// Confirming loads the item's effect id and range value into the active weapon and
			// uses the weapon's power as the tank effect before targeting starts.
			hitShake = true;
			activeWeapon.setStatFive(battleItems[cursorIndex + scrollOffset].effectId);
			activeWeapon.setExtraValue(battleItems[cursorIndex + scrollOffset].rangeValue);
			tankEffect = activeWeapon.power;
			beginTargeting();
		}
	}

	/**
	 * Removes one row from battleItems and itemIds together, copying around the index; removing
	 * the only remaining row sets both to null rather than leaving empty arrays.
	 */
	private void removeItemAt(int index) {
		if (battleItems.length <= 1) {
			battleItems = null;
			itemIds = null;
			return;
		}
		Item[] oldEntries = battleItems;
		int[] oldIds = itemIds;
		battleItems = new Item[oldEntries.length - 1];
		itemIds = new int[oldIds.length - 1];
		// Three copy cases: dropping the first row, the last row, or a middle row split into the
		// parts before and after the index.
		if (index == 0) {
			System.arraycopy(oldEntries, 1, battleItems, 0, oldEntries.length - 1);
			System.arraycopy(oldIds, 1, itemIds, 0, oldIds.length - 1);
		} else if (index == oldEntries.length - 1) {
			System.arraycopy(oldEntries, 0, battleItems, 0, oldEntries.length - 1);
			System.arraycopy(oldIds, 0, itemIds, 0, oldIds.length - 1);
		} else {
			System.arraycopy(oldEntries, 0, battleItems, 0, index);
			System.arraycopy(oldEntries, index + 1, battleItems, index, oldEntries.length - index - 1);
			System.arraycopy(oldIds, 0, itemIds, 0, index);
			System.arraycopy(oldIds, index + 1, itemIds, index, oldIds.length - index - 1);
		}
	}

	/**
	 * Same removal as removeItemAt for the entry list built by openItemMenu, keeping entries and
	 * entryIds parallel.
	 */
	private void removeEntryAt(int index) {
		if (entries.length <= 1) {
			entries = null;
			entryIds = null;
			return;
		}
		Item[] oldEntries = entries;
		int[] oldIds = entryIds;
		entries = new Item[oldEntries.length - 1];
		entryIds = new int[oldIds.length - 1];
		if (index == 0) {
			System.arraycopy(oldEntries, 1, entries, 0, oldEntries.length - 1);
			System.arraycopy(oldIds, 1, entryIds, 0, oldIds.length - 1);
		} else if (index == oldEntries.length - 1) {
			System.arraycopy(oldEntries, 0, entries, 0, oldEntries.length - 1);
			System.arraycopy(oldIds, 0, entryIds, 0, oldIds.length - 1);
		} else {
			System.arraycopy(oldEntries, 0, entries, 0, index);
			System.arraycopy(oldEntries, index + 1, entries, index, oldEntries.length - index - 1);
			System.arraycopy(oldIds, 0, entryIds, 0, index);
			System.arraycopy(oldIds, index + 1, entryIds, index, oldIds.length - index - 1);
		}
	}

	/**
	 * Draws the arrow over the selected target: 10 pixels above an enemy sprite's top, or 5 above
	 * a party member; enemy targets only get an arrow in single mode 0.
	 */
	private void drawTargetCursor(Graphics g) {
		g.setColor(16711680);
		if (targetingEnemies) {
			switch (targetMode) {
			case 0:
				for (int i = 0; i < enemies.length; i++) {
					if (selectedIndex == i) {
						// The arrow is placed from the target's posY minus its sprite height, so
						// posY is the sprite's bottom edge.
						cursorSprite.draw(g, enemies[i].posX,
								enemies[i].posY - sprites[enemies[i].spriteIndex].getHeight() - 10);
						cursorSprite.advance();
					}
				}
				break;
			default:
				break;
			}
		} else {
			// selectedIndex is a turnOrder row here, and its type picks the tank or hero array.
			switch (turnOrder[selectedIndex][0]) {
			case 0:
				cursorSprite.draw(g, tanks[turnOrder[selectedIndex][1]].posX, tanks[turnOrder[selectedIndex][1]].posY
						- sprites[tanks[turnOrder[selectedIndex][1]].spriteIndex].getHeight() - 5);
				cursorSprite.advance();
				break;
			case 1:
				cursorSprite.draw(g, heroes[turnOrder[selectedIndex][1]].posX, heroes[turnOrder[selectedIndex][1]].posY
						- sprites[heroes[turnOrder[selectedIndex][1]].spriteIndex].getHeight() - 5);
				cursorSprite.advance();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Draws up to visibleRows rows of battleItems from scrollOffset, each with the remaining count
	 * from bufferCounts, and stops at the list end.
	 */
	private void drawItemList(Graphics g, int startX, int startY) {
		if (battleItems == null) {
			return;
		}
		int currentY = startY;
		for (int row = scrollOffset; row < scrollOffset + visibleRows; row++) {
			if (row >= battleItems.length) {
				return;
			}
			// The highlighted row gets the arrow and its description in the top banner; since
			// drawBanner sets the color last, that row's name is drawn in the banner color while
			// others are drawn white.
			if (row == cursorIndex + scrollOffset) {
				// 当前选中行高亮显示
				cursorSprite.draw(g, startX - 5, currentY + 6);
				cursorSprite.advance();
				drawBanner(g, battleItems[row].noteText, 3729946);
			} else {
				g.setColor(16777215);
			}
			g.drawString(battleItems[row].nameText + "X " + NpcRouteQueue.bufferCounts[itemIds[row]], startX + 13,
					currentY, 0);
			currentY += Fonts.font.getHeight() + 2;
		}
	}

	/**
	 * Draws each enemy once per frame. Living enemies are shifted left by shakeOffset while they
	 * are being hit, drawn at effectX/effectY while their own move plays, and otherwise drawn at
	 * their position; dead enemies fade out while fadeTimer runs.
	 */
	private void drawEnemies(Graphics g) {
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] != null && !enemies[i].dead) {
				int spriteIndex = enemies[i].spriteIndex;
				// During a party attack on enemies, mode 0 shakes only the selected enemy and mode
				// 1 shakes all of them.
				if (phase == 3 && (commandState == 4 || commandState == 5) && targetingEnemies) {
					switch (targetMode) {
					case 0:
						if (selectedIndex == i) {
							sprites[spriteIndex].draw(g, enemies[i].posX - shakeOffset, enemies[i].posY);
							break;
						}
						sprites[spriteIndex].draw(g, enemies[i].posX, enemies[i].posY);
						break;
					case 1:
						sprites[spriteIndex].draw(g, enemies[i].posX - shakeOffset, enemies[i].posY);
						break;
					default:
						break;
					}
				} else if (phase == 2 && phaseSub == 1 && activeIndex == i && enemies[i].isFinished()
						&& actionStep == 1) {
					// The acting enemy stands at effectX/effectY next to its target while its move
					// animates.
					sprites[spriteIndex].draw(g, effectX, effectY);
				} else {
					sprites[spriteIndex].draw(g, enemies[i].posX, enemies[i].posY);
				}
				// The acting enemy's sprite is not advanced here during phaseSub 1 because
				// updateTurnAnimation advances it, which would otherwise double its speed.
				if (phaseSub != 1 || activeIndex != i) {
					sprites[spriteIndex].advance();
				}
			} else if (enemies[i] != null && enemies[i].dead && enemies[i].fadeTimer > 0) {
				// 死亡敌人逐渐消失
				int spriteIndex = enemies[i].spriteIndex;
				// The clip keeps the top fadeTimer/5 of the sprite after the decrement, so a timer
				// of 5 shows 4/5 of its height, then 3/5, down to nothing; the clip is then reset
				// to the full screen.
				enemies[i].fadeTimer--;
				g.setClip(0, enemies[i].posY - sprites[spriteIndex].getHeight(), GameCanvas.screenWidth >> 1,
						sprites[spriteIndex].getHeight() * enemies[i].fadeTimer / 5);
				sprites[spriteIndex].draw(g, enemies[i].posX, enemies[i].posY);
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			}
		}
	}

	/**
	 * Enemy turns draw only while their move animates (phaseSub 1).
	 */
	private void drawAttack(Graphics g) {
		switch (phaseSub) {
		case 1:
			drawMoveAnimation(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws an enemy move. A single-target skill (column 3 = 0) draws all effect units when it has
	 * hits, otherwise the hit sprite; an all-target skill with hits draws the effect at every
	 * living member from one saved snapshot; a plain attack (no skill) draws only the hit sprite.
	 */
	private void drawMoveAnimation(Graphics graphics) {
		int moveIndex = enemies[activeIndex].currentSkill;
		if (moveIndex >= 0) {
			if (enemies[activeIndex].skillTable[moveIndex][3] == 0) {
				if (hitCount > 0) {
					for (int i = 0; i < activeUnits; i++) {
						unitSprites[i].draw(graphics, unitSprites[i].getX(), unitSprites[i].getY());
					}
				} else {
					sprites[hitSpriteIndex].draw(graphics, drawX, drawY);
				}
			} else if (enemies[activeIndex].skillTable[moveIndex][3] == 1 && hitCount > 0) {
				// The snapshot arrays are created again only while nothing has been cached, so
				// positions saved on the first frame are reused on later frames.
				if (cacheFilled == 0) {
					cacheX = new short[activeUnits];
					cacheY = new short[activeUnits];
				}
				// The snapshot comes from the first living member row, and cacheIndex records that
				// row so drawSpriteRow can offset the effect to the other rows.
				for (int entryIdx = 0; entryIdx < turnOrder.length; entryIdx++) {
					switch (turnOrder[entryIdx][0]) {
					case 0:
						if (!tanks[turnOrder[entryIdx][1]].dead) {
							if (cacheFilled == 0) {
								for (int i = 0; i < activeUnits; i++) {
									cacheX[i] = (short) unitSprites[i].getX();
									cacheY[i] = (short) unitSprites[i].getY();
									cacheFilled++;
									cacheIndex = (short) entryIdx;
								}
							}
							drawSpriteRow(graphics, cacheX, cacheY, (short) entryIdx, cacheIndex);
							// A 0 coordinate in cursorXs/cursorYs means setupMove skipped that
							// member, so no hit sprite is drawn there.
							if (cursorXs != null && cursorYs != null && cursorXs[entryIdx] != 0
									&& cursorYs[entryIdx] != 0) {
								sprites[hitSpriteIndex].draw(graphics, cursorXs[entryIdx], cursorYs[entryIdx]);
							}
						}
						break;
					case 1:
						if (!heroes[turnOrder[entryIdx][1]].dead) {
							if (cacheFilled == 0) {
								for (int i = 0; i < activeUnits; i++) {
									// Hero rows take their snapshot 10 pixels further left than
									// tank rows.
									cacheX[i] = (short) (unitSprites[i].getX() - 10);
									cacheY[i] = (short) unitSprites[i].getY();
									cacheFilled++;
									cacheIndex = (short) entryIdx;
								}
							}
							drawSpriteRow(graphics, cacheX, cacheY, (short) entryIdx, cacheIndex);
							if (cursorXs != null && cursorYs != null && cursorXs[entryIdx] != 0
									&& cursorYs[entryIdx] != 0) {
								sprites[hitSpriteIndex].draw(graphics, cursorXs[entryIdx], cursorYs[entryIdx]);
							}
						}
						break;
					default:
						break;
					}
				}
			}
		} else {
			sprites[hitSpriteIndex].draw(graphics, drawX, drawY);
		}
	}

	/**
	 * Moves the effect units from the cached row to the party slot animIndex and draws them. The
	 * offsets are differences between slot positions: from slot 0 to slot 1 is (196-204, 189-141)
	 * = (-8, +48), to slot 2 is (+1, +98), and from slot 1 to slot 2 is (+9, +50).
	 */
	private void drawSpriteRow(Graphics graphics, short[] array, short[] array2, short animIndex, short animIndex2) {
		switch (animIndex2) {
		case 0:
			for (int i = 0; i < activeUnits; ++i) {
				// Only rows at or after the cached row get an offset; other differences leave the
				// units where the previous call put them.
				switch (animIndex - animIndex2) {
				case 0:
					unitSprites[i].setX(array[i]);
					unitSprites[i].setY(array2[i]);
					break;
				case 1:
					unitSprites[i].setX(array[i] - 8);
					unitSprites[i].setY(array2[i] + 48);
					break;
				case 2:
					unitSprites[i].setX(array[i] + 1);
					unitSprites[i].setY(array2[i] + 98);
					break;
				default:
					break;
				}
				unitSprites[i].draw(graphics, unitSprites[i].getX(), unitSprites[i].getY());
			}
			break;
		case 1:
			for (int i = 0; i < activeUnits; ++i) {
				switch (animIndex - animIndex2) {
				case 0:
					unitSprites[i].setX(array[i]);
					unitSprites[i].setY(array2[i]);
					break;
				case 1:
					unitSprites[i].setX(array[i] + 9);
					unitSprites[i].setY(array2[i] + 50);
					break;
				default:
					break;
				}
				unitSprites[i].draw(graphics, unitSprites[i].getX(), unitSprites[i].getY());
			}
			break;
		case 2:
			for (int i = 0; i < activeUnits; ++i) {
				unitSprites[i].setX(array[i]);
				unitSprites[i].setY(array2[i]);
				unitSprites[i].draw(graphics, unitSprites[i].getX(), unitSprites[i].getY());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws a centered 100x80 panel with the result text for phase 7 (party wiped) or phase 9
	 * (escaped).
	 */
	private void drawResultPanel(Graphics g) {
		String statusText = "";
		switch (phase) {
		case 7:
			statusText = "全体阵亡";
			break;
		case 9:
			statusText = "逃跑成功";
			break;
		default:
			break;
		}
		int rectWidth = 100;
		int rectHeight = 80;
		// Shift binds looser than minus, so each coordinate is (screen size - panel size) / 2;
		// with a 240-pixel width the panel starts at x 70.
		GameMenu.drawRoundPanel(g, GameCanvas.screenWidth - rectWidth >> 1, GameCanvas.screenHeight - rectHeight >> 1,
				rectWidth, rectHeight);
		g.setColor(3729433);
		g.drawString(statusText, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 33);
	}

	/**
	 * Draws the panel that fills the screen below the background picture and, by commandState,
	 * fills it with the entry list, the battle item list, or the gauges plus the main-gun ammo
	 * when a tank is acting.
	 */
	private void drawStatusBar(Graphics g) {
		int contentStartX = 0;
		int panelY = backgroundImage.getHeight();
		int panelWidth = GameCanvas.screenWidth;
		int panelHeight = GameCanvas.screenHeight - panelY;
		GameMenu.drawRoundPanel(g, contentStartX, panelY, panelWidth, panelHeight);
		// Content starts 6 pixels below the panel's top edge.
		panelY += 6;
		switch (commandState) {
		case 2:
			drawEntryList(g, contentStartX + 16, panelY);
			break;
		case 6:
			drawItemList(g, contentStartX + 16, panelY);
			break;
		default:
			if (phase == 3 && turnOrder[activeIndex][0] == 0) {
				drawAmmoInfo(g, panelY);
			}
			drawGauges(g, panelY);
			break;
		}
	}

	/**
	 * Draws the popup centered on screen, at least 100 pixels wide or wide enough for the text
	 * plus one extra character, and lowers popupTimer once per paint, so a timer of 8 shows it for
	 * 8 frames.
	 */
	private void drawPopup(Graphics g) {
		int centerX = GameCanvas.screenWidth >> 1;
		int centerY = GameCanvas.screenHeight >> 1;
		int w = Math.max(100, GameCanvas.smallFont.stringWidth(popupText + "我"));
		int h = 40;
		GameMenu.drawRoundPanel(g, centerX - w / 2, centerY - h / 2, w, h);
		g.setColor(655359);
		if (popupText != null) {
			g.drawString(popupText, centerX, centerY - 10, 17);
		}
		popupTimer--;
	}

	/**
	 * The background alone shakes by 2 pixels in the same direction on both axes, flipping sign
	 * each frame; translating back before drawUnits keeps units and enemies still.
	 */
	private void drawBackground(Graphics graphics) {
		int shake = frameCounter % 2 == 0 ? 2 : -2;
		if (shakeActive) {
			graphics.translate(shake, shake);
		}
		graphics.drawImage(backgroundImage, 0, 0, 0);
		if (shakeActive) {
			graphics.translate(-shake, -shake);
		}
		drawUnits(graphics);
		drawEnemies(graphics);
	}

	/**
	 * Draws the four command columns just above the status panel, the selected one raised 4 pixels
	 * and highlighted, puts its description in the top banner, and points the arrow at the acting
	 * member.
	 */
	private void drawCommandMenu(Graphics g) {
		String descText = "";
		// The bar sits one font line plus 4 pixels above the bottom of the background picture.
		int menuTop = backgroundImage.getHeight() - Fonts.font.getHeight() - 4;
		int menuHeight = Fonts.font.getHeight() + 4;
		String[] labels;
		int columnWidth;
		int[] textX;
		// Columns split the screen width in four; with width 240 each is 60 wide and labels center
		// at 30, 90, 150 and 210.
		if (side == 0) {
			labels = new String[] { "副炮", "主炮", "道具", "乘降" };
			columnWidth = GameCanvas.screenWidth / labels.length;
			int centerOffset = columnWidth >> 1;
			textX = new int[] { centerOffset, columnWidth + centerOffset, columnWidth * 2 + centerOffset,
					columnWidth * 3 + centerOffset, columnWidth * 4 + centerOffset };
			switch (menuIndex) {
			case 0:
				descText = "敌全体攻击，无弹药限制";
				break;
			case 1:
				descText = "威力巨大的单体攻击，有弹药限制";
				break;
			case 2:
				descText = "使用战车用道具，对战车进行修理补给";
				break;
			case 3:
				descText = "变成人物战斗模式";
				break;
			default:
				break;
			}
			for (int i = 0; i < labels.length; i++) {
				if (i == menuIndex) {
					GameMenu.drawRoundPanel(g, i * columnWidth, menuTop - 4, columnWidth, menuHeight);
					g.setColor(16776960);
					g.drawString(labels[i], textX[i], menuTop - 2, 17);
				} else {
					GameMenu.drawRoundPanel(g, i * columnWidth, menuTop, columnWidth, menuHeight);
					g.setColor(3729433);
					g.drawString(labels[i], textX[i], menuTop + 2, 17);
				}
			}
		} else {
			labels = new String[] { "攻击", "道具", "乘降", "逃跑" };
			columnWidth = GameCanvas.screenWidth / labels.length;
			int centerOffset = columnWidth >> 1;
			textX = new int[] { centerOffset, columnWidth + centerOffset, columnWidth * 2 + centerOffset,
					columnWidth * 3 + centerOffset };
			switch (menuIndex) {
			case 0:
				descText = "使用武器攻击敌人";
				break;
			case 1:
				descText = "使用道具攻击敌人，或治疗自己";
				break;
			case 2:
				descText = "在有战车的时候，可以乘坐战车";
				break;
			case 3:
				descText = "一定几率脱离战斗";
				break;
			default:
				break;
			}
		}
		// This loop draws the labels for both sides; in the tank branch the labels have already
		// been drawn once with the same positions.
		for (int i = 0; i < labels.length; i++) {
			if (i == menuIndex) {
				GameMenu.drawRoundPanel(g, i * columnWidth, menuTop - 4, columnWidth, menuHeight);
				g.setColor(16776960);
				g.drawString(labels[i], textX[i], menuTop - 2, 17);
			} else {
				GameMenu.drawRoundPanel(g, i * columnWidth, menuTop, columnWidth, menuHeight);
				g.setColor(3729433);
				g.drawString(labels[i], textX[i], menuTop + 2, 17);
			}
		}
		drawBanner(g, descText, 3729946);
		short targetY = 0;
		short targetX = 0;
		// The arrow sits 5 pixels above a tank's sprite top or 10 above a hero's.
		switch (turnOrder[activeIndex][0]) {
		case 0:
			targetX = (short) tanks[turnOrder[activeIndex][1]].posX;
			targetY = (short) (tanks[turnOrder[activeIndex][1]].posY
					- sprites[tanks[turnOrder[activeIndex][1]].spriteIndex].getHeight() - 5);
			break;
		case 1:
			targetX = (short) heroes[turnOrder[activeIndex][1]].posX;
			targetY = (short) (heroes[turnOrder[activeIndex][1]].posY
					- sprites[heroes[turnOrder[activeIndex][1]].spriteIndex].getHeight() - 10);
			break;
		default:
			break;
		}
		cursorSprite.draw(g, targetX, targetY);
		cursorSprite.advance();
	}

	/**
	 * Draws the party attack animation (commandState 4). With flagSet, or in single-target mode 0,
	 * the actor sprite and the effect units are drawn once; in all-target mode 1 the effect units
	 * are drawn again at every living enemy, offset from a snapshot taken at the first one.
	 */
	private void drawSpriteGroup(Graphics graphics) {
		if (flagSet) {
			if (showSprite && side == 0) {
				if (showFx && showTarget) {
					sprites[actorSpriteIndex].draw(graphics, drawX, drawY);
				}
				if (showUnits) {
					for (int i = 0; i < activeUnits; i++) {
						unitSprites[i].draw(graphics, unitSprites[i].getX(), unitSprites[i].getY());
					}
				}
			}
			if (side == 1 && showUnits) {
				for (int i = 0; i < activeUnits; i++) {
					unitSprites[i].draw(graphics, unitSprites[i].getX(), unitSprites[i].getY());
				}
			}
		} else {
			switch (targetMode) {
			case 0:
				if (showSprite && side == 0) {
					if (showFx && showTarget) {
						sprites[actorSpriteIndex].draw(graphics, drawX, drawY);
					}
					if (showUnits) {
						for (int i = 0; i < activeUnits; i++) {
							unitSprites[i].draw(graphics, unitSprites[i].getX(), unitSprites[i].getY());
						}
					}
				}
				if (side == 1 && showUnits) {
					for (int i = 0; i < activeUnits; i++) {
						unitSprites[i].draw(graphics, unitSprites[i].getX(), unitSprites[i].getY());
					}
				}
				break;
			case 1:
				// As in drawMoveAnimation, the snapshot arrays are only created again while
				// cacheFilled is 0, so one snapshot serves the whole animation.
				if (cacheFilled == 0) {
					cacheX = new short[activeUnits];
					cacheY = new short[activeUnits];
				}
				// The outer loop runs once per party row of the matching type, so the enemy rows
				// are drawn once for each such row.
				for (short teamSlot = 0; teamSlot < turnOrder.length; teamSlot++) {
					switch (turnOrder[teamSlot][0]) {
					case 0:
						if (showSprite && side == 0) {
							if (showFx && showTarget) {
								sprites[actorSpriteIndex].draw(graphics, drawX, drawY);
							}
							for (short entryIdx = 0; entryIdx < enemies.length; entryIdx++) {
								if (showUnits && !enemies[entryIdx].dead) {
									// The first living enemy's position is recorded as the base
									// row; drawSpriteRowAlt offsets every other enemy row from it.
									if (cacheFilled == 0) {
										for (int i = 0; i < activeUnits; i++) {
											cacheX[i] = (short) unitSprites[i].getX();
											cacheY[i] = (short) unitSprites[i].getY();
										}
										cacheIndex = entryIdx;
										cacheFilled++;
									}
									drawSpriteRowAlt(graphics, cacheX, cacheY, entryIdx, cacheIndex);
								}
							}
						}
						break;
					case 1:
						if (side == 1 && showUnits) {
							for (short entryIdx = 0; entryIdx < enemies.length; entryIdx++) {
								if (!enemies[entryIdx].dead) {
									if (cacheFilled == 0) {
										for (int i = 0; i < activeUnits; i++) {
											cacheX[i] = (short) unitSprites[i].getX();
											cacheY[i] = (short) unitSprites[i].getY();
										}
										cacheIndex = entryIdx;
										cacheFilled++;
									}
									drawSpriteRowAlt(graphics, cacheX, cacheY, entryIdx, cacheIndex);
								}
							}
						}
						break;
					default:
						break;
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Enemy-side counterpart of drawSpriteRow: the offsets are differences between spreadX/spreadY
	 * entries, e.g. with three enemies at (37,160), (63,190) and (36,230), moving from enemy 0 to
	 * enemy 2 adds (-1, +70). animIndex is an enemy index, so only spread entries for existing
	 * enemies are read.
	 */
	private void drawSpriteRowAlt(Graphics graphics, short[] array, short[] array2, short animIndex,
			short animIndex2) {
		switch (animIndex2) {
		case 0:
			for (int i = 0; i < activeUnits; ++i) {
				switch (animIndex - animIndex2) {
				case 0:
					unitSprites[i].setX(array[i]);
					unitSprites[i].setY(array2[i]);
					break;
				case 1:
					unitSprites[i].setX(array[i] + spreadX[1] - spreadX[0]);
					unitSprites[i].setY(array2[i] + spreadY[1] - spreadY[0]);
					break;
				case 2:
					unitSprites[i].setX(array[i] + spreadX[2] - spreadX[0]);
					unitSprites[i].setY(array2[i] + spreadY[2] - spreadY[0]);
					break;
				case 3:
					unitSprites[i].setX(array[i] + spreadX[3] - spreadX[0]);
					unitSprites[i].setY(array2[i] + spreadY[3] - spreadY[0]);
					break;
				default:
					break;
				}
				unitSprites[i].draw(graphics, unitSprites[i].getX(), unitSprites[i].getY());
			}
			break;
		case 1:
			for (int i = 0; i < activeUnits; ++i) {
				switch (animIndex - animIndex2) {
				case 0:
					unitSprites[i].setX(array[i]);
					unitSprites[i].setY(array2[i]);
					break;
				case 1:
					unitSprites[i].setX(array[i] + spreadX[2] - spreadX[1]);
					unitSprites[i].setY(array2[i] + spreadY[2] - spreadY[1]);
					break;
				case 2:
					unitSprites[i].setX(array[i] + spreadX[3] - spreadX[1]);
					unitSprites[i].setY(array2[i] + spreadY[3] - spreadY[1]);
					break;
				default:
					break;
				}
				unitSprites[i].draw(graphics, unitSprites[i].getX(), unitSprites[i].getY());
			}
			break;
		case 2:
			for (int i = 0; i < activeUnits; ++i) {
				switch (animIndex - animIndex2) {
				case 0:
					unitSprites[i].setX(array[i]);
					unitSprites[i].setY(array2[i]);
					break;
				case 1:
					unitSprites[i].setX(array[i] + spreadX[3] - spreadX[2]);
					unitSprites[i].setY(array2[i] + spreadY[3] - spreadY[2]);
					break;
				default:
					break;
				}
				unitSprites[i].draw(graphics, unitSprites[i].getX(), unitSprites[i].getY());
			}
			break;
		case 3:
			for (int i = 0; i < activeUnits; ++i) {
				unitSprites[i].setX(array[i]);
				unitSprites[i].setY(array2[i]);
				unitSprites[i].draw(graphics, unitSprites[i].getX(), unitSprites[i].getY());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws every party member's sprite and status HUD. A destroyed tank that still has a driver
	 * shows action 2; a dead hero shows action 4; the HUD next to a member is hidden while that
	 * member is attacking.
	 */
	private void drawUnits(Graphics graphics) {
		for (int i = 0; i < turnOrder.length; i++) {
			switch (turnOrder[i][0]) {
			case 0: {
				int spriteIndex = tanks[turnOrder[i][1]].spriteIndex;
				int x = tanks[turnOrder[i][1]].posX;
				int y = tanks[turnOrder[i][1]].posY;
				// Tanks without a driver are never drawn as sprites; only their HUD may appear.
				if (tanks[turnOrder[i][1]].dead && tanks[turnOrder[i][1]].getDriverIndex() != -1) {
					sprites[spriteIndex].setAction(2);
					sprites[spriteIndex].draw(graphics, x, y);
					advanceMemberSprite(spriteIndex, i);
					break;
				}
				// isSelfTurn is true for the acting member during its attack animation, when its
				// HUD would overlap the action.
				if (!isSelfTurn(i)) {
					tanks[turnOrder[i][1]].draw(graphics, GameMenu.statusNames, x - 25, y);
				}
				if (tanks[turnOrder[i][1]].getDriverIndex() != -1) {
					sprites[spriteIndex].draw(graphics, x, y);
					advanceMemberSprite(spriteIndex, i);
				}
				break;
			}
			case 1: {
				int spriteIndex = heroes[turnOrder[i][1]].spriteIndex;
				int x = heroes[turnOrder[i][1]].posX;
				int y = heroes[turnOrder[i][1]].posY;
				if (heroes[turnOrder[i][1]].dead) {
					sprites[spriteIndex].setAction(4);
					sprites[spriteIndex].draw(graphics, x, y);
					advanceMemberSprite(spriteIndex, i);
					break;
				}
				sprites[spriteIndex].draw(graphics, x, y);
				advanceMemberSprite(spriteIndex, i);
				if (!isSelfTurn(i)) {
					heroes[turnOrder[i][1]].draw(graphics, GameMenu.statusNames, heroes[turnOrder[i][1]].posX - 25,
							heroes[turnOrder[i][1]].posY);
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Picks the phase 3 overlay by commandState; states 2 and 6 draw nothing here because
	 * drawStatusBar shows their lists.
	 */
	private void drawPhase(Graphics g) {
		switch (commandState) {
		case 0:
			drawCommandMenu(g);
			break;
		case 3:
			drawTargetCursor(g);
			break;
		case 4:
			drawSpriteGroup(g);
			break;
		case 5:
			drawEffects(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws each effect in the effects list at its own position.
	 */
	public void drawEffects(Graphics g) {
		for (int i = 0; i < effects.size(); i++) {
			((ActionTarget) effects.elementAt(i)).draw(g);
		}
	}

	/**
	 * Draws a gauge bar, name and HUD for each party member at fixed columns 20, 90 and 127; a
	 * full bar is drawn 4 pixels higher, so the member whose turn it is stands out.
	 */
	private void drawGauges(Graphics g, int y) {
		// The position tables hold three entries, matching the three party slots in slotXs.
		int[] barY = { GameCanvas.screenHeight - 10, GameCanvas.screenHeight - 10, GameCanvas.screenHeight - 10 };
		for (int i = 0; i < teamGauges.length; i++) {
			if (teamGauges[i] >= maxGauge) {
				barY[i] = GameCanvas.screenHeight - 14;
			}
		}
		int[] barX = { 20, 90, 127 };
		for (int i = 0; i < turnOrder.length; i++) {
			// 进度条背景
			g.setColor(1903670);
			// The outline is drawn 45x4 inside a 46x5 clip, and the fill clips to exactly the
			// gauge width, so a gauge of 22 fills half the bar.
			g.setClip(barX[i], barY[i] - 17, 46, 5);
			g.drawRect(barX[i], barY[i] - 17, 45, 4);

			// 进度条填充
			g.setColor(6619135);
			g.setClip(barX[i] + 1, barY[i] - 16, teamGauges[i], 3);
			g.fillRect(barX[i] + 1, barY[i] - 16, teamGauges[i], 3);

			// 重置剪辑区域
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(3729433);
			// The name is anchored at its left-bottom 18 pixels above the bar's base, and the HUD
			// numbers are drawn 10 pixels above it.
			switch (turnOrder[i][0]) {
			case 0:
				g.drawString(tanks[turnOrder[i][1]].name, barX[i], barY[i] - 18, 36);
				tanks[turnOrder[i][1]].drawHud(g, barX[i], barY[i] - 10, GameMenu.numImage);
				break;
			case 1:
				g.drawString(heroes[turnOrder[i][1]].name, barX[i], barY[i] - 18, 36);
				heroes[turnOrder[i][1]].drawHud(g, barX[i], barY[i] - 10, GameMenu.numImage);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Shows the main gun's ammo (stat 1 of equipment slot 0) in the top right while the main gun
	 * is selected, drawn as black text over a white outline made by four 1-pixel shifted copies.
	 */
	private void drawAmmoInfo(Graphics g, int y) {
		g.setFont(Fonts.font);
		if (menuIndex == 1) {
			int ammo = 0;
			if (menuIndex == 1 && tanks[turnOrder[activeIndex][1]].getItems()[0] != null) {
				ammo = tanks[turnOrder[activeIndex][1]].getItems()[0].getCurrentStats()[1];
			}
			// 描边文字
			g.setColor(16777215);
			// Anchor 24 is Graphics.RIGHT | Graphics.TOP, so the text ends at the given x.
			g.drawString("弹药量:" + ammo, GameCanvas.screenWidth - 2, GameCanvas.smallFont.getHeight() + 5, 24);
			g.drawString("弹药量:" + ammo, GameCanvas.screenWidth, GameCanvas.smallFont.getHeight() + 5, 24);
			g.drawString("弹药量:" + ammo, GameCanvas.screenWidth - 1, GameCanvas.smallFont.getHeight() + 4, 24);
			g.drawString("弹药量:" + ammo, GameCanvas.screenWidth - 1, GameCanvas.smallFont.getHeight() + 6, 24);
			g.setColor(0);
			g.drawString("弹药量:" + ammo, GameCanvas.screenWidth - 1, GameCanvas.smallFont.getHeight() + 5, 24);
		}
	}

	/**
	 * Draws damage numbers for phase 4 and chooses whose: subState 3 shows the acting unit's own
	 * status result, otherwise targetMode picks one target or all of them. Each draw advances the
	 * number's animation, and when nothing is left to draw the phase returns to savedPhase.
	 */
	private void drawDamageNumbers(Graphics g) {
		g.setColor(16711680);
		boolean isVisible = false;
		if (targetingEnemies) {
			// On the enemy side, an enemy is drawn only while hpChanged is set; updateDamageFx
			// clears it when its animation ends.
			switch (subState) {
			case 3:
				if (enemies[activeIndex].hpChanged) {
					drawEnemyDamage(g, activeIndex);
					isVisible = true;
				}
				break;
			default:
				switch (targetMode) {
				case 0: {
					int drawIndex;
					if (subState == 1) {
						drawIndex = actionTarget;
					} else {
						drawIndex = selectedIndex;
					}
					if (enemies[drawIndex].hpChanged) {
						drawEnemyDamage(g, drawIndex);
						isVisible = true;
					}
					break;
				}
				case 1:
					for (int i = 0; i < enemies.length; i++) {
						if (enemies[i].hpChanged) {
							drawEnemyDamage(g, i);
							isVisible = true;
						}
					}
					break;
				default:
					break;
				}
				break;
			}
		} else {
			switch (subState) {
			case 3:
				isVisible = drawMemberDamage(g, activeIndex);
				break;
			case 4:
				isVisible = drawMemberDamage(g, selectedIndex);
				break;
			default:
				switch (targetMode) {
				case 0:
					isVisible = drawMemberDamage(g, actionTarget);
					break;
				case 1:
					// For all-target attacks each member marked targeted is drawn; the last call's
					// result decides isVisible.
					for (int i = 0; i < turnOrder.length; i++) {
						if ((turnOrder[i][0] == 1 ? heroes
								: tanks)[turnOrder[i][1]].targeted) {
							isVisible = drawMemberDamage(g, i);
						}
					}
					break;
				default:
					break;
				}
				break;
			}
		}
		// 如果没有任何可渲染单位，返回上一阶段
		if (!isVisible) {
			// This is how phase 4 ends: once every number animation has run out and cleared its
			// flags, the battle resumes in the phase saved before.
			phase = savedPhase;
		}
	}

	/**
	 * Draws a member's damage number only while the member is still marked targeted and reports
	 * whether it did.
	 */
	private boolean drawMemberDamage(Graphics g, int index) {
		boolean rendered = false;
		switch (turnOrder[index][0]) {
		case 0:
			if (tanks[turnOrder[index][1]] != null && tanks[turnOrder[index][1]].targeted) {
				drawTankDamage(g, index);
				rendered = true;
			}
			break;
		case 1:
			if (heroes[turnOrder[index][1]] != null && heroes[turnOrder[index][1]].targeted) {
				drawHeroDamage(g, index);
				rendered = true;
			}
			break;
		default:
			break;
		}
		return rendered;
	}

	/**
	 * Draws a tank's last damage value, or the miss image when it is 0, at posX - width/2 - 10 +
	 * shiftX and the sprite top + shiftY; a sprite 40 wide at x 204 gives x 174 before the shift.
	 */
	private void drawTankDamage(Graphics graphics, int index) {
		boolean isPositive = false;
		int spriteHeight = sprites[tanks[turnOrder[index][1]].spriteIndex].getHeight();
		int spriteWidth = sprites[tanks[turnOrder[index][1]].spriteIndex].getWidth();
		int xPos = tanks[turnOrder[index][1]].posX + 10 - spriteWidth / 2 + tanks[turnOrder[index][1]].shiftX - 20;
		int yPos = tanks[turnOrder[index][1]].posY - spriteHeight + tanks[turnOrder[index][1]].shiftY;
		if (tanks[turnOrder[index][1]].lastDamage != 0) {
			Image imageToUse;
			// Values of 0 or more are drawn as positive numbers; the digit width is the strip's
			// width / 10.
			if (tanks[turnOrder[index][1]].lastDamage >= 0) {
				isPositive = true;
				imageToUse = numberImage;
			} else {
				imageToUse = damageImage;
			}
			MathUtil.drawNumber(graphics, imageToUse, tanks[turnOrder[index][1]].lastDamage, xPos, yPos,
					imageToUse.getWidth() / 10, isPositive);
		} else {
			graphics.drawImage(missImage, xPos, yPos, 0);
		}
		// Advances the number animation one step; the tank's shiftX/shiftY feed the position on
		// the next frame.
		updateDamageFx(index, isPositive, 0);
	}

	/**
	 * Advances one step of a floating-number animation for a tank (type 0), hero (type 1) or enemy
	 * (type 2). Damage bounces through 15 y offsets (with amplitude 20: -10, -16, -20, -22, -20,
	 * -16, -10, 0, 13, 10, 8, 10, 13, 11, 13) while moving 2 pixels sideways per step; gains rise
	 * through 9 offsets. When the step index reaches the list length the unit's display fields are
	 * reset.
	 */
	private void updateDamageFx(int index, boolean positive, int type) {
		int amplitude = 0;
		switch (type) {
		case 0:
			amplitude = 20;
			break;
		case 1:
			amplitude = 20;
			break;
		case 2:
			amplitude = 20;
			break;
		default:
			break;
		}
		int[] shifts = null;
		int[] offsets;
		if (!positive) {
			// 伤害数字弹跳
			offsets = new int[] { -amplitude * 5 / 10, -amplitude * 8 / 10, -amplitude * 10 / 10,
					-amplitude * 11 / 10, -amplitude * 10 / 10, -amplitude * 8 / 10, -amplitude * 5 / 10, 0,
					amplitude - 7, amplitude - 10, amplitude - 12, amplitude - 10, amplitude - 7, amplitude - 9,
					amplitude - 7 };
			// Sideways drift per damage step; over 15 steps a number moves 30 pixels, leftward for
			// party members and rightward for enemies.
			shifts = new int[] { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
		} else {
			// 回复数字上浮
			offsets = new int[] { -4, -8, -12, -14, -16, -18, -20, -21, -22 };
		}
		// frameIndex takes the unit's current step so the end test compares it against this
		// animation's length, 15 or 9.
		switch (type) {
		case 0:
			frameIndex = tanks[turnOrder[index][1]].stepIndex;
			break;
		case 1:
			frameIndex = heroes[turnOrder[index][1]].stepIndex;
			break;
		case 2:
			frameIndex = enemies[index].animStep;
			break;
		default:
			break;
		}
		// Resetting targeted or hpChanged here is what lets drawDamageNumbers find nothing left
		// and leave phase 4.
		if (frameIndex == offsets.length) {
			switch (type) {
			case 0:
				tanks[turnOrder[index][1]].lastDamage = 0;
				tanks[turnOrder[index][1]].shiftX = 0;
				tanks[turnOrder[index][1]].shiftY = 0;
				tanks[turnOrder[index][1]].stepIndex = 0;
				tanks[turnOrder[index][1]].targeted = false;
				break;
			case 1:
				heroes[turnOrder[index][1]].lastChange = 0;
				heroes[turnOrder[index][1]].shiftX = 0;
				heroes[turnOrder[index][1]].shiftY = 0;
				heroes[turnOrder[index][1]].stepIndex = 0;
				heroes[turnOrder[index][1]].targeted = false;
				break;
			case 2:
				enemies[index].lastDamage = 0;
				enemies[index].shiftX = 0;
				enemies[index].shiftY = 0;
				enemies[index].animStep = 0;
				enemies[index].isCritical = false;
				enemies[index].hpChanged = false;
				break;
			default:
				break;
			}
			return;
		}
		// The y offset is read at the current step and the step is then incremented, so steps 0
		// through length-1 are each shown once.
		switch (type) {
		case 0:
			if (shifts != null) {
				tanks[turnOrder[index][1]].shiftX -= shifts[tanks[turnOrder[index][1]].stepIndex];
			}
			tanks[turnOrder[index][1]].shiftY = offsets[tanks[turnOrder[index][1]].stepIndex++];
			break;
		case 1:
			if (shifts != null) {
				heroes[turnOrder[index][1]].shiftX -= shifts[heroes[turnOrder[index][1]].stepIndex];
			}
			heroes[turnOrder[index][1]].shiftY = offsets[heroes[turnOrder[index][1]].stepIndex++];
			break;
		case 2:
			if (shifts != null) {
				enemies[index].shiftX += shifts[enemies[index].animStep];
			}
			enemies[index].shiftY = offsets[enemies[index].animStep++];
			break;
		default:
			break;
		}
	}

	/**
	 * Hero version of drawTankDamage, using lastChange and the hero's sprite size for placement.
	 */
	private void drawHeroDamage(Graphics graphics, int index) {
		boolean isPositive = false;
		int spriteHeight = sprites[heroes[turnOrder[index][1]].spriteIndex].getHeight();
		int spriteWidth = sprites[heroes[turnOrder[index][1]].spriteIndex].getWidth();
		int xPos = heroes[turnOrder[index][1]].posX + 10 - spriteWidth / 2 + heroes[turnOrder[index][1]].shiftX
				- 20;
		int yPos = heroes[turnOrder[index][1]].posY - spriteHeight + heroes[turnOrder[index][1]].shiftY;
		if (heroes[turnOrder[index][1]].lastChange != 0) {
			Image imageToUse;
			if (heroes[turnOrder[index][1]].lastChange >= 0) {
				isPositive = true;
				imageToUse = numberImage;
			} else {
				imageToUse = damageImage;
			}
			MathUtil.drawNumber(graphics, imageToUse, heroes[turnOrder[index][1]].lastChange, xPos, yPos,
					imageToUse.getWidth() / 10, isPositive);
		} else {
			graphics.drawImage(missImage, xPos, yPos, 0);
		}
		updateDamageFx(index, isPositive, 1);
	}

	/**
	 * Enemy version: the number is drawn 15 pixels left of and 25 above the enemy's position plus
	 * its shift, and critical hits use criticalImage.
	 */
	private void drawEnemyDamage(Graphics graphics, int index) {
		boolean isPositive = false;
		if (enemies[index].lastDamage != 0) {
			Image imageToUse;
			if (enemies[index].lastDamage >= 0) {
				isPositive = true;
				imageToUse = numberImage;
			} else {
				imageToUse = damageImage;
				if (enemies[index].isCritical) {
					imageToUse = criticalImage;
				}
			}
			MathUtil.drawNumber(graphics, imageToUse, enemies[index].lastDamage,
					enemies[index].posX - 15 + enemies[index].shiftX, enemies[index].posY - 25 + enemies[index].shiftY,
					imageToUse.getWidth() / 10, isPositive);
		} else {
			graphics.drawImage(missImage, enemies[index].posX - 15 + enemies[index].shiftX,
					enemies[index].posY - 25 + enemies[index].shiftY, 0);
		}
		updateDamageFx(index, isPositive, 2);
	}

	/**
	 * Draws the entry list like drawItemList; counts come from bufferCounts for a tank and from
	 * itemCounts for a hero, matching the caches openItemMenu read the entries from.
	 */
	private void drawEntryList(Graphics g, int startX, int startY) {
		if (entries == null) {
			return;
		}
		int currentY = startY;
		for (int row = scrollOffset; row < scrollOffset + visibleRows; row++) {
			if (row >= entries.length) {
				return;
			}
			if (row == cursorIndex + scrollOffset) {
				cursorSprite.draw(g, startX - 5, currentY + 6);
				cursorSprite.advance();
				drawBanner(g, entries[row].noteText, 3729946);
			} else {
				g.setColor(16777215);
			}
			switch (turnOrder[activeIndex][0]) {
			case 0:
				g.drawString(entries[row].nameText + "X " + NpcRouteQueue.bufferCounts[entryIds[row]], startX + 13,
						currentY, 0);
				break;
			case 1:
				g.drawString(entries[row].nameText + "X " + NpcRouteQueue.itemCounts[entryIds[row]], startX + 13,
						currentY, 0);
				break;
			default:
				break;
			}
			currentY += Fonts.font.getHeight() + 2;
		}
	}

	/**
	 * Draws the reward list centered: width fits the longest line plus two extra characters, at
	 * least 100; height is lines * (font height + 3) + 30, at least 100, so 3 lines at font height
	 * 12 give 75 and the box stays 100 high.
	 */
	private void drawMessages(Graphics g) {
		int boxWidth = 100;
		int boxMinHeight = 100;
		int lineCount = 0;
		for (int i = 0; i < messages.length; i++) {
			if (messages[i] != null) {
				boxWidth = Math.max(GameCanvas.smallFont.stringWidth("获得 :" + messages[i] + "你好"), boxWidth);
				lineCount++;
			}
		}
		int boxHeight = Math.max((GameCanvas.smallFont.getHeight() + 3) * lineCount + 30, boxMinHeight);
		int boxLeftX = GameCanvas.screenWidth - boxWidth >> 1;
		int boxTopY = GameCanvas.screenHeight - boxHeight >> 1;
		GameMenu.drawRoundPanel(g, boxLeftX, boxTopY, boxWidth, boxHeight);
		g.setColor(3729433);
		boxTopY += 20;
		for (int i = 0; i < messages.length; i++) {
			if (messages[i] != null) {
				g.drawString("获得 :" + messages[i], boxLeftX + boxWidth / 2, boxTopY, 17);
				boxTopY += Fonts.font.getHeight() + 3;
			}
		}
	}

	/**
	 * Draws a text strip across the top of the screen: text that fits is centered, longer text
	 * scrolls left 2 pixels per call and restarts at the right edge once it has moved fully off
	 * the left.
	 */
	public static void drawBanner(Graphics g, String text, int color) {
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.smallFont.getHeight() + 4);
		g.setColor(color);
		// The scroll position is static and shared, so every long banner continues from where the
		// last one left off unless a handler resets textScrollX.
		if (GameCanvas.smallFont.stringWidth(text) < GameCanvas.screenWidth) {
			g.drawString(text, GameCanvas.screenWidth >> 1, 2, 17);
		} else {
			// 文字过长时滚动显示
			g.drawString(text, textScrollX, 3, 0);
			if (textScrollX < -GameCanvas.smallFont.stringWidth(text)) {
				textScrollX = (short) GameCanvas.screenWidth;
			} else {
				textScrollX -= 2;
			}
		}
	}

	/**
	 * Runs the enemy turn step by step: phaseSub 2 chooses the move, 1 animates it and 0 resolves
	 * it.
	 */
	private void updateAttack() {
		switch (phaseSub) {
		case 0:
			updateMove();
			break;
		case 1:
			stepEnemyAnimation();
			break;
		case 2:
			startAttack();
			break;
		default:
			break;
		}
	}

	/**
	 * While hasMoreSteps reports more animation, plays the acting enemy's sprite, looping it back
	 * to action 0 at its last frame, and advances the effect units or the hit sprite; once done it
	 * sets phaseSub to 0 so the move resolves next update.
	 */
	private void updateTurnAnimation() {
		if (hasMoreSteps()) {
			if (sprites[enemies[activeIndex].spriteIndex].getFrame() < sprites[enemies[activeIndex].spriteIndex]
					.getFrameCount() - 1) {
				sprites[enemies[activeIndex].spriteIndex].advance();
			} else {
				sprites[enemies[activeIndex].spriteIndex].setAction(0);
				sprites[enemies[activeIndex].spriteIndex].advance();
			}
			// For skills with hits every effect unit is stepped, and the hit sprite advances once
			// per unit each frame.
			if (hitCount > 0) {
				for (int i = 0; i < activeUnits; i++) {
					updateUnit(i, 0);
					sprites[hitSpriteIndex].advance();
				}
			} else {
				sprites[hitSpriteIndex].advance();
			}
		} else {
			phaseSub = 0;
		}
	}

	/**
	 * Prepares where an enemy move is drawn. Column 3 of the skill row picks single (0) or all (1)
	 * targets, and subMode picks party (1) or enemy (0) targets; party targets get the hit sprite
	 * 16 left and 20 above them and their sprite set to action 2 (tank) or 3 (hero), and the
	 * attacker is placed 55 left and 5 below the target.
	 */
	private void setupMove() {
		int moveIndex = enemies[activeIndex].currentSkill;
		if (moveIndex >= 0) {
			if (enemies[activeIndex].skillTable[moveIndex][3] == 0) {
				targetMode = 0;
				// With no valid target (actionTarget -1) no positions are set.
				if (actionTarget >= 0 && subMode == 1) {
					switch (turnOrder[actionTarget][0]) {
					case 0: {
						drawX = tanks[turnOrder[actionTarget][1]].posX - 16;
						drawY = tanks[turnOrder[actionTarget][1]].posY - 20;
						int spriteIndex = tanks[turnOrder[actionTarget][1]].spriteIndex;
						effectX = tanks[turnOrder[actionTarget][1]].posX - 55;
						effectY = tanks[turnOrder[actionTarget][1]].posY + 5;
						sprites[spriteIndex].setAction(2);
						break;
					}
					case 1: {
						drawX = heroes[turnOrder[actionTarget][1]].posX - 16;
						drawY = heroes[turnOrder[actionTarget][1]].posY - 20;
						int spriteIndex = heroes[turnOrder[actionTarget][1]].spriteIndex;
						effectX = heroes[turnOrder[actionTarget][1]].posX - 55;
						effectY = heroes[turnOrder[actionTarget][1]].posY + 5;
						sprites[spriteIndex].setAction(3);
						break;
					}
					default:
						break;
					}
					sprites[hitSpriteIndex].setAction(0);
					sprites[hitSpriteIndex].setFrame(0);
				} else if (actionTarget >= 0 && subMode == 0) {
					drawX = enemies[actionTarget].posX - 16;
					drawY = enemies[actionTarget].posY - 20;
				}
			} else if (enemies[activeIndex].skillTable[moveIndex][3] == 1 && subMode == 1) {
				// For all-party moves every living member gets its own hit position;
				// effectX/effectY end up next to the last living member.
				cursorXs = new int[turnOrder.length];
				cursorYs = new int[turnOrder.length];
				targetMode = 1;
				for (int i = 0; i < turnOrder.length; i++) {
					switch (turnOrder[i][0]) {
					case 0:
						if (!tanks[turnOrder[i][1]].dead) {
							cursorXs[i] = tanks[turnOrder[i][1]].posX - 16;
							cursorYs[i] = tanks[turnOrder[i][1]].posY - 20;
							int spriteIndex = tanks[turnOrder[i][1]].spriteIndex;
							effectX = tanks[turnOrder[i][1]].posX - 55;
							effectY = tanks[turnOrder[i][1]].posY + 5;
							sprites[spriteIndex].setAction(2);
						}
						break;
					case 1:
						if (!heroes[turnOrder[i][1]].dead) {
							cursorXs[i] = heroes[turnOrder[i][1]].posX - 16;
							cursorYs[i] = heroes[turnOrder[i][1]].posY - 20;
							int spriteIndex = heroes[turnOrder[i][1]].spriteIndex;
							effectX = heroes[turnOrder[i][1]].posX - 55;
							effectY = heroes[turnOrder[i][1]].posY + 5;
							sprites[spriteIndex].setAction(3);
						}
						break;
					default:
						break;
					}
				}
				sprites[hitSpriteIndex].setAction(0);
				sprites[hitSpriteIndex].setFrame(0);
			} else if (enemies[activeIndex].skillTable[moveIndex][3] == 1 && subMode == 0) {
				// Enemy-to-enemy moves on all targets only fill cursor positions for living
				// enemies.
				targetMode = 1;
				cursorXs = new int[enemies.length];
				cursorYs = new int[enemies.length];
				for (int i = 0; i < enemies.length; i++) {
					if (!enemies[i].dead) {
						cursorXs[i] = enemies[i].posX - 16;
						cursorYs[i] = enemies[i].posY - 20;
					}
				}
			}
		} else if (actionTarget >= 0 && subMode == 1) {
			// A plain attack without a skill is always aimed at one party member.
			targetMode = 0;
			switch (turnOrder[actionTarget][0]) {
			case 0: {
				drawX = tanks[turnOrder[actionTarget][1]].posX - 16;
				drawY = tanks[turnOrder[actionTarget][1]].posY - 20;
				int spriteIndex = tanks[turnOrder[actionTarget][1]].spriteIndex;
				effectX = tanks[turnOrder[actionTarget][1]].posX - 55;
				effectY = tanks[turnOrder[actionTarget][1]].posY + 5;
				sprites[spriteIndex].setAction(2);
				break;
			}
			case 1: {
				drawX = heroes[turnOrder[actionTarget][1]].posX - 16;
				drawY = heroes[turnOrder[actionTarget][1]].posY - 20;
				int spriteIndex = heroes[turnOrder[actionTarget][1]].spriteIndex;
				effectX = heroes[turnOrder[actionTarget][1]].posX - 55;
				effectY = heroes[turnOrder[actionTarget][1]].posY + 5;
				sprites[spriteIndex].setAction(3);
				break;
			}
			default:
				break;
			}
			sprites[hitSpriteIndex].setAction(0);
			sprites[hitSpriteIndex].setFrame(0);
		}
	}

	/**
	 * Chooses and sets up the active enemy's move. Without a skill, or with a single-target skill,
	 * a random living member is targeted; all-target skills aim at the whole party; if skill
	 * column 2 is not 0 the move goes to the weakest enemy instead. Skills with hits and no delay
	 * (columns 7 and 6) launch the effect units, and all others play only the hit sprite.
	 */
	private void startAttack() {
		enemies[activeIndex].chooseMove();
		int moveIndex = enemies[activeIndex].currentSkill;
		if (moveIndex == -1) {
			targetRandomMember();
		} else if (enemies[activeIndex].skillTable[moveIndex][3] == 0) {
			targetRandomMember();
		} else {
			subMode = 1;
			actionTarget = 0;
		}
		// Column 2 being 0 keeps the party target chosen above, and setupMove places the hit
		// sprite there.
		if (moveIndex >= 0) {
			if (enemies[activeIndex].skillTable[moveIndex][2] == 0) {
				setupMove();
			} else {
				targetWeakestEnemy();
			}
			// Column 7 also serves as the effect id passed to setupEffect and used again by
			// updateUnit, so it picks one of the presets in setupEffect.
			int totalHit = enemies[activeIndex].skillTable[moveIndex][7];
			int delay = enemies[activeIndex].skillTable[moveIndex][6];
			if (totalHit > 0 && delay == 0) {
				hitCount = totalHit;
				if (enemies[activeIndex].skillTable[moveIndex][2] == 0) {
					turnMode = 0;
				} else {
					turnMode = 1;
				}
				hitPending = true;
				cacheFilled = 0;
				if (turnMode == 1) {
					launchMode = 1;
				}
				// cacheFilled is cleared first so the first frame of this animation takes a fresh
				// position snapshot.
				setupEffect(hitCount, -1, launchMode, true);
				sprites[enemies[activeIndex].spriteIndex].setAction(1);
			} else {
				setupMove();
				sprites[enemies[activeIndex].spriteIndex].setAction(1);
				actionStep = 0;
				hitCount = -1;
			}
		} else {
			// A plain attack plays the enemy sprite's last action.
			setupMove();
			sprites[enemies[activeIndex].spriteIndex]
					.setAction(sprites[enemies[activeIndex].spriteIndex].getActionCount() - 1);
			actionStep = 0;
			hitCount = -1;
		}
		// The move starts animating on the next update.
		phaseSub = 1;
	}

	/**
	 * Resolves the enemy move: applies its effect to the chosen side, ends the turn, checks for
	 * victory or wipe, resets member sprites, and enters phase 4 to show the numbers.
	 */
	private void updateMove() {
		if (actionTarget >= 0) {
			switch (subMode) {
			case 0:
				updateEnemyMove();
				break;
			case 1:
				updateEnemyAttack();
				break;
			default:
				break;
			}
		}
		// endAction sets phase to 1, and checkBattleEnd may then change it to 6 or 7; the result
		// is kept in savedPhase as the phase to resume after the numbers.
		endAction();
		checkBattleEnd();
		refreshMemberFrames();
		savedPhase = phase;
		phase = 4;
		subState = 0;
	}

	/**
	 * Applies an enemy move to enemies: skills with column 2 at 0 attack one or all other living
	 * enemies; other skills heal actionTarget by 20% of its maximum hp (250 gives 50), with
	 * subState 1 so the heal is shown on actionTarget.
	 */
	private void updateEnemyMove() {
		targetingEnemies = true;
		int moveIndex = enemies[activeIndex].currentSkill;
		if (moveIndex != -1) {
			if (enemies[activeIndex].skillTable[moveIndex][2] == 0) {
				switch (enemies[activeIndex].skillTable[moveIndex][3]) {
				case 0:
					enemies[actionTarget].attack(enemies[activeIndex].getAttackValue(),
							enemies[activeIndex].getHitValue(), false);
					break;
				case 1:
					for (int i = 0; i < enemies.length; i++) {
						if (!enemies[i].dead && i != activeIndex) {
							enemies[i].attack(enemies[activeIndex].getAttackValue(),
									enemies[activeIndex].getHitValue(), false);
						}
					}
					break;
				default:
					break;
				}
			} else {
				subState = 1;
				enemies[actionTarget].adjustHp(enemies[actionTarget].maxHp * 20 / 100);
			}
		} else {
			enemies[actionTarget].attack(enemies[activeIndex].getAttackValue(), enemies[activeIndex].getHitValue(),
					false);
		}
	}

	/**
	 * Applies an enemy move to the party: skills with column 3 not 0 damage every living member;
	 * otherwise only the member at actionTarget takes damage.
	 */
	private void updateEnemyAttack() {
		targetingEnemies = false;
		int moveIndex = enemies[activeIndex].currentSkill;
		if (moveIndex != -1 && enemies[activeIndex].skillTable[moveIndex][3] != 0) {
			for (int i = 0; i < turnOrder.length; i++) {
				switch (turnOrder[i][0]) {
				case 0:
					if (!tanks[turnOrder[i][1]].dead) {
						tanks[turnOrder[i][1]].takeDamage(enemies[activeIndex].getAttackValue(), enemies[activeIndex]);
					}
					break;
				case 1:
					if (!heroes[turnOrder[i][1]].dead) {
						heroes[turnOrder[i][1]].takeDamage(enemies[activeIndex].getAttackValue(), enemies[activeIndex]);
					}
					break;
				default:
					break;
				}
			}
		} else {
			switch (turnOrder[actionTarget][0]) {
			case 0:
				tanks[turnOrder[actionTarget][1]].takeDamage(enemies[activeIndex].getAttackValue(), enemies[activeIndex]);
				break;
			case 1:
				heroes[turnOrder[actionTarget][1]].takeDamage(enemies[activeIndex].getAttackValue(), enemies[activeIndex]);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Collects the rewards after all enemies fall: sums gold (times the price multiplier) and
	 * experience, rolls each enemy's drops, adds the money with a cap of 9999999, and gives the
	 * experience to every living member's equipment; each result becomes a line in messages.
	 */
	private void grantRewards() {
		int expTotal = 0;
		int totalMoney = 0;
		messages = new String[20];
		// Both item databases stay open while drops and level-ups create items, and are closed at
		// the end.
		Item.openRdDb();
		Item.openChDb();
		for (int i = 0; i < enemies.length; i++) {
			totalMoney += enemies[i].goldReward * BuyConfig.priceMultiplier;
			expTotal += enemies[i].expReward;
			dropLoot(enemies[i]);
		}
		// At the cap no money is added; otherwise the shown amount is cut by the overflow, e.g.
		// 9999000 + 2000 reaches 10001000, so 1001 is taken off and 999 is shown.
		if (NpcRouteQueue.money >= 9999999) {
			addMessage("金钱已达上限");
		} else {
			NpcRouteQueue.money += totalMoney;
			if (NpcRouteQueue.money >= 9999999) {
				totalMoney -= NpcRouteQueue.money - 9999999;
				NpcRouteQueue.money = 9999999;
			}
			addMessage("金钱: " + totalMoney);
		}
		addMessage("经验: " + expTotal);
		// A living tank passes the experience to its own equipment and to its driver's; dead
		// members get nothing.
		for (int i = 0; i < turnOrder.length; i++) {
			if (turnOrder[i][0] == 0 && !tanks[turnOrder[i][1]].dead) {
				gainExperience(tanks[turnOrder[i][1]], false, expTotal);
				gainExperience(heroes[tanks[turnOrder[i][1]].getDriverIndex()], true, expTotal);
			} else if (turnOrder[i][0] == 1 && !heroes[turnOrder[i][1]].dead) {
				gainExperience(heroes[turnOrder[i][1]], true, expTotal);
			}
		}
		Item.closeDb(0);
		Item.closeDb(1);
	}

	/** Each piece of the member's equipment gains the experience; at its level's need (height) it goes up a level, as MapScene.updateLv does. */
	private void gainExperience(NpcRouteQueue member, boolean hero, int exp) {
		Equipment[] items = member.getItems();
		for (int i = 0; i < items.length; i++) {
			// Experience is added inside the condition, so only items below level 9 gain it; an
			// item reaching its height value levels up once per battle.
			if (items[i] != null && items[i].level < 9 && (items[i].experience += exp) >= items[i].height) {
				// The raised level is copied to a new Equipment, the original is set back with
				// changeLevel(false, 0), and the copy is equipped on the member.
				items[i].changeLevel(true, (short) (items[i].level + 1));
				Equipment raised = new Equipment();
				items[i].copyTo(raised);
				items[i].changeLevel(false, (short) 0);
				NpcRouteQueue.equip(raised, false, hero, member, -1);
				addMessage(raised.nameText + "升级");
			}
		}
	}

	/**
	 * Reads a layout row: fields 2 up to the second-to-last are enemy ids and the last field is
	 * the background id. Ids of 0 or less are dropped, so a row ending "3","0","5","2" gives
	 * enemies [3, 5] and background "2".
	 */
	private void loadEnemyData(String[] fields) {
		// The row has fields.length - 3 id columns, because two fields come before the ids and one
		// follows them.
		int[] enemyIds = new int[fields.length - 3];
		int count = 0;
		for (int i = 2; i < fields.length - 1; i++) {
			enemyIds[i - 2] = Integer.parseInt(fields[i]);
			if (enemyIds[i - 2] > 0) {
				count++;
			}
		}
		// 过滤无效的编号
		battleEnemyIds = new int[count];
		// A second pass copies only the positive ids into an array sized from the first count.
		int filteredIndex = 0;
		for (int i = 0; i < enemyIds.length; i++) {
			if (enemyIds[i] > 0) {
				battleEnemyIds[filteredIndex] = enemyIds[i];
				filteredIndex++;
			}
		}
		backgroundId = fields[fields.length - 1];
	}

	/**
	 * Steps the cursor backward through living enemies with wraparound; in group mode 2 it skips
	 * enemies of the selected one's group, so it jumps between groups. With no other choice it
	 * returns 0.
	 */
	private int findPreviousAlive() {
		int targetIndex = selectedIndex - 1;
		if (targetIndex < 0) {
			targetIndex = enemies.length - 1;
		}
		switch (targetMode) {
		case 0:
			while (targetIndex != selectedIndex) {
				if (!enemies[targetIndex].dead) {
					return targetIndex;
				}
				if (--targetIndex < 0) {
					targetIndex = enemies.length - 1;
				}
			}
			break;
		case 2:
			while (targetIndex != selectedIndex) {
				if (!enemies[targetIndex].dead && enemies[targetIndex].npcId != enemies[selectedIndex].npcId) {
					return targetIndex;
				}
				if (--targetIndex < 0) {
					targetIndex = enemies.length - 1;
				}
			}
			break;
		default:
			break;
		}
		return 0;
	}

	/**
	 * Backward cursor step over living party members with wraparound; returns 0 when no other
	 * living member exists.
	 */
	private int findPreviousTarget() {
		int targetIndex = selectedIndex - 1;
		if (targetIndex < 0) {
			targetIndex = turnOrder.length - 1;
		}
		while (targetIndex != selectedIndex) {
			switch (turnOrder[targetIndex][0]) {
			case 0:
				if (!tanks[turnOrder[targetIndex][1]].dead) {
					return targetIndex;
				}
				break;
			case 1:
				if (!heroes[turnOrder[targetIndex][1]].dead) {
					return targetIndex;
				}
				break;
			default:
				break;
			}
			if (--targetIndex < 0) {
				targetIndex = turnOrder.length - 1;
			}
		}
		return 0;
	}

	/**
	 * Returns the first living target on the side given by targetingEnemies, or 0 when none is
	 * alive.
	 */
	private int findFirstAlive() {
		if (targetingEnemies) {
			for (int i = 0; i < enemies.length; i++) {
				if (!enemies[i].dead) {
					return i;
				}
			}
		} else {
			for (int i = 0; i < turnOrder.length; i++) {
				switch (turnOrder[i][0]) {
				case 0:
					if (!tanks[turnOrder[i][1]].dead) {
						return i;
					}
					break;
				case 1:
					if (!heroes[turnOrder[i][1]].dead) {
						return i;
					}
					break;
				default:
					break;
				}
			}
		}
		return 0;
	}

	/**
	 * Rolls both drop slots: element 0 is the item id and element 1 the chance; the item is added
	 * when the roll from randomRangeAbs(0, 100) is at or below the chance and the id is positive.
	 */
	private void dropLoot(Enemy enemy) {
		int dropId = enemy.dropItems[0];
		// The first slot gives kind 0 items (hero items in openItemMenu) and the second kind 2
		// items (tank items).
		if (MathUtil.randomRangeAbs(0, 100) <= enemy.dropItems[1] && dropId > 0) {
			Item entry = new Item(dropId);
			entry.kind = 0;
			entry.updateByType();
			NpcRouteQueue.putInBag(entry);
			addMessage(entry.nameText);
		}
		int dropId2 = enemy.dropItems2[0];
		if (MathUtil.randomRangeAbs(0, 100) <= enemy.dropItems2[1] && dropId2 > 0) {
			Item entry = new Item(dropId2);
			entry.kind = 2;
			entry.updateByType();
			NpcRouteQueue.putInBag(entry);
			addMessage(entry.nameText);
		}
	}

	/**
	 * Forward cursor step over living enemies using modulo wraparound; in mode 2 only enemies of
	 * another group qualify. Returns 0 when none is found.
	 */
	private int findNextAlive() {
		int targetIndex = (selectedIndex + 1) % enemies.length;
		switch (targetMode) {
		case 0:
			for (; targetIndex != selectedIndex; targetIndex++, targetIndex %= enemies.length) {
				if (!enemies[targetIndex].dead) {
					return targetIndex;
				}
			}
			break;
		case 2:
			for (; targetIndex != selectedIndex; targetIndex++, targetIndex %= enemies.length) {
				if (!enemies[targetIndex].dead && enemies[targetIndex].npcId != enemies[selectedIndex].npcId) {
					return targetIndex;
				}
			}
			break;
		default:
			break;
		}
		return 0;
	}

	/**
	 * Forward cursor step over living party members with wraparound; returns 0 when none is found.
	 */
	private int findNextTarget() {
		int targetIndex = selectedIndex + 1;
		if (targetIndex >= turnOrder.length) {
			targetIndex = 0;
		}
		for (; targetIndex != selectedIndex; targetIndex++, targetIndex %= turnOrder.length) {
			switch (turnOrder[targetIndex][0]) {
			case 0:
				if (!tanks[turnOrder[targetIndex][1]].dead) {
					return targetIndex;
				}
				break;
			case 1:
				if (!heroes[turnOrder[targetIndex][1]].dead) {
					return targetIndex;
				}
				break;
			default:
				break;
			}
		}
		return 0;
	}

	/**
	 * Returns a random living member slot other than exclude, or -1 when none exists; the loop
	 * draws until it hits an acceptable slot, and hasOtherTarget checks first that one exists.
	 */
	private int pickRandomTarget(int exclude) {
		if (!hasOtherTarget(exclude)) {
			return -1;
		}
		boolean searching = true;
		while (searching) {
			int selectedTarget = MathUtil.randomRangeAbs(0, turnOrder.length - 1);
			switch (turnOrder[selectedTarget][0]) {
			case 0:
				if (!tanks[turnOrder[selectedTarget][1]].dead && exclude != selectedTarget) {
					return selectedTarget;
				}
				continue;
			case 1:
				if (!heroes[turnOrder[selectedTarget][1]].dead && exclude != selectedTarget) {
					return selectedTarget;
				}
				continue;
			default:
				continue;
			}
		}
		return -1;
	}

	/**
	 * Starts targeting for a weapon: the target scope comes from the weapon's stats (index 4 for
	 * tanks, 3 for heroes). All-target weapons, or a choice with only one candidate, start the
	 * attack at once; otherwise the target cursor opens.
	 */
	private void beginTargeting() {
		targetingEnemies = true;
		// For tank attack type 2 the actor sprite is left as set before instead of taking the
		// weapon's sprite.
		if (side == 0 && attackType == 2) {
			stepScripts();
		} else {
			actorSpriteIndex = activeWeapon.spriteIndex;
		}
		int[] stats = activeWeapon.getCurrentStats();
		int memberType = turnOrder[activeIndex][0];
		switch (memberType) {
		case 0:
			targetMode = stats[4];
			break;
		case 1:
			targetMode = stats[3];
			break;
		default:
			break;
		}
		if (targetMode != 1 && !canAdvanceSingle()) {
			if (targetMode == 0) {
				commandState = 3;
			} else if (targetMode == 2) {
				commandState = 3;
			}
		} else {
			startActionPhase();
		}
		// The cursor starts on the first living enemy even when the attack already started, and
		// the attack reads selectedIndex only when it resolves later.
		selectedIndex = findFirstAlive();
		subState = 0;
		// The weapon sprite starts its first action from frame 0, action 0 for tanks and 1 for
		// heroes.
		switch (memberType) {
		case 0:
			sprites[actorSpriteIndex].setAction(0);
			break;
		case 1:
			sprites[actorSpriteIndex].setAction(1);
			break;
		default:
			break;
		}
		sprites[actorSpriteIndex].setFrame(0);
	}

	/**
	 * Enters the attack animation (commandState 4): sets the acting member's sprite to actorFrame,
	 * readies the actor sprite from frame 0, and marks the hit as pending.
	 */
	private final void startActionPhase() {
		commandState = 4;
		int spriteRef = 0;
		switch (phase) {
		case 3:
			switch (turnOrder[activeIndex][0]) {
			case 0:
				spriteRef = tanks[turnOrder[activeIndex][1]].spriteIndex;
				sequenceStarted = true;
				showSprite = true;
				sprites[actorSpriteIndex].setAction(0);
				break;
			case 1:
				spriteRef = heroes[turnOrder[activeIndex][1]].spriteIndex;
				sequenceStarted = true;
				showSprite = true;
				// For a hero's non-attack commands the launch and aim modes come from the item
				// effect: effects 3 and 4 play in place aimed at party slots, others play once
				// aimed at the target.
				if (menuIndex != 0) {
					if (heroEffect != 3 && heroEffect != 4) {
						launchMode = 0;
						turnMode = 1;
					} else {
						launchMode = 1;
						turnMode = 0;
					}
					// Item use gives the actor a copy of the hero's sprite in action 2; each use
					// appends one more sprite to the array.
					if (subState == 4) {
						actorSpriteIndex = addSprite(new ActionTarget(sprites[spriteRef]));
						sprites[actorSpriteIndex].setAction(2);
						break;
					}
					sprites[actorSpriteIndex].setAction(actorFrame);
				}
				break;
			default:
				break;
			}
			sprites[spriteRef].setAction(actorFrame);
			break;
		default:
			break;
		}
		sprites[actorSpriteIndex].setFrame(0);
		sprites[actorSpriteIndex].setPlaying(true);
		// Clearing shakeOffset matters because finishAction waits for it to drop to 0 or below.
		shakeOffset = 0;
		hitPending = true;
	}

	/**
	 * Resets counters and list positions for a new battle; spriteCount and unitTotal at 0 mean the
	 * next sprites are written from slot 0 again.
	 */
	public void resetState() {
		active = true;
		frameCounter = 0;
		state = 0;
		screenReady = true;
		messageCount = 0;
		progress = 0;
		counter = 0;
		commandState = 0;
		phase = 1;
		enemyCount = 0;
		spriteCount = 0;
		unitTotal = 0;
		menuIndex = 0;
		weaponSlot = 0;
		cursorIndex = 0;
		selectedIndex = 0;
		popupTimer = 0;
	}

	/**
	 * Creates the battle's enemies. With randomIds the count is random between 1 and the living
	 * party count plus 1, and ids are drawn from battleEnemyIds; otherwise every listed id is used
	 * in order. Positions come from a table for 1 to 4 enemies.
	 */
	private void loadBattleEnemies() throws IOException {
		loadEnemyLayout(setupIndex);
		// The enemy table must be loaded before new Enemy reads it and is freed after the last
		// enemy.
		Enemy.initTable();
		int aliveUnits = 0;
		for (int i = 0; i < turnOrder.length; i++) {
			switch (turnOrder[i][0]) {
			case 0:
				if (!tanks[turnOrder[i][1]].dead) {
					aliveUnits++;
				}
				break;
			case 1:
				if (!heroes[turnOrder[i][1]].dead) {
					aliveUnits++;
				}
				break;
			default:
				break;
			}
		}
		int enemyTotal = randomIds ? MathUtil.randomRangeAbs(1, aliveUnits + 1) : battleEnemyIds.length;
		// Each enemy count has its own layout, e.g. two enemies stand at (45,140) and (40,180).
		switch (enemyTotal) {
		case 1:
			spreadX = new int[] { 48 };
			spreadY = new int[] { 150 };
			break;
		case 2:
			spreadX = new int[] { 45, 40 };
			spreadY = new int[] { 140, 180 };
			break;
		case 3:
			spreadX = new int[] { 37, 63, 36 };
			spreadY = new int[] { 160, 190, 230 };
			break;
		case 4:
			spreadX = new int[] { 37, 44, 48, 36 };
			spreadY = new int[] { 135, 165, 200, 237 };
			break;
		default:
			break;
		}
		// Each enemy's sprite is added to the shared array and its index stored on the enemy
		// before it is placed.
		for (int index = 0; index < enemyTotal; index++) {
			int pick = randomIds ? MathUtil.randomRangeAbs(0, battleEnemyIds.length - 1) : index;
			Enemy enemy = new Enemy(battleEnemyIds[pick]);
			enemy.spriteIndex = addSprite(
					Resources.getSprite("/battle/enemy" + enemy.spriteName, "/battle/enemy" + enemy.soundName));
			addEnemy(enemy);
			enemy.posX = spreadX[index];
			enemy.posY = spreadY[index];
		}
		Enemy.freeTable();
	}

	/**
	 * Builds the party for battle from MapScene.routeTable: tanks join only with a driver, heroes
	 * always; map sprites are released and battle sprites loaded, members are placed in the three
	 * slots in order, and maxUnits effect sprites are prepared.
	 */
	private void loadBattleResources() {
		// The two shared gun sprites go to tank equipment slots 0 and 1.
		String[] spriteFileNames = { "/fupao", "/fupao" };
		int[] itemSprites = new int[4];
		// turnOrder is sized for the whole route table and shrunk to the members actually added
		// once the loop ends.
		turnOrder = new int[MapScene.routeTable.length][2];
		short memberCount = 0;
		for (short i = 0; i < MapScene.routeTable.length; i++) {
			switch (MapScene.routeTable[i][0]) {
			case 0: {
				int heroIndex = MapScene.teamActors[MapScene.routeTable[i][1]].getDriverIndex();
				if (heroIndex != -1) {
					MapScene.npcActors[heroIndex].targeted = false;
					MapScene.npcActors[heroIndex].lastChange = 0;
					turnOrder[memberCount] = MapScene.routeTable[i];
					memberCount++;
				}
				break;
			}
			case 1: {
				MapScene.npcActors[MapScene.routeTable[i][1]].targeted = false;
				MapScene.npcActors[MapScene.routeTable[i][1]].lastChange = 0;
				// The sprite is released after its frame is read and set back, so only the battle
				// sprite remains loaded during the fight.
				int slot = MapScene.npcActors[MapScene.routeTable[i][1]].getFrame();
				MapScene.npcActors[MapScene.routeTable[i][1]].setFrame(slot);
				MapScene.npcActors[MapScene.routeTable[i][1]].getSprite().release();
				turnOrder[memberCount] = MapScene.routeTable[i];
				memberCount++;
				break;
			}
			default:
				break;
			}
		}
		// Every team tank's map sprite is released, including tanks that did not join.
		for (int i = 0; MapScene.teamActors != null && i < MapScene.teamActors.length; i++) {
			if (MapScene.teamActors[i] != null) {
				MapScene.teamActors[i].targeted = false;
				MapScene.teamActors[i].lastDamage = 0;
				ActionTarget sprite = MapScene.teamActors[i].getSprite();
				if (sprite != null) {
					int slot = MapScene.teamActors[i].getFrame();
					MapScene.teamActors[i].setFrame(slot);
					sprite.release();
				}
			}
		}
		// Only the first memberCount rows are copied, removing unused rows.
		int[][] tmp = new int[memberCount][2];
		System.arraycopy(turnOrder, 0, tmp, 0, memberCount);
		turnOrder = tmp;
		heroes = MapScene.npcActors;
		tanks = MapScene.teamActors;
		for (int j = 0; j < spriteFileNames.length; j++) {
			itemSprites[j] = addSprite(Resources.getSprite("/battle/role" + spriteFileNames[j] + ".sprite",
					"/battle/role" + spriteFileNames[j] + ".png"));
		}
		tankSpriteIndex = itemSprites[2];
		hitSpriteIndex = addSprite(Resources.getSprite("/battle/role/aida.sprite", "/battle/role/aida.png"));
		// Each member gets a battle sprite by kind; tank equipment shares the gun sprites by slot,
		// and a hero's weapon gets its own copy of the hero sprite.
		for (int i = 0; i < turnOrder.length; i++) {
			int type = turnOrder[i][0];
			int index = turnOrder[i][1];
			switch (type) {
			case 0:
				if (tanks[index].getDriverIndex() != -1) {
					ActionTarget sprite = Resources.getSprite(Actor.tkBattleSprites[tanks[index].kindIndex],
							Actor.tkBattleImages[tanks[index].kindIndex]);
					tanks[index].setSprite(sprite);
					tanks[index].spriteIndex = addSprite(sprite);
					tanks[index].targeted = false;
					tanks[index].lastDamage = 0;
					Equipment[] items = tanks[index].getItems();
					for (int j = 0; j < items.length && j < itemSprites.length; j++) {
						if (items[j] != null) {
							items[j].spriteIndex = itemSprites[j];
						}
					}
				}
				break;
			case 1: {
				ActionTarget sprite = Resources.getSprite(Actor.actorBattleSprites[heroes[index].kindIndex],
						Actor.actorBattleImages[heroes[index].kindIndex]);
				heroes[index].setSprite(sprite);
				heroes[index].spriteIndex = addSprite(sprite);
				Equipment[] items = heroes[index].getItems();
				if (items[0] != null) {
					ActionTarget newSprite = new ActionTarget(sprite);
					items[0].spriteIndex = addSprite(newSprite);
				}
				break;
			}
			default:
				break;
			}
		}
		// slotIndex only advances for placed members, so members take slots 0, 1 and 2 in
		// turnOrder order.
		byte slotIndex = 0;
		for (int i = 0; i < turnOrder.length; i++) {
			int index = turnOrder[i][1];
			switch (turnOrder[i][0]) {
			case 0:
				if (tanks[index].getDriverIndex() == -1) {
					continue;
				}
				tanks[index].posX = slotXs[slotIndex];
				tanks[index].posY = slotYs[slotIndex];
				break;
			case 1:
				heroes[index].posX = slotXs[slotIndex];
				heroes[index].posY = slotYs[slotIndex];
				break;
			default:
				break;
			}
			slotIndex++;
		}
		this.unitIndex = 0;
		activeUnits = 0;
		flagSet = false;
		waitLimitUp = 0;
		waitLimitDown = 0;
		lastTick = 1;
		// The per-unit arrays are created once with maxUnits entries and kept across battles.
		if (moveMode == null) {
			moveMode = new int[maxUnits];
		}
		if (targetPosX == null) {
			targetPosX = new int[maxUnits];
		}
		if (targetPosY == null) {
			targetPosY = new int[maxUnits];
		}
		if (offsetY == null) {
			offsetY = new int[maxUnits];
		}
		if (offsetX == null) {
			offsetX = new int[maxUnits];
		}
		if (moveTicks == null) {
			moveTicks = new int[maxUnits];
		}
		if (holdTicks == null) {
			holdTicks = new int[maxUnits];
		}
		hitPending = false;
		drawFlag = false;
		shakeActive = false;
		hitShake = false;
		heroEffect = 0;
		tankEffect = 0;
		targetDirX = -1;
		targetDirY = 1;
		// Creates maxUnits effect sprites, all stopped and set to in-place mode, so setupEffect
		// can use any of them.
		for (int unit = this.unitIndex; unit < maxUnits; unit++) {
			skillSpriteIndex = addEffect(
					Resources.getSprite("/battle/role/tankSkill.sprite", "/battle/role/tankSkill.png"));
			unitSprites[unit].setPlaying(false);
			moveTicks[unit] = 0;
			holdTicks[unit] = 0;
			moveMode[unit] = 1;
		}
		tankSkillIndex = addSprite(Resources.getSprite("/battle/role/tankSkill.sprite", "/battle/role/tankSkill.png"));
	}

	/**
	 * Builds the entry list from the acting member's bag cache: kind 2 items without damage type 4
	 * for a tank, kind 0 items without damage type 5 for a hero. A non-empty list opens at the top
	 * in commandState 2; an empty one shows a popup instead.
	 */
	private void openItemMenu() {
		entries = null;
		entryIds = null;
		switch (turnOrder[activeIndex][0]) {
		case 0: {
			RecordBase[] cache = NpcRouteQueue.bufferCache;
			for (int i = 0; i < cache.length; i++) {
				if (cache[i] != null && cache[i].kind == 2 && cache[i].damage != 4) {
					addEntry((Item) cache[i], i);
				}
			}
			break;
		}
		case 1: {
			RecordBase[] cache = NpcRouteQueue.itemCache;
			for (int i = 0; i < cache.length; i++) {
				if (cache[i] != null && cache[i].kind == 0 && cache[i].damage != 5) {
					addEntry((Item) cache[i], i);
				}
			}
			break;
		}
		default:
			break;
		}
		if (entries != null) {
			// Rows that fit below the background with 12 pixels of margin; with screen height 320,
			// background 240 and font 14 that is 68 / 16 = 4 rows.
			visibleRows = (GameCanvas.screenHeight - backgroundImage.getHeight() - 12) / (Fonts.font.getHeight() + 2);
			commandState = 2; // 打开物品栏状态
			cursorIndex = 0;
			scrollOffset = 0;
			return;
		}
		popupTimer = 8;
		popupText = "无可用道具";
	}

	/**
	 * True only when every enemy is dead.
	 */
	private boolean allEnemiesDefeated() {
		for (int i = 0; i < enemies.length; i++) {
			if (!enemies[i].dead) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the player has no target to choose: in mode 0 fewer than two living candidates, in
	 * mode 2 all living candidates share one group (npcId for enemies, member type for the party).
	 * Other modes return true.
	 */
	private boolean canAdvanceSingle() {
		int aliveCount = 0;
		if (targetingEnemies) {
			switch (targetMode) {
			case 0:
				for (int i = 0; i < enemies.length; i++) {
					if (!enemies[i].dead && ++aliveCount >= 2) {
						return false;
					}
				}
				break;
			case 2: {
				int group = -1;
				for (int i = 0; i < enemies.length; i++) {
					if (!enemies[i].dead) {
						if (group == -1) {
							group = enemies[i].npcId;
						}
						if (group != enemies[i].npcId) {
							return false;
						}
					}
				}
				break;
			}
			default:
				break;
			}
		} else {
			switch (targetMode) {
			case 0:
				for (int i = 0; i < turnOrder.length; i++) {
					switch (turnOrder[i][0]) {
					case 0:
						if (!tanks[turnOrder[i][1]].dead && ++aliveCount >= 2) {
							return false;
						}
						break;
					case 1:
						if (!heroes[turnOrder[i][1]].dead && ++aliveCount >= 2) {
							return false;
						}
						break;
					default:
						break;
					}
				}
				break;
			case 2: {
				int memberType = -1;
				for (int i = 0; i < turnOrder.length; i++) {
					switch (turnOrder[i][0]) {
					case 0:
						if (!tanks[turnOrder[i][1]].dead) {
							if (memberType == -1) {
								memberType = turnOrder[i][0];
							}
							if (memberType != turnOrder[i][0]) {
								return false;
							}
						}
						break;
					case 1:
						if (!heroes[turnOrder[i][1]].dead) {
							if (memberType == -1) {
								memberType = turnOrder[i][0];
							}
							if (memberType != turnOrder[i][0]) {
								return false;
							}
						}
						break;
					default:
						break;
					}
				}
				break;
			}
			default:
				break;
			}
		}
		return true;
	}

	/**
	 * True when any living member slot other than exclude exists; -1 excludes nothing.
	 */
	private boolean hasOtherTarget(int exclude) {
		for (int i = 0; i < turnOrder.length; i++) {
			switch (turnOrder[i][0]) {
			case 0:
				if (!tanks[turnOrder[i][1]].dead && i != exclude) {
					return true;
				}
				break;
			case 1:
				if (!heroes[turnOrder[i][1]].dead && i != exclude) {
					return true;
				}
				break;
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * The acting member cannot give commands while it has status flag 5; processInput then skips
	 * menu input.
	 */
	private boolean canAct() {
		switch (turnOrder[activeIndex][0]) {
		case 0:
			if (tanks[turnOrder[activeIndex][1]].hasFlag(5)) {
				return false;
			}
			break;
		case 1:
			if (heroes[turnOrder[activeIndex][1]].hasFlag(5)) {
				return false;
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Reports whether an enemy move still has animation left: a skill continues while it has hits
	 * and the effect is pending, and a plain attack continues until the hit sprite's last frame.
	 * When it reports false, it also returns the enemy sprite to action 0.
	 */
	private boolean hasMoreSteps() {
		if (enemies[activeIndex].currentSkill >= 0) {
			if (hitCount > 0 && hitPending) {
				return true;
			}
		} else if (sprites[hitSpriteIndex].getFrame() < sprites[hitSpriteIndex].getFrameCount() - 1) {
			return true;
		}
		sprites[enemies[activeIndex].spriteIndex].setAction(0);
		sprites[enemies[activeIndex].spriteIndex].advance();
		return false;
	}

	private boolean checkPartyDefeated() {
		// 战车被击毁时驾驶者下车
		for (int i = 0; i < turnOrder.length; i++) {
			switch (turnOrder[i][0]) {
			case 0: {
				// Before checking for a wipe, a destroyed tank with a driver ejects the driver, if
				// swapping is allowed, so the hero fights on.
				if (tanks[turnOrder[i][1]].getDriverIndex() == -1 || !tanks[turnOrder[i][1]].dead || !canSwapVehicle) {
					break;
				}
				int tankIndex = turnOrder[i][1];
				int spriteIndex = tanks[tankIndex].spriteIndex;
				// The turnOrder row is refreshed from routeTable at the same index after leaveTank
				// updates the route.
				boolean swapped = MapScene.leaveTank(tankIndex, tanks[tankIndex].getDriverIndex(), i, false);
				turnOrder[i] = MapScene.routeTable[i];
				if (swapped) {
					// The hero's sprite goes into the tank's old slot, so any spriteIndex pointing
					// to that slot stays in range.
					sprites[spriteIndex].release();
					sprites[spriteIndex] = null;
					int heroIndex = turnOrder[i][1];
					ActionTarget newSprite = Resources.getSprite(Actor.actorBattleSprites[heroes[heroIndex].kindIndex],
							Actor.actorBattleImages[heroes[heroIndex].kindIndex]);
					sprites[spriteIndex] = newSprite;
					heroes[heroIndex].spriteIndex = spriteIndex;
					heroes[heroIndex].posX = tanks[tankIndex].posX; // the driver stands where the tank was
					heroes[heroIndex].posY = tanks[tankIndex].posY;
					Equipment[] heroItems = heroes[heroIndex].getItems();
					if (heroItems[0] != null) {
						ActionTarget weaponSprite = new ActionTarget(newSprite);
						heroItems[0].spriteIndex = addSprite(weaponSprite);
					}
					side = 1;
					menuIndex = 0;
					popupTimer = 8;
					popupText = "战车已损坏";
				}
				break;
			}
			default:
				break;
			}
		}
		// The party is wiped only if no member is alive after ejections.
		for (int i = 0; i < turnOrder.length; i++) {
			switch (turnOrder[i][0]) {
			case 0:
				if (!tanks[turnOrder[i][1]].dead) {
					return false;
				}
				break;
			case 1:
				if (!heroes[turnOrder[i][1]].dead) {
					return false;
				}
				break;
			default:
				break;
			}
		}
		return true;
	}

	/**
	 * True for the member playing its own attack animation.
	 */
	private boolean isSelfTurn(int index) {
		if (phase == 3 && commandState == 4 && activeIndex == index) {
			return true;
		}
		return false;
	}

	/**
	 * Targets a random living party member for an enemy move; actionTarget becomes -1 when there
	 * is none.
	 */
	private void targetRandomMember() {
		subMode = 1;
		actionTarget = pickRandomTarget(-1);
	}

	private void checkBattleEnd() {
		// Victory is checked first, so if both sides fall at once the battle counts as won.
		if (allEnemiesDefeated()) {
			phase = 6;
			grantRewards();
			return;
		}
		if (checkPartyDefeated()) {
			phase = 7;
		}
	}

	/**
	 * Runs at the start of a member's turn: if its status update changed its value, phase 4 first
	 * shows that number and then returns to phase 3 through savedPhase.
	 */
	private void checkPendingEffect() {
		targetingEnemies = false;
		switch (turnOrder[activeIndex][0]) {
		case 0:
			if (tanks[turnOrder[activeIndex][1]].lastDamage != 0) {
				savedPhase = phase;
				phase = 4;
				tanks[turnOrder[activeIndex][1]].shiftY = 0;
			}
			break;
		case 1:
			if (heroes[turnOrder[activeIndex][1]].lastChange != 0) {
				savedPhase = phase;
				phase = 4;
				heroes[turnOrder[activeIndex][1]].shiftY = 0;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Routes keys by phase: phase 3 goes to the menu handlers unless the member cannot act; the
	 * end panels leave the battle on a key press. Key states 0 and 1 are ignored, and so are all
	 * keys while a popup is shown.
	 */
	public void processInput() {
		if (KeyInput.keyState != 0 && KeyInput.keyState != 1) {
			if (popupTimer > 0) {
				return;
			}
			switch (phase) {
			case 3:
				if (canAct()) {
					handleMenuInput();
				}
				break;
			case 6:
				leaveVictory();
				break;
			case 7:
				leaveDefeated();
				break;
			case 9:
				leaveEscaped();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Reports the escape result to the listener; victory and defeat send the same event with 0.
	 */
	private void leaveEscaped() {
		listener.onSceneEvent(1201, 1, 0, null);
	}

	/**
	 * Fills battleEnemyIds: setup 0 finds the row whose column 1 equals the current map name, and
	 * other setups copy scriptEnemyIds unchanged. If no row matches, battleEnemyIds is left
	 * unchanged.
	 */
	private void loadEnemyLayout(int id) throws IOException {
		if (id == 0) {
			if (battleLayoutDb == null) {
				battleLayoutDb = Database.open("/data/EnemyLayout.db");
			}
			String[] keys = (String[]) battleLayoutDb.getColumn(1);
			for (int i = 0; i < keys.length; i++) {
				if (MapScene.map.name.equals(keys[i])) {
					loadEnemyData(battleLayoutDb.getRow(i));
					return;
				}
			}
			return;
		}
		// The script copy keeps non-positive ids as they are, unlike loadEnemyData.
		battleEnemyIds = new int[scriptEnemyIds.length];
		for (int i = 0; i < scriptEnemyIds.length; i++) {
			battleEnemyIds[i] = scriptEnemyIds[i];
		}
	}

	/**
	 * Advances the battle logic one frame for phases 1, 2 and 3; the other phases change only
	 * through paint and input.
	 */
	public final void update() {
		switch (phase) {
		case 1:
			updateGauges();
			break;
		case 2:
			updateAttack();
			break;
		case 3:
			updateActing();
			break;
		default:
			break;
		}
	}

	/**
	 * Loads the battle one step per call, on every fifth frame: 0 images, 1 party and sprites, 2
	 * gauges, 4 enemies and arrow, 5 background, and at 10 it sets state to 1. The order matters
	 * because step 2 and step 4 need the turnOrder built in step 1.
	 */
	public void init() {
		if (GameCanvas.frameCount % 5L != 0L) {
			return;
		}
		try {
			if (progress == 0) {
				GameMenu.numImage = Resources.loadImage(GameMenu.numImage, "/ui/num.png");
				// One number image serves as damage, critical and positive numbers.
				Image image = Resources.loadImage(damageImage, "/battle/ui/delnum.png");
				damageImage = image;
				criticalImage = image;
				numberImage = image;
				missImage = Resources.loadImage(missImage, "/battle/ui/miss.png");
			} else if (progress == 1) {
				loadBattleResources();
			} else if (progress == 2) {
				teamTicks = new int[turnOrder.length];
				teamGauges = new int[turnOrder.length];
			} else if (progress != 3) {
				if (progress == 4) {
					loadBattleEnemies();
					cursorSprite = Resources.getSprite("/battle/ui/jiantou.sprite", "/battle/ui/jiantou.png");
				} else if (progress == 5) {
					backgroundId = "1";
					backgroundImage = Resources.loadImage(backgroundImage, "/battle/ui/bg" + backgroundId + ".png");
					if (GameMenu.statusNames == null) {
						GameMenu.statusNames = new String[] { "燃烧", "中毒", "腐蚀", "冰冻", "混乱", "电磁" };
					}
				} else if (progress == 10) {
					state = 1;
				}
			}
			// An exception skips this increment, so the same step is retried on the next fifth
			// frame.
			progress++;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void leaveDefeated() {
		listener.onSceneEvent(1201, 0, 0, null);
	}

	/**
	 * Carries out the chosen command. Tank: secondary gun (slot 1), main gun (slot 0, needs ammo),
	 * item list, or leaving the tank. Hero: weapon attack, item list, boarding, or fleeing. A
	 * missing weapon or ammo only shows a popup and keeps the menu.
	 */
	private void executeCommand() {
		if (side == 0) {
			int tankIndex = turnOrder[activeIndex][1];
			Equipment[] tankWeapons = tanks[tankIndex].getItems();
			switch (menuIndex) {
			// 副炮
			case 0:
				if (tankWeapons[1] == null) {
					popupTimer = 8;
					popupText = "无副炮";
					return;
				}
				activeWeapon = tankWeapons[1];
				tankEffect = activeWeapon.power;
				weaponSlot = 1;
				actorFrame = 2;
				// The muzzle position depends on which party slot the tank stands in, since each
				// slot sprite sits differently.
				switch (activeIndex) {
				case 0:
					drawX = tanks[tankIndex].posX - 35;
					drawY = tanks[tankIndex].posY - 25;
					break;
				case 1:
					drawX = tanks[tankIndex].posX - 28;
					drawY = tanks[tankIndex].posY - 14;
					break;
				case 2:
					drawX = tanks[tankIndex].posX - 30;
					drawY = tanks[tankIndex].posY - 8;
					break;
				default:
					break;
				}
				attackType = 1;
				launchMode = 1;
				beginTargeting();
				break;
			// 主炮
			case 1:
				if (tankWeapons[0] == null) {
					popupTimer = 8;
					popupText = "无主炮";
					return;
				}
				// Ammo is stat 1 of the main gun; performAttack lowers it by one when the shot
				// resolves.
				if (tanks[turnOrder[activeIndex][1]].getItems()[0].getCurrentStats()[1] <= 0) {
					popupTimer = 8;
					popupText = "没有弹药";
					return;
				}
				activeWeapon = tankWeapons[0];
				// The main gun's stat 5 is set to 0 for a plain shot; the item path in
				// handleCursor sets it from the item instead.
				activeWeapon.setStatFive(0);
				tankEffect = activeWeapon.power;
				weaponSlot = 0;
				actorFrame = 1;
				switch (activeIndex) {
				case 0:
					drawX = tanks[tankIndex].posX - 28;
					drawY = tanks[tankIndex].posY - 12;
					break;
				case 1:
					drawX = tanks[tankIndex].posX - 26;
					drawY = tanks[tankIndex].posY - 2;
					break;
				case 2:
					drawX = tanks[tankIndex].posX - 20;
					drawY = tanks[tankIndex].posY + 2;
					break;
				default:
					break;
				}
				attackType = 0;
				launchMode = 1;
				beginTargeting();
				break;
			// 道具
			case 2:
				openItemMenu();
				break;
			// 乘降
			case 3:
				if (canSwapVehicle) {
					swapVehicle();
					break;
				}
				popupTimer = 8;
				popupText = "不可进行乘降";
				break;
			default:
				break;
			}
		} else {
			// Every hero command places the action sprite 23 left and 7 above the hero.
			Equipment[] heroWeapons = heroes[turnOrder[activeIndex][1]].getItems();
			drawX = heroes[turnOrder[activeIndex][1]].posX - 23;
			drawY = heroes[turnOrder[activeIndex][1]].posY - 7;
			switch (menuIndex) {
			// 攻击
			case 0:
				if (heroWeapons[0] == null) {
					popupTimer = 8;
					popupText = "没有装备武器";
					return;
				}
				activeWeapon = heroWeapons[0];
				weaponSlot = 0;
				actorFrame = 1;
				// launchMode, heroEffect and turnMode are set after beginTargeting returns; the
				// animation reads them only on later frames.
				beginTargeting();
				launchMode = 1;
				heroEffect = 2;
				turnMode = 1;
				break;
			// 道具
			case 1:
				actorFrame = 2;
				openItemMenu();
				break;
			// 乘降
			case 2:
				swapVehicle();
				break;
			// 逃跑
			case 3:
				if (canFlee) {
					// Fleeing succeeds when the roll is 50 or more; a failed attempt ends the
					// hero's turn with endAction.
					if (MathUtil.randomRangeAbs(0, 100) >= 50) {
						phase = 9;
						break;
					}
					popupTimer = 8;
					popupText = "逃跑失败";
					endAction();
					break;
				}
				popupTimer = 8;
				popupText = "不可进行逃跑";
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Moves the menu selection for the current side, then carries out the selected command if the
	 * confirm key was pressed.
	 */
	private void handleActionKey() {
		switch (side) {
		case 0:
			handleFireSelect();
			break;
		case 1:
			handleHeroMenu();
			break;
		default:
			break;
		}
		if (KeyInput.consumeKey(131136)) {
			executeCommand();
		}
	}

	/**
	 * Draws one frame in layers: battlefield with units and enemies, the phase overlay, the status
	 * panel, then the popup on top.
	 */
	public void paint(Graphics graphics) {
		frameCounter++;
		if (screenReady) {
			drawBackground(graphics);
		}
		switch (phase) {
		case 2:
			drawAttack(graphics);
			break;
		case 3:
			drawPhase(graphics);
			break;
		case 4:
			drawDamageNumbers(graphics);
			break;
		case 6:
			drawMessages(graphics);
			break;
		case 7:
			drawResultPanel(graphics);
			break;
		case 9:
			drawResultPanel(graphics);
			break;
		default:
			break;
		}
		if (screenReady) {
			drawStatusBar(graphics);
		}
		if (popupTimer > 0) {
			drawPopup(graphics);
		}
	}

	/**
	 * Applies the pending action to enemies according to subState: weapon attack, item, or the
	 * all-enemy hit.
	 */
	private void applyToEnemies() {
		switch (subState) {
		case 0:
		case 2:
			performAttack();
			break;
		case 4:
			applyItemToEnemies();
			break;
		case 5:
			applyEnemyDamage();
			break;
		default:
			break;
		}
	}

	/**
	 * Every living enemy is attacked with its own hp plus defense as the attack value and a hit
	 * value of 0.
	 */
	private void applyEnemyDamage() {
		for (int i = 0; i < enemies.length; i++) {
			if (!enemies[i].dead) {
				enemies[i].attack(enemies[i].hp + enemies[i].defense, 0, false);
			}
		}
	}

	/**
	 * Resolves a party member's weapon attack. A confused member (flag 6) has an even-odd roll
	 * that may turn the attack on allies; a tank using an item (attack type 2) uses it up first,
	 * and a main-gun shot spends one ammo. The attack then goes to one, all, or one group of
	 * targets on the chosen side.
	 */
	private void performAttack() {
		subMode = 0;
		switch (turnOrder[activeIndex][0]) {
		case 0:
			// 混乱状态下可能攻击队友
			if (tanks[turnOrder[activeIndex][1]].hasFlag(6)) {
				// Even rolls keep the attack on enemies, odd rolls turn it on allies.
				if (MathUtil.randomRangeAbs(0, 10) % 2 == 0) {
					subMode = 0;
				} else {
					subMode = 1;
				}
			}
			// After the item is used, break only leaves the switch, so the attack below still
			// runs.
			if (attackType == 2) {
				consumeItem(cursorIndex + scrollOffset, 0);
				break;
			}
			if (attackType == 0) {
				if (tanks[turnOrder[activeIndex][1]].getItems()[0].getCurrentStats()[1] > 0) {
					tanks[turnOrder[activeIndex][1]].getItems()[0].getCurrentStats()[1]--;
				}
			}
			break;
		case 1:
			if (heroes[turnOrder[activeIndex][1]].hasFlag(6)) {
				if (MathUtil.randomRangeAbs(0, 100) % 2 == 0) {
					subMode = 0;
					break;
				}
				subMode = 1;
			}
			break;
		default:
			break;
		}
		int randomIndex = 0;
		// Friendly fire picks a random living ally other than the attacker; with none available
		// the attack goes back to the enemies.
		if (subMode == 1) {
			randomIndex = pickRandomTarget(activeIndex);
			if (randomIndex == -1) {
				subMode = 0;
			}
		}
		switch (targetMode) {
		// 单目标攻击
		case 0:
			switch (subMode) {
			case 0:
				if (!enemies[selectedIndex].dead) {
					sendAttackToEnemy(turnOrder[activeIndex][0], turnOrder[activeIndex][1], enemies[selectedIndex]);
				}
				break;
			case 1:
				sendAttackBetween(turnOrder[activeIndex][0], turnOrder[activeIndex][1], turnOrder[randomIndex][0],
						turnOrder[randomIndex][1]);
				break;
			default:
				break;
			}
			break;
		// 全体攻击
		case 1:
			switch (subMode) {
			case 0:
				for (int i = 0; i < enemies.length; i++) {
					if (!enemies[i].dead) {
						sendAttackToEnemy(turnOrder[activeIndex][0], turnOrder[activeIndex][1], enemies[i]);
					}
				}
				break;
			case 1:
				for (int i = 0; i < turnOrder.length; i++) {
					if (i != activeIndex) {
						sendAttackBetween(turnOrder[activeIndex][0], turnOrder[activeIndex][1], turnOrder[i][0],
								turnOrder[i][1]);
					}
				}
				break;
			default:
				break;
			}
			break;
		// 同类攻击
		case 2:
			switch (subMode) {
			case 0: {
				// Group attacks hit every living enemy sharing the selected enemy's npcId.
				int group = enemies[selectedIndex].npcId;
				for (int i = 0; i < enemies.length; i++) {
					if (enemies[i].npcId == group && !enemies[i].dead) {
						sendAttackToEnemy(turnOrder[activeIndex][0], turnOrder[activeIndex][1], enemies[i]);
					}
				}
				break;
			}
			case 1:
				// Confused group attacks hit every other ally of the attacker's own type.
				for (int i = 0; i < turnOrder.length; i++) {
					if (i != activeIndex && turnOrder[activeIndex][0] == turnOrder[i][0]) {
						sendAttackBetween(turnOrder[activeIndex][0], turnOrder[activeIndex][1], turnOrder[i][0],
								turnOrder[i][1]);
					}
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Each attack frame either continues the animation or, once the actor sprite is on its last
	 * frame and shakeOffset has dropped to 0, applies the result, ends the turn, checks for the
	 * end of battle, and enters phase 4.
	 */
	private final void finishAction() {
		if (sprites[actorSpriteIndex].getFrame() >= sprites[actorSpriteIndex].getFrameCount() - 1
				&& shakeOffset <= 0) {
			if (targetingEnemies) {
				applyToEnemies();
			} else {
				applyItemToMember();
			}
			endAction();
			refreshMemberFrames();
			checkBattleEnd();
			savedPhase = phase;
			phase = 4;
		} else {
			stepAttack();
		}
	}

	/**
	 * Runs the acting member's per-turn status update; false means it cannot act this turn.
	 */
	private boolean updateActorStates() {
		switch (turnOrder[activeIndex][0]) {
		case 0:
			return tanks[turnOrder[activeIndex][1]].updateStates();
		case 1:
			return heroes[turnOrder[activeIndex][1]].updateStates();
		default:
			return false;
		}
	}

	/**
	 * Applies the selected item to one, all living, or one group of enemies, then uses up one from
	 * the hero item cache.
	 */
	private void applyItemToEnemies() {
		switch (targetMode) {
		case 0:
			applyItemToEnemy(enemies[selectedIndex]);
			break;
		case 1:
			for (int i = 0; i < enemies.length; i++) {
				if (!enemies[i].dead) {
					applyItemToEnemy(enemies[i]);
				}
			}
			break;
		case 2: {
			int group = enemies[selectedIndex].npcId;
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i].npcId == group) {
					applyItemToEnemy(enemies[i]);
				}
			}
			break;
		}
		default:
			break;
		}
		consumeEntry(cursorIndex + scrollOffset, 1);
	}

	/**
	 * Applies the selected item to the chosen member: tank items use the tank bag cache; hero
	 * items apply only for damage types 0 and 1.
	 */
	private void applyItemToMember() {
		switch (turnOrder[selectedIndex][0]) {
		case 0:
			Item.applyToCombatant(tanks[turnOrder[selectedIndex][1]], entries[cursorIndex + scrollOffset]);
			consumeEntry(cursorIndex + scrollOffset, 0);
			break;
		case 1:
			switch (entries[cursorIndex + scrollOffset].damage) {
			case 0:
			case 1:
				Item.applyToCharacter(heroes[turnOrder[selectedIndex][1]], entries[cursorIndex + scrollOffset]);
				consumeEntry(cursorIndex + scrollOffset, 1);
				return;
			default:
				return;
			}
		default:
			break;
		}
	}

	/**
	 * Plays one frame of a party attack. The effect units launch on frame 2 of a hero's action or
	 * frame 1 of a tank's; on the last frame the actor returns to action 0 and shakeOffset goes up
	 * by 2. While the hit is pending, the target shakes and the effect units move; once it ends,
	 * the shake stops and the effect hides.
	 */
	private void animateAttack() {
		if (sprites[actorSpriteIndex].getFrame() < sprites[actorSpriteIndex].getFrameCount() - 1) {
			sprites[actorSpriteIndex].advance();
			// cacheFilled is cleared at launch so the all-target drawing takes a new snapshot of
			// the freshly placed units.
			if (turnOrder[activeIndex][0] == 1 && sprites[actorSpriteIndex].getFrame() == 2) {
				cacheFilled = 0;
				setupEffect(heroEffect, -1, launchMode, true);
				showFx = true;
				showUnits = true;
				hitPending = true;
			} else if (turnOrder[activeIndex][0] == 0 && sprites[actorSpriteIndex].getFrame() == 1) {
				turnMode = 1;
				showFx = true;
				cacheFilled = 0;
				setupEffect(tankEffect, -1, launchMode, true);
				showUnits = true;
				hitPending = true;
			}
			// The frame test is made again after advance, so the last-frame handling runs on the
			// same call that reaches it.
			if (sprites[actorSpriteIndex].getFrame() == sprites[actorSpriteIndex].getFrameCount() - 1) {
				shakeOffset += 2;
				if (turnOrder[activeIndex][0] == 1) {
					sprites[actorSpriteIndex].setAction(0);
					refreshMemberFrames();
					showFx = false;
				} else if (turnOrder[activeIndex][0] == 0) {
					sprites[actorSpriteIndex].setAction(0);
				}
			}
		} else {
			sprites[actorSpriteIndex].setPlaying(false);
		}
		// While a tank's hit is pending, shakeOffset alternates 1 and 3; finishAction cannot
		// resolve until the else branch below sets it to 0.
		if (hitPending && turnOrder[activeIndex][0] == 0) {
			if (heroEffect != 3 && tankEffect != 4 && hitShake) {
				if (frameCounter % 2 == 0) {
					shakeOffset = 1;
				} else {
					shakeOffset = 3;
				}
			}
			if (hitShake) {
				if (frameCounter % 2 == 0) {
					shakeOffset = 1;
				} else {
					shakeOffset = 3;
				}
			}
			for (int i = 0; i < activeUnits; i++) {
				updateUnit(i, 0);
			}
		} else if (!hitPending && turnOrder[activeIndex][0] == 0) {
			shakeOffset = 0;
			showSprite = true;
			showUnits = false;
		}
		// Hero hits shake only when hitShake is set and the effect is not one of the in-place
		// presets 3 or 4.
		if (hitPending && turnOrder[activeIndex][0] == 1) {
			if (heroEffect != 3 && tankEffect != 4 && hitShake) {
				if (frameCounter % 2 == 0) {
					shakeOffset = 1;
				} else {
					shakeOffset = 3;
				}
			}
			for (int i = 0; i < activeUnits; i++) {
				updateUnit(i, 0);
			}
		} else if (!hitPending && turnOrder[activeIndex][0] == 1) {
			shakeOffset = 0;
			showSprite = false;
			showUnits = false;
		}
	}

	/**
	 * Does nothing until the acting member's animation has started.
	 */
	private void stepAttack() {
		if (!sequenceStarted) {
			return;
		}
		animateAttack();
	}

	/**
	 * Both branches end up running the same animation: finished enemies go through the one-update
	 * delay in updateAttackState first.
	 */
	private void stepEnemyAnimation() {
		if (enemies[activeIndex].isFinished()) {
			updateAttackState();
		} else {
			updateTurnAnimation();
		}
	}

	/**
	 * Uses up one battle item from the tank bag (type 0) or hero bag (type 1); when the bag
	 * reports none left, the row is removed from the list.
	 */
	private void consumeItem(int index, int type) {
		boolean remaining = false;
		switch (type) {
		case 0:
			remaining = NpcRouteQueue.releaseBuffer(itemIds[index]);
			break;
		case 1:
			remaining = NpcRouteQueue.releaseItem(itemIds[index]);
			break;
		default:
			break;
		}
		if (!remaining) {
			removeItemAt(index);
		}
	}

	/**
	 * Same as consumeItem for the entry list; the index must be read before the row is removed.
	 */
	private void consumeEntry(int index, int type) {
		boolean remaining = false;
		switch (type) {
		case 0:
			remaining = NpcRouteQueue.releaseBuffer(entryIds[index]);
			break;
		case 1:
			remaining = NpcRouteQueue.releaseItem(entryIds[index]);
			break;
		default:
			break;
		}
		if (!remaining) {
			removeEntryAt(index);
		}
	}

	/**
	 * Releases everything the battle created: images, the arrow, enemies, all battle and effect
	 * sprites, and status flags on party members, then clears the arrays. turnOrder, tanks and
	 * heroes are still needed for the flag loop, so they are cleared only afterwards.
	 */
	public void finishBattle() {
		textScrollX = (short) (GameCanvas.screenWidth >> 1);
		backgroundImage = null;
		cursorSprite.release();
		cursorSprite = null;
		teamTicks = null;
		teamGauges = null;
		enemyTicks = null;
		enemyGauges = null;
		progress = 0;
		entries = null;
		entryIds = null;
		battleEnemyIds = null;
		if (enemies != null) {
			for (int i = 0; i < enemies.length; i++) {
				enemies[i].clearTables();
				enemies[i] = null;
			}
			enemies = null;
		}
		if (sprites != null) {
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i] != null) {
					sprites[i].release();
					sprites[i] = null;
				}
			}
			sprites = null;
		}
		if (unitSprites != null) {
			for (int i = 0; i < unitSprites.length; i++) {
				if (unitSprites[i] != null) {
					unitSprites[i].release();
					unitSprites[i] = null;
				}
			}
			unitSprites = null;
		}
		// Battle-only statuses are cleared from every member still in turnOrder.
		for (int i = 0; i < turnOrder.length; i++) {
			switch (turnOrder[i][0]) {
			case 0:
				clearStatusFlags(tanks[turnOrder[i][1]]);
				break;
			case 1:
				clearStatusFlags(heroes[turnOrder[i][1]]);
				break;
			default:
				break;
			}
		}
		messages = null;
		heroes = null;
		tanks = null;
		turnOrder = null;
		if (currentSprite != null) {
			currentSprite.release();
			currentSprite = null;
		}
	}

	/**
	 * Sets each member's sprite to action 4 when dead and to action 0 otherwise; the low-health
	 * test below gives action 0 as well.
	 */
	private void refreshMemberFrames() {
		for (int i = 0; i < turnOrder.length; i++) {
			switch (turnOrder[i][0]) {
			case 0: {
				int spIndex = tanks[turnOrder[i][1]].spriteIndex;
				if (tanks[turnOrder[i][1]].dead) {
					sprites[spIndex].setAction(4);
					break;
				}
				if (tanks[turnOrder[i][1]].health < tanks[turnOrder[i][1]].maxHealth * 40 / 100) {
					sprites[spIndex].setAction(0);
					break;
				}
				sprites[spIndex].setAction(0);
				break;
			}
			case 1: {
				int spIndex = heroes[turnOrder[i][1]].spriteIndex;
				if (heroes[turnOrder[i][1]].dead) {
					sprites[spIndex].setAction(4);
					break;
				}
				if (heroes[turnOrder[i][1]].hp < heroes[turnOrder[i][1]].maxHp * 40 / 100) {
					sprites[spIndex].setAction(0);
					break;
				}
				sprites[spIndex].setAction(0);
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Ends the current unit's turn: its tick counter goes back to 0 so its gauge refills from
	 * empty, and the battle returns to phase 1. It reads phase first to know whether activeIndex
	 * is an enemy or a member, so it must run before phase changes.
	 */
	private final void endAction() {
		switch (phase) {
		case 2:
			enemyTicks[activeIndex] = 0;
			break;
		case 3:
			teamTicks[activeIndex] = 0;
			break;
		default:
			break;
		}
		phase = 1;
		shakeActive = false;
	}

	/**
	 * Advances a member's sprite; during its own attack the sprite plays once and stops on its
	 * last frame, and reaching frame 2 turns the action effects on. Other members loop their
	 * animation.
	 */
	private void advanceMemberSprite(int spriteIndex, int memberIndex) {
		if (commandState == 4 && activeIndex == memberIndex && phase == 3) {
			if (sprites[spriteIndex].getFrame() < sprites[spriteIndex].getFrameCount() - 1) {
				sprites[spriteIndex].advance();
				if (sprites[spriteIndex].getFrame() == 2) {
					showSprite = true;
					sequenceStarted = true;
					showFx = true;
				}
			}
		} else {
			sprites[spriteIndex].advance();
		}
	}

	/**
	 * Sends an attack from a tank (using its driver) or a hero to the given enemy.
	 */
	private void sendAttackToEnemy(int attackerType, int attackerIndex, Enemy target) {
		switch (attackerType) {
		case 0:
			// getDriverIndex gives the hero's index into heroes, so the driver's stats go with the
			// tank's attack.
			tanks[attackerIndex].attackTarget(weaponSlot, target, heroes[tanks[attackerIndex].getDriverIndex()]);
			break;
		case 1:
			heroes[attackerIndex].attackFoe(target);
			break;
		default:
			break;
		}
	}

	/**
	 * Attack from one party member on another; the target is marked targeted so drawDamageNumbers
	 * shows its number, and dead targets are skipped.
	 */
	private void sendAttackBetween(int attackerType, int attackerIndex, int targetType, int targetIndex) {
		switch (attackerType) {
		case 0:
			switch (targetType) {
			case 0:
				if (!tanks[targetIndex].dead) {
					tanks[attackerIndex].attackTank(weaponSlot, tanks[targetIndex]);
					tanks[targetIndex].targeted = true;
				}
				break;
			case 1:
				if (!heroes[targetIndex].dead) {
					tanks[attackerIndex].attackUnit(weaponSlot, heroes[targetIndex]);
					heroes[targetIndex].targeted = true;
				}
				break;
			default:
				break;
			}
			break;
		case 1:
			switch (targetType) {
			case 0:
				if (!tanks[targetIndex].dead) {
					heroes[attackerIndex].attackTank(tanks[targetIndex]);
					tanks[targetIndex].targeted = true;
				}
				break;
			case 1:
				if (!heroes[targetIndex].dead) {
					heroes[attackerIndex].attackUnit(heroes[targetIndex]);
					heroes[targetIndex].targeted = true;
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Routes phase 3 keys by commandState to the menu, entry list, target cursor or item list
	 * handler.
	 */
	private void handleMenuInput() {
		switch (commandState) {
		case 0:
			handleActionKey();
			break;
		case 2:
			handleEntryList();
			break;
		case 3:
			handleInput();
			break;
		case 6:
			handleCursor();
			break;
		default:
			break;
		}
	}

	/**
	 * Hero version of handleFireSelect: four entries with wraparound, and the banner scroll
	 * restarted.
	 */
	private void handleHeroMenu() {
		if (KeyInput.consumeKey(32800)) {
			if (menuIndex > 0) {
				menuIndex--;
			} else {
				menuIndex = 3;
			}
		} else if (KeyInput.consumeKey(65664)) {
			if (menuIndex < 3) {
				menuIndex++;
			} else {
				menuIndex = 0;
			}
		}
		textScrollX = (short) (GameCanvas.screenWidth >> 1);
	}

	/**
	 * Per-frame update of the attack: commandState 4 plays the actor's animation, 5 plays the
	 * effects list.
	 */
	private final void updateActing() {
		switch (commandState) {
		case 4:
			finishAction();
			break;
		case 5:
			updateBattleEffects();
			break;
		default:
			break;
		}
	}

	/**
	 * Plays the effects list. When the first effect reaches frame 4 the screen starts shaking; at
	 * frames 5 and 8 a copy starts at a fixed point (screen center at 5/8 height, then 1/4 width
	 * at 6/8 height). While the newest effect still plays, all effects advance; once it ends, the
	 * list is cleared and the action resolves like finishAction.
	 */
	public void updateBattleEffects() {
		if (effects.size() >= 1) {
			ActionTarget firstEffect = (ActionTarget) effects.elementAt(0);
			if (firstEffect.getFrame() == 4) {
				hitShake = true;
				shakeActive = true;
			} else if (firstEffect.getFrame() == 5) {
				// Copies start from action 0, frame 0, so they trail the first effect.
				ActionTarget effectSprite = new ActionTarget(firstEffect);
				effectSprite.setPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight * 5 / 8);
				effectSprite.setAction(0);
				effectSprite.setFrame(0);
				effects.addElement(effectSprite);
			} else if (firstEffect.getFrame() == 8) {
				ActionTarget effectSprite = new ActionTarget(firstEffect);
				effectSprite.setPosition(GameCanvas.screenWidth * 1 / 4, GameCanvas.screenHeight * 6 / 8);
				effectSprite.setAction(0);
				effectSprite.setFrame(0);
				effects.addElement(effectSprite);
			}
		}
		// Effects on their last frame stop playing but stay in the list until the newest one ends.
		for (int i = 0; i < effects.size(); i++) {
			ActionTarget effect = (ActionTarget) effects.elementAt(i);
			if (effect.getFrame() == effect.getFrameCount() - 1) {
				effect.setPlaying(false);
			}
		}
		ActionTarget lastEffect = (ActionTarget) effects.elementAt(effects.size() - 1);
		if (lastEffect != null && lastEffect.getFrame() < lastEffect.getFrameCount() - 1) {
			if (hitShake) {
				if (frameCounter % 2 == 0) {
					shakeOffset = 1;
				} else {
					shakeOffset = 3;
				}
			}
			for (int i = 0; i < effects.size(); i++) {
				ActionTarget effectSprite = (ActionTarget) effects.elementAt(i);
				if (effectSprite.getFrame() < effectSprite.getFrameCount() - 1) {
					effectSprite.advance();
				}
			}
		} else {
			// Clearing the list first means later frames draw nothing in state 5 while the damage
			// phase runs.
			effects.removeAllElements();
			if (targetingEnemies) {
				applyToEnemies();
			} else {
				applyItemToMember();
			}
			endAction();
			refreshMemberFrames();
			checkBattleEnd();
			savedPhase = phase;
			phase = 4;
		}
	}

	public final void stepScripts() {
	}

	/**
	 * Configures the effect units for preset effectId: how many units play, their placement kind,
	 * and their scatter. Preset 0 uses 1 unit, preset 1 uses 6 units scattered ±20 by ±5, preset 2
	 * uses 2 units, and presets 3 and 4 use 1 unit with no shake. With unit -1 all active units
	 * are reset and placed together; otherwise only that unit is reset and placed.
	 */
	private final void setupEffect(int effectId, int unit, int mode, boolean resetTicks) {
		int frame = 0;
		int velocityX = 0;
		int velocityY = 0;
		int deferred = 0;
		// Aiming at party slots (turnMode 0) forces in-place play with in-place relaunch.
		if (turnMode == 0) {
			lastTick = 1;
			mode = 1;
			launchMode = 1;
		}
		switch (effectId) {
		case 0:
			effectType = 0;
			effectKind = 2;
			activeUnits = 1;
			waitLimitUp = 1;
			stepLimit = 1;
			lastTick = 1;
			flagSet = false;
			drawFlag = true;
			lastTick = 1;
			frame = 0;
			break;
		case 1:
			effectType = 0;
			effectKind = 4;
			activeUnits = 6;
			waitLimitUp = 1;
			stepLimit = 1;
			lastTick = 1;
			flagSet = false;
			drawFlag = true;
			effectRange = 20;
			effectJitter = 5;
			frame = 1;
			break;
		case 2:
			effectType = 0;
			effectKind = 3;
			activeUnits = 2;
			waitLimitUp = 1;
			stepLimit = 1;
			lastTick = 1;
			flagSet = false;
			drawFlag = true;
			effectRange = 2;
			effectJitter = 5;
			frame = 2;
			break;
		case 3:
			mode = 1;
			effectKind = 1;
			activeUnits = 1;
			waitLimitUp = 1;
			stepLimit = 1;
			flagSet = false;
			drawFlag = false;
			hitShake = false;
			effectRange = 0;
			effectJitter = 0;
			frame = 3;
			break;
		case 4:
			mode = 1;
			effectKind = 1;
			activeUnits = 1;
			waitLimitUp = 1;
			stepLimit = 1;
			flagSet = false;
			drawFlag = false;
			hitShake = false;
			effectRange = 0;
			effectJitter = 0;
			frame = 3;
			break;
		default:
			break;
		}
		// Direction signs are reset on every call.
		targetDirX = -1;
		targetDirY = 1;
		if (activeUnits > maxUnits) {
			activeUnits = maxUnits;
		}
		// unit 为 -1 时处理全部精灵
		if (unit == -1) {
			// holdTicks and, when requested, moveTicks restart for every active unit, so the
			// sequence ends only after the new cycles.
			for (int i = 0; i < activeUnits; i++) {
				unitSprites[i].setAction(frame);
				unitSprites[i].setFrame(0);
				unitSprites[i].setPlaying(false);
				if (resetTicks) {
					moveTicks[i] = 0;
				}
				moveMode[i] = mode;
				offsetX[i] = velocityX;
				offsetY[i] = velocityY;
				holdTicks[i] = 0;
				if (deferred != 0) {
					positionUnit(i, mode, 0);
				}
			}
			// With deferred at 0, the units are placed only after the loop, using launchMode
			// rather than the mode given.
			if (deferred == 0) {
				positionAllUnits();
			}
		} else {
			// A single unit keeps its holdTicks count, which lets updateUnit count cycles across
			// relaunches.
			unitSprites[unit].setAction(frame);
			unitSprites[unit].setFrame(0);
			unitSprites[unit].setPlaying(false);
			if (resetTicks) {
				moveTicks[unit] = 0;
			}
			moveMode[unit] = mode;
			offsetX[unit] = velocityX;
			offsetY[unit] = velocityY;
			positionUnit(unit, mode, 0);
		}
		// waitLimitUp is lowered to the last frame index when the unit animation is shorter than
		// it.
		if (waitLimitUp > unitSprites[0].getFrameCount()) {
			waitLimitUp = unitSprites[0].getFrameCount() - 1;
		}
	}

	/**
	 * Places every active unit using launchMode.
	 */
	private void positionAllUnits() {
		for (int i = 0; activeUnits != -1 && i < activeUnits; i++) {
			positionUnit(i, launchMode, 0);
		}
	}

	/**
	 * Places one effect unit. The target is selectedIndex in phase 3 and actionTarget in phase 2,
	 * and its screen position comes from the enemy or party slot tables. A spread value shifts
	 * each unit sideways: 20, 12, 4, -4, -12, -20 for units 0 to 5 in turnMode 1. Mode 0 sets a
	 * flight start and destination; mode 1 places the unit where it plays.
	 */
	private final void positionUnit(int unit, int mode, int unused) {
		int baseTargetX = 0;
		int baseTargetY = 0;
		int spread = 0;
		int shift = 0;
		int target = 0;
		if (3 == phase) {
			target = selectedIndex;
		} else if (2 == phase) {
			target = actionTarget;
		}
		// Slot numbers wrap with modulo, so a target index past the table's end reuses earlier
		// positions.
		if (turnMode == 1) {
			int slot = !flagSet ? target : unit;
			if (targetingEnemies) {
				baseTargetX = spreadX[slot % spreadX.length];
				baseTargetY = spreadY[slot % spreadY.length];
			} else {
				baseTargetX = slotXs[slot % slotXs.length];
				baseTargetY = slotYs[slot % slotXs.length];
			}
			// In turnMode 0 the spread runs the other way, -15 + unit * 8, with a 5-pixel shift to
			// the left.
			spread = 20 - unit * 8;
			shift = 0;
		} else if (turnMode == 0) {
			int slot = !flagSet ? target : unit;
			baseTargetX = slotXs[slot % slotXs.length];
			baseTargetY = slotYs[slot % slotXs.length];
			spread = -15 + unit * 8;
			shift = -5;
		}
		if (mode == 0) {
			switch (effectType) {
			case 0:
				unitSprites[unit].setX(baseTargetX);
				unitSprites[unit].setY(baseTargetY + yOffset);
				break;
			case 1:
				unitSprites[unit].setX(baseTargetX + MathUtil.randomRangeAbs(-effectRange, effectRange));
				unitSprites[unit].setY(-10 + MathUtil.randomRangeAbs(-effectJitter, effectJitter));
				targetPosX[unit] = unitSprites[unit].getX();
				targetPosY[unit] = baseTargetY;
				break;
			case 2:
				unitSprites[unit].setX((GameCanvas.screenHeight >> 1) + MathUtil.randomRangeAbs(-effectRange, effectRange));
				unitSprites[unit].setY(0);
				targetPosX[unit] = baseTargetX + MathUtil.randomRangeAbs(-jitterX, jitterX);
				targetPosY[unit] = baseTargetY + MathUtil.randomRangeAbs(-jitterY, jitterY);
				break;
			case 3: {
				unitSprites[unit].setX(slotXs[activeIndex] - 20);
				unitSprites[unit].setY(slotYs[activeIndex] - 30);
				targetPosX[unit] = baseTargetX;
				targetPosY[unit] = baseTargetY;
				int dx = targetPosX[unit] - unitSprites[unit].getX();
				int dy = targetPosY[unit] - unitSprites[unit].getY();
				// The absolute distances are computed but not kept; the velocity is set below as
				// fixed values.
				Math.abs(dx);
				Math.abs(dy);
				offsetX[unit] = -15;
				offsetY[unit] = -30;
				accelX = -1;
				accelY = 10;
				targetDirY = 1;
				targetDirX = -1;
				break;
			}
			case 4:
				unitSprites[unit].setX(slotXs[selectedIndex]);
				unitSprites[unit].setY(0);
				targetPosX[unit] = slotXs[selectedIndex];
				targetPosY[unit] = slotYs[selectedIndex];
				break;
			default:
				break;
			}
		} else if (mode == 1) {
			switch (effectKind) {
			case 0:
				unitSprites[unit].setX(baseTargetX);
				unitSprites[unit].setY(baseTargetY + yOffset);
				break;
			case 1:
				unitSprites[unit].setX(shift + baseTargetX);
				unitSprites[unit].setY(baseTargetY);
				break;
			case 2:
				unitSprites[unit].setX(shift + baseTargetX);
				unitSprites[unit].setY(baseTargetY);
				break;
			case 3:
				unitSprites[unit].setX(shift + baseTargetX + MathUtil.randomRangeAbs(-effectRange, effectRange));
				unitSprites[unit].setY(baseTargetY + MathUtil.randomRangeAbs(-effectJitter, effectJitter));
				break;
			case 4:
				// Kind 4 fans the units out, e.g. unit 2 lands at base + 4 plus a random amount
				// within ±effectRange.
				unitSprites[unit].setX(shift + spread + baseTargetX + MathUtil.randomRangeAbs(-effectRange, effectRange));
				unitSprites[unit].setY(baseTargetY + MathUtil.randomRangeAbs(-effectJitter, effectJitter));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Switches the acting member between tank and hero. Leaving a tank puts the driver's battle
	 * sprite in the tank's sprite slot at the tank's position; boarding releases the hero and
	 * weapon sprites and loads the tank sprite into the hero's slot. The menu side follows, and a
	 * failed boarding shows a popup.
	 */
	private void swapVehicle() {
		int memberIndex = turnOrder[activeIndex][1];
		switch (turnOrder[activeIndex][0]) {
		case 0: {
			int spIndex = tanks[memberIndex].spriteIndex;
			boolean swapped = MapScene.leaveTank(memberIndex, tanks[memberIndex].getDriverIndex(), activeIndex,
					false);
			// The turnOrder row is refreshed from routeTable at the same index after leaveTank or
			// boardTank updates the route.
			turnOrder[activeIndex] = MapScene.routeTable[activeIndex];
			if (swapped) {
				sprites[spIndex].release();
				sprites[spIndex] = null;
				int heroIndex = turnOrder[activeIndex][1];
				ActionTarget newSprite = Resources.getSprite(Actor.actorBattleSprites[heroes[heroIndex].kindIndex],
						Actor.actorBattleImages[heroes[heroIndex].kindIndex]);
				sprites[spIndex] = newSprite;
				heroes[heroIndex].spriteIndex = spIndex;
				heroes[heroIndex].posX = tanks[memberIndex].posX; // in the tank's place
				heroes[heroIndex].posY = tanks[memberIndex].posY;
				Equipment[] heroItems = heroes[heroIndex].getItems();
				if (heroItems[0] != null) {
					ActionTarget weaponSprite = new ActionTarget(newSprite);
					heroItems[0].spriteIndex = addSprite(weaponSprite);
				}
				side = 1;
				menuIndex = 0;
				popupTimer = 8;
				popupText = "换乘成功";
			}
			break;
		}
		case 1: {
			int spIndex = heroes[memberIndex].spriteIndex;
			Equipment[] heroItems = heroes[memberIndex].getItems();
			// The hero's items are read before boarding, since their sprites must be released if
			// the swap succeeds.
			boolean swapped = MapScene.boardTank(memberIndex, activeIndex, false);
			turnOrder[activeIndex] = MapScene.routeTable[activeIndex];
			if (swapped) {
				if (heroItems[0] != null) {
					sprites[heroItems[0].spriteIndex].release();
					sprites[heroItems[0].spriteIndex] = null;
				}
				sprites[spIndex].release();
				sprites[spIndex] = null;
				int tankIndex = turnOrder[activeIndex][1];
				ActionTarget newSprite = Resources.getSprite(Actor.tkBattleSprites[tanks[tankIndex].kindIndex],
						Actor.tkBattleImages[tanks[tankIndex].kindIndex]);
				sprites[spIndex] = newSprite;
				tanks[tankIndex].spriteIndex = spIndex;
				tanks[tankIndex].posX = heroes[memberIndex].posX; // in the hero's place
				tanks[tankIndex].posY = heroes[memberIndex].posY;
				// Boarding selects the main gun entry in the tank menu.
				side = 0;
				menuIndex = 1;
				popupTimer = 8;
				popupText = "换乘成功";
				break;
			}
			popupTimer = 8;
			popupText = "无战车不可乘降";
			break;
		}
		default:
			break;
		}
		// All member sprites are set back to their standing action after the swap.
		refreshMemberFrames();
	}

	/**
	 * Item damage on an enemy: only hero users deal it, with the item's power plus the enemy's
	 * defense as attack value and the hero's hit rate; tank users change nothing here.
	 */
	private void applyItemToEnemy(Enemy enemy) {
		switch (entries[cursorIndex + scrollOffset].effectKind) {
		default:
			switch (turnOrder[activeIndex][0]) {
			case 1:
				enemy.attack(entries[cursorIndex + scrollOffset].power + enemy.defense,
						heroes[turnOrder[activeIndex][1]].getHitRate(), false);
				break;
			default:
				break;
			}
			return;
		}
	}

	/**
	 * Input for the entry list: scrolling as in handleCursor, restarting the banner scroll on each
	 * move. Confirm reads the item's scope and side, marks subState 4, and either opens the target
	 * cursor or starts the action at once when there is no choice to make.
	 */
	private void handleEntryList() {
		if (KeyInput.consumeKey(524288)) {
			commandState = 0;
			screenReady = true;
		}
		// With an empty list the key state is cleared so the key is not handled again.
		if (entries == null) {
			KeyInput.keyState = 0;
			return;
		}
		if (KeyInput.consumeKey(16896)) {
			if (visibleRows < entries.length) {
				if (cursorIndex < visibleRows - 1) {
					cursorIndex++;
					textScrollX = (short) (GameCanvas.screenWidth >> 1);
				} else if (scrollOffset < entries.length - visibleRows) {
					scrollOffset++;
					textScrollX = (short) (GameCanvas.screenWidth >> 1);
				}
			} else if (cursorIndex < entries.length - 1) {
				cursorIndex++;
				textScrollX = (short) (GameCanvas.screenWidth >> 1);
			}
		} else if (KeyInput.consumeKey(8200)) {
			if (cursorIndex > 0) {
				cursorIndex--;
				textScrollX = (short) (GameCanvas.screenWidth >> 1);
			} else if (scrollOffset > 0) {
				scrollOffset--;
				textScrollX = (short) (GameCanvas.screenWidth >> 1);
			}
		} else if (KeyInput.consumeKey(131136)) {
			targetMode = entries[cursorIndex + scrollOffset].targetScope;
			// targetKind 3 items aim at enemies; all others aim at party members without the
			// target highlight.
			if (entries[cursorIndex + scrollOffset].targetKind == 3) {
				targetingEnemies = true;
			} else {
				showTarget = false;
				targetingEnemies = false;
			}
			subState = 4;
			// When the cursor opens, only heroEffect is stored; handleMemberTargetSelect sets the
			// rest on confirm.
			if (targetMode != 1 && !canAdvanceSingle()) {
				heroEffect = entries[cursorIndex + scrollOffset].effectId;
				commandState = 3;
				selectedIndex = findFirstAlive();
			} else {
				if (side == 0) {
					tankEffect = entries[cursorIndex + scrollOffset].effectId;
					launchMode = 0;
				} else {
					heroEffect = entries[cursorIndex + scrollOffset].effectId;
				}
				selectedIndex = findFirstAlive();
				startActionPhase();
			}
		}
	}

	/**
	 * Gives party members their map sprites back after a battle: heroes dead at the end are
	 * revived with 1 hp, and each actor keeps the value getFrame returns as the new sprite's
	 * action.
	 */
	public void reloadSprites() {
		int routeLength = MapScene.routeTable.length;
		for (int i = 0; i < routeLength; i++) {
			int slot = MapScene.routeTable[i][1];
			switch (MapScene.routeTable[i][0]) {
			case 1: {
				// 战斗中倒下的角色以1点生命复活
				if (MapScene.npcActors[slot].dead) {
					MapScene.npcActors[slot].revive();
					MapScene.npcActors[slot].setHp(1);
				}
				int action = MapScene.npcActors[slot].getFrame();
				int kind = MapScene.npcActors[slot].kindIndex;
				MapScene.npcActors[slot]
						.setSprite(Resources.getSprite(Actor.actorMapSprites[kind], Actor.actorMapImages[kind]));
				MapScene.npcActors[slot].sprite.setAction(action);
				break;
			}
			default:
				break;
			}
		}
		for (int i = 0; MapScene.teamActors != null && i < MapScene.teamActors.length; i++) {
			if (MapScene.teamActors[i] != null) {
				int action = MapScene.teamActors[i].getFrame();
				int kind = MapScene.teamActors[i].kindIndex;
				MapScene.teamActors[i]
						.setSprite(Resources.getSprite(Actor.tkMapSprites[kind], Actor.tkMapImages[kind]));
				MapScene.teamActors[i].sprite.setAction(action);
			}
		}
	}

	/**
	 * Moves one effect unit for one frame. A flying unit (mode 0) moves by its velocity, speeds up
	 * by accelX/accelY, and switches to in-place play once it passes its target on both axes. A
	 * unit playing in place (mode 1) advances its animation; at its last frame it counts a cycle
	 * and either relaunches or, for the last unit, ends the hit. Units after the first wait for
	 * the previous one, which staggers their start.
	 */
	private final void updateUnit(int index, int type) {
		int effectId = 0;
		// The preset used for relaunching is the enemy skill's hit count when aiming at party
		// slots, otherwise the acting side's effect.
		if (turnMode == 0) {
			effectId = hitCount;
		} else if (turnMode == 1) {
			if (side == 0) {
				effectId = tankEffect;
			} else {
				effectId = heroEffect;
			}
		}
		if (moveMode[index] == 0) {
			// 飞行中的效果
			if (index == 0) {
				// stepLimit is 1 in every preset, so each unit moves or plays until it has
				// completed one cycle.
				if (moveTicks[0] < stepLimit) {
					unitSprites[index].move(offsetX[index], offsetY[index]);
					offsetX[index] += accelX;
					offsetY[index] += accelY;
					unitSprites[index].setPlaying(true);
				} else {
					unitSprites[index].setPlaying(false);
				}
			} else if (moveMode[index - 1] == 1 || unitSprites[index - 1].getY() >= waitLimitDown
					|| moveTicks[index - 1] > 0) {
				// A later unit starts once the previous one is playing in place, has reached
				// waitLimitDown, or has finished a cycle.
				if (moveTicks[index] < stepLimit) {
					unitSprites[index].move(offsetX[index], offsetY[index]);
					offsetX[index] += accelX;
					offsetY[index] += accelY;
					unitSprites[index].setPlaying(true);
				} else {
					unitSprites[index].setPlaying(false);
				}
			}
			// X counts as arrived at or past targetPosX in the direction of targetDirX, or at x 10
			// or less; Y at or past targetPosY, or within 10 pixels of the background's bottom
			// edge.
			boolean finishedX = false;
			boolean finishedY = false;
			if (targetDirX >= 0 && unitSprites[index].getX() >= targetPosX[index]
					|| targetDirX < 0 && unitSprites[index].getX() <= 10
					|| targetDirX < 0 && unitSprites[index].getX() <= targetPosX[index]) {
				finishedX = true;
			}
			if (targetDirY >= 0 && unitSprites[index].getY() >= targetPosY[index]
					|| targetDirY >= 0 && unitSprites[index].getY() >= backgroundImage.getHeight() - 10
					|| targetDirY < 0 && unitSprites[index].getY() <= targetPosY[index]) {
				finishedY = true;
			}
			// The arrived unit is set up again alone in mode 1, so it plays its hit animation
			// where it landed.
			if (finishedX && finishedY) {
				setupEffect(effectId, index, 1, true);
			}
		} else if (moveMode[index] == 1) {
			// 原地播放的效果
			if (index == 0) {
				if (moveTicks[0] < stepLimit) {
					unitSprites[index].advance();
					unitSprites[index].setPlaying(true);
					// Tank item uses with attack type 3 do not start the hit shake.
					if (attackType != 3 || turnOrder[activeIndex][0] != 0) {
						shakeActive = false;
						hitShake = true;
					}
				} else {
					unitSprites[index].setPlaying(false);
				}
			} else if (moveMode[index - 1] == 0 || unitSprites[index - 1].getFrame() >= waitLimitUp
					|| moveTicks[index - 1] > 0) {
				// A later unit starts once the previous one is flying, has reached frame
				// waitLimitUp, or has finished a cycle; with waitLimitUp 1 the six units of preset
				// 1 start one frame apart.
				if (moveTicks[index] < stepLimit) {
					unitSprites[index].advance();
					unitSprites[index].setPlaying(true);
					if (attackType != 3 || turnOrder[activeIndex][0] != 0) {
						shakeActive = false;
						hitShake = true;
					}
				} else {
					unitSprites[index].setPlaying(false);
				}
			}
			// Reaching the last frame counts one cycle in both counters.
			if (unitSprites[index].getFrame() >= unitSprites[index].getFrameCount() - 1) {
				moveTicks[index]++;
				holdTicks[index]++;
				// The sequence ends only when the last active unit has played its cycles and held
				// for lastTick; clearing hitPending stops relaunching and lets the attack resolve.
				if (moveTicks[index] >= stepLimit && index == activeUnits - 1 && holdTicks[index] >= lastTick) {
					unitSprites[index].setFrame(unitSprites[index].getFrameCount() - 1);
					hitPending = false;
					shakeActive = false;
					hitShake = false;
				}
				// Until then, launchMode 0 sends the unit back into flight while holdTicks is
				// below lastTick, and launchMode 1 replays it in place without resetting its cycle
				// count.
				if (hitPending) {
					if (launchMode == 0) {
						if (holdTicks[index] < lastTick) {
							unitSprites[index].setFrame(0);
							setupEffect(effectId, index, 0, true);
						}
					} else if (launchMode == 1) {
						unitSprites[index].setFrame(0);
						setupEffect(effectId, index, 1, false);
					}
				}
			}
		}
	}

	/**
	 * Reports victory to the listener when a key is pressed on the reward panel.
	 */
	private void leaveVictory() {
		listener.onSceneEvent(1201, 0, 0, null);
	}
}
