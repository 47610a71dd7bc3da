/*
 * Supplies the medium portfolio layout and the MEDIUM variant, so base-class updates draw this
 * widget size.
 */
package com.gardalix.app;

public class MediumPortfolioWidgetProvider extends BasePortfolioWidgetProvider {
    @Override
    protected int getLayoutResId() {
        return R.layout.widget_portfolio_medium;
    }

    @Override
    protected PortfolioWidgetRenderer.WidgetVariant getVariant() {
        return PortfolioWidgetRenderer.WidgetVariant.MEDIUM;
    }
}
