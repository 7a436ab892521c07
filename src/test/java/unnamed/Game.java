package unnamed;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Runs the MIDlet in MicroEmulator without a window, and presses its keys. */
final class Game {
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	interface Condition {
		boolean holds() throws Exception;
	}

	private static Common emulator;

	/** Starts basic.BeginMidlet once in this JVM (with its record stores in memory). */
	static synchronized void start() {
		if (emulator != null) {
			return;
		}
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent display = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return display; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}
			public boolean platformRequest(String url) { return false; }
		};
		emulator = new Common(context);
		List<String> params = new ArrayList<String>();
		params.add("--rms");
		params.add("memory");
		params.add("--appclassloader");
		params.add("system");
		params.add("basic.BeginMidlet");
		emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		emulator.initMIDlet(true);
	}

	static void press(int... keys) throws Exception {
		for (int key : keys) {
			GameCanvas.instance.keyPressed(key);
			Thread.sleep(150);
			GameCanvas.instance.keyReleased(key);
			Thread.sleep(100);
		}
	}

	/** Waits up to ten seconds for the condition. */
	static boolean waitFor(Condition condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			if (condition.holds()) {
				return true;
			}
		}
		return condition.holds();
	}

	static boolean onTop(final Class<?> scene) throws Exception {
		return waitFor(() -> GameCanvas.sceneStack != null && !GameCanvas.sceneStack.isEmpty()
				&& scene.isInstance(GameCanvas.currentScene()));
	}

	/** A private field of the game, read for a check. */
	static Object field(Object owner, String name) throws Exception {
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		Field field = null;
		for (; field == null; type = type.getSuperclass()) {
			try {
				field = type.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				if (type.getSuperclass() == null) {
					throw e;
				}
			}
		}
		field.setAccessible(true);
		return field.get(owner instanceof Class ? null : owner);
	}

	/** From the title's item list: new game, then 是 (default name) or 否 (the name form). */
	static void newGame(boolean defaultName) throws Exception {
		toTitleMenu(SOFT_LEFT);
		press(FIRE);
		if (!defaultName) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** Waits for the first map with the player on it and the player in control. */
	static void onMap() throws Exception {
		waitFor(() -> MapScene.player != null && MapScene.walkState == 1 && GameCanvas.currentScene() instanceof MapScene);
	}

	/** Logo, then the music prompt answered with the given soft key, then the title's item list. */
	static MenuScreen toTitleMenu(int musicAnswer) throws Exception {
		start();
		waitFor(() -> GameCanvas.sceneStack != null && GameCanvas.currentScene() instanceof SplashScene
				&& ((Integer) field(SplashScene.class, "phase")).intValue() == 3
				&& ((Integer) field(SplashScene.class, "delayFrames")).intValue() < 0);
		press(musicAnswer);
		onTop(MenuScreen.class);
		final MenuScreen menu = (MenuScreen) GameCanvas.currentScene();
		waitFor(() -> Boolean.TRUE.equals(field(menu, "loaded")) && ((Integer) field(menu, "blinkCounter")).intValue() > 5);
		press(FIRE);
		return menu;
	}
}
