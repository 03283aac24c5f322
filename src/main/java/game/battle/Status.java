package game.battle;

/** The billing service's last status code (4: sent and paid). */
final class Status {
	/**
	 * Static, so every caller reads and overwrites one shared latest answer.
	 */
	static int code;
}
