/*
 * Stands in for the device and the web page in Robolectric tests. launch() prepares a WebView
 * package and a test WorkManager before building MainActivity, send() posts a PriceAlerts call
 * into the bridge's JavaScript interface, and awaitAnswer() idles the main looper until the
 * matching fromNative script appears. A static counter gives every call its own callback id, and
 * that id is how an answer is told apart from earlier ones.
 */
package com.gardalix.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the host's part: a device's WebView package, WorkManager's start-up, and the web layer's
 * calls through the bridge's androidBridge interface.
 */
final class AppHarness {
    /**
     * Shared by every test in the run and never reset, so ids keep rising and an old answer can't
     * match a new call.
     */
    private static int nextCallbackId = 1;

    private AppHarness() {
    }

    static ActivityController<MainActivity> launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.43";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Set up before each launch so that WorkManager.getInstance, in the app and in the tests,
        // finds the test implementation.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start, resume and visible; the caller owns
        // the controller and must close it.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Sends one plugin call as the web layer does and returns what fromNative received. */
    static JSONObject call(Bridge bridge, String methodName, String options) throws Exception {
        return awaitAnswer(bridge.getWebView(), send(bridge, methodName, options));
    }

    /** Posts one plugin call to the bridge and returns its callback id. */
    static String send(Bridge bridge, String methodName, String options) {
        String callbackId = String.valueOf(nextCallbackId++);
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        // options is spliced in raw, so it must already be a JSON object literal; the call id and
        // method name go in as JSON strings without escaping.
        handler.postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"PriceAlerts\",\"methodName\":\""
                + methodName + "\",\"options\":" + options + "}"
        );
        return callbackId;
    }

    static JSONObject awaitAnswer(WebView webView, String callbackId) throws Exception {
        String prefix = "window.Capacitor.fromNative(";
        // Up to 1000 rounds of idling plus a 10 ms sleep, about ten seconds of waiting on top of
        // the work done in each idle.
        for (int attempt = 0; attempt < 1000; attempt++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(prefix)) {
                // Strips the prefix and the last character, the closing parenthesis, to leave the
                // JSON argument; only the latest evaluated script is read, and answers to other
                // calls are skipped by their id.
                JSONObject answer = new JSONObject(script.substring(prefix.length(), script.length() - 1));
                if (callbackId.equals(answer.optString("callbackId"))) {
                    return answer;
                }
            }
            Thread.sleep(10);
        }
        // Passing null always fails here with the call id in the message, so the return below is
        // never reached.
        assertNotNull("no answer for call " + callbackId, null);
        return null;
    }
}
