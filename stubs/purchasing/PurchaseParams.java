// Stand-in for Google Play Billing's parameters of a purchase flow.
package purchasing;

import java.util.List;

import subscriptions.SubscriptionUpdate;

public final class PurchaseParams {

    public boolean hasPackageName;
    public String obfuscatedAccountId;
    public SubscriptionUpdate subscriptionUpdate;
    public List<Object> skuDetails;
    public List<ProductDetailsParams> productDetailsParams;
}
