/*
 * Shows the Facebook account behind the active session, with its name and profile picture, and
 * lets the user log out. onCreate finishes at once when there is no session or it is closed.
 * Otherwise it uses the user cached in FacebookLoginUtil, or asks the Graph API for the current
 * user when the session is open. Logout closes the session and clears its token, the cached user
 * and the sharing service's Facebook content, then finishes. A checked-change handler stores the
 * timeline publishing choice in the default shared preferences.
 */
package com.rallerex.imspersonal.newsan.ui;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.ProfilePictureView;
import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.facebook.FacebookLoginUtil;
import com.rallerex.imspersonal.newsan.upnp.av.UPnPAVConstants;

public class FacebookSettingsActivity extends AmsActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private boolean isPublishOn;
	private ProgressDialog pd = null;
	private Typeface regularFont = null;
	private Typeface boldFont = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.fb_settings);

		// Condensed fonts apply only below extra-large screens; extra-large screens get a bold
		// title and the flip window animation instead.
		if (!AmsApplication.isXLarge()) {
			regularFont = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
			boldFont = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");

			if (findViewById(R.id.settings_label) != null) {
				((TextView) findViewById(R.id.settings_label)).setTypeface(boldFont);
			}
		}

		Session session = Session.getActiveSession();

		if (session != null && !session.getState().isClosed()) {

			final TextView title = (TextView) findViewById(R.id.fb_settings_title);

			if (!AmsApplication.isXLarge()) {
				title.setTypeface(regularFont);
			}

			final ProfilePictureView icon = (ProfilePictureView) findViewById(R.id.fb_settings_icon);
			icon.setBackgroundColor(getResources().getColor(R.color.full_transparent));

			// The cached user is tried first, so no request is needed; otherwise an open session
			// fetches the user asynchronously, and the callback fills the views, showing "---"
			// when the name is missing.
			if (FacebookLoginUtil.user != null) {
				title.setText(FacebookLoginUtil.user.getName());
				icon.setProfileId(FacebookLoginUtil.user.getId());
			}

			else if (session.getState().isOpened()) {

				Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {

						if (user != null) {

							title.setText(user.getName() != null ? user.getName() : "---");

							icon.setProfileId(user.getId());
						}
					}
				});

				Request.executeBatchAsync(request);

			} else {

				// With no cached user and a session that is not open, the title and picture are
				// left blank.
				title.setText("");
				icon.setProfileId(null);
			}

			findViewById(R.id.button_logout).setOnClickListener(this);
			if (findViewById(R.id.fb_close_dialog) != null) {
				findViewById(R.id.fb_close_dialog).setOnClickListener(this);
			}

			if (AmsApplication.isXLarge()) {

				if (AmsApplication.isXLarge()) {
					Typeface font = Typeface.createFromAsset(FacebookSettingsActivity.this.getAssets(), "fonts/RobotoCondensed-Bold.ttf");

					if (font != null) {
						title.setTypeface(font);
					}
				}

				getWindow().getAttributes().windowAnimations = R.style.AnimationFlip;

			} else {

				TextView tvLogout = (TextView) findViewById(R.id.button_logout);
				tvLogout.setTypeface(regularFont);
			}

			final View closeButton = findViewById(R.id.close_button);

			if (closeButton != null) {

				closeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						finish();
					}
				});
			}

		} else {

			finish();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// The choice is written under "fbPublishOnTimeline"; commit writes it synchronously.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean("fbPublishOnTimeline", isChecked);
		editor.commit();
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.button_logout:
			logout();
			break;

		case R.id.fb_close_dialog:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dismissed here so that a dialog still showing does not outlive the activity's window.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	private void logout() {

		Session.getActiveSession().closeAndClearTokenInformation();
		FacebookLoginUtil.user = null;

		try {
			// A failure to clear the service's Facebook content is only logged, so the activity
			// still finishes.
			AmsApplication.getApplication().getSharingService().clearRemoteService(UPnPAVConstants.ID.FACEBOOK);

		} catch (Throwable ex) {

			Log.e("IMS:FacebookSelector", "error: " + ex.getMessage(), ex);
		}

		finish();
	}

}
