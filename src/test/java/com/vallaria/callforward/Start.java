/*
 * Builds the activity that the manifest marks as launcher and draws its window to
 * target/configuration.png. It then places a widget through the shadow AppWidgetManager and runs
 * only the UpdateService starts queued by that placement, so the widget shows its current state.
 * Finally it lays the widget out as a fixed square and draws it to target/widget.png. Native
 * graphics mode gives real pixels, and ShadowWidgetManager routes UpdateService's ComponentName
 * updates to the placed widget.
 */
package com.vallaria.callforward;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The app's start, not a test (the README's start command runs it): opens the launcher activity
 * and places the widget the way the phone does, then writes pictures of both into target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowWidgetManager.class)
public class Start {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher class is resolved by name from the intent, so this follows whatever the
		// manifest declares.
		Class<? extends Activity> launcher =
			Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		picture(activity.getWindow().getDecorView(), "configuration.png");

		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int widget = widgets.createWidget(CallForwardingProvider.class, R.layout.callforward_layout);
		Intent update;
		// Other queued services are consumed and skipped. Each UpdateService start runs once, with
		// flags 0 and start id 1.
		while ((update = shadowOf(app).getNextStartedService()) != null) {
			if (update.getComponent().getClassName().equals(UpdateService.class.getName())) {
				Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
			}
		}
		View widgetView = widgets.getViewFor(widget);
		// A widget view is not attached to a window, so it gets no size unless it is measured and
		// laid out here. The side is one and a half icon sizes, e.g. 48 px gives 72 px.
		int size = app.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size) * 3 / 2;
		widgetView.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
		widgetView.layout(0, 0, size, size);
		picture(widgetView, "widget.png");
	}

	private static void picture(View view, String name) throws Exception {
		// The view must already have been laid out, because a zero width or height makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The target directory must already exist, or the stream constructor throws.
		File file = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + file.getAbsolutePath());
	}
}
