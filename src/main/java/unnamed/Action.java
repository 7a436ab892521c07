package unnamed;

/*
 * Script runner (declarations; the interpreter comes with the script-runner issue).
 */
public class Action {
	public static boolean skipFocus;
	public int baseFlags;
	public int mode;
	public String scriptPath;
	private EventCallback callback;

	public Action(EventCallback callback) {
		this.callback = callback;
	}

	public void init() {}
	public void tick() {}
	public void run(String label) {}
	public void runSync(String label) {}
	public void load(String label) { run(label); }
	public void send(String label) { run(label); }
	public void sendMessage(String label) { run(label); }
	public int readInt() { return 0; }
	public int nextInt() { return readInt(); }
	public int getInt() { return readInt(); }
	public String readString() { return null; }
	public String nextString() { return readString(); }
	public String getString() { return readString(); }
	public String getStringArg() { return readString(); }
	public boolean readBool() { return false; }
	public boolean readBoolean() { return readBool(); }
	public boolean nextBoolean() { return readBool(); }
	public boolean getFlag() { return readBool(); }
	public void setResult(boolean value) {}
	public void setBoolResult(boolean value) { setResult(value); }
	public void reply(boolean value) { setResult(value); }
	public void setResult(int value) {}
	public void setResultInt(int value) { setResult(value); }
	public void pushInt(int value) { setResult(value); }
	public void returnId(int value) { setResult(value); }
	public void replyInt(int value) { setResult(value); }
	public void reply(String value) {}
	public void setBlocking(boolean wait) {}
	public void setFinished(boolean done) { setBlocking(!done); }
	public void complete(boolean done) { setBlocking(!done); }
	public void trigger(boolean done) { setBlocking(!done); }
	public void setRunning(boolean running) {}
	public int getScriptId() { return 0; }
	public void setScriptId(int id) {}
	public int getTaskId() { return 0; }
	public void setTaskId(int id) {}
	public void setState(int state) {}
}
