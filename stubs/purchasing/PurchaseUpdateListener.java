// Stand-in for Google Play Billing's listener for the outcome of purchase flows.
package purchasing;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchaseUpdateListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
