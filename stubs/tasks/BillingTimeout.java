// Stand-in for Google Play Billing's timeout of a purchases query: a timeout code and no purchases.
package tasks;

import com.google.android.gms.internal.play_billing.RegularImmutableList;

import purchasing.BillingConnection;
import purchasing.BillingResult;
import purchasing.PurchasesListener;

public final class BillingTimeout implements Runnable {

    private final int operation;
    private final BillingConnection client;
    private final PurchasesListener listener;

    public BillingTimeout(int operation, BillingConnection client, PurchasesListener listener) {
        this.operation = operation;
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void run() {
        BillingResult result = new BillingResult(BillingConnection.SERVICE_TIMEOUT, "Timeout communicating with service.");
        client.logBillingResult(24, operation, result);
        listener.onPurchasesResponse(result, RegularImmutableList.EMPTY);
    }
}
