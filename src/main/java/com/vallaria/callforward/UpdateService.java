/*
 * Refreshes the home-screen widget and manages registration of the shared ForwardingListener. Each
 * start runs HandleCommand and then stops the service. When "CallFwd_SHUTDOWN_RECEIVER" is set, it
 * unregisters the listener, clears that flag and leaves the widget as it is. Otherwise it
 * registers the listener if a flag asks for it or none exists yet. It then draws the on or off
 * image from "CallFwd_FORWARDING_CHANGED" and routes widget taps to VibrateService.
 */
package com.vallaria.callforward;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

public class UpdateService extends Service {

	public static String TAG = "SimpleCallForwarding.UpdateService";

	private void HandleCommand() {
		Log.d(TAG, "UpdateService::HandleCommand()");

		SharedPreferences settings;
		SharedPreferences.Editor editor = null;

		settings = this.getSharedPreferences("CallForwarding",
				Context.MODE_PRIVATE);

		if (settings != null)
			editor = settings.edit();

		boolean shutdownReceiver = settings.getBoolean(
				"CallFwd_SHUTDOWN_RECEIVER", false);
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (shutdownReceiver) {
			Log.d(TAG, "Unregistering Receiver...");
			if (CallForwardingProvider.signalListener != null) {
				Log.d(TAG, "Removing listener");
				// LISTEN_NONE stops all callbacks. Setting the field to null lets a later start
				// create and register a new listener.
				tm.listen(CallForwardingProvider.signalListener,
						PhoneStateListener.LISTEN_NONE);
				Log.d(TAG, "Listener removed: "
						+ CallForwardingProvider.signalListener.toString());

				CallForwardingProvider.signalListener = null;

			} else
				Log.d(TAG, "listener is null?");

			if (editor != null) {
				// Clears the one-shot shutdown request so the next start updates the widget.
				editor.putBoolean("CallFwd_SHUTDOWN_RECEIVER", false).commit();
			}

		} else {
			// (re)register the listener when requested or not yet registered
			boolean requiredAction = false;
			requiredAction |= settings.getBoolean("CallFwd_REGISTER_RECEIVER",
					false);
			requiredAction |= settings.getBoolean("CallFwd_INITIAL_UPDATE",
					false);

			// Registration also happens whenever this process holds no listener, for example after
			// the process has been recreated.
			requiredAction |= (CallForwardingProvider.signalListener == null);

			if (requiredAction) {

				if (CallForwardingProvider.signalListener == null) {
					CallForwardingProvider.signalListener = new ForwardingListener(
							this.getApplicationContext());
					Log.d(TAG,
							"Listen; Listener = "
									+ CallForwardingProvider.signalListener
											.toString());
				}

				try {
					tm.listen(CallForwardingProvider.signalListener,
							PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR);
				} catch (Exception e) {
					Log.e(TAG,
							"Error listen call forwarding indicator: "
									+ e.getMessage());
				}

				if (editor != null) {
					// Both request flags are one-shot and are cleared once registration has been
					// attempted, even if listen threw.
					editor.putBoolean("CallFwd_REGISTER_RECEIVER", false)
							.commit();
					editor.putBoolean("CallFwd_INITIAL_UPDATE", false).commit();
				}

			}

			// Continue to process the update
			RemoteViews updateViews = new RemoteViews(getPackageName(),
					R.layout.callforward_layout);

			SharedPreferences cfSettings = this.getSharedPreferences(
					"CallForwarding", Context.MODE_PRIVATE);

			boolean isForwarding = cfSettings.getBoolean(
					"CallFwd_FORWARDING_CHANGED", false);

			// Defaults to GSM, so a missing flag does not force the notification.
			boolean isGsm = cfSettings.getBoolean("CallFwd_IS_GSM", true);

			// force the display of the notification if necessary
			if (isForwarding && (!isGsm)) {
				Definitions.showForwardingNotification(this);
			}

			updateViews.setImageViewResource(R.id.ImageView01, isForwarding ? R.drawable.widgeton
					: R.drawable.widgetoff);
			Log.d(TAG, "Set imageview: "
					+ (isForwarding ? "forwarding - widget on"
							: "not forwarding - widget off"));

			// For our Call Forwarding widget, set the onClick Event

			try {
				Intent clickIntent = new Intent(this, VibrateService.class);
				// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0 for
				// this service.
				PendingIntent pendingIntent = PendingIntent.getService(this, 0,
						clickIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				updateViews.setOnClickPendingIntent(R.id.ImageView01,
						pendingIntent);
			} catch (Exception e) {
				Log.e(TAG,
						"Error setting onclick handlers: " + e.getMessage());
			}

			try {
				// Push update for this widget to the home screen
				ComponentName thisWidget = new ComponentName(this,
						CallForwardingProvider.class);

				AppWidgetManager manager = AppWidgetManager.getInstance(this);
				if (manager != null) {
					manager.updateAppWidget(thisWidget, updateViews);
				} else
					Log.d(TAG, "Couldn't call updateAppWidget()");
			} catch (Exception e) {
				Log.e(TAG, "Update Service failed to start", e);
			}
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// HandleCommand runs in onStartCommand, once for each start.
		Log.d(TAG, "Creating UpdateService");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		HandleCommand();
		this.stopSelf();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		Log.d(TAG, "UpdateService::onStartCommand(): " + (intent == null ? null : intent.getAction())
				+ ", flags: " + Integer.toString(flags) + ", startid: "
				+ Integer.toString(startid));

		HandleCommand();
		this.stopSelf();

		return START_STICKY;
	}

}
