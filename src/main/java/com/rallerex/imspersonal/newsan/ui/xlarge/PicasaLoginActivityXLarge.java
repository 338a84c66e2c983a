/*
 * Tablet Picasa sign-in screen that checks the entered username and password, signs in on a
 * background thread and stores the credentials as settings. Login starts from the sign-in button
 * or from releasing Enter in the password field, and the other button returns RESULT_CANCELED. On
 * success the old user and password settings are replaced, the password is stored through
 * CryptUtil.encrypt, and the activity finishes with RESULT_OK. On failure the error text is shown
 * instead. The dialog field is shared between login and the UI-thread callbacks that dismiss it.
 */
package com.rallerex.imspersonal.newsan.ui.xlarge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.content.AmsContentProvider;
import com.rallerex.imspersonal.newsan.content.AmsDbHelper;
import com.rallerex.imspersonal.newsan.exception.LoginException;
import com.rallerex.imspersonal.newsan.picasa.PicasaLogin;
import com.rallerex.imspersonal.newsan.util.CryptUtil;

public class PicasaLoginActivityXLarge extends Activity implements View.OnClickListener {
	/**
	 * Set only when a sign-in attempt starts; dismissDialog skips it while it is null, as on the
	 * empty-field path.
	 */
	private ProgressDialog dialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.picasa_login);

		findViewById(R.id.picasa_button01).setOnClickListener(this);
		findViewById(R.id.picasa_button02).setOnClickListener(this);

		//Log in when Enter is released in the password field
		findViewById(R.id.PicasaPasswordText).setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event){
				// Returning false for every other key lets the field handle normal typing.
				boolean handled = true;
				if(KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP){//only need to fire on one, not 2
					login();
				}else{
					handled = false;
				}
				return handled;
			}
		});

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void onClick(View v) {
		// Any earlier error message is hidden before each click is handled.
		findViewById(R.id.picasa_error).setVisibility(View.INVISIBLE);

		switch (v.getId()) {
			case R.id.picasa_button01: 
				login();
				break;
			case R.id.picasa_button02: {
				Intent result = new Intent();

				// Finishing with RESULT_CANCELED tells the caller that no sign-in happened.
				setResult(Activity.RESULT_CANCELED, result);
				finish();

				break;
			}
		}
	}

	private void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}


	private void login() {
		final String username = ((EditText)findViewById(R.id.PicasaUsernameText)).getText().toString();
		final String password = ((EditText)findViewById(R.id.PicasaPasswordText)).getText().toString();

		// Both fields must contain non-whitespace text; the sign-in call gets the trimmed values,
		// while the stored username is the untrimmed text.
		if ((username != null) && (username.trim().length() != 0) && (password != null) && (password.trim().length() != 0)) {
			dialog = ProgressDialog.show(PicasaLoginActivityXLarge.this, getString(R.string.lstr_picasa_signing_in_message), getText(R.string.lstr_please_wait_message), true);

			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						PicasaLogin.login(username.trim(), password.trim());

						//Persist data
						AmsDbHelper db = new AmsDbHelper(PicasaLoginActivityXLarge.this);
						// Existing user and password rows are deleted first, so the inserts below
						// replace them.
						if(db.getSetting(AmsContentProvider.Settings.PICASA_USER.toString())!=null){
							db.deleteSetting(AmsContentProvider.Settings.PICASA_USER.toString());
							db.deleteSetting(AmsContentProvider.Settings.PICASA_PASS.toString());
						}
						db.insertSetting(AmsContentProvider.Settings.PICASA_USER.toString(), username);
						db.insertSetting(AmsContentProvider.Settings.PICASA_PASS.toString(), CryptUtil.encrypt("CRYPT_KEY_PLACEHOLDER", password));

						// UI changes are posted to the main thread because this code runs on the
						// worker thread.
						runOnUiThread(new Runnable() {
							public void run() {							
								setResult(Activity.RESULT_OK);
								dismissDialog();
								finish();
							}
						});
					} catch (LoginException e) {
						runOnUiThread(new Runnable() {
							public void run() {							
								findViewById(R.id.picasa_error).setVisibility(View.VISIBLE);

								dismissDialog();
							}
						});
					} catch (Exception e) {
						// Other failures also show the error, but unlike a LoginException they are
						// logged as well.
						runOnUiThread(new Runnable() {
							public void run() {							
								findViewById(R.id.picasa_error).setVisibility(View.VISIBLE);

								dismissDialog();
							}
						});
						Log.e("PicasaLoginActivity", e.getMessage(), e);
					}
				}
			};
			t.start();
		} else {
			// Empty input shows the error without starting a thread.
			runOnUiThread(new Runnable() {
				public void run() {							
					findViewById(R.id.picasa_error).setVisibility(View.VISIBLE);

					dismissDialog();
				}
			});
		}
	}
}
