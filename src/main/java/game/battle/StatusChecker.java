/*
 * Runs a check for the owner and records it in success and running. When AppInfo.limit is positive
 * and the parsed count times settings.rate reaches it, success is set and Status.code becomes 4
 * without probing; otherwise success means probe returned 4 or 6.
 */
package game.battle;

import unnamed.AppInfo;

// Runnable that runs the owner's probe and stores the outcome on it.
final class StatusChecker implements Runnable {
	private Preferences owner;

	StatusChecker(Preferences owner) {
		this.owner = owner;
	}

	public final void run() {
		int result = 1;

		try {
			if (AppInfo.limit > 0) {
				int count = 0;
				if ((count = Integer.parseInt(AppInfo.readValue(false)))
						* this.owner.settings.rate >= AppInfo.limit) {
					this.owner.success = true;
					Status.code = 4;
					this.owner.running = false;
					return;
				}
			}

			result = Preferences.probe(this.owner);
			this.owner.success = result == 4 || result == 6;
			if (result == 4) {
				StringBuffer message = new StringBuffer(String.valueOf("Gửi đi"));
				message.append(this.owner.success ? "Thành công, hãy kịp thời bảo tồn"
						: "Thất bại").toString();
			} 

			this.owner.running = false;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}
}
