package app.license;

import com.getcapacitor.PluginCall;
import com.torvinix.officesuite.OmNativePlugin;

import java.util.List;

import purchasing.BillingResult;
import purchasing.ProductDetailsResult;

/**
 * Pairs a plugin with one pending call, so billing callbacks can pass both, plus their results, to
 * the plugin's static handlers.
 */
public final class PluginBridge {

    public final OmNativePlugin plugin;

    public final PluginCall call;

    public PluginBridge(OmNativePlugin omNativePlugin, PluginCall call) {
        this.plugin = omNativePlugin;
        this.call = call;
    }

    public void onResult(BillingResult result, ProductDetailsResult details) {
        OmNativePlugin.handleResult(this.plugin, this.call, result, details);
    }
    public void onListResult(BillingResult result, List list) {
        OmNativePlugin.handleListResult(this.plugin, this.call, result, list);
    }
}
