package game.battle;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the game once per test run in MicroEmulator's headless device and drives it with keys. */
final class Host {
	static GameScreen screen;

	/** The running game, started on the first call. */
	static synchronized GameScreen start() {
		if (screen == null) {
			Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "640", "360",
					"game.battle.MainMIDlet" });
			long end = System.currentTimeMillis() + 20000;
			while (screen == null && System.currentTimeMillis() < end) {
				GameScreen.sleepMs(50);
				if (MainMIDlet.midlet != null) {
					screen = (GameScreen) Display.getDisplay(MainMIDlet.midlet).getCurrent();
				}
			}
		}
		return screen;
	}

	/** Waits until the game is in state s; false on a timeout. */
	static boolean waitState(int s) {
		long end = System.currentTimeMillis() + 60000;
		while (GameScreen.state != s && System.currentTimeMillis() < end) {
			GameScreen.sleepMs(20);
		}
		return GameScreen.state == s;
	}

	/** Presses and releases key code, as the device does. */
	static void key(int code) {
		screen.keyPressed(code);
		GameScreen.sleepMs(120);
		screen.keyReleased(code);
		GameScreen.sleepMs(120);
	}

	/** Waits until a dialog is open; false on a timeout. */
	static boolean waitDialog() {
		long end = System.currentTimeMillis() + 10000;
		while (MessageBox.active == null && System.currentTimeMillis() < end) {
			GameScreen.sleepMs(20);
		}
		return MessageBox.active != null;
	}
}
