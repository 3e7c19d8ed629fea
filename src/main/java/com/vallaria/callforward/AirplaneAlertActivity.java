/*
 * Shows an alert dialog over a blank view as soon as the activity is created, with its text taken
 * from the AirplaneAlertText resource. Pressing its single button closes the dialog and launches
 * the home screen.
 */
package com.vallaria.callforward;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class AirplaneAlertActivity extends Activity implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // An empty View is the content, so nothing but the dialog is visible.
	    setContentView(new View(this));
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(R.string.AirplaneAlertText)
	    .setTitle("Включен режим полета")
	           .setNeutralButton("OK", this);
	    
	    Log.d("AirplaneAlertActivity" , "Going to show the dialog");
	    
	    builder.show();
	}

}
