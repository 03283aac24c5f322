/*
 * Records a payment result: done becomes true on every callback, paid holds whether it succeeded,
 * and each outcome is printed to the console.
 */
package game.battle;

import unnamed.PaymentResultListener;

public final class PaymentCallback implements PaymentResultListener {
	boolean paid = false;
	boolean done = false;

	public final void onPaymentResult(boolean success) {
		if (success) {
			this.paid = true;
			this.done = true;
			System.out.println("callback-----Tiền trả thành công");
		} else {
			this.paid = false;
			this.done = true;
			System.out.println("callback-----Vẫn chưa xong tiền trả");
		}

	}
}
