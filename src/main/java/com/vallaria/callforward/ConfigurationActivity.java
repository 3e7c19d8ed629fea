/*
 * Lets the user pick a carrier, or enter custom prefix and postfix codes, together with a
 * forwarding number, and saves them in the "CallForwarding" shared preferences. It switches
 * forwarding on or off by placing an ACTION_CALL to a tel: URI built from the stored codes.
 * onCreate restores the fields and the spinner from the preferences and shows a splash on first
 * run or after an upgrade. Each click first refreshes activeInfo and inactiveInfo from the carrier
 * tables. saveSettings then fills them from the fields, stores them, and pushes the number onto a
 * most-recent-first history list. The radio buttons swap the custom on and off codes through the
 * same two edit fields.
 */
package com.vallaria.callforward;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class ConfigurationActivity extends Activity implements DialogInterface.OnClickListener, View.OnClickListener,
	CompoundButton.OnCheckedChangeListener {
	
	static String logTag = "SimpleCallForwarding." + "ConfigurationActivity";
	
	/**
	 * Codes used for enabling and disabling forwarding; being static they outlive any one activity
	 * instance, and onClick replaces both on every click.
	 */
	private static ProviderSettings activeInfo = new ProviderSettings();
	private static ProviderSettings inactiveInfo = new ProviderSettings();
	
	/**
	 * Custom on and off codes under edit; onCheckedChanged and saveSettings write into them, and
	 * saveSettings can make them the very objects held in activeInfo and inactiveInfo.
	 */
	static ProviderSettings customActiveInfo = new ProviderSettings();
	static ProviderSettings customInactiveInfo = new ProviderSettings();
	
	private static AlertDialog listDialog = null;
	
	/**
	 * Position into the carrier tables, compared against Definitions.customProviderIndex to tell
	 * the custom entry from a predefined carrier.
	 */
	int selectedIndex = 0;
	int nonCustomIndex = 0;

	/**
	 * Keeps one preference per FORWARD_NUMBER_KEYS slot, newest at slot 0, so the history dialog
	 * lists numbers in recent order.
	 */
	private void saveToNumberList(String new_forwarding_number) {
		Log.d(logTag, "Trying to store " + new_forwarding_number + " into the saved number list");
		
		// Without this guard a blank would be pushed to slot 0 and then removed by the writing
		// loop below, losing the oldest entry for nothing.
		if (new_forwarding_number.equals("")) {
			Log.d(logTag, "Unable to store a blank number... exiting");
			return;
		}
		
		SharedPreferences info = getSharedPreferences("CallForwarding", Context.MODE_PRIVATE);
		String[] number_array = new String[Definitions.FORWARD_NUMBER_KEYS.length];
		for (int i = 0; i < Definitions.FORWARD_NUMBER_KEYS.length; i++) {
			number_array[i] = info.getString(Definitions.FORWARD_NUMBER_KEYS[i], "");
		}
		
		boolean new_number_in_array = false;
		int number_location = -1;
		// Only the first match is remembered; any later copy of the same number is blanked so it
		// is not kept twice.
		for (int i = 0; i < number_array.length; i++) {
			if (number_array[i].equals(new_forwarding_number)) {
				if (number_location == -1) {
					new_number_in_array = true;
					number_location = i;
				} else {
					number_array[i] = ""; 
				}
			}
		}
		
		int next_free_index = 1;
		// Example with three slots [A, B, C] and new number B: slot 1 is blanked, A and C are
		// packed from slot 1, giving [B, A, C]. One slot was cleared, so at most N-1 entries
		// remain and packing from slot 1 cannot run past the end.
		if (new_number_in_array) {
			number_array[number_location] = "";
			
			String[] copy_array = number_array.clone();
			for (int i = 0; i < copy_array.length; i++) {
				if (!copy_array[i].equals("")) {
					number_array[next_free_index] = copy_array[i];
					next_free_index++;
				}
			}
			number_array[0] = new_forwarding_number;
		} else {
			// Not found: every entry moves down one slot and the last falls off, so [A, B, C] with
			// new D becomes [D, A, B].
			String[] copy_array = number_array.clone();
			for (int i = 0; i < (copy_array.length - 1); i++) {
				number_array[i + 1] = copy_array[i];
			}
			number_array[0] = new_forwarding_number;
		}
		
		// Blank slots are removed instead of stored as empty strings, so readers fall back to
		// their own defaults.
		SharedPreferences.Editor editor = info.edit();
		for (int i = 0; i < Definitions.FORWARD_NUMBER_KEYS.length; i++) {
			if (!number_array[i].equals("")) {
				Log.d(logTag, "Storing number to position " + Integer.toString(i) + ": " + number_array[i]);
				editor.putString(Definitions.FORWARD_NUMBER_KEYS[i], number_array[i]) ;
			} else {
				editor.remove(Definitions.FORWARD_NUMBER_KEYS[i]);
			}
		}
		editor.commit();
	}

	
	/**
	 * Must run before the codes are dialed: onClick reads the dial string back from the
	 * preferences written here, using the in-memory objects only as defaults.
	 */
	private void saveSettings() {
		SharedPreferences info = getSharedPreferences("CallForwarding", Context.MODE_PRIVATE);
		EditText prefix = (EditText)this.findViewById(R.id.EditText01);
	    EditText postfix = (EditText)this.findViewById(R.id.EditText02);
	    EditText number = (EditText)this.findViewById(R.id.EditText03);
	    CheckBox is_gsm = (CheckBox)this.findViewById(R.id.CheckBox01);
	    RadioButton on_radio = (RadioButton)this.findViewById(R.id.RadioButton01);
	    
	    // Store into object values
		if (selectedIndex == Definitions.customProviderIndex) { // custom
			// The two edit fields hold whichever custom code set the checked radio shows, so only
			// that set is refreshed from them.
			if (on_radio.isChecked()) {
				customActiveInfo.prefixCode = prefix.getText().toString();
				customActiveInfo.postfixCode = postfix.getText().toString();
			} else {
				customInactiveInfo.prefixCode = prefix.getText().toString();
				customInactiveInfo.postfixCode = postfix.getText().toString();
			}
			// Until both custom sets report isConfigured, activeInfo and inactiveInfo keep the
			// carrier-table copies made in onClick, and the forward number is not taken from the
			// field.
			if (customInactiveInfo.isConfigured() && customActiveInfo.isConfigured()) {
				inactiveInfo = customInactiveInfo;
				activeInfo = customActiveInfo;
				activeInfo.forwardNumber = number.getText().toString();
			}
		} else {
			// A predefined carrier ignores the prefix and postfix fields; its codes come from the
			// tables at selectedIndex.
			activeInfo.prefixCode = Definitions.carrierEnableCodes[selectedIndex].prefixCode;
			activeInfo.postfixCode = Definitions.carrierEnableCodes[selectedIndex].postfixCode;
			activeInfo.forwardNumber = number.getText().toString();
			inactiveInfo.prefixCode = Definitions.carrierDisableCodes[selectedIndex].prefixCode;
			inactiveInfo.postfixCode = Definitions.carrierDisableCodes[selectedIndex].postfixCode;
			// The custom settings start from this carrier's codes; activeInfo and inactiveInfo are
			// copies made in onClick, so no carrier's table entry is shared.
			customInactiveInfo = inactiveInfo;
			customActiveInfo = activeInfo;
		}
		
		// Storing for reference
		
		boolean success = 
			info.edit().putString("CallFwd_PREFIX", activeInfo.prefixCode).commit();
		// Each value gets its own editor and commit, so a failure part way leaves the earlier keys
		// already written.
		success = info.edit().putString("CallFwd_POSTFIX", activeInfo.postfixCode).commit();
		success = info.edit().putString("CallFwd_FORWARD_NUMBER", activeInfo.forwardNumber).commit();
		success = info.edit().putString("CallFwd_PREFIX_OFF", inactiveInfo.prefixCode).commit();
		success = info.edit().putString("CallFwd_POSTFIX_OFF", inactiveInfo.postfixCode).commit();
		success = info.edit().putBoolean("CallFwd_IS_GSM", is_gsm.isChecked()).commit();
		// The custom position is stored on every save, whichever carrier is selected; onCreate
		// compares it with the stored provider index to reselect the custom entry.
		success = info.edit().putInt("CallFwd_LastCustomPosition", Definitions.customProviderIndex).commit();
		
		
		
		Log.d(logTag, "Storing PREFIX: " + activeInfo.prefixCode);
		Log.d(logTag, "Storing POSTFIX: " + activeInfo.postfixCode);
		Log.d(logTag, "Storing NUMBER: " + activeInfo.forwardNumber);
		Log.d(logTag, "Storing PREFIX_OFF: " + inactiveInfo.prefixCode);
		Log.d(logTag, "Storing POSTFIX_OFF: " + inactiveInfo.postfixCode);
		Log.d(logTag, "Storing IS_GSM: " + Boolean.toString(is_gsm.isChecked()));
		Log.d(logTag, "Provider index: " + Integer.toString(selectedIndex));
		Log.d(logTag, "Storing Last Custom: " + Definitions.customProviderIndex);
		
	    Definitions.storeProviderIndex(this, selectedIndex);
	    
	    // The history is updated with the number actually saved, which for an unconfigured custom
	    // set is not the field's text.
	    saveToNumberList(activeInfo.forwardNumber);
	}
	
	/**
	 * Shows or hides the GSM box, the on and off radios and the custom code labels and edit fields
	 * together.
	 */
	public final void setFieldsVisible(boolean visible) {
		CheckBox is_gsm = (CheckBox)this.findViewById(R.id.CheckBox01);
	    TextView type_select = (TextView)this.findViewById(R.id.TextView08);
	    TextView prefix = (TextView)this.findViewById(R.id.TextView04);
	    TextView postfix = (TextView)this.findViewById(R.id.TextView06);
	    RadioButton on_radio = (RadioButton)this.findViewById(R.id.RadioButton01);
	    RadioButton off_radio = (RadioButton)this.findViewById(R.id.RadioButton02);
	    EditText prefix_edit = (EditText)this.findViewById(R.id.EditText01);
	    EditText postfix_edit = (EditText)this.findViewById(R.id.EditText02);
	    
		int viewState;
		
		if (visible) {
			viewState = View.VISIBLE;
		} else {
			// GONE frees the views' layout space rather than just hiding them.
			viewState = View.GONE;
		}
		
		is_gsm.setVisibility(viewState);
		type_select.setVisibility(viewState);
		on_radio.setVisibility(viewState);
		off_radio.setVisibility(viewState);
		prefix.setVisibility(viewState);
		postfix.setVisibility(viewState);
		prefix_edit.setVisibility(viewState);
		postfix_edit.setVisibility(viewState);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Log.d(logTag, "OnCheckChanged: Selected Item: " + Integer.toString(selectedIndex));
		Log.d(logTag, "OnCheckChanged: Non-custom Item: " + Integer.toString(nonCustomIndex));
		// Reacts only when the custom entry is selected and a radio becomes checked; unchecking
		// the other radio below fires this listener again with isChecked false, which this guard
		// ignores.
		if ((selectedIndex == Definitions.customProviderIndex)
			&& isChecked) {
			// we care
			RadioButton on_radio = (RadioButton)this.findViewById(R.id.RadioButton01);
		    RadioButton off_radio = (RadioButton)this.findViewById(R.id.RadioButton02);
		    EditText prefix_edit = (EditText)this.findViewById(R.id.EditText01);
		    EditText postfix_edit = (EditText)this.findViewById(R.id.EditText02);
		    
		    // The fields still show the set that is being left, so that set is saved from them
		    // before the newly chosen set is loaded. For example, choosing On stores the fields as
		    // the off codes and then shows the on codes.
		    switch(buttonView.getId()) {
		    case R.id.RadioButton01:
		    	// On
		    	customInactiveInfo.prefixCode = prefix_edit.getText().toString();
		    	customInactiveInfo.postfixCode = postfix_edit.getText().toString();
		    	prefix_edit.setText(customActiveInfo.prefixCode);
		    	postfix_edit.setText(customActiveInfo.postfixCode);
		    	// Cleared by hand, since nothing in this class keeps the two radios exclusive.
		    	off_radio.setChecked(false);
		    	break;
		    case R.id.RadioButton02:
		    	// Off
		    	customActiveInfo.prefixCode = prefix_edit.getText().toString();
		    	customActiveInfo.postfixCode = postfix_edit.getText().toString();
		    	prefix_edit.setText(customInactiveInfo.prefixCode);
		    	postfix_edit.setText(customInactiveInfo.postfixCode);
		    	on_radio.setChecked(false);
		    	break;
		    }
		}
	}
	
	
	/**
	 * which is the tapped row of the history dialog built for Button04, so it maps straight to
	 * FORWARD_NUMBER_KEYS.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// User has clicked on a number from the list of previous numbers
		if (which < Definitions.FORWARD_NUMBER_KEYS.length) {
			
			String key = Definitions.FORWARD_NUMBER_KEYS[which];
			SharedPreferences info = getSharedPreferences("CallForwarding", Context.MODE_PRIVATE);
			String selected_number = info.getString(key, "");
			
			// Empty slots show a placeholder label in the list, but this lookup defaults to an
			// empty string, so the placeholder never reaches the number field.
			if (!selected_number.equals("")) {
				EditText forward_number = (EditText)this.findViewById(R.id.EditText03);
				forward_number.setText(selected_number);
				Log.d(logTag, "Forwarding number from list retrieved and set: " + selected_number);
			} else {
				// No number found
				Log.d(logTag, "Forwarding number received from shared prefs was blank");
			}
		} else {
			Log.d(logTag, "Forwarding number from list was out of range, got " + Integer.toString(which));
		}
	}

	
	/**
	 * Routes every click on the activity's buttons; each branch relies on activeInfo and
	 * inactiveInfo being freshly taken from the tables at selectedIndex just above.
	 */
	@Override
	public void onClick(View v) {
		int clickedID = v.getId();
		SharedPreferences info = getSharedPreferences("CallForwarding", Context.MODE_PRIVATE);
		
		// Copies of the carrier's table entries, so saveSettings writing into them leaves the
		// tables as they are.
		activeInfo = Definitions.carrierEnableCodes[selectedIndex].copy();
		inactiveInfo = Definitions.carrierDisableCodes[selectedIndex].copy();
		
		switch(clickedID) {
		case R.id.Button01:
			saveSettings();

			// CallFwd_FORWARDING_CHANGED records whether forwarding was last turned on here, so
			// the same button either stops or starts it.
			boolean forwarding_active = false;
			if (info != null) {
				forwarding_active = info.getBoolean("CallFwd_FORWARDING_CHANGED", false);
			}
			
			if (forwarding_active) {
				// Clear
				Intent intent = new Intent(Intent.ACTION_CALL);
				
				int stored_provider_index = info.getInt("CallFwd_STORED_PROVIDER_INDEX", -1);
				boolean is_gsm = info.getBoolean("CallFwd_IS_GSM", true);

				// Stopping needs a stored provider index; for a non-GSM setup
				// Definitions.checkAirplaneMode must also return true, otherwise nothing happens.
				if ( (stored_provider_index >= 0)
					 && (is_gsm || Definitions.checkAirplaneMode(this, true))) {	
					// The flag is committed before UpdateService starts, so the service sees the
					// new state when it reads the preferences.
					boolean success = info.edit().putBoolean("CallFwd_FORWARDING_CHANGED", false).commit();
				    
					this.startService(new Intent(this, UpdateService.class));
				    
					String forwarding_off = 
						info.getString("CallFwd_PREFIX_OFF", inactiveInfo.prefixCode)
						+ info.getString("CallFwd_POSTFIX_OFF", inactiveInfo.postfixCode);
					// A raw # in a tel: URI would start a fragment and cut the code short, so it
					// is percent-encoded. For example "*1*555#" is dialed as "tel:*1*555%23".
					forwarding_off = forwarding_off.replaceAll("#", "%23");
					
					Log.d(logTag, "Stopping forwarding with code: " + forwarding_off);
					
					intent.setData(Uri.parse("tel:" + forwarding_off));
					
					// Only the non-GSM path uses the app's own forwarding notification, so only
					// that path cancels it.
					if (!is_gsm) {
						Definitions.cancelNotification(this);
					}
					
					this.startActivity(intent);
				}
			} else {
				// Starting needs a non-empty forward number; when the GSM flag is not stored, this
				// check falls back to the airplane-mode check.
				if ( (activeInfo.forwardNumber.length() > 0)
					 && (info.getBoolean("CallFwd_IS_GSM", false) || Definitions.checkAirplaneMode(this, true))) {
					
					boolean success = info.edit().putBoolean("CallFwd_FORWARDING_CHANGED", true).commit();
				    
					this.startService(new Intent(this, UpdateService.class));

				    Intent intent = new Intent(Intent.ACTION_CALL);
					String forwarding_on = 
						info.getString("CallFwd_PREFIX", activeInfo.prefixCode)
						+ info.getString("CallFwd_FORWARD_NUMBER", activeInfo.forwardNumber)
						+ info.getString("CallFwd_POSTFIX", activeInfo.postfixCode);
					// The dial string is prefix, number and postfix in that order; with prefix
					// "*1*", number "555" and postfix "#" it becomes "*1*555%23".
					forwarding_on = forwarding_on.replaceAll("#", "%23");
					
					Log.d("ConfigurationActivity", "going to forward to: " + forwarding_on);
					
					intent.setData(Uri.parse("tel:" + forwarding_on));
					
					// Here a missing GSM flag counts as GSM, so no notification is shown for it.
					if (!info.getBoolean("CallFwd_IS_GSM", true)) { // show notification, not GSM
						Definitions.showForwardingNotification(this);
					}
					
				    
					this.startActivity(intent);
				}
			} 
			break;
		case R.id.Button02:
			saveSettings();
			Toast.makeText(getApplicationContext(), "Информация сохранена", Toast.LENGTH_SHORT).show();
			break;
		case R.id.ImageView01:
			Toast.makeText(this, "Image view clicked... ", Toast.LENGTH_SHORT).show();
			break;
		// Sends the user to the home screen and leaves this activity in the background.
		case R.id.Button03: // Home
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			break;
		case R.id.Button04:
			// Show list of previous numbers
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.PreviousNumbersTitle);
			
			// Rows follow the history slot order, so a row's position is the index
			// onClick(DialogInterface, int) uses to find its key.
			CharSequence[] numbers = new CharSequence[Definitions.FORWARD_NUMBER_KEYS.length];
			for (int i = 0; i < numbers.length; i++) {
				numbers[i] = info.getString(Definitions.FORWARD_NUMBER_KEYS[i], "Пусто");
			}
			
			builder.setItems(numbers, this);
			// Kept in the static field after it is shown.
			listDialog = builder.create();
			
			listDialog.show();
			
			break;
		default:
			Toast.makeText(this, "Unknown item clicked", Toast.LENGTH_SHORT).show();
			break;
		}
	}

	/**
	 * Restores the saved settings into the views, wires the listeners and decides whether to show
	 * the splash dialog.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The theme must be set before setContentView inflates the layout, or the views would not
		// pick it up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Holo);
		} else {
			setTheme(android.R.style.Theme_Black);
		}

		setContentView(R.layout.configure_layout);
		
		// Make sure PhoneStateListener is active
		if (CallForwardingProvider.signalListener == null) {
			// Registered only if no listener exists yet in this process, so reopening the activity
			// does not add a second one.
			CallForwardingProvider.signalListener = new ForwardingListener(this);
			TelephonyManager mgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
			mgr.listen(CallForwardingProvider.signalListener, 
					PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR);
		}
		
		((RadioButton)this.findViewById(R.id.RadioButton01)).setOnCheckedChangeListener(this);
		((RadioButton)this.findViewById(R.id.RadioButton02)).setOnCheckedChangeListener(this);
		
		// Grab saved settings
		SharedPreferences info = getSharedPreferences("CallForwarding", Context.MODE_PRIVATE);
		
		// Set GSM checkbox
		((CheckBox)this.findViewById(R.id.CheckBox01)).setChecked(info.getBoolean("CallFwd_IS_GSM", true));
		
		boolean forwarding_active = info.getBoolean("CallFwd_FORWARDING_CHANGED", false);
		
		// Set text based on whether forwarding was activated
		Button enable_button = (Button)this.findViewById(R.id.Button01);
		enable_button.setOnClickListener(this);
		// Only the stop label is set here; onResume sets the label in both states every time the
		// activity comes back.
		if (forwarding_active) {
			enable_button.setText("Остановить\nпереадресацию");
		}
		
		((Button)this.findViewById(R.id.Button02)).setOnClickListener(this);
		((Button)this.findViewById(R.id.Button03)).setOnClickListener(this);
		
		// Show numbers list action
		((Button)this.findViewById(R.id.Button04)).setOnClickListener(this);
		
		// Set up spinner / select carrier
		Spinner carrier_spinner = (Spinner)this.findViewById(R.id.Spinner01);
		
		// Pull in saved settings and populate the fields
		if (info != null) {
			((EditText)this.findViewById(R.id.EditText01)).setText(info.getString("CallFwd_PREFIX", ""));
			((EditText)this.findViewById(R.id.EditText02)).setText(info.getString("CallFwd_POSTFIX", ""));
			((EditText)this.findViewById(R.id.EditText03)).setText(info.getString("CallFwd_FORWARD_NUMBER", ""));
			
			// With no stored provider, the spinner is matched to the network operator name. Spaces
			// are removed and case is ignored, so an operator "Acme Mobile" matches a carrier
			// named "ACME mobile"; the first match wins, and with none the spinner keeps its
			// default.
			if (info.getInt("CallFwd_STORED_PROVIDER_INDEX", -1) == -1) {
				// If no previous provider, use our current network
				TelephonyManager tel_man = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
				String net_name = tel_man.getNetworkOperatorName();
				net_name = net_name.replaceAll(" ", "");
				for (int i = 0; i < Definitions.carrierEnableCodes.length; i++) {
					if (net_name.equalsIgnoreCase(Definitions.carrierEnableCodes[i].name.replaceAll(" ", ""))) {
						carrier_spinner.setSelection(i);
						break;
					}
				}
			} else {
				int stored_provider_index = info.getInt("CallFwd_STORED_PROVIDER_INDEX", 0);
				int stored_custom_index = info.getInt("CallFwd_LastCustomPosition", -1);
				// A stored custom position equal to the stored provider index means the custom
				// entry was last saved, so it is reselected by its own index.
				if ((stored_custom_index >= 0) && (stored_provider_index == stored_custom_index)) {
					carrier_spinner.setSelection(Definitions.customProviderIndex);
				} else {
					carrier_spinner.setSelection(info.getInt("CallFwd_STORED_PROVIDER_INDEX", 0));
				}
			}
		}
		
		// The item listener is attached only after the saved selection has been applied.
		carrier_spinner.setOnItemSelectedListener(new SpinnerItemListener(this));
		
		// Get current version code
		int version_code = -1;
		// If the package lookup fails, version_code stays -1 and is never greater than the stored
		// version, so no upgrade is detected.
		try {
			PackageInfo app_info = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			version_code = app_info.versionCode;
		} catch (Exception e) {
			Log.e(logTag, "Error getting the current package info");
		}
		
		// The splash shows on the first start and after an upgrade, when the stored version is
		// lower; the first-run flag is cleared once it is shown.
		boolean print_splash = info.getBoolean("CallFwd_FirstRunFlag", false);
		
		int last_version_code = info.getInt("CallFwd_LastVersion", 0);

		// A stored version of 0 means nothing was recorded yet, so the first start counts as one.
		if (version_code > last_version_code) {
			info.edit().putInt("CallFwd_LastVersion", version_code).commit();
			print_splash = true;
		}
		
		if (print_splash) {
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage(R.string.InitialWarningString)
		    .setTitle("Please Verify...")
		           .setNeutralButton("Ok", new DismissDialogListener(this));
		    
		    // The flag is cleared before the dialog is shown, so it will not be shown again until
		    // the next upgrade.
		    boolean success = info.edit().putBoolean("CallFwd_FirstRunFlag", false).commit();
		    Log.d("ConfigurationActivity" , "Going to show the dialog");
		    
		    builder.show();
		    
		}
		
	}
	
	
	/**
	 * Relabels the toggle button from the stored flag on each resume, so it reflects a change made
	 * by the last click after the dialer returns.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(logTag, "Resuming Configuration Activity: ");
		Button enable_button = (Button)this.findViewById(R.id.Button01);
		
		SharedPreferences info = getSharedPreferences("CallForwarding", Context.MODE_PRIVATE);
		boolean forwarding_active = false;
		if (info != null) {
			forwarding_active = info.getBoolean("CallFwd_FORWARDING_CHANGED", false);
		}

		if (forwarding_active) {
			enable_button.setText("Остановить\nпереадресацию");
		} else {
			enable_button.setText("Сохранить\nи запустить");
		}
	} 

	
}
