/*
 * Target of a widget tap. It gives a 40 ms vibration when haptic feedback is enabled, sets
 * "CallFwd_USER_INITIATED" to true and starts SetupService. The flag is committed before
 * SetupService starts, because SetupService exits without dialing while the flag is false.
 */
package com.vallaria.callforward;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

public class VibrateService extends Service {

	public static String TAG = "SimpleCallForwarding.VibrateService";
	public static Vibrator vibrator = null;

	private void vibrateAndLaunchSetup() {

		vibrator = (Vibrator) getApplicationContext().getSystemService(
				Context.VIBRATOR_SERVICE);
		SharedPreferences settings = this.getSharedPreferences(
				"CallForwarding", MODE_PRIVATE);

		try {
			// Vibrate
			if (Settings.System.getInt(getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED) == 1) {

				if (vibrator == null)
					vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

				if (vibrator != null) {
					vibrator.vibrate(40);
				}
			}
		} catch (Settings.SettingNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}

		Log.d(TAG, "Going to launch SetupService - from VibrateServicer");

		SharedPreferences.Editor editor = settings.edit();
		// commit writes synchronously, so SetupService reads true when it starts.
		editor.putBoolean("CallFwd_USER_INITIATED", true).commit();
		Log.d(TAG,
				"Is User initiated: "
						+ Boolean.toString(settings.getBoolean(
								"CallFwd_USER_INITIATED", false)));

		startService(new Intent(this, SetupService.class));
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {
		vibrateAndLaunchSetup();
		stopSelf();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		vibrateAndLaunchSetup();
		stopSelf();
		// Each start performs one tap's work and then stops the service.
		return START_STICKY;
	}
}
