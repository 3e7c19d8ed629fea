/*
 * Drives the launcher activity under Robolectric through its carrier spinner, code fields, radio
 * buttons and buttons, and checks what follows in the "CallForwarding" preferences, dialled
 * ACTION_CALL intents, started services, toasts, notifications and dialogs. Before each test, the
 * static listener and the custom code holders are reset so one test's edits cannot show up in the
 * next. Most tests go through launch(), which also clears the first-start warning. Effects are
 * read with dialled() and started(), which consume the shadow application's queues of started
 * activities and services. WidgetTest reuses dialled() as well.
 */
package com.vallaria.callforward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Mode 0 is the private mode, and this is the file the activity's saves land in, so tests read
	 * its keys such as CallFwd_PREFIX directly.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("CallForwarding", 0);

	@Before
	public void resetStatics() {
		// Static fields keep their values across tests in the same sandbox, so a listener or
		// custom prefix from an earlier test would otherwise leak in.
		CallForwardingProvider.signalListener = null;
		ConfigurationActivity.customActiveInfo = new ProviderSettings();
		ConfigurationActivity.customInactiveInfo = new ProviderSettings();
	}

	/** Starts the activity as the launcher does, and closes the first-start warning. */
	private ActivityController<ConfigurationActivity> launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// This fails fast if the manifest's launcher entry stops pointing at
		// ConfigurationActivity.
		assertEquals(ConfigurationActivity.class.getName(), launch.getComponent().getClassName());
		ActivityController<ConfigurationActivity> controller =
			Robolectric.buildActivity(ConfigurationActivity.class, launch).setup();
		// The warning shows only on a first start or after a version change. Resetting the shadow
		// afterwards means later getLatestAlertDialog calls return only dialogs the test itself
		// opens, such as the previous-numbers list.
		if (ShadowAlertDialog.getLatestAlertDialog() != null) {
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			ShadowAlertDialog.reset();
		}
		return controller;
	}

	private static void select(ConfigurationActivity activity, int carrier) {
		((Spinner)activity.findViewById(R.id.Spinner01)).setSelection(carrier);
		// The spinner's selection callback runs through the main looper. Idling lets the activity
		// update the fields and the GSM box before the test reads them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static EditText field(ConfigurationActivity activity, int id) {
		return (EditText)activity.findViewById(id);
	}

	private static void click(ConfigurationActivity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** The tel: URI of the next started ACTION_CALL, or null when nothing is dialled. */
	static String dialled() {
		Intent intent;
		// This skips any other started activity, such as AirplaneAlertActivity, and returns the
		// first call. Each call consumes what it reads, so a second call returns the next dial or
		// null. A # in the code appears as %23, e.g. tel:**21*5551234567%23.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (Intent.ACTION_CALL.equals(intent.getAction())) {
				return intent.getData().toString();
			}
		}
		return null;
	}

	private boolean started(Class<?> service) {
		Intent intent;
		// This drains services only up to the first match. Starts queued after it stay for the
		// next call.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(service.getName())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void firstStartWarnsOnceAndAgainAfterAnUpgrade() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Robolectric.buildActivity(ConfigurationActivity.class, launch).setup();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(warning.isShowing());
		assertEquals(app.getString(R.string.InitialWarningString),
			((TextView)warning.findViewById(android.R.id.message)).getText().toString());
		// The click only schedules the dismissal, so the looper must idle before isShowing turns
		// false.
		warning.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(warning.isShowing());

		// With the shadow reset, a null latest dialog proves the second launch showed nothing.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(ConfigurationActivity.class, launch).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Raising the package's versionCode makes the same launch count as an upgrade, so the
		// warning returns.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		Robolectric.buildActivity(ConfigurationActivity.class, launch).setup();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void startSelectsTheNetworkOperatorOrTheStoredCarrier() {
		shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("verizonWIRELESS");
		// The network operator name "verizonWIRELESS" maps to spinner position 6 when no carrier
		// has been stored.
		assertEquals(6, ((Spinner)launch().get().findViewById(R.id.Spinner01)).getSelectedItemPosition());

		// Once a provider index is stored, it wins over the operator name.
		Definitions.storeProviderIndex(app, 4);
		assertEquals(4, ((Spinner)launch().get().findViewById(R.id.Spinner01)).getSelectedItemPosition());
	}

	@Test
	public void choosingACarrierHidesTheCodesAndSetsGsm() {
		ConfigurationActivity activity = launch().get();
		CheckBox gsm = (CheckBox)activity.findViewById(R.id.CheckBox01);
		select(activity, 4); // Sprint
		// Carrier 4 has fixed codes, so the prefix field is hidden and the GSM box is cleared.
		// Carrier 0 sets it again.
		assertEquals(View.GONE, field(activity, R.id.EditText01).getVisibility());
		assertFalse(gsm.isChecked());
		select(activity, 0); // AT&T
		assertTrue(gsm.isChecked());
		select(activity, Definitions.customProviderIndex);
		assertEquals(View.VISIBLE, field(activity, R.id.EditText01).getVisibility());
		assertEquals(View.VISIBLE, field(activity, R.id.EditText02).getVisibility());
	}

	@Test
	public void customCodesKeepEachModeAndLeaveTheCarrierTablesAlone() {
		ConfigurationActivity activity = launch().get(); // AT&T
		select(activity, Definitions.customProviderIndex);
		EditText prefix = field(activity, R.id.EditText01);
		// Switching from carrier 0 to custom seeds the prefix with carrier 0's enable code.
		assertEquals("**21*", prefix.getText().toString());
		prefix.setText("*71");
		// The second radio button shows the disable-mode prefix. The *71 typed for enable mode is
		// kept and comes back at the next click.
		click(activity, R.id.RadioButton02);
		assertEquals("##21", prefix.getText().toString());
		prefix.setText("*73");
		click(activity, R.id.RadioButton01);
		assertEquals("*71", prefix.getText().toString());
		// One save stores both modes' custom prefixes.
		click(activity, R.id.Button02);
		assertEquals("*71", prefs.getString("CallFwd_PREFIX", null));
		assertEquals("*73", prefs.getString("CallFwd_PREFIX_OFF", null));

		select(activity, 0);
		field(activity, R.id.EditText03).setText("5551234567");
		click(activity, R.id.Button01);
		// After going back to carrier 0, the dial still uses the table code, and both tables keep
		// their values. This shows the custom edits changed only the custom settings.
		assertEquals("tel:**21*5551234567%23", dialled());
		assertEquals("**21*", Definitions.carrierEnableCodes[0].prefixCode);
		assertEquals("##21", Definitions.carrierDisableCodes[0].prefixCode);
	}

	@Test
	public void saveStoresTheSettingsAndFiveRecentNumbers() {
		ConfigurationActivity activity = launch().get(); // AT&T
		// The history after 1 to 6 is [6, 5, 4, 3, 2]. Saving 3 again moves it to the front
		// instead of adding a duplicate, and the empty number is not stored, giving [3, 6, 5, 4,
		// 2].
		for (String number : new String[] { "1", "2", "3", "4", "5", "6", "3", "" }) {
			field(activity, R.id.EditText03).setText(number);
			click(activity, R.id.Button02);
		}
		assertEquals("Информация сохранена", ShadowToast.getTextOfLatestToast());
		assertEquals("**21*", prefs.getString("CallFwd_PREFIX", null));
		assertEquals("##21", prefs.getString("CallFwd_PREFIX_OFF", null));
		assertTrue(prefs.getBoolean("CallFwd_IS_GSM", false));
		assertEquals(0, Definitions.getStoredProviderIndex(app));
		String[] recent = new String[5];
		for (int i = 0; i < 5; i++) {
			recent[i] = prefs.getString(Definitions.FORWARD_NUMBER_KEYS[i], null);
		}
		assertEquals("[3, 6, 5, 4, 2]", java.util.Arrays.toString(recent));
	}

	@Test
	public void saveAndStartThenStopDialTheCarrierCodes() {
		ActivityController<ConfigurationActivity> controller = launch();
		ConfigurationActivity activity = controller.get(); // AT&T
		// With an empty number field, the start button dials nothing.
		click(activity, R.id.Button01);
		assertNull("no number, nothing dialled", dialled());

		field(activity, R.id.EditText03).setText("5551234567");
		click(activity, R.id.Button01);
		assertEquals("tel:**21*5551234567%23", dialled());
		// A successful dial marks forwarding as changed and starts UpdateService so the widget can
		// follow.
		assertTrue(prefs.getBoolean("CallFwd_FORWARDING_CHANGED", false));
		assertTrue(started(UpdateService.class));
		// The button label is checked only after a pause and resume.
		controller.pause().resume();
		assertEquals("Остановить\nпереадресацию", ((Button)activity.findViewById(R.id.Button01)).getText().toString());

		click(activity, R.id.Button01);
		// The second click dials carrier 0's disable code ##21# and clears the flag.
		assertEquals("tel:%23%2321%23", dialled());
		assertFalse(prefs.getBoolean("CallFwd_FORWARDING_CHANGED", true));
	}

	@Test
	public void nonGsmForwardingShowsANotificationAndStopsInAirplaneMode() {
		ConfigurationActivity activity = launch().get();
		select(activity, 4); // Sprint
		field(activity, R.id.EditText03).setText("5551234567");
		ShadowSettings.setAirplaneMode(true);
		// In airplane mode, the click opens the alert activity instead of dialling.
		click(activity, R.id.Button01);
		assertEquals(AirplaneAlertActivity.class.getName(),
			shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertNull(dialled());

		ShadowSettings.setAirplaneMode(false);
		click(activity, R.id.Button01);
		// For a non-GSM carrier, the enable code is *72 followed by the number, with no suffix,
		// and a notification with id 1 shows the number.
		assertEquals("tel:*725551234567", dialled());
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		assertEquals("Forwarding Calls to 5551234567", shadowOf(notifications).getNotification(1)
			.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());

		click(activity, R.id.Button01);
		// Turning forwarding off dials *720 and removes that notification.
		assertEquals("tel:*720", dialled());
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void previousNumbersFillTheNumberField() {
		ConfigurationActivity activity = launch().get();
		// The number is written after launch, so the list must read the preferences when the
		// button is clicked.
		prefs.edit().putString(Definitions.FORWARD_NUMBER_KEYS[0], "5551234567").commit();
		click(activity, R.id.Button04);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.PreviousNumbersTitle), shadowOf(list).getTitle().toString());
		CharSequence[] items = shadowOf(list).getItems();
		// The list always has five rows. Empty slots show a placeholder text, as in row 1 here.
		assertEquals(5, items.length);
		assertEquals("Пусто", items[1].toString());
		shadowOf(list).clickOnItem(0);
		assertEquals("5551234567", field(activity, R.id.EditText03).getText().toString());
	}

	@Test
	public void homeStartsTheHomeScreen() {
		ConfigurationActivity activity = launch().get();
		click(activity, R.id.Button03);
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void airplaneAlertClosesAndGoesHome() {
		AirplaneAlertActivity activity = Robolectric.setupActivity(AirplaneAlertActivity.class);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.AirplaneAlertText),
			((TextView)alert.findViewById(android.R.id.message)).getText().toString());
		// The neutral button both closes the dialog and sends the user to the home screen.
		alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(alert.isShowing());
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}
}
