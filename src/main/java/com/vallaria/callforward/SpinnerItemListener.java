/*
 * Handles selection changes in ConfigurationActivity's provider spinner. It records the position
 * and picks the enable or disable table depending on the radio button. It fills the activity's
 * static custom on/off ProviderSettings lazily, either from stored preferences or from a copy of
 * the table entry. Fixed carriers hide and disable the edit fields. The last, custom entry enables
 * the fields and fills them from the custom info.
 */
package com.vallaria.callforward;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

public final class SpinnerItemListener implements AdapterView.OnItemSelectedListener
{
	final ConfigurationActivity activity;
	/**
	 * Used only to read the saved GSM flag when the custom entry is chosen.
	 */
	SharedPreferences preferences;
	
	public SpinnerItemListener(final ConfigurationActivity parentActivity)
	{
    	activity = parentActivity;
    	preferences = activity.getSharedPreferences("CallForwarding", Context.MODE_PRIVATE);
	}
	
	@Override
	public final void onItemSelected(AdapterView parent, View v, int pos, long id)
	{
		final RadioButton rbEnabled = (RadioButton)activity.findViewById(R.id.RadioButton01);
    	final EditText editPrefix = (EditText)activity.findViewById(R.id.EditText01);
    	final EditText editPostfix = (EditText)activity.findViewById(R.id.EditText02);
    	final CheckBox cbGSM = (CheckBox)activity.findViewById(R.id.CheckBox01);
		
		String selected = (String)parent.getItemAtPosition(pos);
		
		// Selections from any other spinner are ignored.
		if(parent.getId() == R.id.Spinner01)
		{
			activity.selectedIndex = pos;
			
			Log.d(ConfigurationActivity.logTag, "Selected item: " + selected);
			
			ProviderSettings provider = null;
			
			// The same position indexes both tables, so the spinner's item order must match them.
			if (rbEnabled.isChecked())
				provider = Definitions.carrierEnableCodes[pos];
			else
				provider = Definitions.carrierDisableCodes[pos];
			
			// Refresh the information in case it has changed
			if (!ConfigurationActivity.customInactiveInfo.isConfigured())
			{
				// When custom is the stored provider, the saved "off" codes are loaded; its index
				// is 21, so loadStoredProvider returns a value here. Otherwise a copy is taken, so
				// that edits never change the shared table entry.
				if (Definitions.getStoredProviderIndex(activity.getApplicationContext()) == Definitions.customProviderIndex)
					ConfigurationActivity.customInactiveInfo = Definitions.loadStoredProvider(activity.getApplicationContext(), false);
				else
					ConfigurationActivity.customInactiveInfo = Definitions.carrierDisableCodes[pos].copy();
			}
			
			if (!ConfigurationActivity.customActiveInfo.isConfigured())
			{
				if (Definitions.getStoredProviderIndex(activity.getApplicationContext()) == Definitions.customProviderIndex)
				{
					ConfigurationActivity.customActiveInfo = Definitions.loadStoredProvider(activity.getApplicationContext(), true);
				}
				else
				{
					ConfigurationActivity.customActiveInfo = Definitions.carrierEnableCodes[pos].copy();
				}
			}
			
			if (provider == null)
			{
				Log.d(ConfigurationActivity.logTag, "Error getting provider settings -- not custom");
			}
			else if (pos < Definitions.customProviderIndex)
			{
				activity.setFieldsVisible(false);
				editPrefix.setEnabled(false);
				editPostfix.setEnabled(false);
				cbGSM.setEnabled(false);
				cbGSM.setChecked(provider.isGsm);
				// Remembers the last fixed carrier chosen.
				activity.nonCustomIndex = pos;  //keep track of the current selection
				Log.d(ConfigurationActivity.logTag, "onItemSelected: LastNonCustom: " + parent.getItemAtPosition(activity.nonCustomIndex));
			}
			else
			{
				activity.setFieldsVisible(true);
				editPrefix.setEnabled(true);
				editPostfix.setEnabled(true);
				// Defaults to GSM when no flag has been saved.
				boolean isGsm = preferences.getBoolean("CallFwd_IS_GSM", true);
				cbGSM.setEnabled(true);
				cbGSM.setChecked(isGsm);
				Log.d(ConfigurationActivity.logTag, "onItemSelected: Custom");
				
				if (rbEnabled.isChecked())
				{
					// The fields keep their current text when the custom info is still blank.
					if (ConfigurationActivity.customActiveInfo.isConfigured())
					{
						editPrefix.setText(ConfigurationActivity.customActiveInfo.prefixCode);
						editPostfix.setText(ConfigurationActivity.customActiveInfo.postfixCode);
					}
				}
				else
				{
					if (ConfigurationActivity.customInactiveInfo.isConfigured())
					{
						editPrefix.setText(ConfigurationActivity.customInactiveInfo.prefixCode);
						editPostfix.setText(ConfigurationActivity.customInactiveInfo.postfixCode);
					}					
				}
			}
		}
	}

	@Override
	public final void onNothingSelected(AdapterView arg0)
	{
	}
}
