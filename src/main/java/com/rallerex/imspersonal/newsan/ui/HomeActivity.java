/*
 * Home screen that shows the main grid, the Facebook login state and, on extra-large screens, an
 * inline settings panel in place of the settings activity. onCreate builds or restores the active
 * Facebook session and may open it. onResume and onPause attach and detach one shared status
 * callback, which feeds onSessionStateChange to update the panel header and
 * FacebookLoginUtil.user. Each login attempt carries a request code; onActivityResult forwards
 * results to the session and, once the session is open, branches on that code. Results from
 * SettingsActivity arrive through the same method and are handled first.
 */
package com.rallerex.imspersonal.newsan.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.ProfilePictureView;
import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.action.CheckRateItAction;
import com.rallerex.imspersonal.newsan.data.Channel;
import com.rallerex.imspersonal.newsan.facebook.FacebookLoginUtil;
import com.rallerex.imspersonal.newsan.facebook.FacebookUtil;
import com.rallerex.imspersonal.newsan.ui.view.GridViewAdapter;
import com.rallerex.imspersonal.newsan.ui.view.SettingsListAdapter;
import com.rallerex.imspersonal.newsan.util.NetworkUtil;
import com.flurry.android.FlurryAgent;
import com.telly.wasp.BitmapHelper;
import com.telly.wasp.BitmapUtils;
import com.telly.wasp.CallbackBitmapObserver;

public class HomeActivity extends AmsActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	static final String TAG = "HomeActivity";

	/**
	 * A single instance, so that removeCallback in onPause detaches exactly what onResume added;
	 * the same instance is also set on every OpenRequest.
	 */
	private Session.StatusCallback sessionStatusCallback;

	/**
	 * Request code for SettingsActivity; onActivityResult reads its Facebook and Picasa extras
	 * only when this code returns with RESULT_OK and data.
	 */
	public static final int SETTINGS_ACTIVITY_REQUEST_CODE = 100;

	/**
	 * Intent boolean extra; when true and no session is open at creation, onCreate starts a login
	 * tagged LOGIN_REQUEST_FROM_FIRST_RUN.
	 */
	public static final String      AUTO_LAUNCH_FACEBOOK_LOGIN = "autoLaunchFacebookLogin";

	/**
	 * Request codes set on login OpenRequests and read back in onActivityResult: 1 opens
	 * FacebookSettingsActivity after login, 2 shows the info dialog and refreshes the settings
	 * list.
	 */
	public static final int         LOGIN_REQUEST_FROM_SETTINGS_ITEM = 1;
    public static final int         LOGIN_REQUEST_FROM_FIRST_RUN = 2;

	private Handler mHandler;

	/**
	 * Last About dialog shown, kept so that onPause can dismiss it.
	 */
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		if(AmsApplication.isXLarge())
			getWindow().getAttributes().windowAnimations = R.style.AnimationSlideLeft;

		FlurryAgent.setReportLocation(false);

		initNowPlayingButton();

        sessionStatusCallback = new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state,
                             Exception exception) {
                onSessionStateChange(session, state, exception);
            }
        };      // callback when session changes state

        // Session setup runs only when no session is active yet. A saved bundle is tried first,
        // then a new session is built. A session whose token was loaded from cache is opened at
        // once. Otherwise, if the intent asks for auto-login, a fresh session replaces it and a
        // login starts, tagged so that onActivityResult treats it as the first-run login.
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(this, null,
                        sessionStatusCallback,
                        savedInstanceState);
            }
            if (session == null) {
                session = new Session.Builder(this).setApplicationId("YOUR_FACEBOOK_APP_ID")
                        .build();
            }
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                Session.OpenRequest req = new Session.OpenRequest(this);
                req.setPermissions(FacebookLoginUtil.READ_PERMISSIONS);
                req.setCallback(sessionStatusCallback);
                req.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
                session.openForPublish(req);
            }else if(getIntent().getBooleanExtra(AUTO_LAUNCH_FACEBOOK_LOGIN, false) && !Session.getActiveSession().getState().isOpened()) {
                Session.setActiveSession(null);
                session = new Session.Builder(this).setApplicationId("YOUR_FACEBOOK_APP_ID")
                        .build();
                Session.setActiveSession(session);
                Session.OpenRequest req = new Session.OpenRequest(this);
                req.setPermissions(FacebookLoginUtil.READ_PERMISSIONS);
                req.setCallback(sessionStatusCallback);
                req.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
                req.setRequestCode(LOGIN_REQUEST_FROM_FIRST_RUN);
                session.openForPublish(req);
            }
        }




		// The grid gets its adapter here, but its click listener is set in onResume.
		GridView gridView = (GridView) findViewById(R.id.gridview);
		gridView.setAdapter(new GridViewAdapter(this));

		// Only xlarge layouts contain settings_list; on other layouts findViewById would return
		// null.
		if(AmsApplication.isXLarge()){
			ListView settings = (ListView)findViewById(R.id.settings_list);
			SettingsListAdapter adapter = new SettingsListAdapter(this);
			settings.setAdapter(adapter);
		}
		
		// Pre-cache service icons for faster loading
		if(!AmsApplication.isXLarge())
			precacheChannelThumbnails(0);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		FlurryAgent.onStartSession(this, AmsApplication.getFlurryKey());
		FlurryAgent.onPageView();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Clears BitmapHelper's whole cache whenever the activity stops, including the icons
		// precached in onCreate.
		BitmapHelper.getInstance().clearCache();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// The callback was removed in onPause, so state changes made while paused were missed.
		// Calling onSessionStateChange directly brings the name, picture and
		// FacebookLoginUtil.user up to the current state.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().addCallback(sessionStatusCallback);
            onSessionStateChange(Session.getActiveSession(),Session.getActiveSession().getState(),null);
        }
		
		// init runs on every resume, so each resume creates a new Handler and starts another
		// CheckRateItAction thread.
		init();


		AbsListView gridview = (AbsListView) findViewById(R.id.gridview);

	    if(gridview != null)
			gridview.setOnItemClickListener(this);


		if(AmsApplication.isXLarge()){
			ListView settings = (ListView)findViewById(R.id.settings_list);
			settings.setOnItemClickListener(this);
		}

		// This only hides the warning; nothing here makes it visible again once it is hidden.
		if(NetworkUtil.ConnectionType.WIFI.equals(NetworkUtil.getConnectionType())){
			findViewById(R.id.nowifi_warning).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		// Stores the session in the bundle so that onCreate can bring it back through
		// Session.restoreSession after the activity is recreated.
		Session.saveSession(session, outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {

		super.onPause();
		
		if (dialog != null)
			dialog.dismiss();

        // Pairs with addCallback in onResume, so a paused activity gets no session updates.
        if (Session.getActiveSession() != null)
            Session.getActiveSession().removeCallback(sessionStatusCallback);


	}
	

	/**
	 * Click listeners are set only on views present in the current layout, since ims_logo and
	 * settings_button may be missing.
	 */
	private void init() {

		mHandler = new Handler();

		CheckRateItAction ra = new CheckRateItAction(this);
		Thread lth = new Thread(ra);
		lth.start();

		if(findViewById(R.id.ims_logo) != null){
			findViewById(R.id.ims_logo).setOnClickListener(this);
		}
		if(findViewById(R.id.settings_button) != null){
			findViewById(R.id.settings_button).setOnClickListener(this);
		}

		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        // The Facebook and offline-Picasa outcomes return early, skipping both the grid refresh
        // and the session forwarding below.
        if (requestCode == SETTINGS_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK && data != null) {

			String extra = data.getStringExtra(SettingsActivity.HANDLE_FACEBOOK);

			if(SettingsActivity.HANDLE_FACEBOOK.equals(extra)){
				handleFBProfile();
				return;
			}

			extra = data.getStringExtra(SettingsActivity.HANDLE_PICASA);

			if(SettingsActivity.HANDLE_PICASA_NO_INTERNET.equals(extra)){
				Toast.makeText(this, getString(R.string.lstr_no_internet_connection), Toast.LENGTH_LONG).show();
				return;
			}

        }

		// Every other result refreshes the grid adapter and resets FacebookSelector.totalFriends
		// to -1.
		AbsListView gridview = (AbsListView) findViewById(R.id.gridview);
        ((BaseAdapter)gridview.getAdapter()).notifyDataSetChanged();

		FacebookSelector.totalFriends = -1;


        Session session = Session.getActiveSession();
        if (session != null) {
            // Forwarding must come first: the Facebook session completes a pending login from this
            // result, so isOpened below reflects a login that has just finished.
            session.onActivityResult(this, requestCode, resultCode, data);
        }

        // Any result that arrives while the session is open sends the access token to
        // FacebookUtil.notifyGateway, not only login results. The switch then acts only on the two
        // login request codes.
        if(session != null && session.isOpened()) {
            FacebookUtil.notifyGateway(session.getAccessToken());
            switch(requestCode) {
                case LOGIN_REQUEST_FROM_FIRST_RUN:
                    FacebookUtil.showInfoDialog(this);
					if(AmsApplication.isXLarge()) {
						ListView settings = (ListView) findViewById(R.id.settings_list);
						SettingsListAdapter adapter = (SettingsListAdapter)settings.getAdapter();
						if(adapter != null)
						adapter.notifyDataSetChanged();
					}
                    break;
                case LOGIN_REQUEST_FROM_SETTINGS_ITEM:
					startActivity(new Intent(this, FacebookSettingsActivity.class));
                    break;
            }
        }
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Positions match the settings list rows: 0 is the Facebook profile, 1 re-enables tooltips
		// and 2 shows About. Each first toggles the panel, which is open because one of its rows
		// was tapped.
		if (parent.getId() == R.id.settings_list) {
			
			switch(position) {
			
				case 0:
					toggleSettingsMenu();
					handleFBProfile();
				break;
				
				case 1:
					toggleSettingsMenu();
					enableTooltips();
					Toast.makeText(this, getString(R.string.lstr_tooltips_enabled), Toast.LENGTH_SHORT).show();
				break;
				
				case 2:
					toggleSettingsMenu();
					showAbout();
				break;
				
			}
			
		
		}else if(parent.getId() == R.id.gridview){
			
			// A grid tap only closes the settings panel if it is showing; nothing else here reacts
			// to grid item clicks.
			View l = findViewById(R.id.settings_layout) ;
			if(l != null && l.getVisibility() == View.VISIBLE){
				toggleSettingsMenu();
			}
		}
		
	}

	private Dialog showAbout() {
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		TextView lMail = new TextView(this);
		lMail.setPadding(15, 0, 15, 0);
		
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lMail.setLayoutParams(param);
		
		lMail.setText(Html.fromHtml(getString(R.string.lstr_settings_about_personal_text)));

		TextView lLinks = new TextView(this);
		lLinks.setLayoutParams(param);
		
		lLinks.setPadding(0, 20, 0, 0);
		lLinks.setGravity(Gravity.CENTER);
		
		lLinks.setText(Html.fromHtml(getString(R.string.lstr_about_links)));
		
		TextView copyright = new TextView(this);
		copyright.setPadding(15, 25, 15, 0);
		copyright.setLayoutParams(param);
		copyright.setGravity(Gravity.CENTER);
		String cr = "Copyright &copy; 2014, Example Studio";
		
		copyright.setText(Html.fromHtml(cr));
		
		layout.addView(lMail);
		layout.addView(lLinks);
		layout.addView(copyright);
		
		dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.lstr_settings_about_title))
				.setView(layout)
				.setCancelable(true)
				.show();
		
		lMail.setMovementMethod(LinkMovementMethod.getInstance());
		lLinks.setMovementMethod(LinkMovementMethod.getInstance());
		
		return dialog;
	}
	
	private void handleFBProfile() {

		// With no connection the user sees only a toast, and no session is touched.
		if(!NetworkUtil.isOnlineNow()){
			Toast.makeText(this, getString(R.string.lstr_no_internet_connection), Toast.LENGTH_LONG).show();
			return;
		}
        Session session = Session.getActiveSession();
        // An open session goes straight to the Facebook settings screen. Otherwise a new session
        // logs in with LOGIN_REQUEST_FROM_SETTINGS_ITEM, and onActivityResult opens that screen
        // after success.
        if(session != null && session.getState().isOpened()){
            startActivity(new Intent(this, FacebookSettingsActivity.class));
        } else {
            Session.setActiveSession(null);
            session = new Session.Builder(this).setApplicationId("YOUR_FACEBOOK_APP_ID")
                    .build();
            Session.setActiveSession(session);
            Session.OpenRequest req = new Session.OpenRequest(this);
            req.setPermissions(FacebookLoginUtil.READ_PERMISSIONS);
            req.setCallback(sessionStatusCallback);
            req.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
            req.setRequestCode(LOGIN_REQUEST_FROM_SETTINGS_ITEM);
            session.openForPublish(req);
        }
		
	}

	/**
	 * Returns the Handler created in init, so it is null until the first onResume.
	 */
	@Override
	public Handler getHandler() {
		return mHandler;
	}

	@Override
	public void onClick(View v) {
		// On xlarge screens both the logo and the settings button toggle the inline panel. On
		// other screens only the settings button acts, opening SettingsActivity for a result.
		switch(v.getId()){
		case R.id.ims_logo:
			if(AmsApplication.isXLarge())
				toggleSettingsMenu();
			
		break;
		
		case R.id.settings_button:
			if(AmsApplication.isXLarge())
				toggleSettingsMenu();
			else
				startSettingsActivity();
		break;
		}
		
	}
	
	private void startSettingsActivity() {
        Intent intent = new Intent(this,SettingsActivity.class);
        // The request code lets onActivityResult pick out SettingsActivity's extras.
        startActivityForResult(intent, SETTINGS_ACTIVITY_REQUEST_CODE);
    }

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
	
	public void toggleSettingsMenu(){
		
		// Does nothing on layouts without settings_layout. Only GONE counts as hidden, so VISIBLE
		// or INVISIBLE both become GONE. The logo image switches along with the panel to mirror
		// its state.
		View layoutRoot = findViewById(R.id.settings_layout) ;
		
		if(layoutRoot != null){
			
				if(layoutRoot.getVisibility() == View.GONE){
					
					layoutRoot.setVisibility(View.VISIBLE);
					((ImageView) findViewById(R.id.ims_logo)).setImageResource(R.drawable.ims_logo_active);
					
				}else{
					
					layoutRoot.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.ims_logo)).setImageResource(R.drawable.ims_logo);
					
				}
		}
	}

	/**
	 * The views are looked up once and may be null on layouts that lack them. For an open session,
	 * a Graph "me" request runs asynchronously, and its callback sets the name, the picture and
	 * FacebookLoginUtil.user. Otherwise the header goes back to the login prompt and the shared
	 * user is cleared at once.
	 */
	private void onSessionStateChange(final Session session, SessionState state, Exception exception) {
        final TextView subtitle = (TextView) findViewById(R.id.menu_subtitle);
        final ProfilePictureView profilePicture = (ProfilePictureView)findViewById(R.id.settings_icon);

        if (state.isOpened()) {
            Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            // user is null when the request fails; the views then stay unchanged,
                            // while the shared user is still set to null.
                            if (subtitle != null && user != null) {
                                subtitle.setText(user.getName());
                            }
                            if (profilePicture != null && user != null) {
                                profilePicture.setProfileId(user.getId());
                            }
                            FacebookLoginUtil.user = user;
                        }
                    }
            );
            Request.executeBatchAsync(request);
        }else{
            if (subtitle != null) {
                subtitle.setText(getString(R.string.lstr_facebook_login));
            }
            if (profilePicture != null) {
                profilePicture.setProfileId(null);
            }
            FacebookLoginUtil.user = null;
        }
	}


	private void enableTooltips() {
		
		// Removes the three consumed flags from the default shared preferences, so code checking
		// them finds them unset; commit writes synchronously before returning.
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AmsApplication.getContext());
		SharedPreferences.Editor editor = sharedPref.edit();

		editor.remove("IS_OVERLAY_PHOTOS_CONSUMED");
		editor.remove("IS_OVERLAY_MUSIC_CONSUMED");
		editor.remove("IS_OVERLAY_REMOTE_VIDEO_CONSUMED");
		
		editor.commit();
	}
	/**
	 * Requests each channel icon that BitmapHelper has not cached yet. It is called here only with
	 * 0, so j equals i, and the j check skips i == list.length before list[i] is read. The first
	 * null channel stops the loop. Any exception, such as one from getChannels, ends precaching
	 * without notice.
	 */
	private void precacheChannelThumbnails(int startIndex) {
		try {
			Channel[] list = AmsApplication.getApplication().getSharingService()
					.getChannels();
			
			for (int i = startIndex; i <= list.length; i++) {
				int j = startIndex + i;
				if(j >= list.length || j < 0) continue;
				
				// load the channel icon
				final Channel channel = list[i];
				if(channel == null) break;

				String imageUrl = channel.getIconUrl();
				
				if( imageUrl != null) {
				BitmapHelper bh = BitmapHelper.getInstance();
				Bitmap bitmap = bh.getBitmap(imageUrl);

				
				// not cached yet: request it
				if (!BitmapUtils.isBitmapValid(bitmap)) {
					
					// The observer discards the bitmap and reports that it no longer needs the
					// URL; registering it only gets BitmapHelper to fetch the icon into its cache.
					CallbackBitmapObserver.BitmapCallback callback = new CallbackBitmapObserver.BitmapCallback() {
						
						@Override
						public void receiveBitmap(String targetUrl, Bitmap bitmap) {
							//nothing to do here
						}
						
						@Override
						public boolean stillNeedsUrl(String targetUrl) {
							return false;
						}
					};
					
					Handler handler = new Handler();
					CallbackBitmapObserver observer = new CallbackBitmapObserver(callback, channel.getIconUrl(), handler);

					// add observer for callback
					BitmapHelper.getInstance().registerBitmapObserver(this, channel.getIconUrl(), observer, null);
				}
				}
			}

		} catch (Exception error) {
			// fail silently
		}
	}
}
