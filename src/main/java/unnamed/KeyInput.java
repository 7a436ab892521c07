/*
 * Keeps global key presses as one bitmask, with a 20-entry key map read from an INI resource.
 */
package unnamed;

public class KeyInput {

	// Key mapping array: indices 0-19 for different key bindings
	public static int[] keyCodes;

	// Bitmask of currently pressed keys.
	public static int keyState;

	public static void reset() {
		keyState = 0;
	}

	public static void loadKeyMap() {
		int len = 20;
		keyCodes = new int[len];

		IniFile f;

		f = Resources.loadIni("/phone/keyset.ini");
		for (int i = len - 1; i > -1; --i) {
			keyCodes[i] = f.getInt("" + i, 0);
		}

	}

	public static boolean isPressed(int mask) {
		return (keyState & mask) != 0;
	}

	public static boolean consumeKey(int mask) {
		boolean pressed = (keyState & mask) != 0;
		keyState &= ~mask;
		return pressed;
	}

	/**
	 * Returns false when no key or only bit 1 is down; otherwise it replaces the whole state with
	 * bit 1, dropping every other pressed bit, and returns true.
	 */
	public static boolean tryStart() {
		if (KeyInput.keyState == 1 || KeyInput.keyState == 0) {
			return false;
		}
		KeyInput.keyState = 1;
		return true;
	}
}
