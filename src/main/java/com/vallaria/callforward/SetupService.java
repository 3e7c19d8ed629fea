/*
 * Toggles call forwarding when started by VibrateService after a widget tap: it runs processSetup
 * once and then stops itself. It acts only while "CallFwd_USER_INITIATED" is true. If
 * "CallFwd_FORWARDING_CHANGED" is true, it dials the stored "off" code. Otherwise it dials prefix
 * + number + postfix, or opens ConfigurationActivity when no number is stored. It also makes sure
 * the shared ForwardingListener is registered and starts UpdateService to refresh the widget.
 */
package com.vallaria.callforward;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

public class SetupService extends Service
{

	public static String TAG = "SimpleCallForwarding.SetupService";

	private int processSetup() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		SharedPreferences settings = null;
		int result = 0;

		settings = this.getSharedPreferences("CallForwarding",
				Context.MODE_PRIVATE);

		if (settings == null) {
			Log.e(TAG, "Error getting shared preferences");
		} else {

			// Registers the listener once per process. The static field is shared with
			// UpdateService, which may unregister it and set it back to null.
			if (CallForwardingProvider.signalListener == null) {
				CallForwardingProvider.signalListener = new ForwardingListener(this.getApplicationContext());
				tm.listen(CallForwardingProvider.signalListener,
						PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR);
			}

			boolean userInitiated = settings.getBoolean(
					"CallFwd_USER_INITIATED", false);

			// Stops starts that do not follow a widget tap, such as a sticky restart, from dialing
			// anything.
			if (!userInitiated) {
				Log.d(TAG,
						"SetupService started while not being user initiated - exiting");
			} else {

				boolean isForwarding = settings.getBoolean(
						"CallFwd_FORWARDING_CHANGED", false);

				String forwardingNumber = settings.getString(
						"CallFwd_FORWARD_NUMBER", "");

				if (isForwarding) {
					// Try to stop Call Forwarding

					Intent intent = new Intent(Intent.ACTION_CALL);

					String phone_number = "";

					int providerIndex = settings.getInt(
							"CallFwd_STORED_PROVIDER_INDEX", -1);

					// In this "off" branch, "CallFwd_USER_INITIATED" is reset only on the
					// airplane-mode exit below.
					if (providerIndex >= 0) {

						ProviderSettings storedProvider = Definitions
								.loadStoredProvider(
										this.getApplicationContext(), false);

						// The off code carries no number; for example "##21" + "#" gives "##21#".
						phone_number = String.format("%s%s",
								storedProvider.prefixCode,
								storedProvider.postfixCode);

						// A literal '#' in a tel: URI would start a fragment and be cut off, so it
						// is escaped. For example "##21#" becomes "%23%2321%23".
						phone_number = phone_number.replaceAll("#", "%23");

						Log.d(TAG, "Going to stop forwarding with code: "
								+ phone_number);
						phone_number = "tel:" + phone_number;

						intent.setData(Uri.parse(phone_number));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_NO_HISTORY
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						boolean isForwardingChanged = settings.getBoolean(
								"CallFwd_FORWARDING_CHANGED", true);

						Log.d(TAG,
								"Forwarding boolean should be true, but is: "
										+ Boolean.toString(isForwardingChanged));

						boolean isGsm = settings.getBoolean(
								"CallFwd_IS_GSM", true);

						// Non-GSM phones get no network indicator here, so the app tracks the
						// state itself. A false result means airplane mode is on and the alert has
						// been shown: the service clears the user flag and gives up. Otherwise it
						// marks forwarding off before dialing.
						if (!isGsm) {
							boolean isAirplaneModeOn = Definitions
									.checkAirplaneMode(this, false);
							if (!isAirplaneModeOn) {
								SharedPreferences.Editor editor = settings
										.edit();
								editor.putBoolean("CallFwd_USER_INITIATED",
										false).commit();
								return 0;
							} else {
								SharedPreferences.Editor editor = settings
										.edit();
								editor.putBoolean(
										"CallFwd_FORWARDING_CHANGED", false)
										.commit();
							}
						}

						Definitions.cancelNotification(this);

						startService(new Intent(this, UpdateService.class));
						// ACTION_CALL dials the code directly, without showing the dialer first.
						startActivity(intent);

					}
				} else {
					if (forwardingNumber.length() > 0) {
						Log.d(TAG,
								"Going to send the broadcast to start call forwarding");

						Intent intent = new Intent(Intent.ACTION_CALL);
						String prefixCode = settings.getString(
								"CallFwd_PREFIX", "");
						String postfixCode = settings.getString(
								"CallFwd_POSTFIX", "");
						// For example "**21*" + "5550100" + "#" gives "**21*5550100#", which is
						// then escaped the same way as the off code.
						String phone_number = String.format("%s%s%s",
								prefixCode, forwardingNumber, postfixCode);
						phone_number = phone_number.replaceAll("#", "%23");
						boolean isForwardingChanged = settings.getBoolean(
								"CallFwd_FORWARDING_CHANGED", true);
						Log.d(TAG,
								"Forwarding boolean should be false, but is: "
										+ Boolean.toString(isForwardingChanged));

						boolean isGsm = settings.getBoolean(
								"CallFwd_IS_GSM", true);

						// For non-GSM phones the notification and the "on" flag are set before
						// dialing. For GSM phones, ForwardingListener sets the flag when the
						// network reports the change.
						if (!isGsm) {
							boolean isAirplaneModeOn = Definitions
									.checkAirplaneMode(this, false);

							if (!isAirplaneModeOn) {
								SharedPreferences.Editor editor = settings
										.edit();
								editor.putBoolean("CallFwd_USER_INITIATED",
										false).commit();
								return 0;
							} else {
								Definitions
										.showForwardingNotification(this);

								SharedPreferences.Editor editor = settings
										.edit();
								editor.putBoolean(
										"CallFwd_FORWARDING_CHANGED", true)
										.commit();
							}
						}

						startService(new Intent(this, UpdateService.class));

						Log.d(TAG, "going to forward to: " + phone_number);

						// The formatting affects only the toast text, since phone_number is
						// already built. "5550100" becomes "555-0100", "2025550100" becomes
						// "202-555-0100", and "12025550100" becomes "1-202-555-0100". Other
						// lengths are shown unchanged.
						if (forwardingNumber.length() == 7) // 'local'
							// format
							forwardingNumber = String.format("%s-%s",
									forwardingNumber.substring(0, 3),
									forwardingNumber.substring(3, 7));
						else if (forwardingNumber.length() == 10) // area
							// code
							// + local
							forwardingNumber = String.format("%s-%s-%s",
									forwardingNumber.substring(0, 3),
									forwardingNumber.substring(3, 6),
									forwardingNumber.subSequence(6, 10));
						else if ((forwardingNumber.length() == 11)
								&& (forwardingNumber.charAt(0) == '1'))
							// long distance with leading 1
							forwardingNumber = String.format(
									"1-%s-%s-%s",
									forwardingNumber.substring(1, 4),
									forwardingNumber.substring(4, 7),
									forwardingNumber.subSequence(7, 11));

						String msg = "Переадресация на: "
								+ forwardingNumber;
						
						Context context = getApplicationContext();
						int duration = Toast.LENGTH_LONG;

						Toast toast = Toast.makeText(context, msg, duration);
						toast.show();

						intent.setData(Uri.parse("tel:" + phone_number));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_NO_HISTORY
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
					} else {
						// go start the configuration activity, call
						// forwarding hasn't been setup yet.
						Log.d(TAG,
								"Going to start the ConfigurationActivity class");

						Intent intent = new Intent();
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setClassName("com.vallaria.callforward",
								"com.vallaria.callforward.ConfigurationActivity");

						try {
							startActivity(intent);
						} catch (Exception e) {
							Log.e(TAG,
									"Error starting activity: "
											+ e.getMessage());
						}
					}

					// Clears the one-shot flag after either the dial path or the configuration
					// path, so the next start does nothing without another tap.
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("CallFwd_USER_INITIATED", false)
							.commit();

				}

			}

		}

		// The result is 0 on every path.
		return result;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Entry point on platforms that call onStart. It does the same work as onStartCommand.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {
		this.processSetup();
		this.stopSelf();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "SetupService::onStartCommand(): " + (intent == null ? null : intent.getAction())
				+ ", flags: " + Integer.toString(flags) + ", startid: "
				+ Integer.toString(startId));

		this.processSetup();
		this.stopSelf();

		return START_STICKY;
	}
}
