// Stand-in for Capacitor's Bridge: it loads the registered plug-ins, calls their methods by name
// for the web page, and hands on activity results, new intents and events.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import activityresult.ActivityResultData;
import print.PageWebView;

public class Bridge {

    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Integer, Consumer<ActivityResultData>> waitingForResult = new HashMap<>();
    private int lastRequestCode;
    // the web page's listener for plug-in events
    private BiConsumer<String, JSObject> eventListener = (eventName, data) -> { };

    public Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = new PageWebView(activity);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
                plugin.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public void setEventListener(BiConsumer<String, JSObject> eventListener) {
        this.eventListener = eventListener;
    }

    // a call of the web page: Capacitor.Plugins[pluginName][methodName](data)
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        // The plug-in method runs at once on the caller's thread, while Capacitor's Bridge posts
        // plug-in calls to its own background handler thread.
        Plugin plugin = plugins.get(pluginName);
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            invoke(plugin, method, call, call);
        } catch (NoSuchMethodException e) {
            call.reject("\"" + pluginName + "." + methodName + "()\" is not implemented on android");
        }
    }

    // an exception that the method throws rejects the call with its message
    static void invoke(Plugin plugin, Method method, PluginCall call, Object... args) {
        try {
            method.setAccessible(true);
            method.invoke(plugin, args);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause().getMessage()));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    void triggerListeners(String eventName, JSObject data) {
        eventListener.accept(eventName, data);
    }

    void startActivityForResult(Intent intent, Consumer<ActivityResultData> callback) {
        int requestCode = ++lastRequestCode;
        activity.startActivityForResult(intent, requestCode);
        waitingForResult.put(requestCode, callback);
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        Consumer<ActivityResultData> callback = waitingForResult.remove(requestCode);
        if (callback != null) callback.accept(new ActivityResultData(resultCode, data));
    }

    void onNewIntent(Intent intent) {
        for (Plugin plugin : plugins.values()) plugin.handleOnNewIntent(intent);
    }
}
