/*
 * Remote selector that needs a signed-in account. onCreate uses an existing token; failing that,
 * it tries stored credentials, and failing those, it starts the subclass's login activity for
 * result CHANNEL_LOGIN. onActivityResult finishes the activity on cancel. Otherwise a worker
 * thread refreshes the remote service and calls onLoginSucceeded, and then the UI thread runs the
 * default filter and dismisses the progress dialog.
 */
package com.rallerex.imspersonal.newsan.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.content.AmsDbHelper;
import com.rallerex.imspersonal.newsan.exception.LoginException;
import com.rallerex.imspersonal.newsan.util.CryptUtil;

public abstract class LoginSelector extends RemoteSelector {

	private static final int CHANNEL_LOGIN = 500;
	
	/**
	 * Static, so onAutoLoginSucceeded runs only for the first onCreate in the process that finds a
	 * token, shared across all subclasses.
	 */
	private static boolean firstTime = true;
	
	protected abstract String getID();
	
	protected abstract Class<? extends Activity> getLoginActivityClass();
	
	protected abstract String getUsernameKey();
	
	protected abstract String getPasswordKey();
	
	protected abstract String getDirectoryKey();
		
	protected abstract String getToken();
	
	protected abstract void onAutoLoginSucceeded();
	
	protected abstract String login(String username, String password) throws LoginException;
	
	protected abstract void logout();

	protected abstract void onLoginSucceeded();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);
		
		String token = getToken();
		boolean autoLogin = false;
	
		if(token == null) {
			//Try auto login
			 AmsDbHelper db = new AmsDbHelper(this);
			 String username = db.getSetting(getUsernameKey());
			 String password = db.getSetting(getPasswordKey());
			// Any failure in decrypting or logging in is swallowed and leads to the login screen.
			// A successful login with stored credentials does not call onAutoLoginSucceeded.
			if(username != null && password != null) {
				try {
					password = CryptUtil.decrypt("CRYPT_KEY_PLACEHOLDER", password);
					login(username, password);
					autoLogin = true;
				} catch (LoginException e) {
					//Ignore
				} catch (Exception e) {
					//Ignore
				}
			}
		
			if(!autoLogin) {
			   //If not logged in show login screen
		        Intent intent = new Intent(this, getLoginActivityClass());
		        intent.setAction(android.content.Intent.ACTION_VIEW);
				startActivityForResult(intent, CHANNEL_LOGIN);
			
			}
		} else {
			if(firstTime) {
				firstTime = false;
				onAutoLoginSucceeded();
			}
		}
		
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(requestCode == CHANNEL_LOGIN) {
			// Any result other than RESULT_CANCELED is treated as a successful login.
			if(resultCode == Activity.RESULT_CANCELED) {
				finish();
			} else {

				if(findViewById(R.id.selector_no_items) != null)
					findViewById(R.id.selector_no_items).setVisibility(View.GONE);


				final ProgressDialog progressDialog = ProgressDialog.show(this, "", 
						getText(R.string.lstr_please_wait_message), true, true);

				
				Thread t = new Thread(){
					
					@Override
					public void run() {
						try {
							// An update failure is only logged; onLoginSucceeded still runs, on
							// this worker thread rather than the UI thread.
							AmsApplication.getApplication().getSharingService().updateRemoteService(getID(), 1, null);
						} catch (Throwable error) {
							Log.e("IMS:LoginSelector", "error: " + error.getMessage(), error);
						} 

						onLoginSucceeded();
						
						// Filtering and dismissing the dialog change views, so both run back on
						// the UI thread after onLoginSucceeded returns.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								executeDefaultFilter();
								progressDialog.dismiss();
							}
						});
					}
				};
				
				t.start();

			}
		}
		
	}
	
}
