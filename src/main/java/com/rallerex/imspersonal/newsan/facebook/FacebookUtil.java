/*
 * Static helpers for Facebook features used by activities: showing the logged-in user's name and
 * picture, opening a feed share dialog for a media item, posting a watch action to the timeline,
 * and notifying the remote gateway. Sharing runs in two stages: the public facebookShareDialog
 * first asks GetShortURLTask for a short link, and only when its listener fires does the private
 * overload build the feed parameters and open the dialog. A completed share is reported through
 * ShareUtils under the same channel code that notifyGateway sends. Graph requests run
 * asynchronously, so callers get no result back from them.
 */
package com.rallerex.imspersonal.newsan.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.model.GraphUser;
import com.facebook.widget.ProfilePictureView;
import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.service.RemoteGateway;
import com.rallerex.imspersonal.newsan.ui.FacebookSelector;
import com.rallerex.imspersonal.newsan.ui.FacebookSettingsActivity;
import com.rallerex.imspersonal.newsan.ui.GetShortURLTask;
import com.rallerex.imspersonal.newsan.ui.URLShortenerListener;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;
import com.rallerex.imspersonal.newsan.util.AmsProperties;
import com.rallerex.imspersonal.newsan.util.NetworkUtil;
import com.rallerex.imspersonal.newsan.util.ShareUtils;

import java.io.IOException;
import java.net.URLEncoder;

public class FacebookUtil {
	
	/**
	 * Channel code sent both to the URL shortener and to the gateway after a completed share.
	 */
	private static final String SHARE_CHANNEL = "fb";
	
	/**
	 * Does nothing unless the session is open; when the me request returns, the subtitle gets the
	 * user's name and the picture view gets their id, and a null user leaves both unchanged.
	 */
	public static void loadFacebookProfile(final TextView subtitle, final ProfilePictureView icon, final Activity context, Session session) {
		if (session != null && session.getState().isOpened()) {
			Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
				
				@Override
				public void onCompleted(GraphUser user, Response response) {
					if (user != null) {
						subtitle.setText(user.getName());
						icon.setProfileId(user.getId());
					}
					
				}
			});
			
			// The request runs asynchronously, so the views are filled in later from the callback,
			// not before this method returns.
			Request.executeBatchAsync(request);
		}
	}
	
	public static void facebookShareDialog(final ControllerItem item, final Activity context) {
		final Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		// The active session is attached only when it is open; otherwise the dialog runs without
		// one.
		Session activeSession = Session.getActiveSession();
		if (activeSession != null && activeSession.isOpened())
			facebook.setSession(Session.getActiveSession());
		
		// The dialog cannot open until the short URL exists, so the shortener's callback calls the
		// private overload with the same Facebook object, item and activity.
		GetShortURLTask task = new GetShortURLTask(context, new URLShortenerListener() {

			@Override
			public void setShortURL(String shortUrl) {
				facebookShareDialog(facebook, item, context, shortUrl);
			}
		});
		
		// The task receives the item's page URL and the share channel code as its two arguments.
		task.execute(new String[] {item.getPageUrl(), SHARE_CHANNEL});
	}
	
	/**
	 * Opens the feed dialog; SDK and dialog errors are shown as short toasts on the UI thread, a
	 * completed post notifies the gateway, and cancelling does nothing.
	 */
	private static void facebookShareDialog(Facebook facebook, final ControllerItem item, final Activity context, String shortUrl) {
		Bundle params = new Bundle();
		try {
			// If building the parameters throws, the dialog still opens with the empty bundle
			// created above, so the post simply has no prefilled fields.
			params = getParams(item, shortUrl);
		} catch(Exception ex) {}
		
		facebook.dialog(context, "feed", params, new Facebook.DialogListener() {			
			
			@Override
			public void onFacebookError(final FacebookError e) {
				context.runOnUiThread(new Runnable() { 				
					@Override
					public void run() {				
						Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				});				
			}			
			
			@Override
			public void onError(final DialogError e) {				
				context.runOnUiThread(new Runnable() { 				
					@Override
					public void run() {				
						Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				});
			}
			
			@Override
			public void onComplete(Bundle values) {
				// The share is reported only on completion, never on error or cancel.
				ShareUtils.notifyGateway(item, SHARE_CHANNEL);
			}
			
			@Override
			public void onCancel() {}
		});

	}
	
	/**
	 * Only channel items get media fields. Images get a picture and caption; videos get link,
	 * name, caption and source.
	 */
	private static Bundle getParams(final ControllerItem item, String shortUrl) throws IOException {
		Bundle params = new Bundle();
		String defaultMessage = getDefaultComment(item);
		// The message is added for any source type whenever getDefaultComment returns one.
		if (defaultMessage != null)
			params.putString("message", defaultMessage);
		
		if (item.getSourceType() == ControllerItem.SourceType.CHANNEL) {
			if (item.getMediaType().startsWith("image")) {				
				// The item's resource URL has the gateway IP and port 8080 replaced by a public
				// host, so the posted picture does not point at the local gateway address.
				params.putString("picture", item.getResource().replace(NetworkUtil.getGWIP()+":8080", "content.bianor.com"));
				params.putString("caption", "from " + item.getChannel().getTitle() + " via iMediaShare");
			}
			
			// The image and video checks are independent; a type starting with neither adds no
			// media fields, leaving only the message, if any.
			if (item.getMediaType().startsWith("video")) {
				params.putString("link", shortUrl);
				params.putString("name", item.getTitle());
				params.putString("caption", "from " + item.getChannel().getTitle() + " via iMediaShare");
				params.putString("source", item.getDirectLink());
			}
		}
		
		return params;
	}
	
	/**
	 * Gives a prefilled message only for phone audio items and for channel items whose channel
	 * code is f24; everything else returns null, so no message is set. For audio, %1 becomes the
	 * description, or a placeholder artist when it is null, and %2 the title.
	 */
	private static String getDefaultComment(final ControllerItem item) {
        if (item.getSourceType() == ControllerItem.SourceType.PHONE) {
            if (item.getMediaType().startsWith("audio")) {
                return "Listening to %1 - %2 via iMediaShare"
                        .replace("%1", item.getDescription() != null ? item.getDescription() : "<Unknown Artist>")
                        .replace("%2", item.getTitle());
            }
        } else if (item.getSourceType() == ControllerItem.SourceType.CHANNEL) {
            if (item.getChannel().getCode().equals("f24")) {
                return "Watching "+item.getTitle()+" from France 24 via iMediaShare";
            }
        }

        return null;
    }
	
	/**
	 * Resets FacebookSelector's static friend total to -1.
	 */
	public static void clear() {
		FacebookSelector.totalFriends = -1;
	}
	
	/**
	 * Returns whether the timeline preference is on (default true), not whether a post was sent:
	 * with it on, the result is true even when no session is open and nothing is posted. A
	 * trailing .mp4 is cut from the id, so abc123.mp4 becomes abc123, before the id is wrapped in
	 * a watch URL. That URL is posted to the video.watches graph path with the expiry and access
	 * token.
	 */
	public static boolean publishOnTimeline(String ytId, int expiresIn) {		
    	boolean publishOnTimeline = PreferenceManager.getDefaultSharedPreferences(AmsApplication.getContext()).getBoolean("fbPublishOnTimeline", true);
		if (publishOnTimeline) {
			Session session = Session.getActiveSession();
			if (session != null && session.getState().isOpened()) {
				if (ytId.endsWith(".mp4"))
					ytId = ytId.substring(0, ytId.length() - 4);
				
				String url = "http://www.imediashare.tv/vid.php?url=" + URLEncoder.encode("http://www.youtube.com/watch?v=" + ytId);
				
				String graphPath = "me/video.watches?video=" + url + "&expires_in=" + expiresIn 
						+ "&access_token=" + session.getAccessToken();
				Request request = Request.newPostRequest(session, graphPath, null, null);
				Request.executeBatchAsync(request);
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Sends an update command with channel fb and the given query to the remote gateway; any
	 * failure, including in building the properties, is swallowed, so callers never see it.
	 */
	public static void notifyGateway(String q) {
        try {
            AmsProperties rCommand = AmsProperties.getDefaultInstance();
            rCommand.setProperty("a", "U");
            rCommand.setProperty("c", "fb");
            rCommand.setProperty("q", q);
            RemoteGateway.send(rCommand);
        } catch (Exception ex) {
            // do nothing
        }	        
	}
	
	/**
	 * The dialog is not cancelable, so the user must pick a button. The negative button opens the
	 * Facebook settings screen.
	 */
	public static void showInfoDialog(final Activity context) {
        new AlertDialog.Builder(context)
        .setTitle(context.getString(R.string.lstr_facebook_login_success_title))
        .setMessage(context.getString(R.string.lstr_facebook_login_success_message))
        .setNegativeButton(context.getString(R.string.lstr_facebook_login_success_button1), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                context.startActivity(new Intent(context, FacebookSettingsActivity.class));
            }
        })
        .setPositiveButton(context.getString(R.string.lstr_facebook_login_success_button2), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {      
            	// The positive button only closes the dialog.
            	dialog.dismiss();
            }
        })
        .setCancelable(false)
        .show();
	}
}
