/*
 * Supplies the large market layout and the MARKET_LARGE variant to the shared base-class update
 * path.
 */
package com.gardalix.app;

public class MarketLargeWidgetProvider extends BasePortfolioWidgetProvider {
    @Override
    protected int getLayoutResId() {
        return R.layout.widget_market_large;
    }

    @Override
    protected PortfolioWidgetRenderer.WidgetVariant getVariant() {
        return PortfolioWidgetRenderer.WidgetVariant.MARKET_LARGE;
    }
}
