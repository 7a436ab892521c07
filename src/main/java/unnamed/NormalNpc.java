/*
 * Drives a scripted map NPC on a 16-pixel tile grid. Each update tick dispatches on moveMode: the
 * NPC idles, follows a fixed route parsed from a letter/digit string, or walks step by step toward
 * a target tile. Scripts reach it through onEvent, which sets up routes and moves and can park the
 * calling Action as waitingScript until arrival marks it finished. Position is held twice, as tile
 * (col/row, homeX/homeY) and as pixel (x/y, targetX/targetY), and the tile is committed only once
 * a pixel slide ends. save and load handle the same field sequence after the parent's state.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class NormalNpc extends Actor2 implements EventCallback {
	private Action script;

	/**
	 * Shared by every instance; faceToPlayer and backToPlayer turn the NPC relative to it, and
	 * setFaceDirection is the only writer here.
	 */
	public static int globalFaceDirection;

	private Action callback;

	/**
	 * 0 idle, 1 route from routeSteps, 2 or 3 greedy walk to moveTargetX/moveTargetY.
	 */
	public int moveMode;

	/**
	 * 1 means choose the next tile, 2 means slide pixels toward targetX/targetY.
	 */
	private int moveState;
	private int moveTargetX;
	private int moveTargetY;

	private int routeIndex;
	/**
	 * Same split for route walking: 1 reads the next step, 2 slides toward it.
	 */
	private int routeState;

	/**
	 * Tile the NPC just left; estimateCost prices it at Integer.MAX_VALUE so the greedy walk does
	 * not step straight back.
	 */
	private int lastX, lastY;

	/**
	 * Two-character steps such as "d3" (down three tiles) or "u0" (turn to face up without
	 * moving).
	 */
	private String[] routeSteps;

	/**
	 * Integer division by 1000 each tick: 4000 gives 4 pixels, anything under 1000 gives 0.
	 */
	public int speedX = 4000;// 1像素 1000
	public int speedY = 4000;// 1像素 1000
	
	private short drawOffsetX = 0;
	/**
	 * Added to the anchor point when drawing sprite2, lifting it 30 pixels above the tile's bottom
	 * edge.
	 */
	private short drawOffsetY = -30;

	/**
	 * Pixel destination of the current slide; homeX/homeY hold the matching tile.
	 */
	int targetX;
	int targetY;
	int homeX;
	int homeY;
	public ActionTarget sprite2;



	
	/**
	 * Frame to apply once a walk ends; -1 means none.
	 */
	public int pendingAction = -1;

	public void setMoveMode(int mode) {
		moveMode = mode;
	}

	public void setSprite2(ActionTarget sprite2) {
		this.sprite2 = sprite2;
	}
	
	/**
	 * Only sprite2 is changed; a null sprite2 just logs.
	 */
	public void setLookAction(int action) {
		if (sprite2 != null) {
			sprite2.setAnimation(action);
		} else {
			Debug.log("setLookAction wrong: null");
		}
		
	}
	
	/**
	 * Advances sprite2 one frame per draw call, so animation speed follows the draw rate; a null
	 * sprite2 throws NullPointerException.
	 */
	public void drawSprite(Graphics g, int x, int y) {
		sprite2.advanceFrame();
		sprite2.draw(g, x + drawOffsetX, y + drawOffsetY);
	}

	public void update() {
		
		super.update();
		
		switch (moveMode) {	// 0 空闲，1 按路线走，2、3 寻路走到目标格
		case 0:
			onIdle();
			break;
		case 1:
			updateRoute();
			break;
		case 2:
		case 3:
			updateMove();
			break;
		}
	}
	
	/**
	 * In state 1 this either finishes at the target tile or picks the next neighbour; in state 2
	 * it slides pixels and, on arrival, commits the tile and picks the next one within the same
	 * tick.
	 */
	public void updateMove() {
		if (moveState == 1) {
			if (col == moveTargetX && row == moveTargetY) {
				// finish
				setMoveMode(0);
				// Only a waiting script clears MapScene.teamFlag; a move started without wait
				// leaves the flag as it was.
				if (waitingScript != null) {
					waitingScript.setFinished(true);
					MapScene.teamFlag = false;
				}
				resetDirection();
				if (pendingAction != -1) {
					setFrame(pendingAction);
					pendingAction = -1;
				}
				// Player speed is restored from MapScene's stored values at each finish.
				if (MapScene.player != null) {
					MapScene.player.setSpeed(MapScene.playerSpeedX, MapScene.playerSpeedY);
				}
				return;
			} 
			
			moveToward(col, row, moveTargetX, moveTargetY);
			
			
		} else if (moveState == 2) {
			sprite.advanceFrame();

			if (x < targetX) {
				x = Math.min(x + speedX / 1000, targetX);
			} else if (x > targetX) {
				x = Math.max(x - speedX / 1000, targetX);
			}
			if (y < targetY) {
				y = Math.min(targetY, y + speedY / 1000);
			} else if (y > targetY) {
				y = Math.max(targetY, y - speedY / 1000);
			}

			if (x == targetX && y == targetY) {
				// Records the tile being left before setGridPos moves col/row to the new one, so
				// moveToward will not pick it next.
				lastX = col;
				lastY = row;
				setGridPos(homeX, homeY);
				moveState = 1;
				// Recursing re-enters state 1 at once, so reaching the goal or choosing the next
				// tile costs no extra tick.
				updateMove();
			}
		}
	}
	
	public void onIdle() {
	}

	/**
	 * State 1 parses routeSteps[routeIndex]: digit 0 turns in place and advances, any other digit
	 * sets a target that many tiles away. State 2 slides there and returns to state 1.
	 */
	public void updateRoute() {
		if (routeState == 1) {
			// End of the route: clear the mode, release and drop the waiting script, settle the
			// facing and apply pendingAction.
			if (routeIndex >= routeSteps.length) {
				setMoveMode(0);
				if (waitingScript != null) {
					waitingScript.setFinished(true);
					waitingScript = null;
					
					if (MapScene.player != null) {
						MapScene.player.setSpeed(MapScene.playerSpeedX, MapScene.playerSpeedY);
					}
				}
				resetDirection();
				if (pendingAction != -1) {
					setFrame(pendingAction);
					pendingAction = -1;
				}
				return;
			} else {
				char c = routeSteps[routeIndex].charAt(0);
				// Digit character minus '0', so "d3" gives 3; a non-digit falls outside 0..9 and
				// is logged, and the method returns without advancing routeIndex.
				int steps = routeSteps[routeIndex].charAt(1) - '0';
				stepTotal = steps;
				stepIndex = steps;
				stepSize = steps;
				if (steps < 0 || steps > 9) {// 写的是0的话，就转身
					Debug.log("routeLogic step wrong:" + routeSteps[routeIndex]);
					return;
				}
				// Frames 0-3 face down, left, up and right, and 4-7 are the walking frames in the
				// same order. The whole distance becomes one slide: "r2" at tile (5,4) sets frame
				// 7 and target tile (7,4), pixel (120, 80).
				switch (c) {
				case 'd':
				case 'D':
					if (steps == 0) {
						setFrame(0);
						routeIndex++;
					} else {
						setFrame(4);
						setTileTarget(getCol(), getRow() + stepSize);
						routeState = 2;
					}
					break;
				case 'l':
				case 'L':
					if (steps == 0) {
						setFrame(1);
						routeIndex++;
					} else {
						setFrame(5);
						setTileTarget(getCol() - stepSize, getRow());
						routeState = 2;
					}
					break;
				case 'r':
				case 'R':
					if (steps == 0) {
						setFrame(3);
						routeIndex++;
					} else {
						setFrame(7);
						setTileTarget(getCol() + stepSize, getRow());
						routeState = 2;
					}
					break;
				case 'u':
				case 'U':
					if (steps == 0) {
						setFrame(2);
						routeIndex++;
					} else {
						setFrame(6);
						setTileTarget(getCol(), getRow() - stepSize);
						routeState = 2;
					}
					break;
				default:
					Debug.log("routeLogic dir wrong:" + routeSteps[routeIndex]);
				}
			}
		} else if (routeState == 2) {

			if (x < targetX) {
				x = Math.min(x + speedX / 1000, targetX);
			} else if (x > targetX) {
				x = Math.max(x - speedX / 1000, targetX);
			}
			if (y < targetY) {
				y = Math.min(targetY, y + speedY / 1000);
			} else if (y > targetY) {
				y = Math.max(targetY, y - speedY / 1000);
			}

			// Route sliding pushes the pixel position through setPixelPos every tick.
			setPixelPos(x, y);

			if (x == targetX && y == targetY) {
				// stepIndex and stepTotal were both set to the step's count when it was parsed, so
				// this holds and routeIndex advances after the slide.
				if (stepIndex == stepTotal) {
					routeIndex++;
					stepIndex = 0;
				}
				// Commits the destination tile only now, so col/row keep the start tile throughout
				// the slide.
				setGridPos(homeX, homeY);
				routeState = 1;
			}
		}
	}

	public void setTarget(int x, int y) {
		this.targetX = x;
		this.targetY = y;
	}

	/**
	 * The pixel anchor is the bottom centre of a 16-pixel tile: tile (3,2) gives (56, 48).
	 */
	public void setTileTarget(int gridX, int gridY) {
		homeX = gridX;
		homeY = gridY;
		this.targetX = gridX * 16 + 8;
		this.targetY = (gridY + 1) * 16;
	}
	
	public int actorType = 0;

	public int stepIndex = 0;
	public int stepSize = 1;
	public int stepTotal = 0;

	public void setIdAndType(int id, int actorType) {
		this.id = id;
		this.actorType = actorType;
	}

	public int getId() {
		return this.id;
	}

	/**
	 * Joins the steps back into one string, "d2l0" for {"d2","l0"}; empty when no route was set.
	 */
	public String getRoute() {
		String route = "";
		for (int i = 0; routeSteps != null && i < routeSteps.length; i++) {
			route += routeSteps[i];
		}
		return route;
	}

	public static void setFaceDirection(int d) {
		globalFaceDirection = d;
	}

	public void setScript(Action script) {
		this.script = script;
	}

	public void setCallback(Action callback) {
		this.callback = callback;
	}

	public void sendMessage(String info) {
		if (this.script != null) {
			this.script.run(info);
		}
	}

	/**
	 * Script entry point: api selects the action, and runner supplies the arguments in the fixed
	 * order each case reads them.
	 */
	public void onEvent(Action runner, String api) {
		
		System.out.println("NormalNpc callApi:"+api);
		
		if (api.equals("addToMap")) {
			MapScene.addNpc(this);
		} else if (api.equals("initKSpriteX")) {
			String imgName = runner.readString();
			String imgType = runner.readString();
			ActionTarget sprite = Resources.getSprite(imgType, imgName);
			setSprite(sprite);
			// Finishing callback once the sprite is set releases whatever waits on it; clearing it
			// makes that happen only once.
			if (callback != null) {
				callback.setFinished(true);
				callback = null;
			}
		} else if (api.equals("faceToPlayer")) {
			
			// Maps 0 to 2, 1 to 3, 2 to 0 and 3 to 1, the reverse of backToPlayer, which uses the
			// value as the frame directly.
			switch (globalFaceDirection) {
			case 0:
				setFrame(2);
				break;
			case 1:
				setFrame(3);
				break;
			case 2:
				setFrame(0);
				break;
			case 3:
				setFrame(1);
				break;
			}

		} else if (api.equals("backToPlayer")) {
			setFrame(globalFaceDirection);
		} else if (api.equals("setAction")) {
			setFrame(runner.readInt());
		} else if (api.equals("getId")) {
			runner.setResult(this.id);
		} else if (api.equals("setRoute")) {
			boolean wait = runner.readBool();
			String routeStr = runner.readString();
			int len = routeStr.length();
			// A string of odd length is rejected whole: "d2l" logs and leaves the previous route
			// and mode untouched.
			if (len % 2 != 0) {
				Debug.log("setRoute wrong:" + routeStr);
				return;
			}
			len /= 2;
			this.routeSteps = new String[len];
			for (int i = 0; i < len; i++) {
				this.routeSteps[i] = routeStr.substring(i * 2, i * 2 + 2);
			}
			this.routeIndex = 0;
			this.routeState = 1;
			this.setMoveMode(1);
			if (wait) {
				this.waitingScript = runner;
				// Marking the runner unfinished holds it until updateRoute's end branch sets it
				// finished.
				this.waitingScript.setFinished(false);
			} else {
				this.waitingScript = null;
			}
		} else if (api.equals("moveTo")) {
			// Arguments come in the order action, wait, row, then column.
			pendingAction = runner.readInt();
			boolean wait = runner.readBool();
			this.moveTargetY = runner.readInt();
			this.moveTargetX = runner.readInt();
			if (wait) {
				this.waitingScript = runner;
				this.waitingScript.setFinished(false);
			} else {
				this.waitingScript = null;
			}
			this.setMoveMode(2);
			this.moveState = 1;
		} else if (api.equals("setSpeed")) {
			// Y is read before X.
			this.speedY = runner.readInt();
			this.speedX = runner.readInt();
		}
	}
	
	/**
	 * Takes one greedy step. Each free neighbour that does not lead away from the target on its
	 * axis is priced by estimateCost, minus 1 when it keeps the current walking frame or passes
	 * the axis test, and the cheapest wins. Ties go to the earlier of up, down, left, right,
	 * because later candidates need a strictly lower cost.
	 */
	public void moveToward(int nowX,int nowY, int targetX, int targetY) {
		int dx = nowX;
		int dy = nowY;
		// Equal to Integer.MAX_VALUE, so a neighbour priced at MAX_VALUE is taken only if its
		// decrement applied.
		int min = 2147483647;

		int direction = this.getFrame();
		
		// top
		if (MapScene.isFree(nowX, nowY - 1) && nowY >= targetY) {
			int t = estimateCost(nowX, nowY - 1, targetX, targetY);
			if (Math.abs(nowX - targetX) < Math.abs(nowY - 1 - targetY) || this.getFrame() == 6) {
				t--;
			}
			if (t < min) {
				dx = nowX;
				dy = nowY - 1;
				min = t;
				direction = 6;
			}
		}
		// bottom
		if (MapScene.isFree(nowX, nowY + 1) && nowY <= targetY) {
			int b = estimateCost(nowX, nowY + 1, targetX, targetY);
			if (Math.abs(nowX - targetX) < Math.abs(nowY + 1 - targetY) || this.getFrame() == 4) {
				b--;
			}
			if (b < min) {
				dx = nowX;
				dy = nowY + 1;
				min = b;
				direction = 4;
			}
		}
		// left
		if (MapScene.isFree(nowX - 1, nowY) && nowX >= targetX) {
			int l = estimateCost(nowX - 1, nowY, targetX, targetY);
			if (Math.abs(nowX - 1 - targetX) > Math.abs(nowY - targetY) || this.getFrame() == 5) {
				l--;
			}
			if (l < min) {
				dx = nowX - 1;
				dy = nowY;
				min = l;
				direction = 5;
			}
		}
		// right
		if (MapScene.isFree(nowX + 1, nowY) && nowX <= targetX) {
			int r = estimateCost(nowX + 1, nowY, targetX, targetY);
			if (Math.abs(nowX - 1 - targetX) > Math.abs(nowY - targetY) || this.getFrame() == 7) {
				r--;
			}
			if (r < min) {
				dx = nowX + 1;
				dy = nowY;
				min = r;
				direction = 7;
			}
		}
		
		// With no acceptable neighbour, dx/dy stay on the current tile and the frame is unchanged,
		// so the slide ends at once and the choice is tried again.
		setTileTarget(dx, dy);
		setTarget(dx * 16 + 8, (dy + 1) * 16);
		setFrame(direction);
		this.moveState = 2;
		
		
		// In team mode the actor in npcActors[1] gets the same pixel target, and the view and
		// relink flag are refreshed.
		if (MapScene.teamFlag) {
			MapScene.npcActors[1].setTarget(this.targetX, this.targetY);
			MapScene.instance.updateView();
			MapScene.relinkPending = true;
		}
	}

	/**
	 * Manhattan distance times 10: from (2,3) to (5,1) that is 30+20 = 50.
	 */
	public int estimateCost(int tile_xPos, int tile_yPos, int targetX, int targetY) {
		int cost = Math.abs(tile_xPos - targetX) * 10 + Math.abs(tile_yPos - targetY) * 10;
		if (tile_xPos == lastX && tile_yPos == lastY) {
			return Integer.MAX_VALUE;
		} else {
			return cost;
		}
	}

	/**
	 * Same parsing as the setRoute api, but a null runner leaves waitingScript as it was.
	 */
	public void setRoute(boolean wait, String routeStr, Action runner) {
		int len = routeStr.length();
		if (len % 2 != 0) {
			Debug.log("setRoute wrong:" + routeStr);
			return;
		}
		len /= 2;
		this.routeSteps = new String[len];
		for (int i = 0; i < len; i++) {
			this.routeSteps[i] = routeStr.substring(i * 2, i * 2 + 2);
		}
		this.routeIndex = 0;
		this.routeState = 1;
		this.setMoveMode(1);
		if (runner != null) {
			if (wait) {
				this.waitingScript = runner;
				this.waitingScript.setFinished(false);
			} else {
				this.waitingScript = null;
			}
		}
	}

	/**
	 * Java-side form of moveTo; wait set to true with a null runner throws NullPointerException.
	 */
	public void placeFormation(int toX, int toY, boolean wait,int nextAction,Action runner) {
		this.pendingAction = nextAction;
		this.moveTargetY = toY;
		this.moveTargetX = toX;
		if (wait) {
			this.waitingScript = runner;
			this.waitingScript.setFinished(false);
		} else {
			this.waitingScript = null;
		}
		this.setMoveMode(2);
		this.moveState = 1;
	}
	
	/**
	 * Turns a walking frame 4-7 back into its standing frame 0-3 and leaves other frames alone.
	 */
	public void resetDirection() {

		// 恢复默认朝向
		if (getFrame() == 4) {
			setFrame(0);
		} else if (getFrame() == 6) {
			setFrame(2);
		}
		if (getFrame() == 5) {
			setFrame(1);
		}
		if (getFrame() == 7) {
			setFrame(3);
		}
	}
	
	/**
	 * Field order here must match load exactly; both come after the parent's data.
	 */
	public void save(RecordStream stream) throws IOException {
		super.save(stream);
		
		stream.writeInt(id);
		stream.writeInt(moveMode);
		stream.writeInt(moveState);
		stream.writeInt(moveTargetX);
		stream.writeInt(moveTargetY);
		stream.writeInt(speedX);
		stream.writeInt(speedY);
		stream.writeInt(targetX);
		stream.writeInt(targetY);
		stream.writeInt(homeX);
		stream.writeInt(homeY);
		
		stream.writeInt(drawOffsetX);
		stream.writeInt(drawOffsetY);
		
		stream.writeInt(lastX);
		stream.writeInt(lastY);
		
		stream.writeInt(pendingAction);
	}
	
	public void load(RecordStream stream) throws IOException {
		super.load(stream);
		
		id = stream.readInt();
		moveMode = stream.readInt();
		moveState = stream.readInt();
		moveTargetX = stream.readInt();
		moveTargetY = stream.readInt();
		speedX = stream.readInt();
		speedY = stream.readInt();
		targetX = stream.readInt();
		targetY = stream.readInt();
		homeX = stream.readInt();
		homeY = stream.readInt();
		
		// Position is restored to the current slide's destination, so an NPC saved mid-step
		// resumes on that tile.
		x = targetX;
		y = targetY;
		col = homeX;
		row = homeY;
		
		// Offsets were widened to int when written and are narrowed back here.
		drawOffsetX = (short)stream.readInt();
		drawOffsetY = (short)stream.readInt();
		
		lastX = stream.readInt();
		lastY = stream.readInt();
		
		pendingAction = stream.readInt();
	}

	/**
	 * Places the NPC on a tile and sets the slide target and home tile to the same spot, so no
	 * slide is in progress.
	 */
	public void setTilePosition(int col, int row) {

		this.col = col;
		this.row = row;
		
		setPixelPos(col * 16 + 8, (row + 1) * 16);
		
		
		targetX = x;
		targetY = y;
		homeX= this.col;
		homeY= this.row;

	}
}
