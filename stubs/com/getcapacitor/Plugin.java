// Stand-in for Capacitor's Plugin: the base of a native plug-in that the Bridge loads.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import activityresult.ActivityResultData;

public class Plugin {

    Bridge bridge;

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public Bridge getBridge() {
        return bridge;
    }

    public void load() {
    }

    protected void handleOnNewIntent(Intent intent) {
    }

    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        // The retainUntilConsumed flag is ignored, so an event sent while no listener is set is
        // lost; Capacitor keeps such events for a later listener.
        bridge.triggerListeners(eventName, data);
    }

    // the activity's result goes to the @ActivityCallback method named callbackName
    protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startActivityForResult(intent, result -> {
            try {
                Bridge.invoke(this, getClass().getDeclaredMethod(callbackName, PluginCall.class, ActivityResultData.class),
                    call, call, result);
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
