// Stand-in for Google Play Billing's offer of a product, read from Play's product-details JSON.
package purchasing;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfferDetails {

    public static final class PricingPhases {
        public final List<PricingPhase> phaseList = new ArrayList<>();
    }

    public final String basePlanId;
    // null for a base plan
    public final String offerId;
    public final String offerToken;
    public final PricingPhases pricingPhases = new PricingPhases();

    public OfferDetails(JSONObject json) {
        this.basePlanId = json.optString("basePlanId");
        this.offerId = json.optString("offerId", null);
        this.offerToken = json.optString("offerIdToken");
        JSONArray list = json.optJSONArray("pricingPhases");
        for (int i = 0; list != null && i < list.length(); i++) pricingPhases.phaseList.add(new PricingPhase(list.optJSONObject(i)));
    }
}
