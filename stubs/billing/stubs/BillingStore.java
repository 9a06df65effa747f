package stubs;

/**
 * Stand-in for the app store's billing service, which can't be had here: Facade.doBilling hands
 * each purchase to it. It answers unpaid; only a test's own call to answerPaid(true) makes it
 * answer paid.
 */
public final class BillingStore {
	private static volatile boolean paid = false;

	private BillingStore() {}

	public static void answerPaid(boolean answer) {
		paid = answer;
	}

	/**
	 * Returns whether the purchase of that product was paid.
	 */
	public static boolean buy(int productId) {
		System.out.println("BillingStore: product " + productId + (paid ? " paid" : " unpaid"));
		return paid;
	}
}
