// Stand-in for Google Play Billing's listener for a purchases query.
package purchasing;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchasesListener {
    void onPurchasesResponse(BillingResult result, List<Purchase> purchases);
}
