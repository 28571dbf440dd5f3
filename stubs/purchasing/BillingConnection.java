// Stand-in for Google Play Billing's client (a billing service, not rebuilt). It answers unpaid:
// Google Play's side is the product catalog that its caller gives, in Play's product-details JSON,
// and the purchases that a test's own call adds; a purchase flow always ends unpaid.
package purchasing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.emoji2.text.BillingClientBuilder;
import androidx.emoji2.text.AcknowledgePurchaseParams;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pending.PendingPurchasesConfig;

public class BillingConnection implements BillingApi {

    public static final int OK = 0, USER_CANCELED = 1, DEVELOPER_ERROR = 5, ITEM_NOT_OWNED = 8,
        SERVICE_DISCONNECTED = -1, SERVICE_TIMEOUT = -3;

    // the app's products in Google Play, as Play's product-details JSON
    public static JSONArray catalog = new JSONArray();
    // the user's purchases in Google Play
    public static final List<Purchase> owned = new CopyOnWriteArrayList<>();

    private static final Logger LOG = Logger.getLogger("BillingClient");

    private final PurchaseUpdateListener updates;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile boolean ready;

    public BillingConnection(PendingPurchasesConfig pending, Context context, PurchaseUpdateListener updates, BillingClientBuilder builder) {
        // The pending-purchases setting, the context and the builder are ignored.
        this.updates = updates;
    }

    public BillingConnection(PendingPurchasesConfig pending, Context context, BillingClientBuilder builder) {
        this(pending, context, null, builder);
    }

    public boolean isReady() {
        return ready;
    }

    public Handler uiHandler() {
        return uiHandler;
    }

    public ExecutorService executor() {
        return executor;
    }

    public BillingResult connectionStateResult() {
        return ready ? new BillingResult(OK, "") : new BillingResult(SERVICE_DISCONNECTED, "Service connection is disconnected.");
    }

    public void logBillingResult(int reason, int operation, BillingResult result) {
        LOG.info("operation " + operation + " (" + reason + "): " + result.responseCode + " " + result.debugMessage);
    }

    // runs the task on the executor; the timeout task runs on the handler if the task is not done in time
    public static Future<?> runWithTimeout(Callable<?> task, long timeoutMillis, Runnable onTimeout, Handler handler,
                                           ExecutorService executor) {
        Future<?> future;
        try {
            future = executor.submit(task);
        } catch (RuntimeException e) {
            LOG.warning("Async task throws exception " + e);
            return null;
        }
        handler.postDelayed(() -> {
            if (!future.isDone()) {
                future.cancel(true);
                onTimeout.run();
            }
        }, timeoutMillis);
        return future;
    }

    @Override
    public void startConnection(ConnectionListener listener) {
        // Setup always succeeds, and onBillingServiceDisconnected is never called. Play Billing's
        // client can fail setup and can lose the connection later.
        uiHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(OK, ""));
        });
    }

    @Override
    public void queryProductDetails(ProductListParams params, BiConsumer<BillingResult, ProductDetailsResult> listener) {
        // This and the other calls work even before startConnection, whereas Play Billing's client
        // answers SERVICE_DISCONNECTED until it is ready.
        List<ProductDetails> found = new ArrayList<>();
        for (ProductParam product : params.productList) {
            for (int i = 0; i < catalog.length(); i++) {
                JSONObject json = catalog.optJSONObject(i);
                if (product.productId.equals(json.optString("productId")) && product.productType.equals(json.optString("type"))) {
                    found.add(new ProductDetails(json));
                }
            }
        }
        uiHandler.post(() -> listener.accept(new BillingResult(OK, ""), new ProductDetailsResult(found)));
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, PurchaseParams params) {
        // Only subscription offers pass this check, so a catalog product without them always gives
        // DEVELOPER_ERROR. No purchase screen is shown.
        for (ProductDetailsParams product : params.productDetailsParams) {
            if (!inCatalog(product.productDetails.productId, product.offerToken)) {
                return new BillingResult(DEVELOPER_ERROR, "Unknown offer token for " + product.productDetails.productId);
            }
        }
        // the user leaves Google Play's purchase screen without paying
        uiHandler.post(() -> updates.onPurchasesUpdated(new BillingResult(USER_CANCELED, "User canceled the purchase"), null));
        return new BillingResult(OK, "");
    }

    private static boolean inCatalog(String productId, String offerToken) {
        for (int i = 0; i < catalog.length(); i++) {
            ProductDetails details = new ProductDetails(catalog.optJSONObject(i));
            if (!details.productId.equals(productId) || details.subscriptionOffers == null) continue;
            for (OfferDetails offer : details.subscriptionOffers) {
                if (offer.offerToken.equals(offerToken)) return true;
            }
        }
        return false;
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, Consumer<BillingResult> listener) {
        // Acknowledging only sets "acknowledged" on the JSON of each purchase in owned whose token
        // matches. With no match, the answer is ITEM_NOT_OWNED.
        BillingResult result = new BillingResult(ITEM_NOT_OWNED, "Item is not owned by the user.");
        for (Purchase purchase : owned) {
            if (purchase.json.optString("purchaseToken").equals(params.purchaseToken)) {
                try {
                    purchase.json.put("acknowledged", true);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                result = new BillingResult(OK, "");
            }
        }
        BillingResult outcome = result;
        uiHandler.post(() -> listener.accept(outcome));
    }
}
