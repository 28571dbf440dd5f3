// Stand-in for Google Play Billing's client builder: the pending-purchases setting, the purchases
// listener, and whether user-choice billing was enabled.
package androidx.emoji2.text;

import android.content.Context;

import pending.PendingPurchasesConfig;
import purchasing.PurchaseUpdateListener;

public final class BillingClientBuilder {

    public PendingPurchasesConfig pendingPurchases;
    public PurchaseUpdateListener listener;

    public BillingClientBuilder(Context context) {
    }

    // nothing in this app enables user-choice billing
    public boolean userChoiceEnabled() {
        return false;
    }
}
