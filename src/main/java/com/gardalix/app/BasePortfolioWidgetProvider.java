/*
 * Base for the widget providers. On each update it sends every requested widget id, with the
 * subclass's layout and variant, to the shared renderer.
 */
package com.gardalix.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public abstract class BasePortfolioWidgetProvider extends AppWidgetProvider {

    protected abstract int getLayoutResId();

    protected abstract PortfolioWidgetRenderer.WidgetVariant getVariant();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        PortfolioWidgetRenderer.updateWidgets(context, appWidgetManager, appWidgetIds, getLayoutResId(), getVariant());
    }
}
