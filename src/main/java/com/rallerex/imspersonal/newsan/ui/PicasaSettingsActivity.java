/*
 * Shows a Picasa account settings screen with a close button and a sign-out button. On non-xlarge
 * screens it loads condensed Roboto fonts from assets and applies them to the title and account
 * views. The stored Picasa username is filled in only when a Picasa auth token exists. Sign-out
 * deletes the stored credentials, logs out, clears the Picasa remote service and then closes the
 * screen.
 */
package com.rallerex.imspersonal.newsan.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.content.AmsContentProvider;
import com.rallerex.imspersonal.newsan.content.AmsDbHelper;
import com.rallerex.imspersonal.newsan.picasa.PicasaLogin;
import com.rallerex.imspersonal.newsan.upnp.av.UPnPAVConstants;

public class PicasaSettingsActivity extends AmsActivity implements View.OnClickListener 
{

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wibi_settings_view);

		Typeface font = null;
		Typeface fontBold = null;

		// On xlarge screens both fonts stay null, so the typeface calls below are skipped and the
		// layout's own fonts remain.
		if (!AmsApplication.isXLarge()) {
			font = Typeface.createFromAsset(getAssets(),"fonts/RobotoCondensed-Regular.ttf");
			fontBold = Typeface.createFromAsset(getAssets(),"fonts/RobotoCondensed-Bold.ttf");
		}

		View v = findViewById(R.id.channel_title);
		if (v != null) {
			if (fontBold != null) {
				((TextView) v).setTypeface(fontBold);
			}
			((TextView) v).setText(R.string.lstr_picasa_title);
		}

		// These views are used without null checks, so the layout must contain all of them.
		ImageButton wibi_close = (ImageButton) findViewById(R.id.wibi_close);
		wibi_close.setOnClickListener(this);

		Button wibi_signout = (Button) findViewById(R.id.wibi_screen1_sign_out);
		TextView wibi_username_label = (TextView) findViewById(R.id.wibi_screen1_username_label);
		TextView wibi_username = (TextView) findViewById(R.id.wibi_screen1_username);

		if (font != null) {
			wibi_signout.setTypeface(font);
			wibi_username_label.setTypeface(font);
			wibi_username.setTypeface(font);
		}

		
		wibi_signout.setOnClickListener(this);
		
		String token = PicasaLogin.getAuthToken();
		// Without a token, the username view keeps its layout text even if a username is stored.
		if (token != null) {
			AmsDbHelper db = new AmsDbHelper(this);
			String username = db.getSetting(AmsContentProvider.Settings.PICASA_USER.toString());
			if (username != null) {
				wibi_username.setText(username);
			}
		}
		
		ViewFlipper flipper = (ViewFlipper) findViewById(R.id.wibi_settings_flipper);
		// The screen always opens on the flipper's first page.
		flipper.setDisplayedChild(0);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wibi_close:
			finish();
			break;
		case R.id.wibi_screen1_sign_out:
			// Same steps as PicasaSelector.logout, then the Picasa remote service is cleared; a
			// failure there is only logged and the screen still closes.
			AmsDbHelper db = new AmsDbHelper(this);
			db.deleteSetting(AmsContentProvider.Settings.PICASA_USER.toString());
			db.deleteSetting(AmsContentProvider.Settings.PICASA_PASS.toString());
			PicasaLogin.logout();
			try {
				AmsApplication.getApplication().getSharingService().clearRemoteService(UPnPAVConstants.ID.PICASA);
			} catch (Throwable ex) {
				Log.e("IMS:PicasaSettingsActivity", "error: " + ex.getMessage(), ex);
			}
			finish();
			break;
		}
	}
}
