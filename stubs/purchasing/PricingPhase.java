// Stand-in for Google Play Billing's pricing phase of an offer, read from Play's product-details JSON.
package purchasing;

import org.json.JSONObject;

public final class PricingPhase {

    public final String formattedPrice;
    public final long priceAmountMicros;
    public final String priceCurrencyCode;
    public final String billingPeriod;

    public PricingPhase(JSONObject json) {
        this.formattedPrice = json.optString("formattedPrice");
        this.priceAmountMicros = json.optLong("priceAmountMicros");
        this.priceCurrencyCode = json.optString("priceCurrencyCode");
        this.billingPeriod = json.optString("billingPeriod");
    }
}
