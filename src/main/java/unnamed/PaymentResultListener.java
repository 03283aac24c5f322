package unnamed;

// Told the outcome of a payment request.
public interface PaymentResultListener {
	void onPaymentResult(boolean success);
}
