/*
 * Checks the background price-alert worker against a local feed server that serves whatever feed()
 * last wrote. Config and snapshot live in the app's shared preferences. config() and seed() write
 * them directly, or syncConfig writes them through the bridge. The worker reads them, fetches the
 * feed, compares it with the snapshot and posts at most one grouped notification. Most tests run
 * the worker directly with runWorker(), and one goes through WorkManager's scheduled work using
 * the test driver. Outcomes are read from the worker's Result, the stored snapshot and the shadow
 * notification manager.
 */
package com.gardalix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.gardalix.stubs.PriceFeedServer;
import com.getcapacitor.Bridge;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PriceAlertWorkerTest {
    /**
     * The folder the feed server serves from; feed() writes its single file, static_json, here.
     */
    @Rule
    public final TemporaryFolder feedFolder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private PriceFeedServer server;

    @Before
    public void setUp() throws Exception {
        // Each test starts with the notification permission granted, so posting alerts is not held
        // back by it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Built with port argument 0; tests take the address for apiBaseUrl from baseUrl().
        server = new PriceFeedServer(feedFolder.getRoot().toPath(), 0);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void scheduledWorkerPostsOneNotificationForTheMoves() throws Exception {
        // The feed matches the prices syncConfig seeds below, so the first scheduled run sees no
        // move.
        feed("[{\"symbol\":\"BTC\",\"price\":50000},{\"symbol\":\"ETH\",\"price\":3000}]");
        try (ActivityController<MainActivity> controller = AppHarness.launch()) {
            Bridge bridge = controller.get().getBridge();
            AppHarness.call(
                bridge,
                "syncConfig",
                "{\"enabled\":true,\"thresholdPercent\":1,\"apiBaseUrl\":\"" + server.baseUrl() + "\","
                    + "\"selectedSymbols\":[\"BTC\",\"ETH\"],"
                    + "\"currentPrices\":[{\"symbol\":\"BTC\",\"price\":50000},{\"symbol\":\"ETH\",\"price\":3000}]}"
            );
        }
        // syncConfig enqueued the unique periodic work; its id is what the test driver needs to
        // release it.
        UUID workId = WorkManager.getInstance(app)
            .getWorkInfosForUniqueWork(PriceAlertConstants.UNIQUE_WORK_NAME).get().get(0).getId();
        // After a reboot WorkManager's receiver schedules the work again.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(boot, 0).size());
        // The first run compares the feed with the seeded prices: nothing moved.
        runScheduledWork(workId);
        assertTrue(notifications().getAllNotifications().isEmpty());

        // BTC going from 50000 to 51000 is +2.00% and ETH going from 3000 to 2955 is -1.50%, both
        // past the 1% threshold. The lines still come out BTC first, although the feed lists ETH
        // first.
        feed("[{\"symbol\":\"ETH\",\"price\":2955},{\"symbol\":\"BTC\",\"price\":51000}]");
        runScheduledWork(workId);

        List<Notification> posted = notifications().getAllNotifications();
        // Both moves share one notification, and its title counts them.
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals(PriceAlertConstants.CHANNEL_ID, notification.getChannelId());
        assertEquals("2 price alerts", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertArrayEquals(new String[] { "BTC +2.00%", "ETH -1.50%" }, lines(notification));
    }

    @Test
    public void firstRunOnlyRecordsABaseline() throws Exception {
        // No snapshot is seeded, so there is nothing to compare against yet.
        config("{\"enabled\":true,\"thresholdPercent\":1,\"apiBaseUrl\":\"" + server.baseUrl() + "\",\"selectedSymbols\":[\"BTC\"]}");
        feed("[{\"symbol\":\"BTC\",\"price\":50000}]");

        assertEquals(ListenableWorker.Result.success(), runWorker());
        // The fetched price is stored as the new snapshot, ready for the next run.
        assertEquals("[{\"symbol\":\"BTC\",\"price\":50000}]", snapshot().getJSONArray("prices").toString());
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void alertsAtTheThresholdButNotBelowItReadingADataBody() throws Exception {
        config("{\"enabled\":true,\"thresholdPercent\":50,\"apiBaseUrl\":\"" + server.baseUrl() + "\",\"selectedSymbols\":[\"SOL\",\"ADA\"]}");
        // 0.2 to 0.3 is 50% exactly, which floating point puts a hair below 50.
        seed("[{\"symbol\":\"SOL\",\"price\":0.2},{\"symbol\":\"ADA\",\"price\":2}]");
        // The prices sit under a data key, and the symbols differ in case and spacing yet still
        // match SOL and ADA. ADA going from 2 to 2.99 is +49.5%, just under 50, so only SOL
        // alerts.
        feed("{\"data\":[{\"symbol\":\" sol \",\"price\":0.3},{\"symbol\":\"Ada\",\"price\":2.99}]}");

        assertEquals(ListenableWorker.Result.success(), runWorker());
        List<Notification> posted = notifications().getAllNotifications();
        assertEquals(1, posted.size());
        // A single alert gets the singular title instead of a count.
        assertEquals("Price alert", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertArrayEquals(new String[] { "SOL +50.00%" }, lines(posted.get(0)));
    }

    @Test
    public void noUsablePriceRetriesAndKeepsTheSnapshot() throws Exception {
        config("{\"enabled\":true,\"thresholdPercent\":1,\"apiBaseUrl\":\"" + server.baseUrl() + "\",\"selectedSymbols\":[\"BTC\"]}");
        seed("[{\"symbol\":\"BTC\",\"price\":50000}]");
        // A zero price is not usable and ETH is not selected, so the run has nothing to compare.
        feed("[{\"symbol\":\"BTC\",\"price\":0},{\"symbol\":\"ETH\",\"price\":3000}]");

        assertEquals(ListenableWorker.Result.retry(), runWorker());
        // The seeded snapshot is left as it was instead of being overwritten.
        assertEquals("[{\"symbol\":\"BTC\",\"price\":50000}]", snapshot().getJSONArray("prices").toString());

        // A feed that answers with an error and no body retries too.
        Files.delete(feedFolder.getRoot().toPath().resolve("static_json"));
        assertEquals(ListenableWorker.Result.retry(), runWorker());
        assertEquals("[{\"symbol\":\"BTC\",\"price\":50000}]", snapshot().getJSONArray("prices").toString());
    }

    @Test
    public void disabledOrIncompleteConfigDoesNothing() throws Exception {
        feed("[{\"symbol\":\"BTC\",\"price\":50000}]");
        String url = server.baseUrl();
        // The three configs are disabled, a blank URL, and only blank symbols. Each run succeeds
        // yet never stores a snapshot, so no fetch result was recorded.
        for (String config : new String[] {
            "{\"enabled\":false,\"apiBaseUrl\":\"" + url + "\",\"selectedSymbols\":[\"BTC\"]}",
            "{\"enabled\":true,\"apiBaseUrl\":\" \",\"selectedSymbols\":[\"BTC\"]}",
            "{\"enabled\":true,\"apiBaseUrl\":\"" + url + "\",\"selectedSymbols\":[\" \"]}",
        }) {
            config(config);
            assertEquals(ListenableWorker.Result.success(), runWorker());
            assertNull(prefs().getString(PriceAlertConstants.SNAPSHOT_KEY, null));
        }
    }

    @Test
    public void moreThanFiveAlertsShowFiveLinesAndTheRestCounted() throws Exception {
        config("{\"enabled\":true,\"thresholdPercent\":1,\"apiBaseUrl\":\"" + server.baseUrl() + "\","
            + "\"selectedSymbols\":[\"A\",\"B\",\"C\",\"D\",\"E\",\"F\",\"G\"]}");
        StringBuilder previous = new StringBuilder("[");
        StringBuilder current = new StringBuilder("[");
        // Every symbol goes from 100 to 110, a +10% move, so all seven alert.
        for (String symbol : new String[] { "A", "B", "C", "D", "E", "F", "G" }) {
            previous.append("{\"symbol\":\"").append(symbol).append("\",\"price\":100},");
            current.append("{\"symbol\":\"").append(symbol).append("\",\"price\":110},");
        }
        seed(previous.append("]").toString());
        feed(current.append("]").toString());

        runWorker();
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("7 price alerts", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Five lines are shown, and the remaining 7 - 5 = 2 are counted in the summary text.
        assertEquals(5, lines(notification).length);
        assertEquals("+2 more", notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
    }

    /** Lets WorkManager run the periodic work: its network is there and its period has passed. */
    private void runScheduledWork(UUID workId) {
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        driver.setAllConstraintsMet(workId);
        driver.setPeriodDelayMet(workId);
        // Idling the main looper lets anything the run posted there finish before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListenableWorker.Result runWorker() {
        // Builds the worker and runs it straight on the test thread, with no constraints,
        // scheduling or WorkManager queue involved.
        return TestListenableWorkerBuilder.from(app, PriceAlertWorker.class).build().doWork();
    }

    private void feed(String body) throws Exception {
        // Each call replaces the whole served file.
        Files.write(feedFolder.getRoot().toPath().resolve("static_json"), body.getBytes(StandardCharsets.UTF_8));
    }

    private void config(String config) {
        // commit() writes synchronously, so the worker sees the value as soon as it runs.
        prefs().edit().putString(PriceAlertConstants.CONFIG_KEY, config).commit();
    }

    private void seed(String prices) {
        // Wraps the prices in the snapshot shape the worker reads, with a fixed updatedAt of 1.
        prefs().edit().putString(PriceAlertConstants.SNAPSHOT_KEY, "{\"updatedAt\":1,\"prices\":" + prices + "}").commit();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(PriceAlertConstants.PREF_GROUP, Context.MODE_PRIVATE);
    }

    private JSONObject snapshot() throws Exception {
        return new JSONObject(prefs().getString(PriceAlertConstants.SNAPSHOT_KEY, null));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String[] lines(Notification notification) {
        // Expects an inbox-style notification: without EXTRA_TEXT_LINES the array is null and
        // lines.length throws.
        CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        String[] text = new String[lines.length];
        for (int index = 0; index < lines.length; index++) {
            text[index] = lines[index].toString();
        }
        return text;
    }
}
