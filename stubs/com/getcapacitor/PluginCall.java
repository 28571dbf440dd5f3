// Stand-in for Capacitor's PluginCall: one call of the web page with its data; it tells the page
// its outcome once.
package com.getcapacitor;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONException;

public class PluginCall {

    private final JSObject data;
    // the page: (result, null) when resolved, (null, message) when rejected
    private final BiConsumer<JSObject, String> page;
    private final AtomicBoolean settled = new AtomicBoolean(false);

    public PluginCall(JSObject data, BiConsumer<JSObject, String> page) {
        this.data = data;
        this.page = page;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public JSArray getArray(String name) {
        JSONArray value = data.optJSONArray(name);
        try {
            return value == null ? null : new JSArray(value.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        if (settled.compareAndSet(false, true)) page.accept(result, null);
    }

    public void reject(String message) {
        if (settled.compareAndSet(false, true)) page.accept(null, message);
    }
}
