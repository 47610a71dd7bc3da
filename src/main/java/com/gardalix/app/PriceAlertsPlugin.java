/*
 * Lets the web layer configure background price alerts and check or request notification
 * permission. syncConfig writes the settings into the JSON config the worker reads, can seed the
 * worker's price snapshot from prices the web layer already holds, and then schedules or cancels
 * the periodic job. The permission methods report "granted", "denied", "prompt" or "unavailable".
 * Below API 33, where no runtime permission exists, they reflect the app's notification switch
 * instead.
 */
package com.gardalix.app;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(
    name = "PriceAlerts",
    permissions = {
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class PriceAlertsPlugin extends Plugin {
    @PluginMethod
    public void syncConfig(PluginCall call) {
        // Absent fields fall back to disabled, a 1.0 threshold, an empty URL and empty arrays, and
        // disabled alone leads to cancelling the job.
        boolean enabled = call.getBoolean("enabled", false);
        double thresholdPercent = call.getDouble("thresholdPercent", 1.0);
        String apiBaseUrl = call.getString("apiBaseUrl", "");
        JSArray selectedSymbols = call.getArray("selectedSymbols", new JSArray());
        JSArray currentPrices = call.getArray("currentPrices", new JSArray());

        try {
            JSONObject config = new JSONObject();
            config.put("enabled", enabled);
            // Applies the same 0.1 floor as the worker, so a requested 0.02 is stored as 0.1.
            config.put("thresholdPercent", Math.max(0.1, thresholdPercent));
            config.put("apiBaseUrl", apiBaseUrl == null ? "" : apiBaseUrl.trim());

            JSONArray symbols = new JSONArray();
            // Symbols are trimmed and upper-cased and blanks are dropped; duplicates are kept here
            // and removed when the worker reads them.
            for (int index = 0; index < selectedSymbols.length(); index++) {
                String symbol = selectedSymbols.optString(index, "").trim().toUpperCase(Locale.US);
                if (!symbol.isEmpty()) {
                    symbols.put(symbol);
                }
            }
            config.put("selectedSymbols", symbols);

            SharedPreferences prefs =
                getContext().getSharedPreferences(PriceAlertConstants.PREF_GROUP, Context.MODE_PRIVATE);
            // A single editor carries both config and snapshot, so the one apply() below commits
            // them together.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PriceAlertConstants.CONFIG_KEY, config.toString());

            // Seeding lets the worker's next run compare against the prices the user was just
            // shown instead of only storing a baseline. If no entry has a symbol and a positive
            // price, the existing snapshot is left unchanged.
            if (currentPrices.length() > 0) {
                JSONArray prices = new JSONArray();
                for (int index = 0; index < currentPrices.length(); index++) {
                    JSONObject item = currentPrices.optJSONObject(index);
                    if (item == null) {
                        continue;
                    }

                    String symbol = item.optString("symbol", "").trim().toUpperCase(Locale.US);
                    double price = item.optDouble("price", 0);
                    if (symbol.isEmpty() || price <= 0) {
                        continue;
                    }

                    JSONObject out = new JSONObject();
                    out.put("symbol", symbol);
                    out.put("price", price);
                    prices.put(out);
                }

                if (prices.length() > 0) {
                    JSONObject snapshot = new JSONObject();
                    snapshot.put("updatedAt", System.currentTimeMillis());
                    snapshot.put("prices", prices);
                    editor.putString(PriceAlertConstants.SNAPSHOT_KEY, snapshot.toString());
                }
            }

            editor.apply();

            // Checks the trimmed URL from config, so a URL of spaces only counts as empty and the
            // job is cancelled.
            boolean shouldSchedule =
                enabled &&
                !config.optString("apiBaseUrl").isEmpty() &&
                symbols.length() > 0;

            if (shouldSchedule) {
                PriceAlertWorker.ensureChannel(getContext());
                PriceAlertScheduler.schedule(getContext());
            } else {
                PriceAlertScheduler.cancel(getContext());
            }

            JSObject result = new JSObject();
            result.put("scheduled", shouldSchedule);
            call.resolve(result);
        } catch (Exception error) {
            // If the exception happens before apply(), no preference changes and the existing
            // schedule stays as it was.
            call.reject("Failed to sync price alert config", error);
        }
    }

    @PluginMethod
    public void getNotificationPermissionStatus(PluginCall call) {
        JSObject result = new JSObject();
        result.put("state", getPermissionStateValue());
        call.resolve(result);
    }

    @PluginMethod
    public void requestNotificationPermission(PluginCall call) {
        // Below API 33 there is no runtime prompt to show, so the app's notification switch is
        // reported directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            JSObject result = new JSObject();
            boolean enabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
            result.put("state", enabled ? "granted" : "denied");
            call.resolve(result);
            return;
        }

        if (getPermissionState("notifications") == PermissionState.GRANTED) {
            JSObject result = new JSObject();
            result.put("state", "granted");
            call.resolve(result);
            return;
        }

        // Capacitor finds the callback by this name, so renaming notificationPermissionCallback
        // means changing this string too.
        requestPermissionForAlias("notifications", call, "notificationPermissionCallback");
    }

    @PermissionCallback
    private void notificationPermissionCallback(PluginCall call) {
        JSObject result = new JSObject();
        result.put("state", getPermissionStateValue());
        call.resolve(result);
    }

    // Maps the permission to "granted", "denied" or "prompt". A permission declined once can still be
    // asked for, so it reports "prompt". Any other state is reported as "unavailable".
    private String getPermissionStateValue() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return NotificationManagerCompat.from(getContext()).areNotificationsEnabled()
                ? "granted"
                : "denied";
        }

        PermissionState state = getPermissionState("notifications");
        if (state == PermissionState.GRANTED) {
            return "granted";
        }
        if (state == PermissionState.DENIED) {
            return "denied";
        }
        if (state == PermissionState.PROMPT || state == PermissionState.PROMPT_WITH_RATIONALE) {
            return "prompt";
        }
        return "unavailable";
    }
}
