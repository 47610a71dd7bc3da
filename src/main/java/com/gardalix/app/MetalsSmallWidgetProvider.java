/*
 * Supplies the small metals layout and the METALS_SMALL variant to the shared base-class update
 * path.
 */
package com.gardalix.app;

public class MetalsSmallWidgetProvider extends BasePortfolioWidgetProvider {
    @Override
    protected int getLayoutResId() {
        return R.layout.widget_metals_small;
    }

    @Override
    protected PortfolioWidgetRenderer.WidgetVariant getVariant() {
        return PortfolioWidgetRenderer.WidgetVariant.METALS_SMALL;
    }
}
