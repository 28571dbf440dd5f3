/*
 * Serves as billingInit's connection listener: whichever of setup-finished and disconnected
 * arrives first resolves the plug-in call, and the shared AtomicBoolean turns every later callback
 * into a no-op, so the call is settled at most once. The same class also carries a product and
 * variant pair, which build turns into a ProductParam.
 */
package androidx.emoji2.text;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.concurrent.atomic.AtomicBoolean;

import purchasing.BillingApi;
import purchasing.BillingConnection;
import purchasing.BillingResult;
import purchasing.ProductParam;

/**
 * One class with three roles; the first constructor argument names the role:
 * 11 is billingInit's connection listener, settling its call once;
 * 18 builds a ProductParam from product (its id) and variant (its type);
 * 17 holds a purchase's product details (product) and offer token (variant).
 */
public final class BillingHelper implements BillingApi.ConnectionListener {

    public final AtomicBoolean done;
    public final PluginCall call;
    public Object product;
    public String variant;

    /**
     * role is not stored, so all roles share the same fields and the caller decides which of them
     * it fills.
     */
    public BillingHelper(int role, AtomicBoolean done, PluginCall call) {
        this.done = done;
        this.call = call;
    }

    /**
     * This constructor leaves done and call null, so an instance made this way must never receive
     * connection callbacks, because compareAndSet on a null done would throw.
     */
    public BillingHelper(int role, boolean unused) {
        this(role, null, null);
    }

    /**
     * product must hold a String (the product id) here, or the cast throws ClassCastException.
     */
    public ProductParam build() {
        return new ProductParam((String) product, variant);
    }

    @Override
    public void onBillingSetupFinished(BillingResult r) {
        // Only the first callback gets past compareAndSet. For example, a disconnect after a
        // successful setup leaves the result that was already resolved unchanged.
        if (!done.compareAndSet(false, true)) return;
        JSObject res = new JSObject();
        // ready is true only for BillingConnection.OK, and code carries the raw response code;
        // BillingTest expects {"ready":true,"code":0}.
        res.put("ready", r.responseCode == BillingConnection.OK);
        res.put("code", r.responseCode);
        call.resolve(res);
    }

    @Override
    public void onBillingServiceDisconnected() {
        if (!done.compareAndSet(false, true)) return;
        JSObject res = new JSObject();
        // There is no BillingResult on a disconnect, so the result has no code field.
        res.put("ready", false);
        call.resolve(res);
    }
}
