/*
 * Shows a share dialog for a media item, sends the chosen row to Twitter, Facebook or email
 * sharing, and then dismisses the dialog. Separately, it reports a share to the gateway on a
 * background thread. One static dialog reference is shared by openShareDialog and dismissDialog,
 * so opening a new dialog replaces the reference held for the previous one.
 */
package com.rallerex.imspersonal.newsan.util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.rallerex.imspersonal.newsan.AmsConstants;
import com.rallerex.imspersonal.newsan.facebook.FacebookUtil;
import com.rallerex.imspersonal.newsan.service.RemoteGateway;
import com.rallerex.imspersonal.newsan.ui.CustomShareDialog;
import com.rallerex.imspersonal.newsan.ui.TwitterActivity;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class ShareUtils {
	/**
	 * Holds only the most recently opened dialog; dismissDialog releases it and sets it back to
	 * null.
	 */
	private static CustomShareDialog shareDialog = null;

	public static final Set<String> sharedUrls = new HashSet<String>();

	public static void openShareDialog(final Activity context, final ControllerItem shareItem) {
		if(shareItem != null) {
			shareDialog = new CustomShareDialog(context, new AdapterView.OnItemClickListener(){

				public void onItemClick(AdapterView<?> list, View view, int position,
										long id) {
					// Row positions map to channels. 0 starts the Twitter activity with the item's
					// node id, 1 opens Facebook sharing and 2 opens email sharing. Any other
					// position only dismisses the dialog.
					switch (position) {
						case 0:
							//Twitter
							Intent tapp = new Intent(context, TwitterActivity.class);
							tapp.putExtra(AmsConstants.Extra.ITEM_ID, shareItem.getNodeId());
							context.startActivity(tapp);
							break;

						case 1:
							//Facebook
							FacebookUtil.facebookShareDialog(shareItem, context);
							break;

						case 2:
							//email
							EmailShareUtils.emailShare(shareItem, context);
							break;
					}

					// Runs after every row choice, so the dialog closes and the static reference
					// is cleared whatever was picked.
					dismissDialog();
				}
			});
			shareDialog.show();
		}
	}

	public static void dismissDialog() {
		if(shareDialog != null) {
			if(shareDialog.isShowing()) {
				shareDialog.dismiss();
			}
			// cleanUp runs even when the dialog is no longer showing. The reference is then
			// nulled, so a repeated call does nothing.
			shareDialog.cleanUp();
			shareDialog = null;
		}
	}

	public static void notifyGateway(final ControllerItem item, final String shareChannel) {
		if(item != null) {
			// The send runs off the calling thread, and an IOException from it is swallowed, so a
			// failed report never reaches the caller.
			new Thread(){
				public void run() {
					AmsProperties gwParams = AmsProperties.getDefaultInstance();
					gwParams.setProperty(RemoteGateway.Parameter.ACTION, RemoteGateway.Action.SHARE_CONTENT);
					gwParams.setProperty(RemoteGateway.Parameter.CONTENT_TYPE, item.getMediaType());
					gwParams.setProperty(RemoteGateway.Parameter.SHARE_CHANNEL, shareChannel);

					// The channel code and the shortened original URL are added only for items
					// whose source is a channel.
					if(item.getSourceType() == ControllerItem.SourceType.CHANNEL) {
						gwParams.setProperty(RemoteGateway.Parameter.CHANNEL, item.getChannel().getCode());
						gwParams.setProperty(RemoteGateway.Parameter.URL, StringUtil.shorten(item.getOriginalUrl()));
					}

					try {
						RemoteGateway.send(gwParams);
					} catch(IOException ignored) { }
				}
			}.start();
		}
	}
}
