/*
 * Runs one compiled script (a ScriptLoader's bundles) for one owner. Values live on a stack, and
 * an API call reads its arguments off the top, the last argument first. An API instruction goes
 * to the handler it names through Preloader.dispatchApi, or to this runner's own callback when
 * that name is not registered. A handler makes the runner wait with setFinished(false) or
 * setRunning(false), and releases it by passing true. run starts an entry point, which runs from
 * the next tick; runSync runs it at once as far as it can.
 *
 * Statements are byte arrays of one-byte opcodes; operands are big-endian (u16 indices into the
 * loader's labels, strings and variables, s32 literals). Jumps name a statement index.
 */
package unnamed;

public class Action {
	public static final int PUSH_INT = 0x01, PUSH_STR = 0x02, LOAD = 0x03, STORE = 0x04, POP = 0x05;
	public static final int ADD = 0x10, SUB = 0x11;
	public static final int EQ = 0x18, NE = 0x19, LT = 0x1A, LE = 0x1B, GT = 0x1C, GE = 0x1D;
	public static final int JMP = 0x20, JZ = 0x21, JNZ = 0x22;
	public static final int CALL = 0x30, RET = 0x31, API = 0x32, END = 0x3F;
	/** Handler index of an API call that goes to the runner's own callback. */
	public static final int OWN = 0xFFFF;

	public static final int IDLE = 0, RUNNING = 1, DONE = 2, STOPPED = 3;

	/** While true no script advances (a camera path set by setFocusToSite is being followed). */
	public static boolean skipFocus;

	public int baseFlags;
	public int mode;
	public String scriptPath;

	private final EventCallback callback;
	private int scriptId;
	private int taskId;
	private ScriptLoader home;

	private int state;
	private boolean ready;
	private boolean running;
	private int starts;

	private final Object[] stack = new Object[32];
	private int sp;
	private int argFloor;
	private Object result;
	private boolean hasResult;

	private ScriptLoader current;
	private int bundle;
	private int statement;
	private int pos;
	private final ScriptLoader[] frameLoaders = new ScriptLoader[16];
	private final int[] frames = new int[16 * 3];
	private int depth;

	public Action(EventCallback callback) {
		this.callback = callback;
	}

	public void init() {
		state = IDLE;
		ready = running = true;
		sp = argFloor = depth = 0;
	}

	public int getScriptId() {
		return scriptId;
	}

	/** Keeps the loader too, because keepOnly may clear its slot later. */
	public void setScriptId(int id) {
		scriptId = id;
		home = Preloader.scripts[id];
	}

	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int id) {
		taskId = id;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}

	// ---- entry points --------------------------------------------------------------------

	/** Starts the bundle named label; a missing label is logged and leaves the runner as it is. */
	public void run(String label) {
		int index = state == STOPPED || home == null || home.bundles == null ? -1 : home.findBundleIndex(label);
		if (index < 0) {
			Debug.log("no entry " + label + " in " + scriptPath);
			return;
		}
		starts++;
		current = home;
		bundle = index;
		statement = pos = 0;
		sp = argFloor = depth = 0;
		ready = running = true;
		state = RUNNING;
	}

	/** Starts label and runs it now; while it waits, the other scripts get ticks to release it. */
	public void runSync(String label) {
		run(label);
		execute(100000);
		for (int i = 0; i < 100 && state == RUNNING && !canAdvance(); i++) {
			Preloader.create().step();
			execute(100000);
		}
	}

	public void tick() {
		if (state == RUNNING) {
			execute(512);
		}
	}

	// ---- wait flags ----------------------------------------------------------------------

	/** false: the current call is not finished, and the runner waits after it; true lets it go on. */
	public void setFinished(boolean go) {
		ready = go;
	}

	/** The second flag: a caller paused while a sub-script it started runs. */
	public void setRunning(boolean go) {
		running = go;
	}

	private boolean canAdvance() {
		return state == RUNNING && ready && running && !skipFocus;
	}

	// ---- arguments, read last first ------------------------------------------------------

	private Object pop() {
		return sp > argFloor ? stack[--sp] : null;
	}

	private void push(Object value) {
		if (sp < stack.length) {
			stack[sp++] = value;
		} else {
			Debug.log("script stack full: " + scriptPath);
		}
	}

	static int toInt(Object value) {
		if (value instanceof Integer) {
			return ((Integer) value).intValue();
		}
		if (value == null) {
			return 0;
		}
		String text = ((String) value).trim();
		if (text.equals("true")) {
			return 1;
		}
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String toText(Object value) {
		return value == null ? "" : value.toString();
	}

	public int readInt() {
		return toInt(pop());
	}

	public int nextInt() {
		return readInt();
	}

	public String readString() {
		return toText(pop());
	}

	public boolean readBool() {
		return readInt() != 0;
	}

	// ---- results: the value of the call expression ---------------------------------------

	public void setResult(String value) {
		result = value;
		hasResult = true;
	}

	public void setResult(int value) {
		result = new Integer(value);
		hasResult = true;
	}

	public void pushInt(int value) {
		setResult(value);
	}

	public void setResult(boolean value) {
		setResult(value ? 1 : 0);
	}

	// ---- the interpreter -----------------------------------------------------------------

	private int u16(byte[] code) {
		int value = (code[pos] & 255) << 8 | (code[pos + 1] & 255);
		pos += 2;
		return value;
	}

	private void execute(int budget) {
		try {
			while (budget-- > 0 && canAdvance()) {
				byte[][] code = current.bundles[bundle].data;
				if (statement >= code.length) {
					ret();
					continue;
				}
				byte[] line = code[statement];
				if (pos >= line.length) {
					statement++;
					pos = 0;
					continue;
				}
				step(line);
			}
		} catch (RuntimeException e) {
			Debug.log("script error in " + scriptPath);
			e.printStackTrace();
			state = DONE;
		}
	}

	private void step(byte[] code) {
		int op = code[pos++] & 255;
		switch (op) {
		case PUSH_INT:
			push(new Integer((code[pos] & 255) << 24 | (code[pos + 1] & 255) << 16
					| (code[pos + 2] & 255) << 8 | (code[pos + 3] & 255)));
			pos += 4;
			break;
		case PUSH_STR:
			push(current.strings[u16(code)]);
			break;
		case LOAD: {
			LazyText cell = current.texts[u16(code)];
			push(cell.state == 2 ? (Object) cell.text
					: new Integer(cell.state == 1 ? cell.numValue : cell.intValue));
			break;
		}
		case STORE: {
			LazyText cell = current.texts[u16(code)];
			Object value = pop();
			if (value instanceof String) {
				cell.text = (String) value;
				cell.state = 2;
			} else {
				cell.intValue = toInt(value);
				cell.state = 0;
			}
			break;
		}
		case POP:
			pop();
			break;
		case ADD: {
			Object b = pop();
			Object a = pop();
			push(a instanceof String || b instanceof String ? (Object) (toText(a) + toText(b))
					: new Integer(toInt(a) + toInt(b)));
			break;
		}
		case SUB: {
			int b = readInt();
			push(new Integer(readInt() - b));
			break;
		}
		case EQ:
		case NE: {
			Object b = pop();
			Object a = pop();
			boolean same = a instanceof String && b instanceof String ? a.equals(b) : toInt(a) == toInt(b);
			push(new Integer(same == (op == EQ) ? 1 : 0));
			break;
		}
		case LT:
		case LE:
		case GT:
		case GE: {
			int b = readInt();
			int a = readInt();
			boolean holds = op == LT ? a < b : op == LE ? a <= b : op == GT ? a > b : a >= b;
			push(new Integer(holds ? 1 : 0));
			break;
		}
		case JMP:
			statement = u16(code);
			pos = 0;
			break;
		case JZ:
		case JNZ: {
			int target = u16(code);
			if ((readInt() != 0) == (op == JNZ)) {
				statement = target;
				pos = 0;
			}
			break;
		}
		case CALL:
			call(current.labels[u16(code)]);
			break;
		case RET:
			ret();
			break;
		case API:
			api(code);
			break;
		case END:
			state = DONE;
			break;
		default:
			throw new IllegalStateException("bad opcode " + op + " in " + scriptPath);
		}
	}

	private void api(byte[] code) {
		int handler = u16(code);
		String name = current.labels[u16(code)];
		int argc = code[pos++] & 255;
		boolean wantResult = (code[pos++] & 1) != 0;
		String handlerName = handler == OWN ? null : current.labels[handler];

		int base = Math.max(argFloor, sp - argc);
		int floor = argFloor;
		int startCount = starts;
		argFloor = base;
		hasResult = false;
		Preloader preloader = Preloader.create();
		if (handlerName != null && preloader.handlers.containsKey(handlerName)) {
			preloader.dispatchApi(this, handlerName, name);
		} else if (callback != null) {
			callback.onEvent(this, name);
		}
		if (startCount != starts) {
			return; // the handler restarted this runner
		}
		argFloor = floor;
		sp = base;
		if (wantResult) {
			push(hasResult ? result : new Integer(0));
		}
	}

	/** A function of this script, else of one of the scripts it imports. */
	private void call(String name) {
		ScriptLoader loader = current;
		int index = loader.findBundleIndex(name);
		for (int i = 0; index < 0 && current.sourceNames != null && i < current.sourceNames.length; i++) {
			int slot = Preloader.findScript(current.sourceNames[i]);
			if (slot < 0) {
				slot = Preloader.findOrCreateScript("/" + current.sourceNames[i] + ".s");
			}
			loader = slot < 0 ? null : Preloader.scripts[slot];
			index = loader == null ? -1 : loader.findBundleIndex(name);
		}
		if (index < 0) {
			Debug.log("no function " + name + " for " + scriptPath);
			return;
		}
		if (depth == frameLoaders.length) {
			throw new IllegalStateException("script calls too deep: " + scriptPath);
		}
		frameLoaders[depth] = current;
		frames[depth * 3] = bundle;
		frames[depth * 3 + 1] = statement;
		frames[depth * 3 + 2] = pos;
		depth++;
		current = loader;
		bundle = index;
		statement = pos = 0;
	}

	private void ret() {
		if (depth == 0) {
			state = DONE;
			return;
		}
		depth--;
		current = frameLoaders[depth];
		bundle = frames[depth * 3];
		statement = frames[depth * 3 + 1];
		pos = frames[depth * 3 + 2];
	}
}
