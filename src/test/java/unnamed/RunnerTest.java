/*
 * Tests the script runner on compiled scripts from a test archive: argument order, blocking calls,
 * branching on a result, imported functions, handler lookup and missing entries. Each test gets a
 * fresh calls list and a fresh own callback, which records, blocks and answers the scripts' API
 * calls.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** The script runner's rules, on the compiled scripts of src/test/data (archive /t.rc). */
public class RunnerTest {
	final Vector<Object> calls = new Vector<Object>();

	/** Records the arguments of "record", makes "block" wait and answers "pick" with 2. */
	final EventCallback own = (action, api) -> {
		if (api.equals("record")) {
			calls.addElement(action.readString());
		} else if (api.equals("block")) {
			action.setFinished(false);
		} else if (api.equals("pick")) {
			action.setResult(2);
		}
	};

	/**
	 * Loads /t/rules.s with own, runs the label and ticks once; tests then read calls or tick
	 * further.
	 */
	Action start(String label) {
		Action action = Preloader.create().load("/t/rules.s", own);
		action.run(label);
		action.tick();
		return action;
	}

	@Test
	public void argumentsComeBackLastFirst() {
		Action action = Preloader.create().load("/t/rules.s", (runner, api) -> {
			// Reads in the order bool, string, int; the test name says this is the reverse of the
			// order the script passes them.
			calls.addElement(runner.readBool() + " " + runner.readString() + " " + runner.readInt());
		});
		action.run("args");
		action.tick();
		assertEquals("[true two 7]", calls.toString());
	}

	@Test
	public void blockingCallWaitsUntilReleased() {
		Action action = start("wait");
		// The block handler left the action unfinished, so this tick records nothing;
		// setFinished(true) releases it, and the next tick records 1 and reaches DONE.
		action.tick();
		assertEquals(0, calls.size());
		action.setFinished(true);
		action.tick();
		assertEquals("[1]", calls.toString());
		assertEquals(Action.DONE, action.getState());
	}

	@Test
	public void branchesOnReturnedValue() {
		start("branch");
		assertEquals("[2]", calls.toString());
	}

	@Test
	public void callsFunctionOfImportedScript() {
		start("imported");
		assertEquals("[8, 9]", calls.toString());
	}

	@Test
	public void unregisteredHandlerFallsBackToOwnCallback() {
		Preloader.create().register((action, api) -> calls.addElement("named " + action.readInt()), "named");
		start("handlers");
		assertEquals("[5, named 6]", calls.toString());
	}

	@Test
	public void missingEntryLeavesRunnerIdle() {
		assertEquals(Action.IDLE, start("nothing").getState());
		Action empty = Preloader.create().load("/t/none.s", own); // the archive has no such entry
		empty.run("main");
		assertEquals(Action.IDLE, empty.getState());
	}

	@Test(expected = NullPointerException.class)
	public void missingArchiveFailsToLoad() {
		Preloader.create().load("/nowhere/rules.s", own); // BeginMidlet.loadScript returns null for it
	}
}
