package game.battle;

/**
 * The trial build's activation, started from the title menu on its own thread: it runs one payment
 * request through StatusChecker and, when it was paid, marks the full version (saveSlotsB[6]) and
 * saves the settings record.
 */
final class ResourceLoader implements Runnable {
	private final GameScreen screen;

	ResourceLoader(GameScreen screen) {
		this.screen = screen;
	}

	public final void run() {
		Preferences request = new Preferences();
		// run is called directly, so the check has finished on this thread before success is read.
		new StatusChecker(request).run();
		if (request.success) {
			this.screen.saveSlotsB[6] = 1;
			new MenuScreen(this.screen.gameState).saveGame();
		}
	}
}
