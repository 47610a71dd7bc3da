/*
 * Renders each home-screen widget provider through Robolectric's shadow AppWidgetManager and
 * checks the inflated views. Every widget reads one JSON payload string from shared preferences,
 * which store() writes in place of the web layer. create() then adds a new widget, so the provider
 * builds its views from whatever payload is stored at that moment. Assertions read back texts,
 * visibility, text colours and chip backgrounds. One test also serves an icon over a local server
 * and waits for the large widget to refresh with it. The list service test reaches the row factory
 * through its binder interface.
 */
package com.gardalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.widget.IRemoteViewsFactory;
import com.gardalix.stubs.PriceFeedServer;

import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Native graphics mode lets the base64 image bytes decode into real bitmaps, which the icon and
 * chart assertions depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    /**
     * Base64 image data, used both as a served icon file and inside data URLs for charts.
     */
    private static final String PNG =
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    /**
     * Expected text colours: POSITIVE for gains, NEGATIVE for losses, MUTED for a holding with no
     * change flag.
     */
    private static final int POSITIVE = Color.parseColor("#86EFAC");
    private static final int NEGATIVE = Color.parseColor("#FDA4AF");
    private static final int MUTED = Color.parseColor("#94A3B8");

    @Rule
    public final TemporaryFolder iconFolder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * createWidget runs the provider for a new id, and getViewFor returns the views it applied.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @Test
    public void smallWidgetShowsThePayloadOrItsEmptyView() throws Exception {
        // Nothing is stored yet, so the small widget shows its empty view.
        View empty = create(SmallPortfolioWidgetProvider.class, R.layout.widget_portfolio_small);
        assertEquals(View.GONE, empty.findViewById(R.id.widget_small_content).getVisibility());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.widget_small_empty).getVisibility());

        store(portfolio());
        View view = create(SmallPortfolioWidgetProvider.class, R.layout.widget_portfolio_small);
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_small_content).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.widget_small_empty).getVisibility());
        // Top-level texts such as the total value are shown exactly as stored.
        assertEquals("$12,345", text(view, R.id.widget_small_total_value));
        assertEquals("+$1,200", text(view, R.id.widget_small_pnl_value));
        assertEquals("+10.8%", text(view, R.id.widget_small_pnl_percent));
        // assetCount is stored as the number 2 and shown as its text.
        assertEquals("2", text(view, R.id.widget_small_asset_count));
        assertEquals("Updated 10:42", text(view, R.id.widget_small_last_updated));
        assertEquals("BTC", text(view, R.id.widget_small_top_symbol));
        assertEquals("$9,000", text(view, R.id.widget_small_top_value));
        // The top meta is the first holding's holdingText, not topHoldingMetaText from the
        // payload.
        assertEquals("0.15 BTC", text(view, R.id.widget_small_top_meta));
        assertEquals(POSITIVE, color(view, R.id.widget_small_pnl_value));
        // The payload has no isPnlPositive key, yet the value and chip take the positive styling.
        assertEquals(R.drawable.widget_chip_positive, background(view, R.id.widget_small_pnl_chip));
    }

    @Test
    public void mediumWidgetShowsThePayloadOrItsEmptyView() throws Exception {
        // A loading state still counts as empty for the medium widget.
        store(new JSONObject().put("state", "loading"));
        View empty = create(MediumPortfolioWidgetProvider.class, R.layout.widget_portfolio_medium);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.widget_medium_empty).getVisibility());

        store(portfolio());
        View view = create(MediumPortfolioWidgetProvider.class, R.layout.widget_portfolio_medium);
        assertEquals(View.GONE, view.findViewById(R.id.widget_medium_empty).getVisibility());
        assertEquals("$12,345", text(view, R.id.widget_medium_total_value));
        assertEquals("+10.8%", text(view, R.id.widget_medium_pnl_percent));
        assertEquals("BTC", text(view, R.id.widget_medium_top_symbol));
        assertEquals("0.15 BTC", text(view, R.id.widget_medium_top_meta));
        assertEquals(R.drawable.widget_chip_positive, background(view, R.id.widget_medium_pnl_chip));
    }

    @Test
    public void metalsWidgetShowsPricesOnlyWhenItsStateIsReady() throws Exception {
        store(portfolio());
        // The portfolio is ready but carries no metalsState, so the metals widget stays on its
        // empty view.
        View empty = create(MetalsSmallWidgetProvider.class, R.layout.widget_metals_small);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.widget_metals_small_empty).getVisibility());

        // The four metal texts are shown as given once metalsState is ready.
        store(portfolio().put("metalsState", "ready").put("goldPriceGramText", "$75.10").put("goldPriceOunceText", "$2,336")
            .put("silverPriceGramText", "$0.95").put("silverPriceOunceText", "$29.50"));
        View view = create(MetalsSmallWidgetProvider.class, R.layout.widget_metals_small);
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_metals_small_content).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.widget_metals_small_empty).getVisibility());
        assertEquals("$75.10", text(view, R.id.widget_metals_gold_gram_value));
        assertEquals("$2,336", text(view, R.id.widget_metals_gold_ounce_value));
        assertEquals("$0.95", text(view, R.id.widget_metals_silver_gram_value));
        assertEquals("$29.50", text(view, R.id.widget_metals_silver_ounce_value));
        // The metals widget shows the shared lastUpdatedText too.
        assertEquals("Updated 10:42", text(view, R.id.widget_metals_last_updated));
    }

    @Test
    public void largeWidgetShowsHoldingRowsAndRefreshesWithDownloadedIcons() throws Exception {
        int widgetId;
        // Puts the decoded image where the server will serve it as /btc.png.
        Files.write(iconFolder.getRoot().toPath().resolve("btc.png"), Base64.decode(PNG, Base64.DEFAULT));
        try (PriceFeedServer server = new PriceFeedServer(iconFolder.getRoot().toPath(), 0)) {
            JSONObject payload = portfolio();
            payload.getJSONArray("holdings").getJSONObject(0).put("iconUrl", server.baseUrl() + "/btc.png");
            store(payload);
            // The id is kept so the same widget can be looked up again after the icon loads.
            widgetId = widgets.createWidget(LargePortfolioWidgetProvider.class, R.layout.widget_portfolio_large);
            View view = widgets.getViewFor(widgetId);

            assertEquals("$12,345", text(view, R.id.widget_large_total_value));
            assertEquals("$11,145", text(view, R.id.widget_large_total_invested));
            assertEquals("Top holding", text(view, R.id.widget_large_top_holding_label));
            // The pulse label is strongestHoldingLabel.
            assertEquals("ETH", text(view, R.id.widget_large_portfolio_pulse_label));
            // Two holdings fill rows 1 and 2, so row 3 stays hidden.
            assertEquals(View.VISIBLE, view.findViewById(R.id.widget_holding_row_2).getVisibility());
            assertEquals(View.GONE, view.findViewById(R.id.widget_holding_row_3).getVisibility());
            assertEquals(View.GONE, view.findViewById(R.id.widget_large_holdings_empty).getVisibility());
            assertEquals("Bitcoin", text(view, R.id.widget_holding_1_name));
            // ETH has no name, so its symbol is shown as the name.
            assertEquals("ETH", text(view, R.id.widget_holding_2_name));
            assertEquals("$3,345", text(view, R.id.widget_holding_2_value));
            // Until the icon is cached the row shows its fallback text.
            assertEquals(View.INVISIBLE, view.findViewById(R.id.widget_holding_1_icon).getVisibility());
            assertEquals("BT", text(view, R.id.widget_holding_1_icon_fallback));

            // The loader downloads the icon in the background, then refreshes the large widgets.
            for (int attempt = 0; attempt < 500 && icon(widgetId).getVisibility() != View.VISIBLE; attempt++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            }
        }
        // Read after the server is closed: the refreshed views keep the downloaded icon.
        View view = widgets.getViewFor(widgetId);
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_holding_1_icon).getVisibility());
        assertNotNull(((ImageView) view.findViewById(R.id.widget_holding_1_icon)).getDrawable());
        assertEquals(View.GONE, view.findViewById(R.id.widget_holding_1_icon_fallback).getVisibility());
        // ETH has no iconUrl, so its fallback text remains.
        assertEquals("ET", text(view, R.id.widget_holding_2_icon_fallback));
    }

    @Test
    public void marketWidgetShowsItsStatsAndCoinRows() throws Exception {
        // The advancer and decliner counts are numbers; the second coin's isPositive is false,
        // while the first coin has no flag.
        store(new JSONObject().put("marketState", "ready").put("marketAdvancersCount", 31).put("marketDeclinersCount", 19)
            .put("marketVolumeText", "$98B").put("btcDominanceText", "54.2%").put("marketLeaderText", "SOL")
            .put("marketLeaderChangeText", "+8.1%").put("marketLoserText", "DOGE").put("marketLoserChangeText", "-4.0%")
            .put("lastUpdatedText", "Updated 10:42").put("marketCoins", new JSONArray()
                .put(new JSONObject().put("symbol", "BTC").put("rankText", "#1").put("priceText", "$60,000").put("changeText", "+1.2%")
                    .put("iconFallback", "B"))
                .put(new JSONObject().put("symbol", "ETH").put("rankText", "#2").put("priceText", "$3,000").put("changeText", "-0.5%")
                    .put("isPositive", false))));
        View view = create(MarketLargeWidgetProvider.class, R.layout.widget_market_large);

        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_market_content).getVisibility());
        assertEquals("31", text(view, R.id.widget_market_advancers));
        assertEquals("19", text(view, R.id.widget_market_decliners));
        assertEquals("$98B", text(view, R.id.widget_market_volume));
        assertEquals("54.2%", text(view, R.id.widget_market_btc_dominance));
        assertEquals("SOL", text(view, R.id.widget_market_leader_label));
        // The loser change takes the negative colour.
        assertEquals("-4.0%", text(view, R.id.widget_market_loser_change));
        assertEquals(NEGATIVE, color(view, R.id.widget_market_loser_change));
        assertEquals("BTC", text(view, R.id.widget_market_coin_1_symbol));
        assertEquals("#2", text(view, R.id.widget_market_coin_2_rank));
        assertEquals("$3,000", text(view, R.id.widget_market_coin_2_price));
        // isPositive false gives the second coin's change the negative colour.
        assertEquals(NEGATIVE, color(view, R.id.widget_market_coin_2_change));
        assertEquals("B", text(view, R.id.widget_market_coin_1_icon_fallback));
        // Only two coins are given, so the third row is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.widget_market_coin_3).getVisibility());
        // The payload has no pulse chart data, so the chart is kept invisible rather than removed.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.widget_market_pulse_chart).getVisibility());
    }

    @Test
    public void listServiceGivesTheHostOneRowPerHolding() throws Exception {
        store(portfolio());
        Intent intent = new Intent(app, PortfolioWidgetListService.class);
        PortfolioWidgetListService service = Robolectric.buildService(PortfolioWidgetListService.class, intent).create().get();
        // The service's binder is used the way the host uses it, through the factory interface.
        IRemoteViewsFactory factory = IRemoteViewsFactory.Stub.asInterface(service.onBind(intent));
        // onDataSetChanged makes the factory load the stored payload before any row is asked for.
        factory.onDataSetChanged();

        assertEquals(2, factory.getCount());
        // apply inflates the remote row into a plain FrameLayout parent so its views can be read.
        View row = factory.getViewAt(0).apply(app, new FrameLayout(app));
        assertEquals("Bitcoin", text(row, R.id.widget_holding_name));
        // The list row's meta joins holdingText and priceText with a bullet.
        assertEquals("0.15 BTC \u2022 $60,000", text(row, R.id.widget_holding_meta));
        assertEquals("$9,000", text(row, R.id.widget_holding_value));
        assertEquals(View.VISIBLE, row.findViewById(R.id.widget_holding_change).getVisibility());
        assertEquals("BT", text(row, R.id.widget_holding_icon_fallback));
        row = factory.getViewAt(1).apply(app, new FrameLayout(app));
        assertEquals("ETH", text(row, R.id.widget_holding_name));
        // ETH has no hasChange flag, so its change text is gone.
        assertEquals(View.GONE, row.findViewById(R.id.widget_holding_change).getVisibility());
        // Asking past the last row gives null.
        assertNull(factory.getViewAt(2));

        // A payload that does not parse leaves the host no rows.
        store("{not json");
        factory.onDataSetChanged();
        // After an unparseable payload the count falls to zero instead of keeping the old rows.
        assertEquals(0, factory.getCount());
    }

    @Test
    public void holdingRowsFollowTheirChangeFlagMetaTextAndChart() throws Exception {
        JSONObject payload = portfolio();
        // Adds SOL with holdingText "-" and its own chartDataUrl, and ADA with nothing but a
        // symbol.
        payload.getJSONArray("holdings")
            .put(new JSONObject().put("symbol", "SOL").put("priceText", "$150").put("holdingText", "-")
                .put("changeText", "-2%").put("hasChange", true).put("isPositive", false)
                .put("chartDataUrl", "data:image/png;base64,bm90IGFuIGltYWdl"))
            .put(new JSONObject().put("symbol", "ADA"));
        store(payload);
        View view = create(LargePortfolioWidgetProvider.class, R.layout.widget_portfolio_large);

        assertEquals("0.15 BTC \u2022 $60,000", text(view, R.id.widget_holding_1_meta));
        // With holdingText "-" the meta shows only priceText; ADA, with neither text, shows "-".
        assertEquals("$150", text(view, R.id.widget_holding_3_meta));
        assertEquals("-", text(view, R.id.widget_holding_4_meta));
        // BTC has hasChange but no isPositive, and its change still shows in the positive colour.
        assertEquals(POSITIVE, color(view, R.id.widget_holding_1_change));
        // Without hasChange the change text is hidden and coloured MUTED.
        assertEquals(View.GONE, view.findViewById(R.id.widget_holding_2_change).getVisibility());
        assertEquals(MUTED, color(view, R.id.widget_holding_2_change));
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_holding_3_change).getVisibility());
        assertEquals(NEGATIVE, color(view, R.id.widget_holding_3_change));
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_holding_1_chart).getVisibility());
        // Holding 3's chart stays invisible, while holding 1's data URL renders as a visible
        // chart.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.widget_holding_3_chart).getVisibility());
    }

    @Test
    public void lossesShowInTheNegativeColourAndChip() throws Exception {
        // With isPnlPositive false and negative texts, the pnl texts, the pulse change and the
        // chip all switch to the negative styling.
        store(portfolio().put("isPnlPositive", false).put("totalPnlText", "-$300").put("strongestHoldingChangeText", "-3%"));
        View view = create(LargePortfolioWidgetProvider.class, R.layout.widget_portfolio_large);

        assertEquals(NEGATIVE, color(view, R.id.widget_large_pnl_value));
        assertEquals(NEGATIVE, color(view, R.id.widget_large_pnl_percent));
        assertEquals(NEGATIVE, color(view, R.id.widget_large_portfolio_pulse_change));
        assertEquals(R.drawable.widget_chip_negative, background(view, R.id.widget_large_pnl_chip));
    }

    /**
     * BTC is the full holding, with name, price, change flag, icon fallback and chart. ETH lacks
     * name, priceText, hasChange and chart, which the tests use to check the fallbacks.
     */
    private static JSONObject portfolio() throws Exception {
        return new JSONObject().put("state", "ready").put("totalValueText", "$12,345").put("totalPnlText", "+$1,200")
            .put("totalPnlPercentText", "+10.8%").put("assetCount", 2).put("lastUpdatedText", "Updated 10:42")
            .put("totalInvestedText", "$11,145").put("topHoldingLabel", "Top holding").put("topHoldingValueText", "$9,000")
            .put("topHoldingMetaText", "73% of portfolio").put("strongestHoldingLabel", "ETH").put("strongestHoldingChangeText", "+4.1%")
            .put("portfolioPulseDataUrl", "data:image/png;base64," + PNG)
            .put("holdings", new JSONArray()
                .put(new JSONObject().put("symbol", "BTC").put("name", "Bitcoin").put("holdingText", "0.15 BTC").put("priceText", "$60,000")
                    .put("valueText", "$9,000").put("changeText", "+1.2%").put("hasChange", true).put("iconFallback", "BT")
                    .put("chartDataUrl", "data:image/png;base64," + PNG))
                .put(new JSONObject().put("symbol", "ETH").put("holdingText", "1.1 ETH").put("valueText", "$3,345")
                    .put("changeText", "0%").put("iconFallback", "ET")));
    }

    /** Stores the payload where the web layer stores it. */
    private void store(Object payload) {
        // String.valueOf lets either a JSONObject or a raw string be stored; commit() finishes the
        // write before any widget reads it.
        app.getSharedPreferences("portfolio_widget_bridge", Context.MODE_PRIVATE).edit()
            .putString("portfolio_widget_payload", String.valueOf(payload)).commit();
    }

    private View create(Class<? extends AppWidgetProvider> provider, int layout) {
        // Each call makes a new widget id, so the views reflect the payload stored at that moment.
        return widgets.getViewFor(widgets.createWidget(provider, layout));
    }

    private ImageView icon(int widgetId) {
        // Fetches the views again on every call so the polling loop sees refreshed views.
        return widgets.getViewFor(widgetId).findViewById(R.id.widget_holding_1_icon);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int color(View root, int id) {
        return ((TextView) root.findViewById(id)).getCurrentTextColor();
    }

    private static int background(View root, int id) {
        // Returns the resource id the background drawable was created from, for comparison with
        // the chip drawables.
        return shadowOf(root.findViewById(id).getBackground()).getCreatedFromResId();
    }
}
