package androidx.emoji2.text;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.concurrent.atomic.AtomicBoolean;

import purchasing.BillingApi;
import purchasing.BillingResult;
import purchasing.ProductParam;

/**
 * One class with three roles; the first constructor argument names the role:
 * 11 is billingInit's connection listener, settling its call once;
 * 18 builds a ProductParam from d (the product id) and e (its type);
 * 17 holds a purchase's product details (d) and offer token (e).
 */
public final class r_2 implements BillingApi.ConnectionListener {

    public final AtomicBoolean done;
    public final PluginCall call;
    public Object d;
    public String e;

    public r_2(int role, AtomicBoolean done, PluginCall call) {
        this.done = done;
        this.call = call;
    }

    public r_2(int role, boolean unused) {
        this(role, null, null);
    }

    public Object e() {
        return new ProductParam((String) d, e);
    }

    @Override
    public void onBillingSetupFinished(BillingResult r) {
        if (!done.compareAndSet(false, true)) return;
        JSObject res = new JSObject();
        res.put("ready", r.responseCode == 0);
        res.put("code", r.responseCode);
        call.resolve(res);
    }

    @Override
    public void onBillingServiceDisconnected() {
        if (!done.compareAndSet(false, true)) return;
        JSObject res = new JSObject();
        res.put("ready", false);
        call.resolve(res);
    }
}
