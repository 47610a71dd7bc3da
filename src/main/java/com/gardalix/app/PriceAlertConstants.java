/*
 * Shared names that connect the plugin, scheduler and worker: one preferences file with config and
 * snapshot keys, a notification channel and id, and the unique work name.
 */
package com.gardalix.app;

public final class PriceAlertConstants {
    public static final String PREF_GROUP = "portfolio_widget_bridge";
    public static final String CONFIG_KEY = "price_alert_config";
    public static final String SNAPSHOT_KEY = "price_alert_snapshot";
    public static final String CHANNEL_ID = "price_alerts";
    public static final int NOTIFICATION_ID = 28041;
    public static final String UNIQUE_WORK_NAME = "com.gardalix.app.price_alerts";

    private PriceAlertConstants() {
    }
}
