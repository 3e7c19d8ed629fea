/*
 * Telephony callback for changes to the network's call-forwarding indicator, registered by
 * SetupService and UpdateService. On GSM phones it stores the reported state in
 * "CallFwd_FORWARDING_CHANGED" and then starts UpdateService, so the widget redraws from the new
 * value. On other phone types it only logs.
 */
package com.vallaria.callforward;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public final class ForwardingListener extends PhoneStateListener
{
	private static String TAG = "SimpleCallForwarding.MyListener";
	
	private Context context = null;
	
	public ForwardingListener(Context context)
	{
		super();
		
		this.context = context;
		
	}
	
	@Override
	public final void onCallForwardingIndicatorChanged(boolean cfi) 
	{
		// The context given at construction; the services pass the application context.
		final SharedPreferences settings = this.context.getSharedPreferences("CallForwarding", Context.MODE_PRIVATE);
		
		if (settings != null)
		{
			// Read only to log the previous value before it is overwritten below.
			boolean isForwarding = settings.getBoolean("CallFwd_FORWARDING_CHANGED", false);
			Log.d(TAG, "Current IS_FORWARDING: " + Boolean.toString(isForwarding));
		}
		
		Log.d(TAG, "onCallForwardingIndicatorChanged( " + Boolean.toString(cfi) + " ) - New State");
		
		super.onCallForwardingIndicatorChanged(cfi);
		
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		int phoneType = tm.getPhoneType();

		// Only GSM phones write the flag here. For other phones, SetupService sets the flag itself
		// before dialing.
		if (phoneType == TelephonyManager.PHONE_TYPE_GSM)
		{
			if (settings != null)
			{
				settings.edit().putBoolean("CallFwd_FORWARDING_CHANGED", cfi).commit();
			}

			// Started after the commit so that UpdateService reads the value just written.
			context.startService(new Intent(context, UpdateService.class));
		}
	}
	
}
