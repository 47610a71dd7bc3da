/*
 * Compares the latest market prices for the user's chosen symbols with the prices seen on the
 * previous run, and posts a notification for moves at or beyond a percentage threshold. doWork
 * reads the JSON config that the plugin stores in shared preferences and fetches prices over HTTP.
 * It then reads the previous snapshot, overwrites it with the new prices, builds alert lines and
 * shows them if notifications are permitted. Because the snapshot is replaced on each run, every
 * comparison covers only the interval since the last successful fetch. Any thrown exception asks
 * WorkManager to retry.
 */
package com.gardalix.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PriceAlertWorker extends Worker {
    public PriceAlertWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            Context context = getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences(PriceAlertConstants.PREF_GROUP, Context.MODE_PRIVATE);
            String configRaw = prefs.getString(PriceAlertConstants.CONFIG_KEY, null);
            // Missing config, disabled alerts, no base URL or no symbols end in success rather
            // than retry, because rerunning cannot change the outcome until new config is written.
            if (configRaw == null || configRaw.trim().isEmpty()) {
                return Result.success();
            }

            JSONObject config = new JSONObject(configRaw);
            if (!config.optBoolean("enabled", false)) {
                return Result.success();
            }

            String apiBaseUrl = config.optString("apiBaseUrl", "").trim();
            // A stored 0.05 is raised to the 0.1 floor; an absent threshold becomes 1.0.
            double thresholdPercent = Math.max(0.1, config.optDouble("thresholdPercent", 1.0d));
            List<String> selectedSymbols = readSelectedSymbols(config.optJSONArray("selectedSymbols"));
            if (apiBaseUrl.isEmpty() || selectedSymbols.isEmpty()) {
                return Result.success();
            }

            Map<String, Double> currentPrices = fetchCurrentPrices(apiBaseUrl, selectedSymbols);
            // A response that contains no selected symbol with a positive price is treated as a
            // passing failure and retried, and the old snapshot stays in place.
            if (currentPrices.isEmpty()) {
                return Result.retry();
            }

            // The snapshot is read before it is overwritten, so previousPrices holds the last
            // run's values. Saving first moves the baseline forward even if a later step throws,
            // and a symbol absent from this fetch loses its baseline.
            Map<String, Double> previousPrices = readSnapshot(prefs.getString(PriceAlertConstants.SNAPSHOT_KEY, null));
            persistSnapshot(prefs, currentPrices);

            // On a first run, or after an unreadable snapshot, there is nothing to compare
            // against, so this run only stores the baseline.
            if (previousPrices.isEmpty()) {
                return Result.success();
            }

            List<String> alerts = buildAlertLines(selectedSymbols, previousPrices, currentPrices, thresholdPercent);
            if (!alerts.isEmpty() && notificationsAllowed()) {
                ensureChannel(context);
                showNotification(context, alerts);
            }

            return Result.success();
        } catch (Exception error) {
            return Result.retry();
        }
    }

    /**
     * Public and static so the plugin can create the channel when it schedules. Channels exist
     * only from API 26. Creating a channel whose id already exists does not reset the importance
     * the user chose.
     */
    public static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }

        NotificationChannel channel =
            new NotificationChannel(
                PriceAlertConstants.CHANNEL_ID,
                "Price alerts",
                NotificationManager.IMPORTANCE_DEFAULT
            );
        channel.setDescription("Background price movement alerts");
        manager.createNotificationChannel(channel);
    }

    /**
     * Trims, upper-cases with Locale.US, drops blanks and duplicates, and keeps first-seen order:
     * [" btc", "BTC", "", "eth"] becomes [BTC, ETH]. A null array yields an empty list, which
     * makes doWork stop early.
     */
    private List<String> readSelectedSymbols(JSONArray array) {
        Set<String> symbols = new LinkedHashSet<>();
        if (array == null) {
            return new ArrayList<>();
        }

        for (int index = 0; index < array.length(); index++) {
            String symbol = array.optString(index, "").trim().toUpperCase(Locale.US);
            if (!symbol.isEmpty()) {
                symbols.add(symbol);
            }
        }

        return new ArrayList<>(symbols);
    }

    /**
     * Requests apiBaseUrl plus "/static_json" and accepts either a top-level array or an object
     * whose "data" field is the array, with each item carrying "symbol" and "price". A non-2xx
     * error body is parsed the same way: a JSON object without "data" gives an empty map, and a
     * non-JSON body throws.
     */
    private Map<String, Double> fetchCurrentPrices(String apiBaseUrl, List<String> selectedSymbols) throws Exception {
        URL url = new URL(apiBaseUrl + "/static_json");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("Accept", "application/json");

        int code = connection.getResponseCode();
        InputStream stream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
        // getErrorStream returns null when the server sent no error body; throwing here sends
        // doWork to retry.
        if (stream == null) {
            throw new IllegalStateException("Missing market price stream");
        }

        StringBuilder body = new StringBuilder();
        // readLine strips line breaks, which JSON does not need; the finally block releases the
        // connection even if reading fails.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
        } finally {
            connection.disconnect();
        }

        // An empty body goes to the JSONObject branch and throws, which also ends in a retry.
        Object parsed = body.length() > 0 && body.charAt(0) == '[' ? new JSONArray(body.toString()) : new JSONObject(body.toString());
        JSONArray payload = parsed instanceof JSONArray ? (JSONArray) parsed : ((JSONObject) parsed).optJSONArray("data");
        Map<String, Double> result = new HashMap<>();
        if (payload == null) {
            return result;
        }

        // If the payload lists a symbol twice, the later entry with a positive price overwrites
        // the earlier one in the map.
        Set<String> selectedSet = new LinkedHashSet<>(selectedSymbols);
        for (int index = 0; index < payload.length(); index++) {
            JSONObject item = payload.optJSONObject(index);
            if (item == null) {
                continue;
            }

            String symbol = item.optString("symbol", "").trim().toUpperCase(Locale.US);
            if (!selectedSet.contains(symbol)) {
                continue;
            }

            double price = item.optDouble("price", 0);
            if (price > 0) {
                result.put(symbol, price);
            }
        }

        return result;
    }

    /**
     * Parses the shape {"updatedAt", "prices": [{"symbol", "price"}]} that persistSnapshot and the
     * plugin both write. On bad JSON it returns whatever entries were read before the error
     * instead of failing the run.
     */
    private Map<String, Double> readSnapshot(String raw) {
        Map<String, Double> snapshot = new HashMap<>();
        if (raw == null || raw.trim().isEmpty()) {
            return snapshot;
        }

        try {
            JSONObject payload = new JSONObject(raw);
            JSONArray prices = payload.optJSONArray("prices");
            if (prices == null) {
                return snapshot;
            }

            for (int index = 0; index < prices.length(); index++) {
                JSONObject item = prices.optJSONObject(index);
                if (item == null) {
                    continue;
                }

                String symbol = item.optString("symbol", "").trim().toUpperCase(Locale.US);
                double price = item.optDouble("price", 0);
                if (!symbol.isEmpty() && price > 0) {
                    snapshot.put(symbol, price);
                }
            }
        } catch (Exception ignored) {
            return snapshot;
        }

        return snapshot;
    }

    /**
     * apply() writes asynchronously, so the new snapshot is committed without blocking the worker
     * thread.
     */
    private void persistSnapshot(SharedPreferences prefs, Map<String, Double> prices) throws Exception {
        JSONArray values = new JSONArray();
        for (Map.Entry<String, Double> entry : prices.entrySet()) {
            JSONObject item = new JSONObject();
            item.put("symbol", entry.getKey());
            item.put("price", entry.getValue());
            values.put(item);
        }

        JSONObject payload = new JSONObject();
        payload.put("updatedAt", System.currentTimeMillis());
        payload.put("prices", values);
        prefs.edit().putString(PriceAlertConstants.SNAPSHOT_KEY, payload.toString()).apply();
    }

    /**
     * Returns one line per selected symbol, in config order, whose move meets the threshold. For
     * example, 20 falling to 19.5 gives "ETH -2.50%". A symbol missing from either map is skipped.
     */
    private List<String> buildAlertLines(
        List<String> selectedSymbols,
        Map<String, Double> previousPrices,
        Map<String, Double> currentPrices,
        double thresholdPercent
    ) {
        List<String> alerts = new ArrayList<>();
        DecimalFormat percentFormat = new DecimalFormat("0.00");

        for (String symbol : selectedSymbols) {
            Double previous = previousPrices.get(symbol);
            Double current = currentPrices.get(symbol);
            if (previous == null || current == null || previous <= 0 || current <= 0) {
                continue;
            }

            // Example: previous 50000 and current 51000 give 2.00. With a threshold of 1.0 that
            // alerts; exactly 1.0 alerts too, and 0.99 does not. The 1e-9 allowance keeps a move of
            // exactly the threshold, such as 20 to 20.2, from landing a hair below it in floating point.
            double deltaPercent = ((current - previous) / previous) * 100d;
            if (Math.abs(deltaPercent) < thresholdPercent - 1e-9) {
                continue;
            }

            // Only rises need an explicit "+"; the formatter already prints the minus sign for
            // drops.
            String sign = deltaPercent >= 0 ? "+" : "";
            alerts.add(symbol + " " + sign + percentFormat.format(deltaPercent) + "%");
        }

        return alerts;
    }

    /**
     * Posting requires the app-level notification switch and, from API 33, the POST_NOTIFICATIONS
     * permission; below API 33 that permission does not exist, so the switch alone decides.
     */
    private boolean notificationsAllowed() {
        if (!NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled()) {
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }

        return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED;
    }

    private void showNotification(Context context, List<String> alerts) {
        // The launch intent is null when the package has no launcher activity, and the
        // notification is then shown without a tap action.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent contentIntent = null;

        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across runs.
            // FLAG_IMMUTABLE is needed because Android 12 and later require every PendingIntent to
            // declare its mutability.
            contentIntent = PendingIntent.getActivity(
                context,
                0,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        }

        // With 7 alerts, the title reads "7 price alerts", the collapsed text shows the first
        // line, the expanded inbox lists five lines, and the summary says "+2 more". get(0) relies
        // on doWork passing a non-empty list.
        String title = alerts.size() == 1 ? "Price alert" : alerts.size() + " price alerts";
        String text = alerts.get(0);
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        for (String line : alerts.subList(0, Math.min(alerts.size(), 5))) {
            style.addLine(line);
        }
        if (alerts.size() > 5) {
            style.setSummaryText("+" + (alerts.size() - 5) + " more");
        }

        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(context, PriceAlertConstants.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_price_alert)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(style)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);

        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }

        // The fixed id makes each new alert notification replace the previous one instead of
        // stacking.
        NotificationManagerCompat.from(context).notify(PriceAlertConstants.NOTIFICATION_ID, builder.build());
    }
}
