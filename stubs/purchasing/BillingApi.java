// Stand-in for Google Play Billing's client interface (a billing service, not rebuilt).
package purchasing;

import android.app.Activity;

import androidx.emoji2.text.AcknowledgePurchaseParams;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public interface BillingApi {

    // told once the connection to Google Play is set up, or lost
    interface ConnectionListener {
        void onBillingSetupFinished(BillingResult result);

        void onBillingServiceDisconnected();
    }

    void startConnection(ConnectionListener listener);

    void queryProductDetails(ProductListParams params, BiConsumer<BillingResult, ProductDetailsResult> listener);

    BillingResult launchBillingFlow(Activity activity, PurchaseParams params);

    void acknowledgePurchase(AcknowledgePurchaseParams params, Consumer<BillingResult> listener);
}
