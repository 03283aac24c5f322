package game.battle;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The game's MIDlet: shows one GameScreen, which runs the game on its own thread. */
public final class MainMIDlet extends MIDlet {
	/** The trial build: the title menu offers activation instead of a plain exit. */
	static final boolean trial = true;
	static MainMIDlet midlet;

	private GameScreen screen;

	public MainMIDlet() {
		midlet = this;
	}

	protected void startApp() {
		// startApp runs again after every resume, so the screen is built only once and the running
		// game survives a pause.
		if (this.screen == null) {
			this.screen = new GameScreen();
		}
		Display.getDisplay(this).setCurrent(this.screen);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/** Closes the game; the callers have saved first. */
	static void exit() {
		// The MIDlet is reached through the static field set in the constructor.
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}
}
