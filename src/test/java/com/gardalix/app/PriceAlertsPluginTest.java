/*
 * Drives the PriceAlerts plugin end to end. Each test launches MainActivity and sends calls
 * through the harness as the web layer would. It then checks the answer data along with what the
 * plugin left behind: the config and snapshot in shared preferences, the state of the unique
 * periodic work, and any runtime permission request the activity made. The permission tests change
 * the shadow grant and answer the system prompt by hand, calling onRequestPermissionsResult
 * themselves.
 */
package com.gardalix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.getcapacitor.Bridge;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PriceAlertsPluginTest {
    private ActivityController<MainActivity> controller;
    private Bridge bridge;

    @Before
    public void setUp() {
        // A fresh activity and bridge for each test.
        controller = AppHarness.launch();
        bridge = controller.get().getBridge();
    }

    @After
    public void tearDown() {
        controller.close();
    }

    @Test
    public void syncConfigStoresTheConfigAndSchedulesOrCancelsTheWorker() throws Exception {
        // The URL is trimmed, the selected symbols are trimmed and upper-cased, and price symbols
        // are upper-cased to match, so " eth " and "btc" become ETH and BTC.
        JSONObject answer = sync(
            "{\"enabled\":true,\"thresholdPercent\":2.5,\"apiBaseUrl\":\" https://prices.example \","
                + "\"selectedSymbols\":[\"BTC\",\" eth \"],"
                + "\"currentPrices\":[{\"symbol\":\"btc\",\"price\":50000},{\"symbol\":\"ETH\",\"price\":3000}]}"
        );
        assertEquals("{\"scheduled\":true}", answer.getJSONObject("data").toString());
        JSONObject config = storedConfig();
        assertTrue(config.getBoolean("enabled"));
        assertEquals(2.5, config.getDouble("thresholdPercent"), 0);
        assertEquals("https://prices.example", config.getString("apiBaseUrl"));
        assertEquals("[\"BTC\",\"ETH\"]", config.getJSONArray("selectedSymbols").toString());
        assertEquals(
            "[{\"symbol\":\"BTC\",\"price\":50000},{\"symbol\":\"ETH\",\"price\":3000}]",
            snapshot().getJSONArray("prices").toString()
        );
        // Enabled, with a URL and symbols, the unique work is enqueued.
        assertEquals(WorkInfo.State.ENQUEUED, workState());

        // Turning alerts off answers scheduled false and cancels the same unique work, which stays
        // listed with the state CANCELLED.
        answer = sync("{\"enabled\":false,\"apiBaseUrl\":\"https://prices.example\",\"selectedSymbols\":[\"BTC\"]}");
        assertEquals("{\"scheduled\":false}", answer.getJSONObject("data").toString());
        assertEquals(WorkInfo.State.CANCELLED, workState());
    }

    @Test
    public void notificationPermissionStatusFollowsTheGrant() throws Exception {
        // Without the grant, the status is prompt rather than denied.
        assertEquals("prompt", state(AppHarness.call(bridge, "getNotificationPermissionStatus", "{}")));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("granted", state(AppHarness.call(bridge, "getNotificationPermissionStatus", "{}")));
    }

    @Test
    public void requestNotificationPermissionAnswersAtOnceWhenGranted() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the permission already held, the plugin answers straight away and never shows the
        // system prompt.
        assertEquals("granted", state(AppHarness.call(bridge, "requestNotificationPermission", "{}")));
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
    }

    @Test
    public void requestNotificationPermissionAsksAndAnswersThroughItsCallback() throws Exception {
        // The answer arrives only after the activity receives the permission result.
        assertEquals("granted", state(answerPermissionRequest(PackageManager.PERMISSION_GRANTED)));
    }

    @Test
    public void permissionDeclinedOnceCanStillBeAskedFor() throws Exception {
        // A rationale of true means the user declined once but may be asked again, so a denial
        // answers prompt, and the status query agrees.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        assertEquals("prompt", state(answerPermissionRequest(PackageManager.PERMISSION_DENIED)));
        assertEquals("prompt", state(AppHarness.call(bridge, "getNotificationPermissionStatus", "{}")));
    }

    @Test
    public void syncConfigNormalisesWhatTheWebLayerSends() throws Exception {
        // thresholdPercent 0.01 is raised to 0.1. Blank and empty symbols are dropped and sol is
        // upper-cased. Prices of 0 or below, a blank symbol and a missing symbol are all dropped,
        // leaving only SOL at 150.
        sync(
            "{\"enabled\":true,\"thresholdPercent\":0.01,\"apiBaseUrl\":\"https://prices.example\","
                + "\"selectedSymbols\":[\"  \",\"\",\"sol\"],"
                + "\"currentPrices\":[{\"symbol\":\"SOL\",\"price\":150},{\"symbol\":\"ADA\",\"price\":0},"
                + "{\"symbol\":\"DOT\",\"price\":-2},{\"symbol\":\" \",\"price\":9},{\"price\":4}]}"
        );
        JSONObject config = storedConfig();
        assertEquals(0.1, config.getDouble("thresholdPercent"), 0);
        assertEquals("[\"SOL\"]", config.getJSONArray("selectedSymbols").toString());
        assertEquals("[{\"symbol\":\"SOL\",\"price\":150}]", snapshot().getJSONArray("prices").toString());

        // An all-invalid price list keeps the snapshot that is there.
        sync(
            "{\"enabled\":true,\"apiBaseUrl\":\"https://prices.example\",\"selectedSymbols\":[\"SOL\"],"
                + "\"currentPrices\":[{\"symbol\":\"SOL\",\"price\":0}]}"
        );
        assertEquals("[{\"symbol\":\"SOL\",\"price\":150}]", snapshot().getJSONArray("prices").toString());

        // Only blank symbols, or a whitespace-only URL, cancel instead of scheduling.
        JSONObject answer = sync("{\"enabled\":true,\"apiBaseUrl\":\"https://prices.example\",\"selectedSymbols\":[\" \"]}");
        assertFalse(answer.getJSONObject("data").getBoolean("scheduled"));
        answer = sync("{\"enabled\":true,\"apiBaseUrl\":\"   \",\"selectedSymbols\":[\"SOL\"]}");
        assertFalse(answer.getJSONObject("data").getBoolean("scheduled"));
        // The whitespace-only URL is stored trimmed to an empty string, and the work ends
        // cancelled.
        assertEquals("", storedConfig().getString("apiBaseUrl"));
        assertEquals(WorkInfo.State.CANCELLED, workState());

        // Symbols are upper-cased the same in every language.
        Locale.setDefault(new Locale("tr", "TR"));
        sync("{\"selectedSymbols\":[\"link\"],\"currentPrices\":[{\"symbol\":\"link\",\"price\":15}]}");
        assertEquals("[\"LINK\"]", storedConfig().getString("selectedSymbols"));
        assertEquals("[{\"symbol\":\"LINK\",\"price\":15}]", snapshot().getString("prices"));
    }

    /** Asks through the plugin, answers the system prompt with result, and returns the plugin's answer. */
    private JSONObject answerPermissionRequest(int result) throws Exception {
        // send() is used instead of call() because the answer only comes once the prompt is
        // answered below.
        String callbackId = AppHarness.send(bridge, "requestNotificationPermission", "{}");
        ShadowActivity.PermissionsRequest request = awaitPermissionRequest();
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS }, request.requestedPermissions);
        // The shadow grant is set before the result is delivered, so any permission check the
        // plugin makes at that point agrees with the result.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { result });
        // Matches the answer by the callback id send() returned.
        return AppHarness.awaitAnswer(bridge.getWebView(), callbackId);
    }

    private JSONObject sync(String options) throws Exception {
        JSONObject answer = AppHarness.call(bridge, "syncConfig", options);
        // Every sync must succeed; on failure the whole answer becomes the assertion message.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer;
    }

    private static String state(JSONObject answer) throws Exception {
        return answer.getJSONObject("data").getString("state");
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(PriceAlertConstants.PREF_GROUP, Context.MODE_PRIVATE);
    }

    private static JSONObject storedConfig() throws Exception {
        return new JSONObject(prefs().getString(PriceAlertConstants.CONFIG_KEY, null));
    }

    private static JSONObject snapshot() throws Exception {
        return new JSONObject(prefs().getString(PriceAlertConstants.SNAPSHOT_KEY, null));
    }

    private static WorkInfo.State workState() throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(RuntimeEnvironment.getApplication())
            .getWorkInfosForUniqueWork(PriceAlertConstants.UNIQUE_WORK_NAME)
            .get();
        // Repeated syncs must still leave exactly one entry under the unique work name.
        assertEquals(1, infos.size());
        return infos.get(0).getState();
    }

    private ShadowActivity.PermissionsRequest awaitPermissionRequest() throws Exception {
        // Polls up to 500 times, idling the main looper and sleeping 10 ms between checks, then
        // fails the test.
        for (int attempt = 0; attempt < 500; attempt++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
            if (request != null) {
                return request;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no permission request");
    }
}
