/*
 * Supplies the home-screen grid of channels. The constructor copies the sharing service's channel
 * array into a list. getView inflates one cell per channel, sets its icon from a bundled drawable
 * or a cached or downloaded bitmap, sizes it on non-XLarge screens and attaches a tap handler. A
 * tap starts OpenChannelAsyncTask, which checks connectivity for non-local channels and then
 * starts a selector activity found by class name. For three channel IDs the tap instead hands
 * IMSServer.rallerexLink to another installed package or the default viewer. Every dialog and
 * launch goes through the AmsActivity given to the constructor.
 */
package com.rallerex.imspersonal.newsan.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.data.Channel;
import com.rallerex.imspersonal.newsan.service.IMSServer;
import com.rallerex.imspersonal.newsan.ui.AmsActivity;
import com.rallerex.imspersonal.newsan.util.CommonUtil;
import com.rallerex.imspersonal.newsan.util.NetworkUtil;
import com.telly.wasp.BitmapHelper;
import com.telly.wasp.BitmapMeta;
import com.telly.wasp.BitmapObserver;
import com.telly.wasp.BitmapUtils;

import java.util.LinkedList;
import java.util.List;

public class GridViewAdapter extends BaseAdapter{
	
	/**
	 * Filled only in the constructor. getCount, getItem and getView index into it by grid
	 * position.
	 */
	private List<Channel> channels;
	private LayoutInflater inflater;
	private AmsActivity context;
	
	public GridViewAdapter(AmsActivity context)
	{
		this.context = context;
		// The list starts empty. If fetching channels throws, the exception is logged and the
		// grid shows whatever was added before the failure, possibly nothing.
		this.channels = new LinkedList<Channel>();
        Channel[] fetched;
        try {
            fetched = AmsApplication.getApplication().getSharingService().getChannels();
            for(Channel channel : fetched)
            {
                this.channels.add(channel);
            }
        } catch (Exception e) {
            Log.w("IMS:HomeActivity", "could not get channels", e);
        }
		inflater = context.getLayoutInflater();
	}

	public int getCount() {
		return channels.size();
	}

	/**
	 * Returns null for positions at or past the end instead of throwing.
	 */
	public Object getItem(int position) {
		return (channels != null && channels.size() > position) ? channels.get(position) : null;
	}

	public long getItemId(int position) {
		// The grid position doubles as the item ID.
		return position;
	}
	
	/**
	 * Runs the connectivity check off the UI thread, between showing and dismissing a progress
	 * dialog, then opens the channel on the UI thread. Each tap creates a new task, so pd starts
	 * as null.
	 */
	class OpenChannelAsyncTask extends AsyncTask<Void, Void, Boolean>{
		
		private Channel channel;
		private View v;
		private ProgressDialog pd;
		
		public OpenChannelAsyncTask(Channel channel, View v){
			this.channel = channel;
			this.v = v;
		}
		
		protected void onPreExecute (){
			if(shouldCheckInternet() && (pd == null || !pd.isShowing()))
				pd = ProgressDialog.show(context, "", context.getText(R.string.lstr_please_wait_message), true, true);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Local channels report success without touching the network, so for them result is
			// always true.
			return shouldCheckInternet() ? NetworkUtil.isOnlineNow() : true;
		}
		
		protected void onPostExecute(Boolean result)
		{
			if(pd != null && pd.isShowing())
			{
				pd.dismiss();
				pd = null;
			}
			// Only a non-local channel found offline reaches this alert. Its OK button just closes
			// it and nothing is launched.
			if(shouldCheckInternet() && !result)
			{
	   	        AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(context.getString(R.string.lstr_no_internet_connection))
	   	        	.setCancelable(false)
	   	        	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	   	        		public void onClick(DialogInterface dialog, int id) { }
	   	        	});
	   	        	AlertDialog alert = builder.create();
	   	        	alert.show();
			}
			else
			{
				// isChannelAllowed shows its own dialog for a blocked channel, and the task stops
				// here.
				if(! isChannelAllowed(channel)) return;
				
	        	// The tapped icon stays unclickable until getView builds a new cell for the
	        	// position, because each getView call inflates a fresh view.
	        	v.setClickable(false);
	        	// The rename is made on the shared Channel object, so it persists for later taps
	        	// on the same channel.
	        	if (channel.getSelectorClass().equals("RemoteSelector"))
	        	{
	        		//we now use 'RemoteSelectorV2' for the remote control
	        		channel.setSelectorClass("RemoteSelectorV2");
	        	}
				String selectorActivityClass;
				// The class name follows a convention. For example, 'RemoteSelectorV2' on XLarge
				// becomes com.rallerex.imspersonal.newsan.ui.xlarge.RemoteSelectorV2XLarge.
				if(AmsApplication.isXLarge())
					selectorActivityClass = "com.rallerex.imspersonal.newsan.ui.xlarge." + channel.getSelectorClass() + "XLarge";
				else
					selectorActivityClass = "com.rallerex.imspersonal.newsan.ui." + channel.getSelectorClass();

				Intent intent;
				try {
					// Class.forName needs the fully qualified name built above. If no such class
					// exists, the tap is logged and ignored.
					intent = new Intent(context, Class.forName(selectorActivityClass));
				} catch (ClassNotFoundException e) {
					Log.w("IMS:HomeActivity", "error: " + e.getMessage());
					return;
				}
				// The whole channel always travels with the intent. The root ID and title extras
				// are added only when non-null.
				intent.putExtra("com.rallerex.imspersonal.newsan.channel", channel);
				if (channel.getRootId() != null) {
					intent.putExtra("com.rallerex.imspersonal.newsan.rootId", channel.getRootId());
				}
				if (channel.getTitle() != null) {
					intent.putExtra("com.rallerex.imspersonal.newsan.channelTitle", channel.getTitle());
				}
				intent.putExtra("com.rallerex.imspersonal.newsan.supportsSearch", channel.isSupportsSearch());
	        	context.startActivityForResult(intent, 0);
			}	
		}
		
		// Local channels (-1 to -4) need no internet check
		private boolean shouldCheckInternet()
		{
			return channel.getChannelId() != Channel.ID.MY_PHOTOS && 
					channel.getChannelId() != Channel.ID.MY_MUSIC &&
					channel.getChannelId() != Channel.ID.MY_VIDEOS &&
					channel.getChannelId() != Channel.ID.MY_NETWORK;
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// Every call inflates a new view; convertView is not reused.
		View v = inflater.inflate(R.layout.grid_view_item, null);
    	final Channel channel = channels.get(position);

    	ImageView channelIcon = (ImageView) v.findViewById(R.id.grid_icon);

		if(channel.getChannelId() == Channel.ID.MY_PHOTOS) 
		{
			channelIcon.setImageResource(R.drawable.gallery_photos);
		} 
		else if(channel.getChannelId() == Channel.ID.MY_MUSIC) 
		{
			channelIcon.setImageResource(R.drawable.my_music);
		}
		else if(channel.getChannelId() == Channel.ID.MY_VIDEOS) 
		{
			channelIcon.setImageResource(R.drawable.gallery_videos);
		}
		else if(channel.getChannelId() == Channel.ID.MY_NETWORK)
		{
			channelIcon.setImageResource(R.drawable.local_network);
		}
		else if(channel.getCode().equals("fb"))
		{
			channelIcon.setImageResource(R.drawable.facebook);
		}
		else if(channel.getCode().equals("pi"))
		{
			channelIcon.setImageResource(R.drawable.picasa);
		}
		else
		{
		    String imageUrl = channel.getIconUrl();
    		BitmapHelper bitmapHelper = BitmapHelper.getInstance();
            // Uses the helper's cached bitmap when it is valid. Otherwise it registers an observer
            // bound to this ImageView and URL, with a Handler created on the calling thread.
            Bitmap bitmap = bitmapHelper.getBitmap(imageUrl);
            if (BitmapUtils.isBitmapValid(bitmap))
            {
                channelIcon.setImageBitmap(bitmap);
            }
            else
            {
                BitmapMeta bitmapMeta = new BitmapMeta(imageUrl);
                BitmapObserver observer = new BitmapObserver(channelIcon, bitmapMeta, new Handler());
                bitmapHelper.registerBitmapObserver(context, observer);
            }
		}
		channelIcon.setClickable(true);
		channelIcon.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v)
            {

				// Channels -5, -6 and -7 hand off to the Rallerex app or the default handler
				if (channel.getChannelId() != Channel.ID.FREE_MOVIES &&
						channel.getChannelId() != Channel.ID.FREE_MUSIC &&
						channel.getChannelId() != Channel.ID.BEST_ONLINE_VIDEOS) {
					new OpenChannelAsyncTask(channel, v).execute();
				} else {

					// Links starting with "ims" go to an installed Rallerex package, premium first,
					// and a download prompt appears if neither is installed. Any other link opens
					// with the default ACTION_VIEW handler; with no link a tap does nothing.
					if (IMSServer.rallerexLink != null &&
							IMSServer.rallerexLink.startsWith("ims")) {
						if(CommonUtil.isAppInstalled("com.bianor.amspremium", context)) {
							launchRallerex("com.bianor.amspremium", IMSServer.rallerexLink);
						} else if(CommonUtil.isAppInstalled("com.bianor.ams", context)) {
							launchRallerex("com.bianor.ams", IMSServer.rallerexLink);
						} else {
							openDownloadRallerexPopup();
						}
					} else if (IMSServer.rallerexLink != null) {
						launchDefaultApp(IMSServer.rallerexLink);
					}

				}
            }
        });
        
        if (!AmsApplication.isXLarge()) {
	    	Display display = context.getWindowManager().getDefaultDisplay();
	    	// Height of the screen without the status bar, the action bar and some padding, divided by 3 (we have 3 rows)
	    	int itemHeight = (int) (display.getHeight()- getStatusBarHeight(context) - convertDpToPixel(56, context) - 12) / 3;
	    	// Two columns. At 720 pixels wide and densityDpi 320, 9 dp is 18 pixels, so each cell
	    	// is (720 - 18) / 2 = 351 pixels wide.
	    	int itemWidth = (int) (display.getWidth() - convertDpToPixel(9, context)) /2;
	    	AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(itemWidth, itemHeight);
    		layoutParams.height = itemHeight;
	    	v.setLayoutParams(layoutParams);
        }

		return v;
	}
	
	/**
	 * Returns true for an allowed channel. Otherwise it shows a modal message whose OK button only
	 * closes it, and returns false.
	 */
	private boolean isChannelAllowed(Channel channel){
		if(!channel.isAllowed()){	
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("This channel is not available in this country.")
			.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
			});
			AlertDialog alert = builder.create();
			alert.show();
			return false;
		}	
		return true;
	}

	/**
	 * Starts the package's launcher activity with the link set as its data URI. Callers first
	 * check that the package is installed.
	 */
	private void launchRallerex(String packageName, String rallerexUrl) {

		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		launchIntent.setData(Uri.parse(rallerexUrl));
		context.startActivity(launchIntent);
	}

	/**
	 * Whichever app handles ACTION_VIEW for this URI's scheme opens the link.
	 */
	private void launchDefaultApp(String link) {

		Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		context.startActivity(launchIntent);
	}

	/**
	 * Download closes the dialog and opens the store details page for the first package, with
	 * referral parameters appended. Cancel or back only closes it.
	 */
	private void openDownloadRallerexPopup() {
		new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.lstr_alert_title_download_rallerex))
				.setMessage(context.getString(R.string.lstr_alert_body_download_rallerex))
				.setPositiveButton(context.getString(R.string.lstr_button_download_title),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {

								dialog.dismiss();

								String referrerString = "&referrer=utm_source%3DiMediaShare%26utm_medium%3Dapp%26utm_term%3Dmovies%2520and%2520music%26utm_campaign%3DiMediaShare";
								String download = "market://details?id="
										+ "com.bianor.amspremium" + referrerString;

								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(download));
								context.startActivity(i);
							}

						})
				.setNegativeButton(context.getString(R.string.lstr_button_cancel_title), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				})

				.setCancelable(true)
				.show();
	}

	/**
	 * Uses the platform's status_bar_height dimension when the resource exists. Otherwise it falls
	 * back to 25 dp converted to pixels, which is 50 pixels at densityDpi 320.
	 */
	private int getStatusBarHeight(Context context) {
		int result = 0;
		int resourceId = context.getResources().getIdentifier("status_bar_height","dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		} else {
			result = (int) convertDpToPixel(25, context);
		}
		return result;
	}

	@SuppressLint("NewApi")
    private int getSoftButtonsBarHeight(Activity activity) {
		int result = 0;
		if (android.os.Build.VERSION.SDK_INT >= 17) {
		    DisplayMetrics metrics = new DisplayMetrics();
		    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		    int usableHeight = metrics.heightPixels;
		    activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		    int realHeight = metrics.heightPixels;
		    if (realHeight > usableHeight) {
		        result = realHeight - usableHeight;
		    }
		}
		return result;
	}
	
    /**
     * Scales by densityDpi relative to the 160 dpi baseline, so 56 dp at 480 dpi is 56 * 3 = 168
     * pixels.
     */
    private static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }
}
