// Stand-in for the carrier billing SDK that the game was built with (its AppInfo settings and its
// payment service), which no registry serves. It shows one blank splash image and answers every
// payment unpaid; only a test's own call to answerPaid(true) makes it answer paid.
package unnamed;

import javax.microedition.lcdui.Image;

public final class AppInfo {
	public static Image[] splashImages = { Image.createImage(1, 1) };
	public static int[] splashColors = { 0 };
	public static int splashIndex = 0;
	/** Splash ticks (500 ms each) per image. */
	public static int splashDelay = 2;
	public static String url = "";
	/** Paid amount after which the game counts as paid without a new payment; 0 turns that off. */
	public static int limit = 0;

	private static boolean paid = false;
	private static int sent = 0;

	/** The count of payments sent so far. */
	public static String readValue(boolean unused) {
		return String.valueOf(sent);
	}

	/** Sends one payment message of the given price; returns 4 when it was sent and paid, else 0. */
	public static int send(int price) {
		if (!paid) {
			return 0;
		}
		sent++;
		return 4;
	}

	/** Asks for payment of product; the listener hears the outcome. */
	public static void pay(int product, PaymentResultListener listener) {
		listener.onPaymentResult(send(product) == 4);
	}

	/** Tests only: makes the service answer paid (true) or unpaid (false). */
	public static void answerPaid(boolean answer) {
		paid = answer;
	}
}
