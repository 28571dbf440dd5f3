// Stand-in for Google Play Billing's client with user-choice billing (a billing service, not rebuilt).
package purchasing;

import android.content.Context;

import androidx.emoji2.text.BillingClientBuilder;

import pending.PendingPurchasesConfig;

public class ExtendedBillingConnection extends BillingConnection {

    public ExtendedBillingConnection(PendingPurchasesConfig pending, Context context, PurchaseUpdateListener updates, BillingClientBuilder builder) {
        super(pending, context, updates, builder);
    }

    public ExtendedBillingConnection(PendingPurchasesConfig pending, Context context, BillingClientBuilder builder) {
        super(pending, context, builder);
    }
}
