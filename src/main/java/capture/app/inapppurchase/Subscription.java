/*
 * Holds a subscription product's fixed id, period and storage size, with price, currency, trial,
 * active flag and description left mutable and defaulting to empty, zero, null or false.
 */
package capture.app.inapppurchase;

public class Subscription {
	public final String productId;
	public final int period;
	public final int gigaBytes;
	public String price;
	public long priceAmountMicros;
	public String currencyCode;
	public String trial;
	public boolean isActive;
	public String description;

	public Subscription(String productId, int period, int gigaBytes) {
		this.productId = productId;
		this.period = period;
		this.gigaBytes = gigaBytes;
		price = "";
		priceAmountMicros = 0L;
		currencyCode = "";
		trial = null;
		isActive = false;
		description = "";
	}
}
