/*
 * Singleton pool of loaded scripts and running tasks. Fixed slot arrays, sized in the static block
 * before the constructor reads them, are marked used by parallel boolean arrays. load reuses
 * or loads a ScriptLoader for a path, takes the first free task slot and creates a runner Action;
 * step advances every live task. stopTask frees the task slot, and the script slot once no
 * runner uses it. A separate handlers table maps names to EventCallbacks, and dispatchApi
 * forwards api calls to them.
 */
package unnamed;

import java.util.Hashtable;

public final class Preloader {

	static Preloader instance;
	public Hashtable handlers;
	public static int MAX_SCRIPTS;
	public static boolean[] scriptUsed;
	public static ScriptLoader[] scripts;
	public static int MAX_TASKS;
	public static boolean[] taskUsed;
	public static Action[] tasks;

	private Preloader() {
		// Every script slot is filled in advance, but scriptUsed stays false, so
		// findOrCreateScript treats them all as free.
		scripts = new ScriptLoader[MAX_SCRIPTS];
		scriptUsed = new boolean[MAX_SCRIPTS];
		for (int i = 0; i < MAX_SCRIPTS; ++i) {
			scripts[i] = new ScriptLoader();
		}
		tasks = new Action[MAX_TASKS];
		taskUsed = new boolean[MAX_TASKS];
		for (int i = 0; i < MAX_TASKS; ++i) {
			taskUsed[i] = false;
			tasks[i] = null;
		}
		handlers = new Hashtable();
	}

	public static Preloader create() {
		if (instance == null) {
			instance = new Preloader();
		}
		return instance;
	}

	public void register(EventCallback eventCallback, String text) {
		this.handlers.put(text, eventCallback);
	}

	public void unregister(String text) {
		this.handlers.remove(text);
	}

	public void dispatchApi(Action action, String text, String text2) {
		// A name with no handler is ignored without any message.
		EventCallback eventCallback = (EventCallback) this.handlers.get(text);
		if (eventCallback != null) {
			eventCallback.onEvent(action, text2);
		}
	}

	public Action load(String text, EventCallback eventCallback) {
		return this.createTask(findOrCreateScript(text), this.firstFreeTaskSlot(), eventCallback);
	}

	public void step() {
		for (int i = 0; i < MAX_TASKS; ++i) {
			if (taskUsed[i] && tasks[i] != null) {
				tasks[i].tick();
			}
		}
	}

	/**
	 * Finds a slot whose path equals the text exactly. Otherwise it loads the script into the
	 * first free slot, or returns -1 when all 50 are taken.
	 */
	public static int findOrCreateScript(String text) {
		if (hasScript(text)) {
			for (int i = 0; i < MAX_SCRIPTS; ++i) {
				if (scripts[i] != null && scripts[i].scriptPath.equals(text)) {
					return i;
				}
			}
		}
		int slot = firstFreeScriptSlot();
		if (slot == -1) {
			return -1;
		}
		scripts[slot] = new ScriptLoader();
		scripts[slot].id = slot;
		scriptUsed[slot] = true;
		scripts[slot].load(text);
		return slot;
	}

	/**
	 * Adds the folder and suffix, so "intro" is looked up as "/intro.s"; only slots in use are
	 * searched.
	 */
	public static int findScript(String text) {
		text = new StringBuffer().append("/").append(text).append(".s").toString();
		for (int i = 0; i < MAX_SCRIPTS; ++i) {
			if (scriptUsed[i] && scripts[i].scriptPath.equals(text)) {
				return i;
			}
		}
		return -1;
	}

	public static int firstFreeScriptSlot() {
		for (int i = 0; i < MAX_SCRIPTS; ++i) {
			if (!scriptUsed[i]) {
				return i;
			}
		}
		return -1;
	}

	public int firstFreeTaskSlot() {
		for (int i = 0; i < MAX_TASKS; ++i) {
			if (!taskUsed[i]) {
				return i;
			}
		}
		return -1;
	}

	public static boolean hasScript(String text) {
		for (int i = 0; i < MAX_SCRIPTS; ++i) {
			if (scripts[i] != null && scripts[i].scriptPath != null
					&& scripts[i].scriptPath.equals(text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The runner keeps its own script and task ids so that stopTask can free the right slots
	 * later.
	 */
	public Action createTask(int scriptId, int taskId, EventCallback eventCallback) {
		taskUsed[taskId] = true;
		tasks[taskId] = scripts[scriptId]
				.createRunner(eventCallback);
		tasks[taskId].setTaskId(taskId);
		tasks[taskId].setScriptId(scriptId);
		return tasks[taskId];
	}
	/**
	 * State 3 is set before the slots are released.
	 */
	public static void stopTask(Action action) {
		action.setState(3);
		releaseTask(action.getScriptId(), action.getTaskId());
	}

	private static void releaseTask(int scriptId, int taskId) {
		taskUsed[taskId] = false;
		tasks[taskId] = null;
		// Each release drops one runner of the script, and the script slot is freed only when
		// getRunnerCount returns 0.
		if (scripts[scriptId] != null) {
			scripts[scriptId].releaseRunner();
			if (scripts[scriptId].getRunnerCount() == 0) {
				scriptUsed[scriptId] = false;
				scripts[scriptId] = null;
			}
		}
	}

	/**
	 * Clears every script and task slot except the given action's. Its runner count is set to 1, so one later
	 * stopTask frees the kept script.
	 */
	public static void keepOnly(Action action) {
		int n = scripts.length;
		for (int i = 0; i < n; ++i) {
			if (action.getScriptId() != i) {
				scriptUsed[i] = false;
				scripts[i] = null;
			}
		}
		n = tasks.length;
		for (int i = 0; i < n; ++i) {
			if (action.getTaskId() != i) {
				taskUsed[i] = false;
				tasks[i] = null;
			}
		}
		scripts[action.getScriptId()].setRunnerCount(1);
	}

	static {
		MAX_SCRIPTS = 50;
		MAX_TASKS = 100;
	}
}
