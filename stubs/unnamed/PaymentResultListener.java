// Stand-in for the carrier billing SDK's payment listener type, which AppInfo.pay takes.
package unnamed;

// Told the outcome of a payment request.
public interface PaymentResultListener {
	void onPaymentResult(boolean success);
}
