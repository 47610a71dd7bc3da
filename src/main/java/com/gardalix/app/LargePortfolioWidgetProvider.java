/*
 * Supplies the large portfolio layout and the LARGE variant, so base-class updates draw this
 * widget size.
 */
package com.gardalix.app;

public class LargePortfolioWidgetProvider extends BasePortfolioWidgetProvider {
    @Override
    protected int getLayoutResId() {
        return R.layout.widget_portfolio_large;
    }

    @Override
    protected PortfolioWidgetRenderer.WidgetVariant getVariant() {
        return PortfolioWidgetRenderer.WidgetVariant.LARGE;
    }
}
