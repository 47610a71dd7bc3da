/*
 * Launches MainActivity through the harness and checks that its bridge exists, has loaded its
 * start page and has the PriceAlerts plugin registered.
 */
package com.gardalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeWithThePriceAlertsPlugin() {
        try (ActivityController<MainActivity> controller = AppHarness.launch()) {
            Bridge bridge = controller.get().getBridge();
            assertNotNull(bridge);
            // The last URL the shadow WebView was told to load is the bridge's local start page.
            assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
            assertNotNull(bridge.getPlugin("PriceAlerts"));
        }
    }
}
