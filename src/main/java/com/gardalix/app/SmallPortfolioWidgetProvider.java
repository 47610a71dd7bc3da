/*
 * Supplies the small portfolio layout and the SMALL renderer variant to the shared base widget
 * provider.
 */
package com.gardalix.app;

public class SmallPortfolioWidgetProvider extends BasePortfolioWidgetProvider {

    @Override
    protected int getLayoutResId() {
        return R.layout.widget_portfolio_small;
    }

    @Override
    protected PortfolioWidgetRenderer.WidgetVariant getVariant() {
        return PortfolioWidgetRenderer.WidgetVariant.SMALL;
    }
}
