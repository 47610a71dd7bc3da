/*
 * Capacitor host activity that adds the price alerts plugin.
 */
package com.gardalix.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration must come before super.onCreate, which builds the bridge.
        registerPlugin(PriceAlertsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
