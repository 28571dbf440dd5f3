// Stand-in for Google Play Billing's purchases query: it reports the user's owned subscriptions
// on the client's UI thread.
package purchasing;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class QueryPurchasesTask implements Callable<Void> {

    private final BillingConnection client;
    private final PurchasesListener listener;

    public QueryPurchasesTask(BillingConnection client, PurchasesListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public Void call() {
        BillingResult result = client.connectionStateResult();
        // Hands back the static owned list; the real client queries Play.
        client.uiHandler().post(() -> listener.onPurchasesResponse(result, new ArrayList<>(BillingConnection.owned)));
        return null;
    }
}
