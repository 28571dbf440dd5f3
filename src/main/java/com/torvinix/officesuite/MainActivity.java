/*
 * Starts the app's Capacitor bridge with the OmNative plug-in, which is registered before
 * super.onCreate so that the bridge built there includes it.
 */
package com.torvinix.officesuite;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(OmNativePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
