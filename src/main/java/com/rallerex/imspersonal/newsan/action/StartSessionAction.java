/*
 * Starts a gateway session once while the class is loaded, and only when NetworkUtil reports the
 * device online. It fills the shared default AmsProperties with the action, a new session id, and
 * operator, device, push and Facebook data. It then encrypts them with ParamCrypt into the request
 * path and sends a GET. Response headers set the gateway session id, the formulas update time and
 * the YouTube streaming flag on AmsApplication. A suspend header finishes the home activity.
 */
package com.rallerex.imspersonal.newsan.action;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.facebook.Session;
import com.facebook.SessionState;
import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.service.RemoteGateway;
import com.rallerex.imspersonal.newsan.ui.HomeActivity;
import com.rallerex.imspersonal.newsan.upnp.UPnP;
import com.rallerex.imspersonal.newsan.util.AmsProperties;
import com.rallerex.imspersonal.newsan.util.NetworkUtil;
import com.rallerex.imspersonal.newsan.util.ParamCrypt;
import com.urbanairship.push.PushManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class StartSessionAction extends AmsAction {

	/**
	 * Static, so every instance shares it. It is set before the request so that later calls skip
	 * it. The catch block recomputes it.
	 */
	private static boolean executed = false;
	
	public StartSessionAction(Activity context) {
		super(context);
	}

	@Override
	public void run() {
		runSyncronized();
	}

    public void runSyncronized() {
        try {
 	        // An offline call leaves executed false, so a later call can still start the session.
 	        if (NetworkUtil.isOnline() && !executed) {
	        	executed = true;
	            Thread.sleep(1000);
				String basePath = "http://gateway.example:8080/app/";
				
	            // The default instance is shared. Setting ACTION and removing SESS_ID changes it
	            // for every other user of that instance.
	            AmsProperties params = AmsProperties.getDefaultInstance();
				params.setProperty(RemoteGateway.Parameter.ACTION, RemoteGateway.Action.START_SESSION);
				params.remove(RemoteGateway.Parameter.SESS_ID);
				params.setProperty(RemoteGateway.Parameter.SID, UPnP.createSessionId());
				params.setProperty(RemoteGateway.Parameter.OS, "Android");
	
				// Telephony errors are ignored, and the operator fields are then simply left
				// unset.
				try {
					TelephonyManager tmanager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
					params.setProperty(RemoteGateway.Parameter.OPERATOR, tmanager.getSimOperator());
					if (tmanager.getNetworkOperator() != null) {
						params.setProperty(RemoteGateway.Parameter.VISITED_OPERATOR, tmanager.getNetworkOperator());
					}
				} catch (Throwable e) {
				}
				
				try {
					// The app id serves as both handset and user id, as the push alias, and inside
					// the push tag "device_<id>".
					String appId = RemoteGateway.getAppId(context);
					params.setProperty(RemoteGateway.Parameter.HANDSET_ID, appId);
					params.setProperty(RemoteGateway.Parameter.USER_ID, appId);
					
					Set<String> tags = new HashSet<String>();
					tags.add("device_" + appId);
					PushManager.shared().setTags(tags);
					PushManager.shared().setAlias(appId);
				} catch (Throwable e) {
				}

				Session session = Session.getActiveSession();
				if(session == null) {
					session = new Session.Builder(context).setApplicationId("YOUR_FACEBOOK_APP_ID").build();
				}
				// A token is sent as "q" only if the session is open or has a loaded token. A
				// session built just above usually has neither.
				if (session != null && (session.getState().isOpened() || session.getState().equals(SessionState.CREATED_TOKEN_LOADED)))
					params.setProperty("q", session.getAccessToken());

				params.setProperty(RemoteGateway.Parameter.PHONE_MANUFACTURER, android.os.Build.MANUFACTURER);
				params.setProperty(RemoteGateway.Parameter.PHONE_MODEL, android.os.Build.MODEL);
				params.setProperty(RemoteGateway.Parameter.FIRMWARE_VERSION, android.os.Build.VERSION.RELEASE);
	
				// The URL is the base path, then the encrypted parameters, then ".info".
				String url = basePath + ParamCrypt.encrypt(params) + ".info";
				
				// Example: English with country US gives "en-US". An empty country leaves just
				// "en".
				String acceptLang = java.util.Locale.getDefault().getLanguage();
	            String country = Locale.getDefault().getCountry();
	            if (country != null && country.length() > 0)
	            	acceptLang = acceptLang + "-" + country;
	            
	            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
	        	conn.setConnectTimeout(15000);
	        	conn.setReadTimeout(15000);
	        	conn.setRequestProperty("Accept-Language", acceptLang);
	        	// The body is discarded. Opening and closing the stream performs the request, so
	        	// the response headers can be read after it.
	        	conn.getInputStream().close();
				String sessionId = conn.getHeaderField(RemoteGateway.Headers.SESSION_ID);
				
				// Without a session-id header, the icon and link headers are ignored and no
				// sharing search starts.
				if (sessionId != null) {
					AmsApplication.getApplication().setGWSessionId(sessionId, conn.getHeaderField(RemoteGateway.Headers.RALLEREX_ICON), conn.getHeaderField(RemoteGateway.Headers.RALLEREX_LINK));
					AmsApplication.getApplication().getSharingService().search();
				}
				String ytFormulasLastUpdate = conn.getHeaderField(RemoteGateway.Headers.FORMULAS_LAST_UPDATE_TIME);
				if (ytFormulasLastUpdate != null) {
					// A non-numeric value throws here. The outer catch then skips every later
					// header.
					AmsApplication.getApplication().setFormulasLastUpdate(Long.parseLong(ytFormulasLastUpdate));
				}

				String ytDS = conn.getHeaderField(RemoteGateway.Headers.YOUTUBE_DIRECT_STREAMING);
				// The flag is set on every successful start, so a missing header or any value
				// other than "true" (any case) switches it off.
				boolean youtubeDirectStreaming = false;
				if (ytDS != null) {
					youtubeDirectStreaming = ytDS.equalsIgnoreCase("true");
				}
				AmsApplication.getApplication().setYoutubeDS(youtubeDirectStreaming);

				String suspend = conn.getHeaderField(RemoteGateway.Headers.SUSPEND);
				// Any value, even empty, finishes the activity. The cast needs the context to be a
				// HomeActivity.
				if (suspend != null)
					((HomeActivity)context).finish();
	        }
        } catch (Exception e) {
        	// A start that got no session id is made again on the next call.
        	executed = !UPnP.gwSessionId.equals("-1");
        }
    }

}
