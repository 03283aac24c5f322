package game.battle;

import unnamed.AppInfo;

/**
 * The first-run flag, and one activation payment request: StatusChecker runs it and reports
 * success and running back here.
 */
final class Preferences {
	/** The first-run defaults were written; kept in the "game" settings record. */
	static boolean configured;

	static final class Settings {
		/** Price units per payment message. */
		int rate = 1;
	}

	Settings settings = new Settings();
	boolean success;
	/**
	 * A new request starts running and unpaid; ResourceLoader acts only on success.
	 */
	boolean running = true;

	/** Sends the payment; the billing service's status code (4 or 6 mean paid). */
	static int probe(Preferences request) {
		Status.code = AppInfo.send(request.settings.rate);
		return Status.code;
	}
}
