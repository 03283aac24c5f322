package game.battle;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the game once per test run in MicroEmulator's headless device and drives it with keys. */
final class Host {
	static GameScreen screen;

	/** The running game, started on the first call. */
	static synchronized GameScreen start() {
		// Only the first call boots the emulator; later calls return the same screen.
		if (screen == null) {
			Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "640", "360",
					"game.battle.MainMIDlet" });
			// Up to 20 s for the MIDlet to exist and show its screen. On a timeout the result
			// stays null.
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

	/** Taps key code: the game handles it once, at its next frame. */
	static void key(int code) {
		// Press and release come back to back. The 150 ms sleep gives the game a frame to consume
		// the tap before the next one.
		screen.keyPressed(code);
		screen.keyReleased(code);
		GameScreen.sleepMs(150);
	}

	/** Brings the game to the title menu: past the music prompt and the intro, or back out of a page. */
	static void toTitle() {
		start();
		// Below 100, or at 107, the game is still in the prompt or intro, so it is answered with
		// -6 and then passed.
		if (GameScreen.state < 100 || GameScreen.state == 107) {
			waitState(107);
			key(-6);
			waitState(108);
		}
		// At most five backs, enough to leave nested pages without looping forever if state 100
		// never comes.
		for (int i = 0; i < 5 && GameScreen.state != 100; i++) {
			key(-7);
		}
		waitState(100);
	}

	/** From the title menu, moves the cursor to item and chooses it. */
	static void choose(int item) {
		// Capped at eight moves so a missing item still ends with a choice instead of a hang.
		for (int i = 0; i < 8 && Host.screen.selectedIndex != item; i++) {
			key(-4);
		}
		key(-5);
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
