/*
 * Home-screen widget provider that hands work to UpdateService through flags in the
 * "CallForwarding" shared preferences. Each update sets CallFwd_INITIAL_UPDATE and starts the
 * service. When a deletion leaves no widgets of this provider, CallFwd_SHUTDOWN_RECEIVER is set
 * and the service is started again. The public static fields are process-wide state;
 * ConfigurationActivity assigns signalListener.
 */
package com.vallaria.callforward;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class CallForwardingProvider extends AppWidgetProvider {

	public static String logTag = "SimpleCallForwarding." + "CallForwardingWidget";
	public static boolean enabled = true;
	/**
	 * Shared phone-state listener; ConfigurationActivity registers one only while this is null, so
	 * it is registered once per process.
	 */
	public static ForwardingListener signalListener = null;
	public static int widgetCount = 0; 
	public static ComponentName widgetComponent = null;
	public static Notification notification = null;
	
	
	@Override
	    public void onDeleted(Context context, int[] appWidgetIds) {
			Log.d(logTag, "onDeleted()");
			
			AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		    
	        ComponentName provider = new ComponentName(context.getPackageName(),
	        		getClass().getName());
	        // The ids are looked up again rather than taken from appWidgetIds, so the count
	        // reflects widgets that are still placed after this deletion.
	        int[] remainingWidgets = mgr.getAppWidgetIds(provider);
	        
			if (remainingWidgets.length > 0) {
				Log.d(logTag, "More widgets left - not removing listeners");
			} else {
				Log.d(logTag, "No more widgets left - removing listeners");
				
				SharedPreferences.Editor editor = null;
				
				SharedPreferences state_info = context.getSharedPreferences("CallForwarding", Context.MODE_PRIVATE);
				if (state_info != null) {
					editor = state_info.edit();
				}
				
				if (editor != null) {
					Log.d(logTag, "Put boolean to stop the receiver");
					// commit writes synchronously, so the flag is stored before the service is
					// started on the next line.
					boolean success = editor.putBoolean("CallFwd_SHUTDOWN_RECEIVER", true).commit();
					
					context.startService(new Intent(context, UpdateService.class));
				}
			}

		}
	
	    @Override
	    public void onDisabled(Context context) {
	        super.onDisabled(context);
	        Log.d(logTag, "onDisabled was called... ");
	    }
	    
	    
	    @Override
	    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
			int widget_count = appWidgetIds.length;
	    	Log.d(logTag, "onUpdate(), ID count: " + Integer.toString(widget_count));

            SharedPreferences.Editor editor = null;
	    	SharedPreferences state_info = context.getSharedPreferences("CallForwarding", Context.MODE_PRIVATE);
			if (state_info != null) {
				editor = state_info.edit();
			}
			
			if (editor != null) {
				Log.d(logTag, "onEnabled - Do initial update & register receiver");
		        boolean success = editor.putBoolean("CallFwd_INITIAL_UPDATE", true).commit();
			}
			
			context.startService(new Intent(context, UpdateService.class));

	    } // end onUpdate()

}
