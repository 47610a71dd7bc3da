/*
 * Feeds rows to a collection-backed home screen widget from a JSON payload kept in shared
 * preferences. The factory parses the payload on creation and on each data-set change, and stores
 * the holdings array in a field that getCount and getViewAt then read by position. Each row shows
 * a name, meta text, a value and a colored change label. It also shows an icon, taken from the
 * image loader or from an embedded data URL, and an optional chart decoded from a data URL. A read
 * or parse failure leaves an empty list instead of throwing.
 */
package com.gardalix.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PortfolioWidgetListService extends RemoteViewsService {
    /**
     * Change label colors: positive and negative apply only when hasChange is true, and muted
     * applies otherwise.
     */
    private static final int COLOR_POSITIVE = Color.parseColor("#86EFAC");
    private static final int COLOR_NEGATIVE = Color.parseColor("#FDA4AF");
    private static final int COLOR_MUTED = Color.parseColor("#94A3B8");

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new HoldingsFactory(getApplicationContext());
    }

    private static class HoldingsFactory implements RemoteViewsFactory {
        private static final String PREF_GROUP = "portfolio_widget_bridge";
        private static final String PREF_KEY = "portfolio_widget_payload";

        private final Context context;
        /**
         * loadHoldings and onDestroy replace the whole array. It starts empty, so getCount returns
         * 0 before the first load.
         */
        private JSONArray holdings = new JSONArray();

        HoldingsFactory(Context context) {
            this.context = context;
        }

        @Override
        public void onCreate() {
            loadHoldings();
        }

        @Override
        public void onDataSetChanged() {
            loadHoldings();
        }

        @Override
        public void onDestroy() {
            this.holdings = new JSONArray();
        }

        @Override
        public int getCount() {
            return holdings.length();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // optJSONObject gives null for an out-of-range index or for an entry that is not an
            // object, and then no row is built.
            JSONObject item = holdings.optJSONObject(position);
            if (item == null) {
                return null;
            }

            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_portfolio_large_item);
            // Both image slots start out transparent, so each branch below begins from a blank
            // image.
            clearImageView(row, R.id.widget_holding_icon);
            clearImageView(row, R.id.widget_holding_chart);
            // The name falls back to the symbol, then to a dash.
            row.setTextViewText(R.id.widget_holding_name, item.optString("name", item.optString("symbol", "-")));
            row.setTextViewText(
                    R.id.widget_holding_meta,
                    buildMetaText(item.optString("holdingText", "-"), item.optString("priceText", "-"))
            );
            row.setTextViewText(R.id.widget_holding_value, item.optString("valueText", "-"));
            row.setTextViewText(R.id.widget_holding_change, item.optString("changeText", "-"));

            // Without hasChange the label is hidden and muted. With it, isPositive defaults to
            // true, so a missing flag shows the positive color.
            boolean hasChange = item.optBoolean("hasChange", false);
            row.setViewVisibility(R.id.widget_holding_change, hasChange ? View.VISIBLE : View.GONE);
            row.setTextColor(
                    R.id.widget_holding_change,
                    hasChange
                            ? (item.optBoolean("isPositive", true) ? COLOR_POSITIVE : COLOR_NEGATIVE)
                            : COLOR_MUTED
            );

            // Icon lookup order: first the loader at size 56. On a miss, a prefetch request goes
            // out for the same URL, and the embedded iconDataUrl is used for this render.
            String itemIconUrl = item.optString("iconUrl", null);
            Bitmap iconBitmap = WidgetImageLoader.loadBitmap(context, itemIconUrl, 56);
            if (iconBitmap == null) {
                WidgetImageLoader.prefetchImage(context, itemIconUrl);
                iconBitmap = decodeDataUrl(item.optString("iconDataUrl", null));
            }
            if (iconBitmap != null) {
                row.setImageViewBitmap(R.id.widget_holding_icon, iconBitmap);
                row.setViewVisibility(R.id.widget_holding_icon, View.VISIBLE);
                row.setViewVisibility(R.id.widget_holding_icon_fallback, View.GONE);
            } else {
                clearImageView(row, R.id.widget_holding_icon);
                // INVISIBLE keeps the icon's layout space, unlike GONE.
                row.setViewVisibility(R.id.widget_holding_icon, View.INVISIBLE);
                row.setViewVisibility(R.id.widget_holding_icon_fallback, View.VISIBLE);
                row.setTextViewText(R.id.widget_holding_icon_fallback, item.optString("iconFallback", "CT"));
            }

            Bitmap chartBitmap = decodeDataUrl(item.optString("chartDataUrl", null));
            if (chartBitmap != null) {
                row.setImageViewBitmap(R.id.widget_holding_chart, chartBitmap);
                row.setViewVisibility(R.id.widget_holding_chart, View.VISIBLE);
            } else {
                clearImageView(row, R.id.widget_holding_chart);
                row.setViewVisibility(R.id.widget_holding_chart, View.INVISIBLE);
            }

            return row;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Null asks the host to use its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Ids are list positions. The id for a position stays the same across reloads, even
            // when the holding at that position changes.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        private void loadHoldings() {
            try {
                String payload = context
                        .getSharedPreferences(PREF_GROUP, Context.MODE_PRIVATE)
                        .getString(PREF_KEY, null);
                // A missing or blank payload gives an empty list without trying to parse.
                if (payload == null || payload.trim().isEmpty()) {
                    this.holdings = new JSONArray();
                    return;
                }

                JSONObject root = new JSONObject(payload);
                // A root with no holdings array also gives an empty list.
                JSONArray parsedHoldings = root.optJSONArray("holdings");
                this.holdings = parsedHoldings != null ? parsedHoldings : new JSONArray();
                // Each load asks the loader to prefetch the icon URLs of all holdings in one call.
                WidgetImageLoader.prefetchImages(context, collectHoldingIconUrls(this.holdings));
            } catch (Exception error) {
                this.holdings = new JSONArray();
            }
        }

        /**
         * Skips entries that are not objects and entries whose iconUrl is missing or empty. Order
         * follows the array, and duplicates are kept.
         */
        private List<String> collectHoldingIconUrls(JSONArray holdings) {
            List<String> iconUrls = new ArrayList<>();
            for (int index = 0; index < holdings.length(); index += 1) {
                JSONObject item = holdings.optJSONObject(index);
                if (item == null) {
                    continue;
                }

                String iconUrl = item.optString("iconUrl", null);
                if (iconUrl == null || iconUrl.isEmpty()) {
                    continue;
                }

                iconUrls.add(iconUrl);
            }
            return iconUrls;
        }

        /**
         * Everything after the first comma is treated as Base64, so data:image/png;base64,XYZ
         * decodes only XYZ. With no comma, the whole string is decoded. Invalid Base64 throws and
         * is caught, and bytes that BitmapFactory cannot read give null.
         */
        private Bitmap decodeDataUrl(String dataUrl) {
            if (dataUrl == null || dataUrl.isEmpty()) {
                return null;
            }

            try {
                int marker = dataUrl.indexOf(',');
                String base64 = marker >= 0 ? dataUrl.substring(marker + 1) : dataUrl;
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (Exception error) {
                return null;
            }
        }

        /**
         * Joins the two parts with a bullet and drops any part that is null, empty or a dash. For
         * holdingText 1.5 and priceText - the result is 1.5, and with both missing it is a dash.
         */
        private String buildMetaText(String holdingText, String priceText) {
            boolean hasHolding = holdingText != null && !holdingText.isEmpty() && !"-".equals(holdingText);
            boolean hasPrice = priceText != null && !priceText.isEmpty() && !"-".equals(priceText);
            if (hasHolding && hasPrice) {
                return holdingText + " • " + priceText;
            }
            if (hasHolding) {
                return holdingText;
            }
            if (hasPrice) {
                return priceText;
            }
            return "-";
        }

        private void clearImageView(RemoteViews row, int viewId) {
            // Sets a transparent color resource, which blanks the image without hiding the view.
            row.setImageViewResource(viewId, android.R.color.transparent);
        }
    }
}
