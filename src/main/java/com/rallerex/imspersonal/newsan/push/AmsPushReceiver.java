/*
 * Handles push-notification broadcasts. When the app is connected to its sharing service, is
 * sharing and is in the foreground, it clears every notification the app has posted. Otherwise an
 * opened notification either launches the main screen or opens the "url" extra in a viewer.
 */
package com.rallerex.imspersonal.newsan.push;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.AmsConstants;
import com.rallerex.imspersonal.newsan.AmsManager;
import com.rallerex.imspersonal.newsan.MainActivity;
import com.urbanairship.UAirship;

public class AmsPushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// All three conditions must hold; if any one fails, the intent is handled as if the user
		// were away from the app.
		boolean isAppInForeground = AmsApplication.getApplication().serviceConnected() && AmsManager.getInstance().isSharing() && !AmsApplication.isInBackground;
		if (isAppInForeground) {
			NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nMgr.cancelAll();
		} else {
			if (intent.getAction().equals("com.urbanairship.push.NOTIFICATION_OPENED")) {
				String url = intent.getExtras().getString("url");
				// A missing, empty or whitespace-only url falls back to the launcher-style start.
				if (url == null || url.trim().length() == 0) {
					handleNormalAppLaunch();
				} else {
					handleUrl(url);
				}
			}	
		}
	}
	
	private void handleNormalAppLaunch() {
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.setClass(UAirship.shared().getApplicationContext(), MainActivity.class);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		launch.putExtra(AmsConstants.Extra.STARTED_FROM_PUSH_NOTIFICATION, true);
		UAirship.shared().getApplicationContext().startActivity(launch);
	}

	private void handleUrl(String url) {
		int i = url.indexOf("://");
		if (i <= 0) {
			 url = "http://" + url;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK is needed because the activity is started from the application context, not
		// from an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		UAirship.shared().getApplicationContext().startActivity(intent);
	}

}
