/*
 * Keeps a list of playback targets in a slide-down panel, refreshes it from the sharing service,
 * and sends a chosen item to an app on the phone, a YouTube handler or a now-playing dialog.
 * onCreate registers a listener with the service and builds the DeviceSelector. onResume wires the
 * list clicks, fills the list and starts a thread that runs one search and refreshes once after
 * five seconds. onDestroy unregisters the listener and interrupts that thread. The chosen device
 * lives in static fields shared by every subclass instance, and subclasses supply the current item
 * through getItem and react to a pick in deviceSelected.
 */
package com.rallerex.imspersonal.newsan.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.AmsConstants;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.facebook.FacebookUtil;
import com.rallerex.imspersonal.newsan.service.ISharingService;
import com.rallerex.imspersonal.newsan.service.ISharingServiceListener;
import com.rallerex.imspersonal.newsan.service.ParcelableDevice;
import com.rallerex.imspersonal.newsan.service.RemoteGateway;
import com.rallerex.imspersonal.newsan.ui.view.DeviceSelector;
import com.rallerex.imspersonal.newsan.ui.view.RenderersAdapter;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;
import com.rallerex.imspersonal.newsan.util.ShareUtils;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class DeviceSelectorActivity extends AmsActivity implements AdapterView.OnItemClickListener {  
	  
    /**
     * Picks how the panel may close: with PLAYER_CONTROLLER_SELECTOR, the default,
     * toggleDevicePanel will not collapse the panel until a device is selected; with
     * INFO_DIALOG_SELECTOR it may collapse with none.
     */
    public enum DeviceSelectorType {
    	PLAYER_CONTROLLER_SELECTOR, INFO_DIALOG_SELECTOR
    }

	/**
	 * UDN of the renderer last picked. It is cleared when a non-renderer item is picked or when
	 * that renderer is reported removed, and onItemClick compares against it to spot a repeated
	 * pick.
	 */
	public static String udn = null;
	/**
	 * Holds the device selected before the latest click, so its isSelected flag can be cleared
	 * once a different device is chosen.
	 */
	public static IconedListItem previousDevice = null;
	/**
	 * Current choice, shared statically; toggleDevicePanel fills it from the adapter when empty,
	 * and handleSpecialPlayer and the chooser dialog's dismiss reset it to null.
	 */
	public static IconedListItem selectedDevice = null;

    protected DeviceSelector deviceSelector;
    /**
     * Background refresher started in onResume; interrupting it during its sleep makes it return
     * without refreshing.
     */
    private Thread deviceUpdater;
    private DeviceSelectorType deviceSelectorType = DeviceSelectorType.PLAYER_CONTROLLER_SELECTOR;
	private boolean isLightTheme = false;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // If the service is not available yet, no listener is registered and renderer add/remove
		 // events are not seen by this activity.
		 final ISharingService sharingService = AmsApplication.getApplication().getSharingService();
	        if (sharingService != null) {
	            try {
	                sharingService.registerSharingListener(listener);
	            } catch (RemoteException e) {
	            }
	        }
	        deviceSelector = new DeviceSelector();
    }	
	
	@Override
    protected void onResume() {
        super.onResume();
        // The subclass layout must contain R.id.renderers, so setContentView has to run before
        // onResume.
        final ListView renderers = (ListView) findViewById(R.id.renderers);
        renderers.setOnItemClickListener(this);
        updateDeviceList();
        // Runs once per resume: asks the service to search, waits five seconds for answers, then
        // rebuilds the list. Any failure of the search, including a missing service, is ignored so
        // the refresh still happens.
        deviceUpdater = new Thread() {
            @Override
            public void run() {
                try {
                    AmsApplication.getApplication().getSharingService().search();
                } catch (Exception e) {
                }
                try {
                    Thread.sleep(5000);
                } catch (Exception e) {
                    return;
                }
                // Called off the UI thread; updateDeviceList posts the adapter swap to the UI
                // thread itself.
                updateDeviceList();
            }
        };
        deviceUpdater.start();
    }
	
    
	
	/**
	 * Returns true only when the call opened the panel. With forceHide the method can only close.
	 * A closed panel stays closed and no animation starts. Closing also needs the collapse
	 * condition below, otherwise the panel stays open.
	 */
	protected boolean toggleDevicePanel(final boolean forceHide) {
		boolean visible = false;
		TranslateAnimation anim = null;
        final View layoutRoot = findViewById(R.id.vd_renderers);
        final ImageView player = (ImageView) findViewById(R.id.video_details_player);
        // Any visibility other than GONE, including INVISIBLE, counts as open.
        if (layoutRoot.getVisibility() == View.GONE) {
			if (forceHide) {
				return visible;
			}
			// Without a cached choice, the first adapter entry flagged isSelected becomes
			// selectedDevice. The cast needs the RenderersAdapter that updateDeviceList installs.
			if(selectedDevice == null) {
	        	ListView list = (ListView) findViewById(R.id.renderers);
		        RenderersAdapter adapter = (RenderersAdapter) list.getAdapter();
	        	for(int i = 0; i < adapter.getCount(); i++) {
	        		IconedListItem device = (IconedListItem) adapter.getItem(i);
	        		if(device.isSelected) {
	        			selectedDevice = device;
	        			break;
	        		}
	        	}
	        }			
        	//toggle panel show
			if (player instanceof ImageButton) {
				player.setBackgroundResource(R.drawable.button_bgr_blue);
			} else {
				player.setImageResource(R.drawable.player_active);
			}
	        layoutRoot.setVisibility(View.VISIBLE);
	        // Slides in from its own measured height above the final position down to offset 0.
	        anim = new TranslateAnimation(0, 0, -layoutRoot.getMeasuredHeight(), 0);
	        visible = true;	                	
        	FlurryAgent.logEvent("Show Device Selector");
        } else {
			// Collapse only when a device is chosen or the selector is not the player/controller
			// kind, and not when the phone itself is chosen for an M3U8 item. For example,
			// MY_PHONE with getItem().isM3U8() true keeps the panel open and anim stays null.
			if((selectedDevice != null || deviceSelectorType != DeviceSelectorType.PLAYER_CONTROLLER_SELECTOR )
					&& (selectedDevice == null || selectedDevice.id != DeviceSelector.MY_PHONE || !getItem().isM3U8())) {	    	    	            	    	
	    		anim = new TranslateAnimation(0, 0, 0, -layoutRoot.getMeasuredHeight());
	    		// The view is hidden only when the slide-up ends, so the animation can play while
	    		// it is still visible.
	    		anim.setAnimationListener(collapseListener);
	    		visible = false;
	        	FlurryAgent.logEvent("Hide Device Selector");
			}
        }
        if(anim != null) {
            // Both directions take 200 ms with an accelerating curve.
            anim.setDuration(200);
    		anim.setInterpolator(new AccelerateInterpolator(1.0f));
    		layoutRoot.startAnimation(anim);
        }
		return visible;
	}
	
	/**
	 * Current item: used to build the renderer data and to test for M3U8 before collapsing.
	 */
	protected abstract ControllerItem getItem();
	/**
	 * Called only after a pick that is neither the same renderer again nor the phone twice in a
	 * row.
	 */
	protected abstract void deviceSelected(IconedListItem device);
	protected void setLightTheme(boolean isLight) {
		isLightTheme = isLight;
	}
	
	protected void setDeviceSelectorType(DeviceSelectorType deviceSelectorType) {
		this.deviceSelectorType = deviceSelectorType;
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view,
			int position, long id) {
		// Only clicks from the renderers list are handled; other lists fall through.
		switch (listView.getId()) {
        case R.id.renderers: {
            final RenderersAdapter devices = (RenderersAdapter) listView.getAdapter();            
            final IconedListItem item = (IconedListItem) devices.getItem(position);
            // The old choice is saved before selectedDevice is overwritten so its flag can be
            // reset below.
            previousDevice = selectedDevice;
            selectedDevice = item;
            selectedDevice.isSelected = true;
            // Picking the renderer whose UDN is already stored, or the phone twice, only closes
            // the panel: no list rebuild and no deviceSelected call. selectedDevice has still been
            // replaced by the clicked item.
            if(udn != null && udn.equals(item.udn) || (previousDevice != null && previousDevice.id == DeviceSelector.MY_PHONE && selectedDevice.id == DeviceSelector.MY_PHONE)) {
            	toggleDevicePanel(true);
            } else {
            	// The same item picked again stays selected.
            	if(previousDevice != null && previousDevice != selectedDevice) {
            		previousDevice.isSelected = false;
            	}
                // Only renderers store a UDN; clearing it for other items means a later renderer
                // pick is not mistaken for a repeat.
                if (item.isRenderer()) {
                	udn = item.udn;
                	FlurryAgent.logEvent("Device Selected");
                } else {
                	udn = null;
                }
                // The list is rebuilt first so the new selection shows, then the panel closes and
                // the subclass is told.
                updateDeviceList();
                toggleDevicePanel(true);
                deviceSelected(item);
            }
            break;
        }
		}
	}
	
	/**
	 * Synchronized because it is reached from the UI thread, the refresher thread and the listener
	 * callbacks. The data rebuild runs on the caller's thread; only the new adapter is set on the
	 * UI thread.
	 */
	protected synchronized void updateDeviceList() {
		deviceSelector.updateRenderersData(getItem());
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        final ListView list = (ListView) findViewById(R.id.renderers);
		        RenderersAdapter renderersAdapter = new RenderersAdapter(DeviceSelectorActivity.this, deviceSelector.getItems());
		        renderersAdapter.setThemeLight(isLightTheme);
				list.setAdapter(renderersAdapter);
			}
		});
	}
	
	/**
	 * Only device events of type MediaRenderer:1 cause a refresh; events for other device types
	 * are ignored.
	 */
	private final ISharingServiceListener.Stub listener = new SharingServiceListenerAdapter() {
        @Override
        public void onDeviceAdded(String type, ParcelableDevice dev) throws RemoteException {
            if (type.equals("urn:schemas-upnp-org:device:MediaRenderer:1")) {
                updateDeviceList();
            }
        }

        @Override
        public void onDeviceRemoved(String type, ParcelableDevice dev) throws RemoteException {
            if (type.equals("urn:schemas-upnp-org:device:MediaRenderer:1")) {
                // Removal of the stored renderer clears udn, so picking a renderer later is not
                // treated as a repeat.
                if (dev.getUdn() != null && dev.getUdn().equals(udn)) {
                    udn = null;
                }
                updateDeviceList();
            }
        }
	};
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        final ISharingService sharingService = AmsApplication.getApplication().getSharingService();
        if (sharingService != null) {
            try {
                sharingService.unregisterSharingListener(listener);
            } catch (RemoteException e) {
            }
        }
        // Interrupting ends the five-second sleep, so the refresher returns without touching the
        // list of a destroyed activity.
        if (deviceUpdater != null) {
            deviceUpdater.interrupt();
        }
        
        ShareUtils.dismissDialog();
    }
	
	/**
	 * Runs at the end of the slide-up: it hides the panel and restores the player indicator to its
	 * inactive grey or plain look, undoing what toggleDevicePanel set on opening.
	 */
	Animation.AnimationListener collapseListener = new Animation.AnimationListener() { 
		public void onAnimationStart(Animation animation) {
		}
		public void onAnimationRepeat(Animation animation) {
		}
		public void onAnimationEnd(Animation animation) {
	    	findViewById(R.id.vd_renderers).setVisibility(View.GONE);
	    	ImageView player = (ImageView) findViewById(R.id.video_details_player);
	        if (player instanceof ImageButton) {
	            player.setBackgroundResource(R.drawable.button_bgr_grey);
	        } else {
	            player.setImageResource(R.drawable.player);
	        }				    
		}	
	};
    
    /**
     * Plays the item on the phone. Cases are tried in order: null or image type goes to
     * ImageViewerControl, a "yt" channel to YouTube, any other channel to VideoDetails, and
     * everything else to a chooser of viewing apps. Returns false only for a non-YouTube channel
     * outside VideoDetails; a null item, a missing app and errors all return true.
     */
    protected boolean handleMyPhone(final ControllerItem item, final int requestCode, final int seekPosition) {
        if (item == null) {
            return true;
        }
        
        // Network items are counted before any branch runs, whichever way playback goes; counting
        // failures are ignored.
        if(item.getSourceType() == ControllerItem.SourceType.NETWORK) {
            try {
                AmsApplication.getApplication().getSharingService().increaseMyNetworkCount(item.getMediaType(), item.getNodeId());
            } catch (Exception e) {   
            	
            }
        }
        
        try {
            Intent i = new Intent();
            i.setAction(android.content.Intent.ACTION_VIEW);
            // A null media type is treated as an image.
            if (item.getMediaType() == null || item.getMediaType().startsWith("image")) {
            	Intent imageViewer = new Intent(this, ImageViewerControl.class);
    			imageViewer.putExtra("IMAGE_URL", item.getResource());
    			
    			startActivityForResult(imageViewer, requestCode);
                return true;
            }  else if(item.getChannel() != null && "yt".equals(item.getChannel().getCode())) {
            	String id = item.getOriginalUrl();
            	// A trailing ".mp4" is cut, e.g. "abc123.mp4" becomes "abc123", which is then used
            	// for reporting, the timeline post and the vnd.youtube: URI.
            	if (id.endsWith(".mp4")) {
            		id = id.substring(0, id.length() - 4);
            	}

                RemoteGateway.reportPlayback(id);

                FacebookUtil.publishOnTimeline(id, item.getDuration());
            	
				Intent youtube = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id)); 
				PackageManager manager = getPackageManager();
				
				List<ResolveInfo> infos = manager.queryIntentActivities(youtube, 0);
	            // Prefers an app whose lowercased package name contains both "google" and
	            // "youtube"; if none matches, the implicit intent is started and the system
	            // resolves it.
	            for (ResolveInfo info : infos) {
	            	String pkg = info.activityInfo.packageName.toLowerCase();
	                if (pkg.indexOf("google") != -1 && pkg.indexOf("youtube") != -1) {
	                    youtube.setClassName(pkg, info.activityInfo.name);
	                    startActivityForResult(youtube, requestCode);
	                    return true;
	                }
	            }
	            startActivityForResult(youtube, requestCode);
	            return true;
            } else if (item.getChannel() != null){
            	// Exact class match: a subclass of VideoDetails does not take this path. The item
            	// position extra defaults to 0.
            	if(getClass().equals(VideoDetails.class)) {
            		updateNowPlaying(item, getIntent().getIntExtra("com.rallerex.imspersonal.newsan.itemPosition", 0), null, true, true);
            		return true;
            	}
            	return false; 
            } else if (item.getSourceType() == ControllerItem.SourceType.CHANNEL || (item.getMediaType() != null && item.getMediaType().startsWith("video"))) {
            	// The "http" prefix also accepts https links; otherwise the item's resource is
            	// played.
            	String link = item.getDirectLink();
				if (link != null && link.startsWith("http")) {
                    i.setDataAndType(Uri.parse(item.getDirectLink()), item.getMediaType());                    
                } else {
                    i.setDataAndType(Uri.parse(item.getResource()), item.getMediaType());
                }
            } else {
                i.setDataAndType(Uri.parse(item.getResource()), item.getMediaType());
            }
            PackageManager pm = getPackageManager();
            List<ResolveInfo> ri = pm.queryIntentActivities(i, 0);
            // Each entry keeps the package, class, label and icon that the chooser dialog needs.
            List<ActivityInfo> acts = new ArrayList<ActivityInfo>();
            for (ResolveInfo r : ri) {
                String pkg = r.activityInfo.packageName;
				// skip activities from excluded packages
                if (pkg.indexOf("bianor") != -1 || pkg.indexOf("upnp") != -1
                        || pkg.indexOf("twonky") != -1 || pkg.indexOf("skifta") != -1
                        || pkg.indexOf("zappo") != -1) {
                    continue;
                }
                CharSequence label = r.loadLabel(pm);
                String labelS = label.toString();
                Drawable icon = r.loadIcon(pm);
                String cls = r.activityInfo.name;

                acts.add(new ActivityInfo(pkg, cls, labelS, icon));
            }
            // When filtering leaves no app, a toast is shown and no dialog opens.
            if (acts.size() == 0) {
                Toast.makeText(this, getString(R.string.lstr_no_application_message),
                        Toast.LENGTH_SHORT).show();
                return true;
            }
            // sort by label
            Collections.sort(acts, new Comparator<ActivityInfo>() {
                // Lowercasing makes the order case-insensitive: "Video Player" comes before "VLC",
                // though a plain compare would put "VLC" first.
                public int compare(ActivityInfo a1, ActivityInfo a2) {
                    return a1.label.toLowerCase().compareTo(a2.label.toLowerCase());
                }
            });

            // Copied into an array because both the row views and the click handler index entries
            // by position.
            final ActivityInfo[] activities = new ActivityInfo[acts.size()];
            int i1 = 0;
            for (ActivityInfo ac : acts) {
                activities[i1++] = ac;
            }

            ListAdapter adapt = new ArrayAdapter<ActivityInfo>(getApplicationContext(),
                    R.layout.list_row, activities) {
                // The holder field is overwritten on every getView call, so it is valid only
                // within that call.
                ViewHolder vh;

                public View getView(int position, View convertView, ViewGroup parent) {
                    LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // New rows are inflated and tagged with their holder; recycled rows reuse the
                    // holder from the tag.
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.list_row, null);
                        vh = new ViewHolder();
                        vh.icon = (ImageView) convertView.findViewById(R.id.icon);
                        vh.title = (TextView) convertView.findViewById(R.id.title);
                        convertView.setTag(vh);
                    } else {
                        vh = (ViewHolder) convertView.getTag();
                    }
                    vh.title.setText(activities[position].label);
                    vh.icon.setImageDrawable(activities[position].icon);

                    return convertView;
                }

                class ViewHolder {
                    ImageView icon;
                    TextView title;
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.lstr_complete_action_using);
            builder.setAdapter(adapt, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // The chosen package and class make the prepared intent explicit, so it goes
                    // straight to that app.
                    i.setClassName(activities[item].pkg, activities[item].cls);
                    startActivityForResult(i, requestCode);
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            // Cancelling the chooser calls toggleDevicePanel with forceHide false, so a hidden
            // panel slides open again.
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					toggleDevicePanel(false);
				}
            });
            // Dismissal follows both a pick and a cancel, so the selection is cleared either way.
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					selectedDevice = null;
				}
            });
            alert.show();
        } catch (Exception ex) {
            Toast.makeText(this, getString(R.string.lstr_no_application_message),
                    Toast.LENGTH_SHORT).show();
        }
        return true;
	}
	
	/**
	 * Shows a now-playing message for a renderer that is driven from its own side rather than from
	 * the app. selectedDevice is cleared first, and a null item is given an empty media type for
	 * the message.
	 */
	protected void handleSpecialPlayer(final ControllerItem item, final int rendererId) {
        selectedDevice = null;
		String mediaType = null;
		if(item == null) {
			mediaType = "";
		} else {
			mediaType = item.getMediaType();
		}
		
		final String msg = DeviceSelector.createRemoteControlMessage(mediaType, rendererId);
		
		int dialogStyle = (isLightTheme ? R.style.LightThemeDialog : 0);
		final Dialog dialog = new Dialog(DeviceSelectorActivity.this, dialogStyle);
		dialog.setTitle(R.string.lstr_now_playing_title);
		if(isLightTheme) {
			dialog.setContentView(R.layout.now_playing_dialog_light);
		} else {
			dialog.setContentView(R.layout.now_playing_dialog);
		}
		final TextView text1 = (TextView) dialog.findViewById(R.id.text1);
		final TextView text2 = (TextView) dialog.findViewById(R.id.text2);
		final TextView text3 = (TextView) dialog.findViewById(R.id.text3);
		final TextView text4 = (TextView) dialog.findViewById(R.id.text4);
		// Back while text2 is not visible resets text1 and reveals the three extra lines, and the
		// key is consumed. Once they are visible, back is left to the dialog, which cancels it and
		// finishes the activity.
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
					if(text2.getVisibility() != View.VISIBLE){
						text1.setText(msg);
						text2.setVisibility(View.VISIBLE);
						text3.setVisibility(View.VISIBLE);
						text4.setVisibility(View.VISIBLE);
						return true;
					}					
                }
                return false;
            }
		});
		text1.setText(msg);
		// For OTHER_ID the troubleshooting screen opens instead, and the dialog built above is
		// never shown.
		if(rendererId == DeviceSelector.OTHER_ID) {
			Intent intent = new Intent(DeviceSelectorActivity.this, TroubleShootActivity.class);
			startActivityForResult(intent, AmsConstants.RequestCodes.TROUBLESHOOTING_GUIDE);
		} else {
			if(rendererId == DeviceSelector.PS3_ID) {
				// Only renderer id -2 overrides text2 with this message.
				text2.setText(R.string.lstr_now_playing_ps3_link1_message);
			}
			// Cancelling runs onInnerDialogCanceled and then closes this whole activity.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					onInnerDialogCanceled();
					DeviceSelectorActivity.this.finish();
				}
			});
			dialog.show();
		}		
	}
	
	/**
	 * Only defers to the superclass; nothing here reacts to the request codes used by
	 * handleMyPhone or the troubleshooting request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
