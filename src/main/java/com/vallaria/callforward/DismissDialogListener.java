/*
 * Click handler that just closes the dialog it belongs to, whichever button was pressed.
 */
package com.vallaria.callforward;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener
{
	final ConfigurationActivity activity;
	
	DismissDialogListener(final ConfigurationActivity act)
	{
		this.activity = act;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
