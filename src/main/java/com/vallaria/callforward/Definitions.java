/*
 * Static helpers shared by the services, the listeners and the configuration screen, all working
 * on the "CallForwarding" shared preferences. They post and cancel the ongoing notification with
 * id 1, check airplane mode, and read and store the chosen provider index and its saved codes. Two
 * parallel carrier tables give the dial codes for turning forwarding on and off, and both are
 * indexed by spinner position. The static notification field stops the notification from being
 * posted twice. cancelNotification must reset it before showForwardingNotification will post
 * again.
 */
package com.vallaria.callforward;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

public final class Definitions
{
    /**
     * Non-null once showForwardingNotification has built a notification in this process. It
     * returns to null only when cancelNotification's cancel call completes without throwing.
     */
    public static Notification notification = null;
	
	/**
	 * Only index 0 is read in this class, for the notification text. The services read the number
	 * from "CallFwd_FORWARD_NUMBER", not from these keys.
	 */
	public final static String[] FORWARD_NUMBER_KEYS = { "CallFwd_FOWARD_NUMBER1", "CallFwd_FOWARD_NUMBER2", "CallFwd_FOWARD_NUMBER3", "CallFwd_FOWARD_NUMBER4", "CallFwd_FOWARD_NUMBER5" };

	
	/**
	 * Shows an ongoing notification with id 1 once per process, until cancelNotification clears
	 * the static field.
	 */
	public static void showForwardingNotification(final Context context)
	{
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(ns);
		
		// While the field is set, further calls do nothing, so the text keeps the number read at
		// first posting even if the stored number changes.
		if (Definitions.notification == null)
		{
		
			int icon = android.R.drawable.stat_sys_phone_call_forward;
			CharSequence tickerText = "Call Forwarding";
			long when = 0L;
	
			notification = new Notification(
					 icon, tickerText, when);
	
			Intent notificationIntent = new Intent();
			
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The explicit package and class name send a tap to the configuration screen.
			// FLAG_ACTIVITY_NEW_TASK is needed because the context may be a service rather than an
			// activity.
			notificationIntent.setClassName("com.vallaria.callforward", "com.vallaria.callforward.ConfigurationActivity");
			
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	
			CharSequence contentTitle = "Call Forwarding";
			
			SharedPreferences settings = context.getSharedPreferences("CallForwarding", Context.MODE_PRIVATE);
			// Shows "Unknown" when the first forward-number key has never been saved.
			String forwardNumber = settings.getString(Definitions.FORWARD_NUMBER_KEYS[0], "Unknown");
			StringBuffer sb = new StringBuffer("Forwarding Calls to ");
			sb.append(forwardNumber);
	        CharSequence contentText = sb.toString();
			
	
			notification.setLatestEventInfo(context, contentTitle,
					contentText, contentIntent);
			
			// The two flags are distinct bits, so adding them gives the same value as OR-ing them.
			// The result is an ongoing notification that the user cannot swipe away.
			notification.flags = Notification.FLAG_NO_CLEAR + Notification.FLAG_ONGOING_EVENT;
	
			try
			{
				// Id 1 must match cancel(1) in cancelNotification. If notify throws, the static
				// field stays set, so later calls still skip posting.
				mNotificationManager.notify(1, notification);
				
			}
			catch(Exception e)
			{
				Log.e("Definitions", "Error showing notification: " + e.getMessage());
			}
		} //if notification == null

	}

	/**
	 * Saves the spinner position with a synchronous commit. getStoredProviderIndex and
	 * SetupService read it back from "CallFwd_STORED_PROVIDER_INDEX".
	 */
	public static void storeProviderIndex(Context context, int index) {
		final SharedPreferences settings = context.getSharedPreferences("CallForwarding", Context.MODE_PRIVATE);
		
		if (settings != null)
			settings.edit().putInt("CallFwd_STORED_PROVIDER_INDEX", index).commit();
	}

	/**
	 * Returns true only when airplane mode is off. When it is on, the method starts
	 * AirplaneAlertActivity and returns false. checkOnly only decides whether the launch flags are
	 * set; the activity is started either way.
	 */
	public static boolean checkAirplaneMode(Context context, boolean checkOnly) {
		boolean rval = false;
		
		Log.d("CallForwarding", "Can we handle airplane mode (cdma)?");
		
		// Passing 0 as the default means a missing setting counts as airplane mode off.
		if (Settings.System.getInt(
                context.getApplicationContext().getContentResolver(), 
                Settings.System.AIRPLANE_MODE_ON, 0) == 1) 
		{
			
			Intent intent = new Intent(context, AirplaneAlertActivity.class);
			if (!checkOnly)
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			context.startActivity(intent);
			
		}
		else
		{
			rval = true;
		}
		
		return rval;
	}
	
	/**
	 * Builds a ProviderSettings from the saved custom codes: the "_OFF" prefix and postfix keys
	 * when isActive is false, the plain keys when it is true. The name is always empty. Returns
	 * null when no provider index has been stored, because the index is then -1.
	 */
	public static ProviderSettings loadStoredProvider(Context context, boolean isActive)
	{
		final SharedPreferences settings = context.getSharedPreferences("CallForwarding", Context.MODE_PRIVATE);
		
		ProviderSettings rval = null;
		
		final int storedProviderIndex = Definitions.getStoredProviderIndex(context);
		
		if ((storedProviderIndex >= 0) && (context != null) && (settings != null))
		{
			String prefixCode = null, postfixCode = null, forwardNumber = null;
			boolean isGsm = false;
			
			if (isActive)
			{
				prefixCode = settings.getString("CallFwd_PREFIX", "");
				postfixCode = settings.getString("CallFwd_POSTFIX", "");
				forwardNumber = settings.getString("CallFwd_FORWARD_NUMBER", "");
				isGsm = settings.getBoolean("CallFwd_IS_GSM", false);
				rval = new ProviderSettings("", prefixCode, forwardNumber, postfixCode, isGsm);
			}
			else
			{
				prefixCode = settings.getString("CallFwd_PREFIX_OFF", "");
				postfixCode = settings.getString("CallFwd_POSTFIX_OFF", "");
				forwardNumber = settings.getString("CallFwd_FORWARD_NUMBER", "");   //same forward number
				isGsm = settings.getBoolean("CallFwd_IS_GSM", false);
				rval = new ProviderSettings("", prefixCode, forwardNumber, postfixCode, isGsm);
			}
		}		
		
		return rval;
	}

	/**
	 * Removes notification id 1 and clears the static field, so the next
	 * showForwardingNotification call posts a fresh notification.
	 */
	public static void cancelNotification(Context context) {
        
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(ns);
		
        try
		{
			mNotificationManager.cancel(1);
			notification = null;
		}
		catch(Exception e)
		{
			Log.e("Definitions", "Error cancelling notification: " + e.getMessage());
		}
	}
	
	/**
	 * Returns -1 when no provider has been stored. Callers treat a negative value as "nothing
	 * chosen yet".
	 */
	public static int getStoredProviderIndex(Context context) {
		int rval = -1;
		
		final SharedPreferences settings = context.getSharedPreferences("CallForwarding", Context.MODE_PRIVATE);
		
		if (settings != null)
			rval = settings.getInt("CallFwd_STORED_PROVIDER_INDEX", -1);
		
		return rval;
	}

    /**
     * Codes dialed to turn forwarding on, built as prefix + forward number + postfix. The order
     * must match carrierDisableCodes and the spinner items, because all three are addressed by the
     * same position. The final blank entry is the user-defined "custom" provider.
     */
    public static ProviderSettings[] carrierEnableCodes =
	{
		new ProviderSettings("AT&T", "**21*", "", "#", true),
		new ProviderSettings("Boost", "*72", "", "", false),
		new ProviderSettings("Cricket", "**21*", "", "#", true),
		new ProviderSettings("Metro PCS", "*72", "", "", false),
		new ProviderSettings("Sprint", "*72", "", "", false),
		new ProviderSettings("T-Mobile", "**21*", "", "#", true),
		new ProviderSettings("Verizon Wireless", "*72", "", "", false),
		new ProviderSettings("Verizon Wireless Alt", "*72", "", "", false),
		new ProviderSettings("US Cellular", "*72", "", "", false),
		new ProviderSettings("Virgin Mobile", "*72", "", "", false),
		new ProviderSettings("Orange UK", "**21*", "", "#", true),
		new ProviderSettings("O2 - UK", "**21*", "", "#", true),
		new ProviderSettings("Vodafone", "**21*", "", "#", true),
		new ProviderSettings("E-Plus", "**21*", "", "#", true),
		new ProviderSettings("Bell", "**21*", "", "#", true),
		new ProviderSettings("Rogers", "*21*", "", "#", true),
		new ProviderSettings("Telus", "**21*", "", "#", true),
		new ProviderSettings("Default GSM", "**21*", "", "#", true),
		new ProviderSettings("Republic Wireless", "*28", "", "", false),
		new ProviderSettings("Telstra", "**21*", "", "*10#", true),
		new ProviderSettings("3", "**21*", "", "#", true),
		new ProviderSettings("custom", "", "", "", true)
    };
    
    
    
    /**
     * Codes dialed to turn forwarding off, in the same order as carrierEnableCodes. SetupService
     * dials prefix + postfix only, so the forward number stored here is never used.
     */
    public static ProviderSettings[] carrierDisableCodes =
	{
			new ProviderSettings("AT&T", "##21", "", "#", true),
			new ProviderSettings("Boost", "*720", "", "", false),
			new ProviderSettings("Cricket", "##21", "", "#", true),
			new ProviderSettings("Metro PCS", "*720", "", "", false),
			new ProviderSettings("Sprint", "*720", "", "", false),
			new ProviderSettings("T-Mobile", "##21", "", "#", true),
			new ProviderSettings("Verizon Wireless", "*720", "", "", false),
			new ProviderSettings("Verizon Wireless Alt", "*73", "", "", false),
			new ProviderSettings("US Cellular", "*720", "", "", false),
			new ProviderSettings("Virgin Mobile", "*720", "", "", false),
			new ProviderSettings("Orange UK", "##21", "", "#", true),
			new ProviderSettings("O2 - UK", "##21", "", "#", true),
			new ProviderSettings("Vodafone", "##21", "", "#", true),
			new ProviderSettings("E-Plus", "##21", "", "#", true),
			new ProviderSettings("Bell", "##21", "", "#", true),
			new ProviderSettings("Rogers", "##21", "", "#", true),
			new ProviderSettings("Telus", "##21", "", "#", true),
			new ProviderSettings("Default GSM", "##21", "", "#", true),
			new ProviderSettings("Republic Wireless", "*38", "", "", false),
			new ProviderSettings("Telstra", "##21**10#", "", "", true),
			new ProviderSettings("3", "##21", "", "#", true),
			new ProviderSettings("custom", "", "", "", true)
	};

	/**
	 * With 22 entries this is 21, the "custom" slot. SpinnerItemListener treats every lower
	 * position as a fixed carrier.
	 */
	public static final int customProviderIndex = carrierEnableCodes.length - 1;
}
