/*
 * Tests the home-screen widget path. It places a widget through the shadow AppWidgetManager, runs
 * the services the provider and taps start, and checks the widget image, dialled codes, toasts,
 * vibration, and the telephony listener held in CallForwardingProvider.signalListener. Settings
 * are written straight into the shared preferences with saveAtt, bypassing the activity.
 * runStartedServices keeps draining the service queue, so services started by other services also
 * run before assertions. Dialled numbers are read through ConfigurationActivityTest.dialled().
 */
package com.vallaria.callforward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetManager.class)
public class WidgetTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("CallForwarding", 0);
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	private final ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));

	@Before
	public void resetListener() {
		// The listener is static and survives between tests, so each test starts with none
		// registered.
		CallForwardingProvider.signalListener = null;
	}

	/** Runs each started service the way Android does, including those that they start. */
	private void runStartedServices() throws Exception {
		Intent intent;
		// The loop re-reads the queue each time, so starts made inside onStartCommand are picked
		// up too. Each service is created, started with start id 1, and destroyed.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> service =
				Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Robolectric.buildService(service, intent).create().startCommand(0, 1).destroy();
		}
	}

	private int placeWidget() throws Exception {
		// Creating the widget calls the provider's onUpdate, which queues services. Running them
		// registers the listener and sets the image.
		int widget = widgets.createWidget(CallForwardingProvider.class, R.layout.callforward_layout);
		runStartedServices();
		return widget;
	}

	private ImageView image(int widget) {
		return (ImageView)widgets.getViewFor(widget).findViewById(R.id.ImageView01);
	}

	private void saveAtt(String number) {
		// These keys and carrier index 0 match what the activity's save produced for carrier 0 in
		// ConfigurationActivityTest.
		prefs.edit().putString("CallFwd_PREFIX", "**21*").putString("CallFwd_POSTFIX", "#")
			.putString("CallFwd_PREFIX_OFF", "##21").putString("CallFwd_POSTFIX_OFF", "#")
			.putString("CallFwd_FORWARD_NUMBER", number).putBoolean("CallFwd_IS_GSM", true)
			.putInt("CallFwd_STORED_PROVIDER_INDEX", 0).commit();
	}

	@Test
	public void updateShowsTheForwardingStateAndATapStartsVibrateService() throws Exception {
		prefs.edit().putBoolean("CallFwd_FORWARDING_CHANGED", true).commit();
		int widget = placeWidget();
		assertNotNull(CallForwardingProvider.signalListener);
		// The listener kept in the static field must be the same object the telephony manager
		// holds.
		assertSame(CallForwardingProvider.signalListener, phone.getListener());
		assertEquals(R.drawable.widgeton, shadowOf(image(widget).getDrawable()).getCreatedFromResId());

		prefs.edit().putBoolean("CallFwd_FORWARDING_CHANGED", false).commit();
		// onUpdate is called again by hand after the flag is cleared, so the image switches to the
		// off drawable.
		widgets.getAppWidgetProviderFor(widget).onUpdate(app, AppWidgetManager.getInstance(app), new int[] { widget });
		runStartedServices();
		assertEquals(R.drawable.widgetoff, shadowOf(image(widget).getDrawable()).getCreatedFromResId());

		// A tap does no dialling itself and only starts VibrateService.
		image(widget).performClick();
		assertEquals(VibrateService.class.getName(),
			shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void tapVibratesAndDialsTheOnCodeThenTheOffCode() throws Exception {
		int widget = placeWidget();
		// Haptic feedback is turned on so the tap vibrates.
		Settings.System.putInt(app.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
		// Each pair is a stored number and its grouped form in the toast: 11 digits with a leading
		// 1, 10 digits, and 7 digits.
		String[][] numbers = { { "15551234567", "1-555-123-4567" }, { "5551234567", "555-123-4567" },
			{ "5551234", "555-1234" } };
		for (String[] number : numbers) {
			saveAtt(number[0]);
			image(widget).performClick();
			runStartedServices();
			assertEquals("tel:**21*" + number[0] + "%23", ConfigurationActivityTest.dialled());
			assertEquals("Переадресация на: " + number[1], ShadowToast.getTextOfLatestToast());
		}
		assertEquals(40, shadowOf((Vibrator)app.getSystemService(Vibrator.class)).getMilliseconds());
		// After the services have run, the user-initiated flag is left false.
		assertFalse(prefs.getBoolean("CallFwd_USER_INITIATED", true));

		// With forwarding marked as changed, the same tap dials the disable code.
		prefs.edit().putBoolean("CallFwd_FORWARDING_CHANGED", true).commit();
		image(widget).performClick();
		runStartedServices();
		assertEquals("tel:%23%2321%23", ConfigurationActivityTest.dialled());
	}

	@Test
	public void setupDialsNothingWithoutATapAndOpensTheSettingsWithoutANumber() throws Exception {
		int widget = placeWidget();
		saveAtt("5551234567");
		// The static listener is cleared to look like a fresh process. SetupService must register
		// it again without dialling.
		CallForwardingProvider.signalListener = null; // as after the process was restarted
		app.startService(new Intent(app, SetupService.class));
		runStartedServices();
		assertNull(ConfigurationActivityTest.dialled());
		assertNotNull(CallForwardingProvider.signalListener);
		assertSame(CallForwardingProvider.signalListener, phone.getListener());

		// With no number stored, a tap opens the settings activity instead of dialling.
		saveAtt("");
		image(widget).performClick();
		runStartedServices();
		assertEquals(ConfigurationActivity.class.getName(),
			shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void removingTheLastWidgetDropsTheListener() throws Exception {
		CallForwardingProvider provider = new CallForwardingProvider();
		// An update with no widget ids still registers the listener.
		provider.onUpdate(app, AppWidgetManager.getInstance(app), new int[0]);
		runStartedServices();
		ForwardingListener listener = CallForwardingProvider.signalListener;
		assertNotNull(listener);
		// When no widget remains, the listener is dropped from the static field. The phone still
		// holds the same object, but with LISTEN_NONE, so it no longer gets events.
		provider.onDeleted(app, new int[] { 1 });
		runStartedServices();
		assertNull(CallForwardingProvider.signalListener);
		assertSame(listener, phone.getListener());
		assertEquals(android.telephony.PhoneStateListener.LISTEN_NONE, phone.getEventFlags());

		int widget = placeWidget();
		listener = CallForwardingProvider.signalListener;
		// Deleting an id other than the placed widget leaves the listener in place while that
		// widget remains.
		widgets.getAppWidgetProviderFor(widget).onDeleted(app, new int[] { widget + 1 });
		runStartedServices();
		assertSame(listener, CallForwardingProvider.signalListener);
	}

	@Test
	public void forwardingIndicatorUpdatesTheStateOnGsmOnly() throws Exception {
		placeWidget();
		// On a CDMA phone, a forwarding indicator change neither sets the flag nor starts a
		// service.
		phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		CallForwardingProvider.signalListener.onCallForwardingIndicatorChanged(true);
		assertFalse(prefs.getBoolean("CallFwd_FORWARDING_CHANGED", false));
		assertNull(shadowOf(app).getNextStartedService());

		phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		// On GSM, the same change sets the flag and starts UpdateService to refresh the widget.
		CallForwardingProvider.signalListener.onCallForwardingIndicatorChanged(true);
		assertTrue(prefs.getBoolean("CallFwd_FORWARDING_CHANGED", false));
		assertEquals(UpdateService.class.getName(),
			shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
