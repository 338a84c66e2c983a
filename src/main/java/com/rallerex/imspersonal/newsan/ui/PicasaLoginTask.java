/*
 * Runs a Picasa login off the UI thread while a cancelable progress dialog is shown.
 * doInBackground returns null on success, or the LoginException message on failure. onPostExecute
 * then either reports success to the activity or shows an alert with that message. The activity
 * reference is cleared after the result or a cancellation, so each task reports at most once.
 * Callers pass the username and then the password as the two execute arguments.
 */
package com.rallerex.imspersonal.newsan.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.rallerex.imspersonal.newsan.AmsConstants;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.exception.LoginException;
import com.rallerex.imspersonal.newsan.picasa.PicasaLogin;

public class PicasaLoginTask extends AsyncTask<String, Void, String> {

	/**
	 * Must also be an Activity, since it is cast to Activity to build the dialogs and read
	 * strings.
	 */
	private AuthorizableActivity activity;
	private ProgressDialog pd;

	public PicasaLoginTask(AuthorizableActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onCancelled(String result) {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
			pd = null;
		}
		activity = null;
	}

	@Override
	protected void onPreExecute() {
		// Skips creating a second dialog if one is still showing.
		if (pd == null || !pd.isShowing()) {
			pd = new ProgressDialog((Activity) activity, R.style.WibiProgressDialogStyle);
			pd.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			pd.setTitle(((Activity) activity).getText(R.string.lstr_wibi_authenticating_title));
			pd.setMessage(((Activity) activity).getText(R.string.lstr_please_wait_message));
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.show();
		}
	}

	@Override
	protected String doInBackground(String... params) {
			try {
				// params[0] is the username and params[1] the password, in the order
				// PicasaLogin.login takes them.
				PicasaLogin.login(params[0], params[1]);
				return null;
			} catch (LoginException ex) {
				return ex.getMessage();
			}
	}

	@Override
	protected void onPostExecute(String errMessage) {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
			pd = null;
		}
		
		if (activity != null) {
			try {
				if (errMessage == null) {
					// Success is reported as the Picasa login request code with result value 0.
					activity.onLoginResult(AmsConstants.RequestCodes.PICASA_LOGIN, 0);
				} else {
					Log.w("IMS:PicasaLoginTask", errMessage);
					AlertDialog.Builder builder = new AlertDialog.Builder((Activity) activity);
				    builder.setMessage(errMessage)
				    	.setCancelable(false)
				    	.setPositiveButton(((Activity) activity).getString(R.string.lstr_button_ok_title), new DialogInterface.OnClickListener() {
				               // The OK button does nothing beyond closing the dialog.
				               public void onClick(DialogInterface dialog, int id) {}
				           });
				    
				    AlertDialog alert = builder.create();
				    alert.show();
				}
			} finally {
				// Cleared in finally so the activity reference is dropped even if building the
				// alert throws.
				activity = null;
			}
		}
	}
}
