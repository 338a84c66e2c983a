/*
 * Tells the user a newer version exists and offers to open its store page. Only the Yes button
 * acts: it starts a market view intent for this package. No just closes the dialog. The action has
 * no state and shows the dialog again on each run.
 */
package com.rallerex.imspersonal.newsan.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.rallerex.imspersonal.newsan.R;

public class ShowUpdateDialogAction extends AmsAction {


	
	public ShowUpdateDialogAction(Activity context) {
		super(context);

	}

	@Override
	public void run() {

		// The Activity held by AmsAction is used both as the dialog's context and to start the
		// market intent.
		new AlertDialog.Builder(context)
		.setIcon(R.drawable.icon)
		.setTitle(context.getString(R.string.lstr_update_available))
		.setMessage(context.getString(R.string.lstr_newer_version_available))
		.setPositiveButton(context.getString(R.string.lstr_button_yes_title), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.rallerex.imspersonal.newsan"));
				context.startActivity(intent);
			}
		}).setNegativeButton(context.getString(R.string.lstr_button_no_title), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).show();

	}

	
}
