/*
 * Shows the settings screen: it loads two Roboto Condensed fonts and applies them in initUI,
 * fetches the signed-in Facebook user's name asynchronously when a session is open, and sends
 * clicks on the close, tooltips, Facebook and About rows through one onClick switch. The tooltips
 * option is kept as three "consumed" booleans in the default shared preferences, read by
 * isTooltipsEnabled and changed by toggleTooltips. Choosing Facebook ends the activity with
 * RESULT_OK and a HANDLE_FACEBOOK extra for the caller.
 */
package com.rallerex.imspersonal.newsan.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.facebook.FacebookLoginUtil;

/**
 * The Settings activity of Mediashare
 *
 *
 */
public class SettingsActivity extends Activity implements View.OnClickListener,AuthorizableActivity{
	
    public static final String HANDLE_PICASA="handlePicasa";
    public static final String HANDLE_PICASA_NO_INTERNET = "noInternet";

    /**
     * facebookSettings puts this string into the result intent as both the extra key and its
     * value.
     */
    public static final String HANDLE_FACEBOOK="handleFacebook";
    
    private Typeface regularFont = null;
    private Typeface boldFont = null;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);
		// Both fonts must be loaded before initUI runs, because initUI applies them to the labels.
		regularFont = Typeface.createFromAsset(SettingsActivity.this.getAssets(),"fonts/RobotoCondensed-Regular.ttf");
		boldFont = Typeface.createFromAsset(SettingsActivity.this.getAssets(), "fonts/RobotoCondensed-Bold.ttf");
		final TextView fbUsername = (TextView)findViewById(R.id.facebook_username);  

		// get the fb username.
		final Session session = Session.getActiveSession();
		// The me-request is sent only for an opened session; otherwise the username view keeps the
		// text from the layout.
		if(session != null && session.getState().isOpened()){
		Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
			@Override
			public void onCompleted(final GraphUser user, final Response response) {
			    // If a user was returned
				if (fbUsername != null && user != null) {
					fbUsername.setText(user.getName());
				}
				
				// Keep the user statically available
				FacebookLoginUtil.user = user;
			}
		});
		// Runs in the background. The callback stores the user in FacebookLoginUtil.user even when
		// it is null, but sets the name only for a non-null user.
		Request.executeBatchAsync(request);
		}
		
		initUI();
	}

    /**
     * initialize the UI 
     */
	private void initUI() {
		final TextView label = (TextView) findViewById(R.id.settings_label);
		if (label != null) {
			label.setTypeface(boldFont);
		}
		
		final Button closeButton = (Button)findViewById(R.id.close_button);
		if(closeButton != null)
		{
			closeButton.setOnClickListener(this);
			closeButton.setTypeface(regularFont);
		}
		
		final TextView  optionsLabel = (TextView)findViewById(R.id.options_label);
		if(optionsLabel != null)
		{
			optionsLabel.setTypeface(boldFont);
		}
		
		// These three rows are looked up with no null check, so the layout must contain them.
		findViewById(R.id.show_tooltips).setOnClickListener(this);
		final TextView showTooltipsLabel = (TextView)findViewById(R.id.show_tooltips_label);
		if(showTooltipsLabel != null)
			showTooltipsLabel.setTypeface(regularFont);
		
		final TextView   accountsLabel = (TextView)findViewById(R.id.accounts_label);
		if(accountsLabel != null)
		{
			accountsLabel.setTypeface(boldFont);
		}
		
		
		findViewById(R.id.facebook_settings).setOnClickListener(this);
		final TextView  facebookLabel = (TextView)findViewById(R.id.facebook_label);
		if(facebookLabel != null)
		{
			facebookLabel.setTypeface(regularFont);
		}
		
		final TextView  facebookUsername = (TextView)findViewById(R.id.facebook_username);
		if(facebookUsername != null)
		{
			facebookUsername.setTypeface(regularFont);
		}
		
		final TextView moreLabel = (TextView)findViewById(R.id.more_label);
		if(moreLabel != null)
		{
			moreLabel.setTypeface(boldFont);
		}
		
		findViewById(R.id.about_imediashare).setOnClickListener(this);
		final TextView aboutImsLabel = (TextView)findViewById(R.id.about_ims_label);
		if(aboutImsLabel != null)
		{
			aboutImsLabel.setTypeface(regularFont);
		}
		
		// Only the enabled case sets an image here; when tooltips are off, the view keeps the
		// drawable the layout gives it.
		final ImageView cb = (ImageView) findViewById(R.id.tooltips_checkbox);
		if(isTooltipsEnabled())
		{
			cb.setImageResource(R.drawable.tickmark);			
		}
	}
	
	@Override
	public void onClick(final View v) {
		// Each row registered in initUI is dispatched by its view id; any other id falls through
		// and nothing happens.
		switch (v.getId()) 
		{
		case R.id.close_button:
		{
			finish();
			break;
			}
		case R.id.show_tooltips:
		{
			toggleTooltips();
			break;
		}
		case R.id.facebook_settings:
		{
			facebookSettings();
			break;
		}
		case R.id.about_imediashare:
		{
			final Intent intent = new Intent(SettingsActivity.this, AboutUsActivity.class);
			startActivity(intent);
			break;
		}
		}	
	}
		
	private void toggleTooltips() {
		final ImageView cb = (ImageView) findViewById(R.id.tooltips_checkbox);
		final SharedPreferences prefs = 
			PreferenceManager.getDefaultSharedPreferences(AmsApplication.getContext());
		final SharedPreferences.Editor editor = prefs.edit();
		
		// Turning tooltips off marks all three overlays consumed. Turning them on removes the
		// keys, so each reads back as false and the overlays count as not yet shown.
		if (isTooltipsEnabled()) {
			editor.putBoolean("IS_OVERLAY_PHOTOS_CONSUMED", true);
			editor.putBoolean("IS_OVERLAY_MUSIC_CONSUMED", true);
			editor.putBoolean("IS_OVERLAY_REMOTE_VIDEO_CONSUMED", true);
			cb.setImageResource(R.drawable.tickmark_dis);
		} else {
			editor.remove("IS_OVERLAY_PHOTOS_CONSUMED");
			editor.remove("IS_OVERLAY_MUSIC_CONSUMED");
			editor.remove("IS_OVERLAY_REMOTE_VIDEO_CONSUMED");
			cb.setImageResource(R.drawable.tickmark);
		}
		// Commit applies the change before returning, so the next isTooltipsEnabled call sees the
		// new values.
		editor.commit();
	}
	
	
	private boolean isTooltipsEnabled() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AmsApplication.
				getContext());
		// Tooltips count as enabled only while none of the three flags is true. For example, if
		// only PHOTOS is consumed this returns false, and the next toggle clears all three.
		return	(!prefs.getBoolean("IS_OVERLAY_PHOTOS_CONSUMED", false) 		  
			    && !prefs.getBoolean("IS_OVERLAY_MUSIC_CONSUMED", false)
			    && !prefs.getBoolean("IS_OVERLAY_REMOTE_VIDEO_CONSUMED", false));
	}

	private void facebookSettings() {
		final Intent returnIntent = new Intent();
		returnIntent.putExtra(HANDLE_FACEBOOK, HANDLE_FACEBOOK);
		// Finishing right after setResult hands the extra to the activity that started this one,
		// if it asked for a result.
		setResult(RESULT_OK,returnIntent);	
		finish();
	}
	
	/**
	 * Required by AuthorizableActivity; this screen does nothing with login results.
	 */
	@Override
	public void onLoginResult(int requestCode, int resultCode) {
		//stub;
	}
	
	
}
