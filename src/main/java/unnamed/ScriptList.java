/*
 * Handles three script API calls passed to it as an EventCallback. loadMapScript and toSubScript
 * pause the calling action and create a new action for the named script through
 * Resources.createAction. They push a ScriptTarget pairing caller and callee onto a static stack
 * and start the callee at "main". returnScript pops the latest pair and resumes its caller, so
 * calls nest and return in order. The constructor sets instance and replaces the stack, so a
 * second ScriptList drops any pending returns.
 */
package unnamed;

import java.util.Vector;

public class ScriptList implements EventCallback {

	public static String currentScript;
	public static Vector tempStack;
	public static ScriptList instance;

	public static String getCurrentScript() {
		return currentScript;
	}

	public ScriptList() {
		instance = this;
		tempStack = new Vector();
	}

	/**
	 * Last in, first out; null when the stack is empty.
	 */
	public ScriptTarget popTemp() {
		int size = tempStack.size();
		if (size < 1)
			return null;
		ScriptTarget target = (ScriptTarget)tempStack.elementAt(size - 1);
		tempStack.removeElementAt(size - 1);
		return target;
	}

	/**
	 * The latest pair without removing it; null when the stack is empty.
	 */
	public ScriptTarget getCurrentRunningScript() {
		return tempStack.isEmpty() ? null : (ScriptTarget) tempStack.lastElement();
	}

	/**
	 * A null target is logged and not pushed.
	 */
	public void pushTemp(ScriptTarget target) {
		if (target == null) {
			Debug.log("addTemp() null");
			return;
		}
		tempStack.addElement(target);
	}

	public void onEvent(Action action, String api) {
		System.out.println(new StringBuffer().append("temp callApi:").append(api).toString());
		String scriptName;
		ScriptTarget target;
		if (api.equals("loadMapScript")) {
			scriptName = action.readString();
			action.setRunning(false);

			target = new ScriptTarget();
			target.primaryContext = action;
			target.secondaryContext = Resources.createAction(new StringBuffer().append("").append(scriptName).toString(), target);
			this.pushTemp(target);
			target.secondaryContext.run("main");
			// Only loadMapScript updates the name that getCurrentScript reports.
			currentScript = scriptName;

		} else if (api.equals("toSubScript")) {
			scriptName = action.readString();
			action.setRunning(false);

			target = new ScriptTarget();
			target.primaryContext = action;
			target.secondaryContext = Resources.createAction(new StringBuffer().append("").append(scriptName).toString(), target);
			this.pushTemp(target);
			target.secondaryContext.run("main");
		} else if (api.equals("returnScript")) {
			// On an empty stack nothing resumes.
			target = this.popTemp();
			if (target != null) {
				target.primaryContext.setRunning(true);
			}
		}
	}
}
