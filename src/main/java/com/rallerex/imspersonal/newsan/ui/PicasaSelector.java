/*
 * Browses Picasa photo albums on top of the login-based selector. It supplies the settings keys,
 * the login and token calls, the remote service id and the directory key the base class uses. On
 * non-xlarge screens it hides the search button and a video indicator view. Once a token exists,
 * whether after creation or after a manual or automatic login, it shows a logout button. Pressing
 * that button deletes the stored credentials, logs out of Picasa, clears the remote service and
 * closes the screen.
 */
package com.rallerex.imspersonal.newsan.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.content.AmsContentProvider;
import com.rallerex.imspersonal.newsan.content.AmsDbHelper;
import com.rallerex.imspersonal.newsan.exception.LoginException;
import com.rallerex.imspersonal.newsan.picasa.PicasaLogin;
import com.rallerex.imspersonal.newsan.ui.xlarge.PicasaLoginActivityXLarge;
import com.rallerex.imspersonal.newsan.upnp.av.UPnPAVConstants;

public class PicasaSelector extends LoginSelector {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each lookup is null-checked because the layout may lack these views.
		if (!AmsApplication.isXLarge()) {
			View v = findViewById(R.id.search_button);
			if (v != null) {
				v.setVisibility(View.GONE);
			}
			
			v = findViewById(R.id.video_items_bling_iv);
			if (v != null) {
				v.setVisibility(View.GONE);
			}
		}
		
		showLogoutButton();
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_fb_logout) {
			logout();
			try {
				// Any failure here, including a null sharing service, is only logged, so finish
				// still runs.
				AmsApplication.getApplication().getSharingService().clearRemoteService(getID());
			} catch (Throwable ex) {
				Log.e("IMS:PicasaSelector", "error: " + ex.getMessage(), ex);
			}
			finish();
		} else {
			super.onClick(v);
		}
	}

	@Override
	protected String getContentType() {
		return "image/jpeg";
	}

	@Override
	protected String getPasswordKey() {
		return AmsContentProvider.Settings.PICASA_PASS.toString();
	}

	@Override
	protected String getUsernameKey() {
		return AmsContentProvider.Settings.PICASA_USER.toString();
	}

	@Override
	protected String login(String username, String password) throws LoginException {
		PicasaLogin.login(username, password);
		// The token is read only after login returns; on failure, login throws LoginException and
		// nothing is returned.
		return PicasaLogin.getAuthToken();
	}

	@Override
	protected String getToken() {
		return PicasaLogin.getAuthToken();
	}

	@Override
	protected void logout() {
		// Deletes the same keys that getUsernameKey and getPasswordKey return.
		AmsDbHelper db = new AmsDbHelper(this);
		db.deleteSetting(AmsContentProvider.Settings.PICASA_USER.toString());
		db.deleteSetting(AmsContentProvider.Settings.PICASA_PASS.toString());
		PicasaLogin.logout();
	}

	@Override
	protected Class<? extends Activity> getLoginActivityClass() {
		return PicasaLoginActivityXLarge.class;
	}

	@Override
	protected String getID() {
		// PicasaSettingsActivity clears the remote service with the same id, so both must match.
		return UPnPAVConstants.ID.PICASA;
	}

	@Override
	protected String getDirectoryKey() {
		return "Picasa";
	}

	@Override
	protected void onLoginSucceeded() {
		showLogoutButton();
	}
	
	@Override
	protected void onAutoLoginSucceeded() {
		showLogoutButton();
	}
	
	private void showLogoutButton() {
		// Wrapped in runOnUiThread because it touches views, so callers on any thread can use it.
		runOnUiThread(new Runnable() {
			
			public void run() {
				View fbLogoutButton = findViewById(R.id.button_fb_logout);
				// The button stays hidden while there is no Picasa token.
				if (fbLogoutButton != null && getToken() != null) {
					fbLogoutButton.setVisibility(View.VISIBLE);
					fbLogoutButton.setOnClickListener(PicasaSelector.this);
					if (regularFont != null) {
						((Button) fbLogoutButton).setTypeface(regularFont);
					}
				}
			}
		});
		
	}

    @Override
    protected String getLabel()
    {
      return getString(R.string.lstr_feed_photo_dir_albums);
    }

    @Override
    protected String getRootLevelInfo()
    {
      return getString(R.string.lstr_picasa_choose_album_message);
    }

}
