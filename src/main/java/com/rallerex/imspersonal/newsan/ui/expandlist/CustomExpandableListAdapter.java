/*
 * Builds an expandable list of channels grouped by group name, where each child row shows up to
 * three channel icons. The constructor reads the channels once and keeps each group in a map by
 * name, plus a list of names in order of first appearance that gives group positions. It also
 * records each group's expanded flag from its first channel. Child rows map slot s of row r to
 * channel 3r + s. A tap checks connectivity and country availability, builds a selector activity
 * class name from the channel and starts it for a result. Header separators get ids offset by
 * group position so the expand and collapse callbacks can find them.
 */
package com.rallerex.imspersonal.newsan.ui.expandlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.data.Channel;
import com.rallerex.imspersonal.newsan.util.CommonUtil;
import com.rallerex.imspersonal.newsan.util.NetworkUtil;
import com.telly.wasp.BitmapHelper;
import com.telly.wasp.BitmapMeta;
import com.telly.wasp.BitmapObserver;
import com.telly.wasp.BitmapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CustomExpandableListAdapter extends BaseExpandableListAdapter {
	
	/**
	 * Separator view ids are this offset plus the group position, so group 2 gets 10002; they are
	 * looked up across the whole activity, so they must not clash with other view ids there.
	 */
	private static final int BOTTOM_LINE_SEPARATOR_ID = 10000;
	private static final int ITEMS_PER_ROW = 3;

	private LayoutInflater mInflater;
	private HashMap<String, ExpandListGroup> mGroups;
	private ArrayList<String> mGroupNames;
	private Activity mActivity;
	/**
	 * Maps each group name to the expanded flag of the first channel seen in that group.
	 */
	private Map<String, Boolean> mGroupsServerState;
	/**
	 * Padding sizes are converted from dp to pixels once and reused for every child row.
	 */
	private final int mTenDPinPx;
	private final int mFiveDPinPx;
	
	/** 
	 * The main label font
	 */
	private Typeface mFont;


	
	public CustomExpandableListAdapter(final Activity activity) {
		this.mActivity = activity;
		mInflater = LayoutInflater.from(mActivity);
		mGroups = new HashMap<String, ExpandListGroup>();
		mGroupNames = new ArrayList<String>();
		mGroupsServerState = new HashMap<String, Boolean>();
		mTenDPinPx = (int) CommonUtil.convertDpToPixel(10, mActivity);
		mFiveDPinPx = (int) CommonUtil.convertDpToPixel(5, mActivity);
		
		Channel [] list = null;
		// Any exception while loading channels is logged, leaving only the groups built so far,
		// which may be none.
		try {
			// A null array from getChannels would fail in the loop and land in the catch below.
			list = AmsApplication.getApplication().getSharingService().getChannels();
			for (final Channel channel : list) {
				final String groupName = channel.getGroupName();
				final boolean groupExpanded = channel.isGroupExpanded();
				// For channels A (g1), B (g2), C (g1), this gives group order [g1, g2] with g1
				// holding [A, C].
				if (!mGroups.containsKey(groupName)) {
					final ExpandListGroup g = new ExpandListGroup(groupName); 
					g.add(channel);
					mGroups.put(groupName, g);
				} else {
					final ExpandListGroup g = mGroups.get(groupName);
					g.add(channel);
				}
				
				// Names are added only once and in the same step that creates a map entry, so
				// mGroupNames and the map keys stay in step.
				if (!mGroupNames.contains(groupName)) {
					mGroupNames.add(groupName);
				}

				// Only the first channel of each group sets its flag; later channels in that group
				// cannot change it.
				if (!mGroupsServerState.containsKey(groupName)){
				    mGroupsServerState.put(groupName, groupExpanded);
				}
			}
		} catch (final Exception e) {
			Log.w("IMS:HomeActivity", "could not get channels", e);
		}
		
		mFont = Typeface.createFromAsset(AmsApplication.getApplication().getAssets(), "fonts/RobotoCondensed-Regular.ttf");
		
	}
	

	@Override
	public Object getChild(final int groupPosition, final int childPosition) {
		// childPosition here is a channel index within the group, as passed by getChildView; an
		// index past the end returns null, which marks an empty slot.
		final String groupName = mGroupNames.get(groupPosition);
		final ArrayList<Channel> channels = mGroups.get(groupName).getChannels();
		if (childPosition < channels.size()) {
			return channels.get(childPosition);
		}
		return null;
	}

	@Override
	public long getChildId(final int groupPosition, final int childPosition) {
		// The id is the row index, which hasStableIds relies on.
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, final View convertView,
			final ViewGroup parent) {
		View result = convertView;
		
		if (result == null) {
			result = mInflater.inflate(R.layout.channel_row, parent, false);
		}

		// For row 1, channel indices 3, 4, 5 go to slots 0, 1, 2 (i % 3).
		for (int i = childPosition * ITEMS_PER_ROW; i < childPosition * ITEMS_PER_ROW + ITEMS_PER_ROW; i++) {
			final ImageView gridIcon = (ImageView) ((ViewGroup) result).getChildAt(i % ITEMS_PER_ROW);
			// Each slot starts hidden, so a reused row shows nothing in slots past the group's
			// last channel.
			gridIcon.setVisibility(View.INVISIBLE);
        
			final Channel channel = (Channel) getChild(groupPosition, i);
			if (channel != null) {
				// The four local channels use bundled drawables; every other channel loads its
				// icon URL.
				if (channel.getChannelId() == Channel.ID.MY_PHOTOS) {
					gridIcon.setImageResource(R.drawable.gallery_photos);
				} else if (channel.getChannelId() == Channel.ID.MY_MUSIC) {
					gridIcon.setImageResource(R.drawable.my_music);
				} else if (channel.getChannelId() == Channel.ID.MY_VIDEOS) {
				    gridIcon.setImageResource(R.drawable.gallery_videos);
	            } else if (channel.getChannelId() == Channel.ID.MY_NETWORK) {
	                gridIcon.setImageResource(R.drawable.local_network);
	            } else {
				
					final String imageUrl = channel.getIconUrl();
					final BitmapHelper bh = BitmapHelper.getInstance();
					final Bitmap bitmap = bh.getBitmap(imageUrl);
					if (BitmapUtils.isBitmapValid(bitmap)) {
						gridIcon.setImageBitmap(bitmap);
					} else {
					    // A placeholder is shown while the observer waits for the real icon.
					    gridIcon.setImageResource(R.drawable.channel_default);
						final BitmapMeta bitmapMeta = new BitmapMeta(imageUrl);
						final BitmapObserver observer = new BitmapObserver(gridIcon, bitmapMeta, new Handler());
						bh.registerBitmapObserver(mActivity, observer);
					}
				}
				gridIcon.setVisibility(View.VISIBLE);
				
				gridIcon.setClickable(true);
				gridIcon.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(final View v) {
						// Short-circuit order means an offline non-local channel shows only the
						// network dialog, and the country check runs only when the network is not
						// needed.
						if (!isNetworkNeeded(channel) && isChannelAllowed(channel)) {
							// Blocks repeated taps on this icon until the row is bound again,
							// where setClickable(true) runs.
							v.setClickable(false);

							// The older selector name is rewritten on the Channel object itself,
							// so the new name persists on that object.
							if (channel.getSelectorClass().equals("RemoteSelector")){
						        channel.setSelectorClass("RemoteSelectorV2");
						    }

					        final String selectorActivityClass;
							// For example, "RemoteSelectorV2" resolves to
							// com.rallerex.imspersonal.newsan.ui.xlarge.RemoteSelectorV2XLarge on
							// xlarge devices.
							if(AmsApplication.isXLarge()) {
                                selectorActivityClass = "com.rallerex.imspersonal.newsan.ui.xlarge." + channel.getSelectorClass() + "XLarge";
							} else {
                                selectorActivityClass = "com.rallerex.imspersonal.newsan.ui." + channel.getSelectorClass();
							}

							final Intent i;

							try {
								// The activity class is resolved by name; a missing class is
								// logged and the tap does nothing more.
								i = new Intent(mActivity, Class.forName(selectorActivityClass));
							} catch (ClassNotFoundException ex) {
								Log.w("IMS:HomeActivity", "error: " + ex.getMessage());
								return;
							}

							// The whole Channel travels as an extra, with rootId and title added
							// only when they are non-null.
							i.putExtra("com.rallerex.imspersonal.newsan.channel", channel);
                            if (channel.getRootId() != null) {
                                i.putExtra("com.rallerex.imspersonal.newsan.rootId", channel.getRootId());
                            }
							if (channel.getTitle() != null) {
								i.putExtra("com.rallerex.imspersonal.newsan.channelTitle", channel.getTitle());
							}
							i.putExtra("com.rallerex.imspersonal.newsan.supportsSearch", channel.isSupportsSearch());

							// Request code 0 is used for every channel.
							mActivity.startActivityForResult(i, 0);
						}
					}
				});
			}
		}
		
		// Only the last row of a group gets bottom padding, which spaces the groups apart.
		if (isLastChild) {
			result.setPadding(mTenDPinPx, 0, mTenDPinPx, mFiveDPinPx);
		} else {
			result.setPadding(mTenDPinPx, 0, mTenDPinPx, 0);
		}

		return result;
	}

	@Override
	public int getChildrenCount(final int groupPosition) {
		final String groupName = mGroupNames.get(groupPosition);
		final ArrayList<Channel> channels = mGroups.get(groupName).getChannels();
		// Ceiling division, for example 4 channels give 1 + 1 = 2 rows.
		int channelCount = channels.size() / ITEMS_PER_ROW;
		if (channels.size() % ITEMS_PER_ROW != 0) {
			channelCount++;
		}
		return channelCount;
	}

	@Override
	public Object getGroup(final int groupPosition) {
		final String groupName = mGroupNames.get(groupPosition);
		return mGroups.get(groupName);
	}

	@Override
	public int getGroupCount() {
		// Equals the size of mGroupNames, because both are filled together.
		return mGroups.size();
	}

	@Override
	public long getGroupId(final int groupPosition) {
		return groupPosition;
	}
	
	public String getGroupName(final int groupPosition) {
		return mGroupNames.get(groupPosition);
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, final View convertView, final ViewGroup parent) {
		View result = convertView;
		if (result == null) {
			result = mInflater.inflate(R.layout.channel_group_header, parent, false);
		}
		
		final ExpandListGroup group = (ExpandListGroup) getGroup(groupPosition);
		final TextView tv = ((TextView) result.findViewById(R.id.grid_row_header));
		tv.setTypeface(mFont);
		tv.setText(group.getName());
		
		// The header's third child is the separator line; its id is reset on every bind so a
		// reused header carries its current group's id.
		final View v = ((LinearLayout) result).getChildAt(2);
		v.setId(groupPosition + BOTTOM_LINE_SEPARATOR_ID);
		if (!isExpanded) {
			v.setVisibility(View.GONE);
		} else {
			v.setVisibility(View.VISIBLE);
		}

		return result;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are derived from positions: the group position and the row index.
		return true;
	}

	@Override
	public boolean isChildSelectable(final int groupPosition, final int childPosition) {
		// Rows themselves are not selectable; taps are handled by the icon listeners.
		return false;
	}

	/**
	 * Shows a dialog and returns true when the device is offline and the channel is not a local one.
	 */
	private boolean isNetworkNeeded(final Channel channel){
		boolean needed = false;
		// Only non-local channels need the network; the dialog's OK button simply dismisses it.
		if (!NetworkUtil.isOnline() &&
				channel.getChannelId () != Channel.ID.MY_PHOTOS &&
				channel.getChannelId () != Channel.ID.MY_MUSIC &&
				channel.getChannelId () != Channel.ID.MY_VIDEOS &&
				channel.getChannelId () != Channel.ID.MY_NETWORK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
	        builder.setMessage("No internet connection")
	               .setCancelable(false)
	               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                   public void onClick(final DialogInterface dialog, final int id) {

	                   }
	               });
	        final AlertDialog alert = builder.create();
	        alert.show();
	        needed = true;
		}
		return needed;
	}

	private boolean isChannelAllowed(final Channel channel){

		if (!channel.isAllowed()){
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
	        builder.setMessage("This channel is not available in this country.")
	               .setCancelable(false)
	               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                   public void onClick(final DialogInterface dialog, final int id) {

	                   }
	               });
	        final AlertDialog alert = builder.create();
	        alert.show();
	        return false;
		}
		return true;
	}
	
	@Override
	public void onGroupCollapsed(final int groupPosition) {
		super.onGroupCollapsed(groupPosition);
		
		// The separator is found by id in the activity's views; when the header is not currently
		// shown, v is null and nothing happens.
		final View v = mActivity.findViewById(groupPosition + BOTTOM_LINE_SEPARATOR_ID);
		if (v != null) {
			v.setVisibility(View.GONE);
			
		}
	}
	
	@Override
	public void onGroupExpanded(final int groupPosition) {
		super.onGroupExpanded(groupPosition);
		final View v = mActivity.findViewById(groupPosition + BOTTOM_LINE_SEPARATOR_ID);
		if (v != null) {
			v.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns the live map rather than a copy, so callers' changes affect this adapter.
	 */
	public Map<String, Boolean> getGroupsExpandedServerState() {
		return mGroupsServerState;
	}
}
