/*
 * Renders home-screen app widgets from one JSON payload stored as a string in private
 * SharedPreferences. updateWidgets builds a fresh RemoteViews for each widget id, reloads and
 * parses the payload, and passes it to bindViews, which chooses one binder per WidgetVariant; the
 * finished views then go to AppWidgetManager. Each binder first switches a content/empty view pair
 * on a "ready" state field, and only then fills in text, colours and images. The large and market
 * layouts fill up to five rows through shared row helpers. Icons come from WidgetImageLoader by
 * URL and fall back to base64 data URLs decoded here, while charts are always decoded from data
 * URLs.
 */
package com.gardalix.app;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only helper: the private constructor blocks instances, and every entry goes through
 * updateWidgets.
 */
public final class PortfolioWidgetRenderer {
    /**
     * Gain/loss/neutral text colours; POSITIVE and NEGATIVE are chosen by sign flags or text, and
     * MUTED is used for labels and for change text that has no change value.
     */
    private static final int COLOR_POSITIVE = Color.parseColor("#86EFAC");
    private static final int COLOR_NEGATIVE = Color.parseColor("#FDA4AF");
    private static final int COLOR_MUTED = Color.parseColor("#94A3B8");
    /**
     * SharedPreferences file name and key that loadPayload reads; whatever stores the payload has
     * to use these exact names, or every widget falls back to its empty state.
     */
    private static final String PREF_GROUP = "portfolio_widget_bridge";
    private static final String PREF_KEY = "portfolio_widget_payload";

    /**
     * Layout choices understood by bindViews. LARGE has no branch of its own: it is the
     * fallthrough, so LARGE, and also a null variant, get the large portfolio binding.
     */
    public enum WidgetVariant {
        SMALL,
        METALS_SMALL,
        MEDIUM,
        LARGE,
        MARKET_LARGE
    }

    private PortfolioWidgetRenderer() {
    }

    /**
     * The layoutResId must contain the view ids that the chosen variant's binder touches. An empty
     * appWidgetIds array makes no updates at all.
     */
    public static void updateWidgets(
        Context context,
        AppWidgetManager appWidgetManager,
        int[] appWidgetIds,
        int layoutResId,
        WidgetVariant variant
    ) {
        for (int appWidgetId : appWidgetIds) {
            // A separate RemoteViews per id, so each updateAppWidget call gets its own set of
            // actions.
            RemoteViews views = new RemoteViews(context.getPackageName(), layoutResId);
            // The payload is re-read and re-parsed inside the loop, once per widget id, rather
            // than once per call.
            JSONObject payload = loadPayload(context);
            bindViews(context, views, payload, variant, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Returns null when the key is missing, the string is blank, or parsing throws. The broad
     * catch turns any JSON or preference error into that null, which every binder then shows as
     * its empty state.
     */
    private static JSONObject loadPayload(Context context) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(PREF_GROUP, Context.MODE_PRIVATE);
            String raw = preferences.getString(PREF_KEY, null);
            if (raw == null || raw.trim().isEmpty()) {
                return null;
            }
            return new JSONObject(raw);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void bindViews(Context context, RemoteViews views, JSONObject payload, WidgetVariant variant, int appWidgetId) {
        // hasData looks only at the portfolio "state" field. The metals and market binders ignore
        // it and check their own "metalsState"/"marketState", so one payload can be ready for
        // markets while the portfolio widgets still show empty.
        boolean hasData = payload != null && "ready".equals(payload.optString("state"));
        if (variant == WidgetVariant.SMALL) {
            bindSmallWidget(views, payload, hasData);
            return;
        }
        if (variant == WidgetVariant.METALS_SMALL) {
            bindMetalsSmallWidget(views, payload);
            return;
        }
        if (variant == WidgetVariant.MEDIUM) {
            bindMediumWidget(views, payload, hasData);
            return;
        }
        if (variant == WidgetVariant.MARKET_LARGE) {
            bindMarketLargeWidget(context, views, payload);
            return;
        }
        bindLargeWidget(context, views, payload, hasData, appWidgetId);
    }

    /**
     * Fills the small portfolio layout: total, PnL, asset count, update time, and the first
     * holding as the "top" entry.
     */
    private static void bindSmallWidget(RemoteViews views, JSONObject payload, boolean hasData) {
        views.setViewVisibility(R.id.widget_small_content, hasData ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_small_empty, hasData ? View.GONE : View.VISIBLE);
        // In the not-ready case only the visibility pair is set, so none of the text views below
        // are touched.
        if (!hasData) {
            return;
        }
        views.setTextViewText(R.id.widget_small_total_value, payload.optString("totalValueText", "-"));
        views.setTextViewText(R.id.widget_small_pnl_value, payload.optString("totalPnlText", "-"));
        views.setTextViewText(R.id.widget_small_pnl_percent, payload.optString("totalPnlPercentText", "0%"));
        // assetCount defaults to 0 when absent, so the label reads "0" rather than "-".
        views.setTextViewText(R.id.widget_small_asset_count, String.valueOf(payload.optInt("assetCount", 0)));
        views.setTextViewText(R.id.widget_small_last_updated, payload.optString("lastUpdatedText", "-"));
        // The top holding is index 0 of "holdings". A missing array, an empty array or a
        // non-object entry makes all three top fields read "-".
        JSONObject topHolding = getHolding(payload, 0);
        views.setTextViewText(R.id.widget_small_top_symbol, topHolding != null ? topHolding.optString("symbol", "-") : "-");
        views.setTextViewText(R.id.widget_small_top_value, topHolding != null ? topHolding.optString("valueText", "-") : "-");
        views.setTextViewText(R.id.widget_small_top_meta, topHolding != null ? topHolding.optString("holdingText", "-") : "-");

        // An absent isPnlPositive counts as positive, so a payload without the flag shows gain
        // colours and the positive chip background.
        boolean isPositive = payload.optBoolean("isPnlPositive", true);
        views.setTextColor(R.id.widget_small_pnl_value, isPositive ? COLOR_POSITIVE : COLOR_NEGATIVE);
        views.setTextColor(R.id.widget_small_pnl_percent, isPositive ? COLOR_POSITIVE : COLOR_NEGATIVE);
        // The chip background is changed through the reflective setInt call on
        // setBackgroundResource, since RemoteViews has no direct background setter.
        views.setInt(R.id.widget_small_pnl_chip, "setBackgroundResource", isPositive ? R.drawable.widget_chip_positive : R.drawable.widget_chip_negative);
    }

    /**
     * Same fields and rules as bindSmallWidget, bound to the medium layout's ids.
     */
    private static void bindMediumWidget(RemoteViews views, JSONObject payload, boolean hasData) {
        views.setViewVisibility(R.id.widget_medium_content, hasData ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_medium_empty, hasData ? View.GONE : View.VISIBLE);
        if (!hasData) {
            return;
        }
        views.setTextViewText(R.id.widget_medium_total_value, payload.optString("totalValueText", "-"));
        views.setTextViewText(R.id.widget_medium_pnl_value, payload.optString("totalPnlText", "-"));
        views.setTextViewText(R.id.widget_medium_pnl_percent, payload.optString("totalPnlPercentText", "0%"));
        views.setTextViewText(R.id.widget_medium_asset_count, String.valueOf(payload.optInt("assetCount", 0)));
        views.setTextViewText(R.id.widget_medium_last_updated, payload.optString("lastUpdatedText", "-"));
        JSONObject topHolding = getHolding(payload, 0);
        views.setTextViewText(R.id.widget_medium_top_symbol, topHolding != null ? topHolding.optString("symbol", "-") : "-");
        views.setTextViewText(R.id.widget_medium_top_value, topHolding != null ? topHolding.optString("valueText", "-") : "-");
        views.setTextViewText(R.id.widget_medium_top_meta, topHolding != null ? topHolding.optString("holdingText", "-") : "-");

        boolean isPositive = payload.optBoolean("isPnlPositive", true);
        views.setTextColor(R.id.widget_medium_pnl_value, isPositive ? COLOR_POSITIVE : COLOR_NEGATIVE);
        views.setTextColor(R.id.widget_medium_pnl_percent, isPositive ? COLOR_POSITIVE : COLOR_NEGATIVE);
        views.setInt(R.id.widget_medium_pnl_chip, "setBackgroundResource", isPositive ? R.drawable.widget_chip_positive : R.drawable.widget_chip_negative);
    }

    /**
     * Metals layout: readiness comes only from "metalsState", and the four price strings are shown
     * as given, with no colouring by sign.
     */
    private static void bindMetalsSmallWidget(RemoteViews views, JSONObject payload) {
        boolean hasMetalsData = payload != null && "ready".equals(payload.optString("metalsState"));
        views.setViewVisibility(R.id.widget_metals_small_content, hasMetalsData ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_metals_small_empty, hasMetalsData ? View.GONE : View.VISIBLE);
        if (!hasMetalsData) {
            return;
        }
        views.setTextViewText(R.id.widget_metals_gold_gram_value, payload.optString("goldPriceGramText", "-"));
        views.setTextViewText(R.id.widget_metals_gold_ounce_value, payload.optString("goldPriceOunceText", "-"));
        views.setTextViewText(R.id.widget_metals_silver_gram_value, payload.optString("silverPriceGramText", "-"));
        views.setTextViewText(R.id.widget_metals_silver_ounce_value, payload.optString("silverPriceOunceText", "-"));
        views.setTextViewText(R.id.widget_metals_last_updated, payload.optString("lastUpdatedText", "-"));
        views.setTextColor(R.id.widget_metals_label, COLOR_MUTED);
    }

    /**
     * Market layout: summary counts and texts, an optional pulse chart, and up to five coin rows
     * taken from "marketCoins".
     */
    private static void bindMarketLargeWidget(Context context, RemoteViews views, JSONObject payload) {
        boolean hasMarketData = payload != null && "ready".equals(payload.optString("marketState"));
        views.setViewVisibility(R.id.widget_market_content, hasMarketData ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_market_empty, hasMarketData ? View.GONE : View.VISIBLE);
        if (!hasMarketData) {
            return;
        }
        // Asks for every market coin icon URL, not just the five shown. The rows below call
        // loadBitmap on their own and fall back when it returns null.
        WidgetImageLoader.prefetchImages(context, collectMarketIconUrls(payload));

        views.setTextViewText(R.id.widget_market_advancers, String.valueOf(payload.optInt("marketAdvancersCount", 0)));
        views.setTextViewText(R.id.widget_market_decliners, String.valueOf(payload.optInt("marketDeclinersCount", 0)));
        views.setTextViewText(R.id.widget_market_volume, payload.optString("marketVolumeText", "-"));
        views.setTextViewText(R.id.widget_market_btc_dominance, payload.optString("btcDominanceText", "0%"));
        views.setTextViewText(R.id.widget_market_leader_label, payload.optString("marketLeaderText", "Market lead"));
        views.setTextViewText(R.id.widget_market_leader_change, payload.optString("marketLeaderChangeText", "0%"));
        views.setTextViewText(R.id.widget_market_loser_label, payload.optString("marketLoserText", "Market lag"));
        views.setTextViewText(R.id.widget_market_loser_change, payload.optString("marketLoserChangeText", "0%"));
        views.setTextViewText(R.id.widget_market_last_updated, payload.optString("lastUpdatedText", "-"));
        // The loser change is always drawn in the negative colour, whatever its text says; the
        // leader change keeps the layout's colour.
        views.setTextColor(R.id.widget_market_loser_change, COLOR_NEGATIVE);
        // INVISIBLE rather than GONE keeps the chart's space in the layout when the data URL is
        // missing or can't be decoded.
        bindBitmapOrHide(views, R.id.widget_market_pulse_chart, payload.optString("marketPulseDataUrl", null), View.INVISIBLE);

        // Coins 0–4 map to the five fixed rows. Later coins are never shown, and missing ones
        // collapse their row to GONE.
        bindMarketCoinRow(context, views, payload, 0, R.id.widget_market_coin_1, R.id.widget_market_coin_1_icon, R.id.widget_market_coin_1_icon_fallback, R.id.widget_market_coin_1_symbol, R.id.widget_market_coin_1_rank, R.id.widget_market_coin_1_price, R.id.widget_market_coin_1_change, R.id.widget_market_coin_1_chart);
        bindMarketCoinRow(context, views, payload, 1, R.id.widget_market_coin_2, R.id.widget_market_coin_2_icon, R.id.widget_market_coin_2_icon_fallback, R.id.widget_market_coin_2_symbol, R.id.widget_market_coin_2_rank, R.id.widget_market_coin_2_price, R.id.widget_market_coin_2_change, R.id.widget_market_coin_2_chart);
        bindMarketCoinRow(context, views, payload, 2, R.id.widget_market_coin_3, R.id.widget_market_coin_3_icon, R.id.widget_market_coin_3_icon_fallback, R.id.widget_market_coin_3_symbol, R.id.widget_market_coin_3_rank, R.id.widget_market_coin_3_price, R.id.widget_market_coin_3_change, R.id.widget_market_coin_3_chart);
        bindMarketCoinRow(context, views, payload, 3, R.id.widget_market_coin_4, R.id.widget_market_coin_4_icon, R.id.widget_market_coin_4_icon_fallback, R.id.widget_market_coin_4_symbol, R.id.widget_market_coin_4_rank, R.id.widget_market_coin_4_price, R.id.widget_market_coin_4_change, R.id.widget_market_coin_4_chart);
        bindMarketCoinRow(context, views, payload, 4, R.id.widget_market_coin_5, R.id.widget_market_coin_5_icon, R.id.widget_market_coin_5_icon_fallback, R.id.widget_market_coin_5_symbol, R.id.widget_market_coin_5_rank, R.id.widget_market_coin_5_price, R.id.widget_market_coin_5_change, R.id.widget_market_coin_5_chart);
    }

    /**
     * Large portfolio layout: summary fields, the top and strongest holding texts, the pulse
     * chart, and five holding rows.
     */
    private static void bindLargeWidget(Context context, RemoteViews views, JSONObject payload, boolean hasData, int appWidgetId) {
        views.setViewVisibility(R.id.widget_large_content, hasData ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_large_empty, hasData ? View.GONE : View.VISIBLE);
        if (!hasData) {
            return;
        }
        // Only the first five holdings' icons are requested, matching the five rows bound below.
        WidgetImageLoader.prefetchImages(context, collectHoldingIconUrls(payload));

        views.setTextViewText(R.id.widget_large_total_value, payload.optString("totalValueText", "-"));
        views.setTextViewText(R.id.widget_large_pnl_value, payload.optString("totalPnlText", "-"));
        views.setTextViewText(R.id.widget_large_pnl_percent, payload.optString("totalPnlPercentText", "0%"));
        views.setTextViewText(R.id.widget_large_asset_count, String.valueOf(payload.optInt("assetCount", 0)));
        views.setTextViewText(R.id.widget_large_total_invested, payload.optString("totalInvestedText", "-"));
        views.setTextViewText(R.id.widget_large_top_holding_label, payload.optString("topHoldingLabel", "-"));
        views.setTextViewText(R.id.widget_large_top_holding_value, payload.optString("topHoldingValueText", "-"));
        views.setTextViewText(R.id.widget_large_top_holding_meta, payload.optString("topHoldingMetaText", "-"));
        views.setTextViewText(R.id.widget_large_portfolio_pulse_label, payload.optString("strongestHoldingLabel", "Portfolio pulse"));
        views.setTextViewText(R.id.widget_large_portfolio_pulse_change, payload.optString("strongestHoldingChangeText", "0%"));
        views.setTextViewText(R.id.widget_large_last_updated, payload.optString("lastUpdatedText", "-"));
        bindBitmapOrHide(views, R.id.widget_large_portfolio_pulse_chart, payload.optString("portfolioPulseDataUrl", null), View.INVISIBLE);

        boolean isPositive = payload.optBoolean("isPnlPositive", true);
        views.setTextColor(R.id.widget_large_pnl_value, isPositive ? COLOR_POSITIVE : COLOR_NEGATIVE);
        views.setTextColor(R.id.widget_large_pnl_percent, isPositive ? COLOR_POSITIVE : COLOR_NEGATIVE);
        // The sign comes from the text itself: "-3.2%" gets the negative colour, while "1.1%",
        // "+1.1%" or a missing value (read as "") get the positive one.
        views.setTextColor(R.id.widget_large_portfolio_pulse_change, payload.optString("strongestHoldingChangeText", "").startsWith("-") ? COLOR_NEGATIVE : COLOR_POSITIVE);
        views.setInt(R.id.widget_large_pnl_chip, "setBackgroundResource", isPositive ? R.drawable.widget_chip_positive : R.drawable.widget_chip_negative);

        // Rows 0–4 bind holdings 0–4. Each row hides itself when its holding is absent, so three
        // holdings show three rows.
        bindHoldingRow(context, views, payload, 0, R.id.widget_holding_row_1, R.id.widget_holding_1_icon, R.id.widget_holding_1_icon_fallback, R.id.widget_holding_1_name, R.id.widget_holding_1_meta, R.id.widget_holding_1_value, R.id.widget_holding_1_change, R.id.widget_holding_1_chart);
        bindHoldingRow(context, views, payload, 1, R.id.widget_holding_row_2, R.id.widget_holding_2_icon, R.id.widget_holding_2_icon_fallback, R.id.widget_holding_2_name, R.id.widget_holding_2_meta, R.id.widget_holding_2_value, R.id.widget_holding_2_change, R.id.widget_holding_2_chart);
        bindHoldingRow(context, views, payload, 2, R.id.widget_holding_row_3, R.id.widget_holding_3_icon, R.id.widget_holding_3_icon_fallback, R.id.widget_holding_3_name, R.id.widget_holding_3_meta, R.id.widget_holding_3_value, R.id.widget_holding_3_change, R.id.widget_holding_3_chart);
        bindHoldingRow(context, views, payload, 3, R.id.widget_holding_row_4, R.id.widget_holding_4_icon, R.id.widget_holding_4_icon_fallback, R.id.widget_holding_4_name, R.id.widget_holding_4_meta, R.id.widget_holding_4_value, R.id.widget_holding_4_change, R.id.widget_holding_4_chart);
        bindHoldingRow(context, views, payload, 4, R.id.widget_holding_row_5, R.id.widget_holding_5_icon, R.id.widget_holding_5_icon_fallback, R.id.widget_holding_5_name, R.id.widget_holding_5_meta, R.id.widget_holding_5_value, R.id.widget_holding_5_change, R.id.widget_holding_5_chart);
        // The "no holdings" message depends only on index 0; any present first holding hides it,
        // even if other entries are not objects.
        views.setViewVisibility(R.id.widget_large_holdings_empty, getHolding(payload, 0) == null ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns null when the payload is null, "holdings" is absent or not an array, the index is
     * out of range, or the element is not an object.
     */
    private static JSONObject getHolding(JSONObject payload, int index) {
        if (payload == null) {
            return null;
        }
        JSONArray holdings = payload.optJSONArray("holdings");
        return holdings != null ? holdings.optJSONObject(index) : null;
    }

    /**
     * Same lookup as getHolding, over the "marketCoins" array.
     */
    private static JSONObject getMarketCoin(JSONObject payload, int index) {
        if (payload == null) {
            return null;
        }
        JSONArray marketCoins = payload.optJSONArray("marketCoins");
        return marketCoins != null ? marketCoins.optJSONObject(index) : null;
    }

    /**
     * Binds one holding row given its view ids. A missing holding collapses the row, and both
     * image slots are reset in every case.
     */
    private static void bindHoldingRow(
        Context context,
        RemoteViews views,
        JSONObject payload,
        int index,
        int containerId,
        int iconViewId,
        int iconFallbackId,
        int titleId,
        int metaId,
        int valueId,
        int changeId,
        int chartViewId
    ) {
        JSONObject holding = getHolding(payload, index);
        boolean isVisible = holding != null;
        views.setViewVisibility(containerId, isVisible ? View.VISIBLE : View.GONE);
        if (!isVisible) {
            // Even a hidden row has its icon and chart reset to transparent, so it can't hold a
            // bitmap.
            clearImageView(views, iconViewId);
            clearImageView(views, chartViewId);
            return;
        }

        clearImageView(views, iconViewId);
        clearImageView(views, chartViewId);
        // The title falls back from "name" to "symbol" to "-".
        views.setTextViewText(titleId, holding.optString("name", holding.optString("symbol", "-")));
        // Combines quantity and price into one meta line; see buildHoldingMetaText for how "-"
        // placeholders are dropped.
        views.setTextViewText(metaId, buildHoldingMetaText(holding.optString("holdingText", "-"), holding.optString("priceText", "-")));
        views.setTextViewText(valueId, holding.optString("valueText", "-"));
        views.setTextViewText(changeId, holding.optString("changeText", "-"));

        // hasChange defaults to false, so the change text stays hidden and muted unless the
        // payload sets it. Only then does isPositive (default true) pick gain or loss colour.
        boolean hasChange = holding.optBoolean("hasChange", false);
        views.setViewVisibility(changeId, hasChange ? View.VISIBLE : View.GONE);
        views.setTextColor(changeId, hasChange ? (holding.optBoolean("isPositive", true) ? COLOR_POSITIVE : COLOR_NEGATIVE) : COLOR_MUTED);

        // Icon lookup order: loadBitmap by URL (called with 56), and if that gives null, a
        // prefetch request for the same URL plus the inline iconDataUrl. A null URL still goes
        // through both loader calls.
        String iconUrl = holding.optString("iconUrl", null);
        Bitmap iconBitmap = WidgetImageLoader.loadBitmap(context, iconUrl, 56);
        if (iconBitmap == null) {
            WidgetImageLoader.prefetchImage(context, iconUrl);
            iconBitmap = decodeDataUrl(holding.optString("iconDataUrl", null));
        }
        if (iconBitmap != null) {
            views.setImageViewBitmap(iconViewId, iconBitmap);
            views.setViewVisibility(iconViewId, View.VISIBLE);
            views.setViewVisibility(iconFallbackId, View.GONE);
        } else {
            clearImageView(views, iconViewId);
            views.setViewVisibility(iconViewId, View.INVISIBLE);
            views.setViewVisibility(iconFallbackId, View.VISIBLE);
            views.setTextViewText(iconFallbackId, holding.optString("iconFallback", "CT"));
        }

        bindBitmapOrHide(views, chartViewId, holding.optString("chartDataUrl", null), View.INVISIBLE);
    }
    /**
     * Binds one market coin row with the same visibility, reset and icon fallback rules as
     * bindHoldingRow. The difference is that the change text is always shown and coloured by
     * isPositive alone.
     */
    private static void bindMarketCoinRow(
        Context context,
        RemoteViews views,
        JSONObject payload,
        int index,
        int containerId,
        int iconViewId,
        int iconFallbackId,
        int symbolViewId,
        int rankViewId,
        int priceViewId,
        int changeViewId,
        int chartViewId
    ) {
        JSONObject market = getMarketCoin(payload, index);
        boolean isVisible = market != null;
        views.setViewVisibility(containerId, isVisible ? View.VISIBLE : View.GONE);
        if (!isVisible) {
            clearImageView(views, iconViewId);
            clearImageView(views, chartViewId);
            return;
        }

        clearImageView(views, iconViewId);
        clearImageView(views, chartViewId);
        views.setTextViewText(symbolViewId, market.optString("symbol", "-"));
        // The rank defaults to "#-" and the change to "0%", so an incomplete coin entry still
        // fills every text slot.
        views.setTextViewText(rankViewId, market.optString("rankText", "#-"));
        views.setTextViewText(priceViewId, market.optString("priceText", "-"));
        views.setTextViewText(changeViewId, market.optString("changeText", "0%"));
        // An absent isPositive counts as a gain, giving the positive colour.
        views.setTextColor(changeViewId, market.optBoolean("isPositive", true) ? COLOR_POSITIVE : COLOR_NEGATIVE);

        // Same icon path as the holding rows: URL load, then a prefetch request and the inline
        // data URL, then the text fallback.
        String iconUrl = market.optString("iconUrl", null);
        Bitmap iconBitmap = WidgetImageLoader.loadBitmap(context, iconUrl, 56);
        if (iconBitmap == null) {
            WidgetImageLoader.prefetchImage(context, iconUrl);
            iconBitmap = decodeDataUrl(market.optString("iconDataUrl", null));
        }
        if (iconBitmap != null) {
            views.setImageViewBitmap(iconViewId, iconBitmap);
            views.setViewVisibility(iconViewId, View.VISIBLE);
            views.setViewVisibility(iconFallbackId, View.GONE);
        } else {
            clearImageView(views, iconViewId);
            views.setViewVisibility(iconViewId, View.INVISIBLE);
            views.setViewVisibility(iconFallbackId, View.VISIBLE);
            views.setTextViewText(iconFallbackId, market.optString("iconFallback", "CT"));
        }

        bindBitmapOrHide(views, chartViewId, market.optString("chartDataUrl", null), View.INVISIBLE);
    }

    /**
     * Gathers icon URLs from every market coin, with no cap at five. Non-object entries and null
     * or empty URLs are skipped, duplicates are kept, and a null payload or missing array gives an
     * empty list.
     */
    private static List<String> collectMarketIconUrls(JSONObject payload) {
        List<String> urls = new ArrayList<>();
        JSONArray marketCoins = payload != null ? payload.optJSONArray("marketCoins") : null;
        if (marketCoins == null) {
            return urls;
        }
        for (int index = 0; index < marketCoins.length(); index++) {
            JSONObject market = marketCoins.optJSONObject(index);
            if (market == null) {
                continue;
            }
            String iconUrl = market.optString("iconUrl", null);
            if (iconUrl != null && !iconUrl.isEmpty()) {
                urls.add(iconUrl);
            }
        }
        return urls;
    }

    /**
     * Like collectMarketIconUrls, but limited to the holdings shown in the five large-widget rows.
     */
    private static List<String> collectHoldingIconUrls(JSONObject payload) {
        List<String> urls = new ArrayList<>();
        JSONArray holdings = payload != null ? payload.optJSONArray("holdings") : null;
        if (holdings == null) {
            return urls;
        }
        // Math.min bounds the scan: eight holdings scan indices 0–4, three holdings scan 0–2, and
        // an empty array scans nothing.
        for (int index = 0; index < Math.min(holdings.length(), 5); index++) {
            JSONObject holding = holdings.optJSONObject(index);
            if (holding == null) {
                continue;
            }
            String iconUrl = holding.optString("iconUrl", null);
            if (iconUrl != null && !iconUrl.isEmpty()) {
                urls.add(iconUrl);
            }
        }
        return urls;
    }
    /**
     * Joins quantity and price with a bullet, treating null, "" and the "-" placeholder as absent.
     * ("2 units", "12.50") gives "2 units • 12.50", ("2 units", "-") gives "2 units", and two
     * placeholders give "-".
     */
    private static String buildHoldingMetaText(String holdingText, String priceText) {
        boolean hasHolding = holdingText != null && !holdingText.isEmpty() && !"-".equals(holdingText);
        boolean hasPrice = priceText != null && !priceText.isEmpty() && !"-".equals(priceText);
        if (hasHolding && hasPrice) {
            return holdingText + " \u2022 " + priceText;
        }
        if (hasHolding) {
            return holdingText;
        }
        if (hasPrice) {
            return priceText;
        }
        return "-";
    }

    /**
     * Decodes a data URL into the view and shows it. On null, empty or undecodable input it clears
     * the image and applies hiddenVisibility, which every caller here passes as INVISIBLE.
     */
    private static void bindBitmapOrHide(RemoteViews views, int viewId, String dataUrl, int hiddenVisibility) {
        Bitmap bitmap = decodeDataUrl(dataUrl);
        if (bitmap != null) {
            views.setImageViewBitmap(viewId, bitmap);
            views.setViewVisibility(viewId, View.VISIBLE);
            return;
        }
        clearImageView(views, viewId);
        views.setViewVisibility(viewId, hiddenVisibility);
    }

    /**
     * Resets an ImageView to the platform's transparent colour resource, so no earlier bitmap
     * stays visible in that slot.
     */
    private static void clearImageView(RemoteViews views, int viewId) {
        views.setImageViewResource(viewId, android.R.color.transparent);
    }

    /**
     * Returns null for null or empty input, for base64 that fails to decode (the catch), and when
     * BitmapFactory can't read the bytes as an image.
     */
    private static Bitmap decodeDataUrl(String dataUrl) {
        if (dataUrl == null || dataUrl.isEmpty()) {
            return null;
        }
        try {
            // Drop a "data:...;base64," prefix when present
            int commaIndex = dataUrl.indexOf(',');
            // Only the first comma splits the string: "data:image/png;base64,XYZ" yields "XYZ",
            // and a string without any comma is decoded whole as base64.
            String base64 = commaIndex >= 0 ? dataUrl.substring(commaIndex + 1) : dataUrl;
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception ignored) {
            return null;
        }
    }
}
