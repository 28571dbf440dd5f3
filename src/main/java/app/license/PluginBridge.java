package app.license;

import com.getcapacitor.e0_2;
import com.torvinix.officesuite.OmNativePlugin;

import java.util.List;

import results.PluginError;
import results.PluginResult;

public final class PluginBridge {

    public final OmNativePlugin plugin;

    public final e0_2 call;

    public PluginBridge(OmNativePlugin omNativePlugin, e0_2 call) {
        this.plugin = omNativePlugin;
        this.call = call;
    }

    /**
     * Forwards to OmNativePlugin's static handler with the plugin and call captured at
     * construction.
     */
    public void onResult(PluginResult pluginResult, PluginError pluginError) {
        OmNativePlugin.handleResult(this.plugin, this.call, pluginResult, pluginError);
    }
    /**
     * Same forwarding for list results.
     */
    public void onListResult(PluginResult pluginResult, List list) {
        OmNativePlugin.handleListResult(this.plugin, this.call, pluginResult, list);
    }
}
