// Stand-in for Google Play Billing's product details, read from Play's product-details JSON.
package purchasing;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProductDetails {

    public final JSONObject json;
    public final String productId;
    public final String title;
    public final List<OfferDetails> subscriptionOffers;

    public ProductDetails(JSONObject json) {
        this.json = json;
        this.productId = json.optString("productId");
        this.title = json.optString("title");
        JSONArray offers = json.optJSONArray("subscriptionOfferDetails");
        this.subscriptionOffers = offers == null ? null : new ArrayList<>();
        for (int i = 0; offers != null && i < offers.length(); i++) subscriptionOffers.add(new OfferDetails(offers.optJSONObject(i)));
    }

    /**
     * Play Billing gives a one-time offer its own type with price getters; this stub parses it as
     * OfferDetails, so its prices come only from a pricingPhases array.
     */
    public OfferDetails oneTimeOffer() {
        JSONObject offer = json.optJSONObject("oneTimePurchaseOfferDetails");
        return offer == null ? null : new OfferDetails(offer);
    }
}
