package com.vallaria.callforward;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Robolectric's AppWidgetManager ignores updateAppWidget(ComponentName, RemoteViews), the form
 * UpdateService uses; this hands it on to the form for the provider's widget ids, as a phone does.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetManager extends ShadowAppWidgetManager {

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		// The ids come from the provider's component, so every placed widget of that provider is
		// updated; with none placed, nothing is updated.
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
