/*
 * Feeds a sectioned grid of channel icons, one section per channel group. The constructor loads
 * channels from the sharing service, keeps them in service order and collects each distinct group
 * name in first-seen order. The base adapter's hooks map a flat position to a section by summing
 * per-group counts. bindView fills each icon from a bundled drawable or the bitmap cache, and
 * wires a tap that checks connectivity and availability before starting the channel's selector
 * activity by reflection.
 */
package com.rallerex.imspersonal.newsan.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.data.Channel;
import com.rallerex.imspersonal.newsan.ui.AmsActivity;
import com.rallerex.imspersonal.newsan.ui.HomeActivity;
import com.rallerex.imspersonal.newsan.util.NetworkUtil;
import com.telly.wasp.BitmapHelper;
import com.telly.wasp.BitmapMeta;
import com.telly.wasp.BitmapObserver;
import com.telly.wasp.BitmapUtils;

import java.util.LinkedList;
import java.util.List;

public class SectionedGridViewAdapter extends SectionableAdapter
{
    /**
     * Every fetched channel in service order; bindView indexes it by flat grid position.
     */
    private List<Channel> channels;
    /**
     * Distinct group names in first-seen order; a section's index here is its section number.
     */
    private List<String> groups;
    private Activity activity;

    public SectionedGridViewAdapter(AmsActivity activity, LayoutInflater inflater, int rowLayoutID, int headerID, int itemHolderID)
    {
        super(inflater, rowLayoutID, headerID, itemHolderID);
        this.activity = activity;
        channels = new LinkedList<Channel>();
        groups = new LinkedList<String>();
        // Any failure while fetching channels is logged, and the grid shows whatever channels
        // were added before the failure, possibly none.
        try
        {
            // Groups are deduplicated with contains, so three channels in groups "A", "B", "A"
            // give the sections "A" and "B".
            Channel[] list = AmsApplication.getApplication().getSharingService().getChannels();
            for (Channel channel : list)
            {
            	channels.add(channel);
            	if(!groups.contains(channel.getGroupName()))
            		groups.add(channel.getGroupName());
            }
        }
        catch (Exception e)
        {
            Log.w("IMS:HomeActivity", "could not get channels", e);
        }
        // init() comes last so that both lists are complete before the base class's initialisation
        // runs.
        init();
    }

    public Object getItem(int i)
    {
        // Out-of-range positions return null instead of throwing.
        return channels != null && channels.size() > i ? channels.get(i) : null;
    }

    @Override
    protected int getDataCount()
    {
        return channels != null ? channels.size() : 0;
    }

    @Override
    protected int getSectionsCount()
    {
    	return groups.size();
    }

    @Override
    protected int getCountInSection(int section)
    {
        int result = 0;
        // A null group name matches no channel because of the null check below, so its section
        // counts as empty.
        String groupName = groups.get(section);
        for(Channel channel : channels)
        {
        	if(groupName != null && groupName.equals(channel.getGroupName()))
        	{
        		result++;
        	}
        }
        return result;
    }

    @Override
    protected int getTypeFor(int position)
    {
        // Walks the sections while accumulating their sizes. With sections of 2 and 3 channels,
        // position 3 fails 3 < 2, then start becomes 2 and 3 < 5 gives section 1. Position 5 or
        // more falls through and returns -1.
        int start = 0;
        int result = -1;

        for (int i = 0; i < getSectionsCount(); i++)
        {
            int elements = getCountInSection(i);
            if (position < start + elements)
            {
                result = i;
                break;
            }
            start += elements;
        }

        return result;
    }

    @Override
    protected String getHeaderForSection(int section)
    {
        return groups.get(section);
    }


    @Override
    protected void bindView(final View cell, final int position)
    {
        final Channel channel = channels.get(position);      

        ImageView gridIcon = (ImageView) cell.findViewById(R.id.grid_icon);
        
        gridIcon.setClickable(true);
    	
    	// Built-in local channels use negative ids and bundled icons
    	if(channel.getChannelId() == Channel.ID.MY_PHOTOS)
    	{
    		gridIcon.setImageResource(R.drawable.gallery_photos);
    	}
    	else if(channel.getChannelId() == Channel.ID.MY_MUSIC)
    	{
    		gridIcon.setImageResource(R.drawable.my_music);
    	}
    	else if(channel.getChannelId() == Channel.ID.MY_VIDEOS)
    	{
    		gridIcon.setImageResource(R.drawable.gallery_videos);
    	}
        else if(channel.getChannelId() == Channel.ID.MY_NETWORK)
        {
            gridIcon.setImageResource(R.drawable.local_network);
        }
    	else
    	{
    		String imageUrl = channel.getIconUrl();
            BitmapHelper bh = BitmapHelper.getInstance();
            // A cached, valid bitmap is shown at once. Otherwise the default icon stays up while
            // an observer tied to this ImageView waits for the download.
            Bitmap bitmap = bh.getBitmap(imageUrl);
            
            if (BitmapUtils.isBitmapValid(bitmap))
            {
                gridIcon.setImageBitmap(bitmap);
            }
            else
            {
                gridIcon.setImageResource(R.drawable.channel_default);
                BitmapMeta bitmapMeta = new BitmapMeta(imageUrl);
                // new Handler() binds to the calling thread's Looper, here the UI thread that
                // binds cells, so the observer can post the bitmap back to the view.
                BitmapObserver observer = new BitmapObserver(gridIcon, bitmapMeta, new Handler());
                bh.registerBitmapObserver(activity, observer);
            }
    	}
        
    	
    	gridIcon.setOnClickListener(new View.OnClickListener() 
    	{
    	    @Override
    	    public void onClick(View v) 
    	    {
    	    	
    	    	View settingsMenu = activity.findViewById(R.id.settings_layout);
                // While the settings menu is open, a tap only closes it and never opens a channel.
                // This path casts the activity to HomeActivity.
                if(settingsMenu != null && settingsMenu.getVisibility() == View.VISIBLE)
                {
                	((HomeActivity)activity).toggleSettingsMenu();
                }
    	    	else if (!isNetworkNeeded(channel) && isChannelAllowed(channel))
    	        {
    	        	// Blocks repeated taps from launching twice. The icon stays unclickable until
    	        	// the cell is bound again; a dialog or the settings menu leaves it clickable.
    	        	v.setClickable(false);

                    if(channel.getSelectorClass().equals("RemoteSelector"))
                    {
                        // Changes the channel object itself, so every later tap on it also
                        // resolves to the V2 selector.
                        channel.setSelectorClass("RemoteSelectorV2");
                    }
                    String selectorActivityClass;
                    if(AmsApplication.isXLarge())
                    {
                        // For example, selector "RemoteSelectorV2" on an extra-large screen
                        // resolves to
                        // com.rallerex.imspersonal.newsan.ui.xlarge.RemoteSelectorV2XLarge.
                        selectorActivityClass = "com.rallerex.imspersonal.newsan.ui.xlarge."+channel.getSelectorClass() + "XLarge";
                    }
                    else
                    {
                        selectorActivityClass = "com.rallerex.imspersonal.newsan.ui."+channel.getSelectorClass();
                    }
    	        	Intent i;
    	        	try
    	        	{
    	        		i = new Intent(activity, Class.forName(selectorActivityClass));
    	        	}
    	        	catch (ClassNotFoundException ex)
                    {
    	        		Log.w("IMS:HomeActivity", "error: " + ex.getMessage());
    	        		return;
    	        	}
    	        	// The channel goes in as an extra, together with the optional root id and
    	        	// title and the search flag, and the selector reads them by these keys.
    	        	i.putExtra("com.rallerex.imspersonal.newsan.channel", channel);
    	        	if(channel.getRootId() != null)
    	        	{
    	        		i.putExtra("com.rallerex.imspersonal.newsan.rootId", channel.getRootId());
    	        	}

                    if(channel.getTitle() != null)
                    {
                        i.putExtra("com.rallerex.imspersonal.newsan.channelTitle", channel.getTitle());
                    }
    	        	i.putExtra("com.rallerex.imspersonal.newsan.supportsSearch", channel.isSupportsSearch());
    	        	// Request code 0 is the same for every channel.
    	        	activity.startActivityForResult(i, 0);
    	        }

    	    }
    	});
    }

    /**
     * Returns true, after showing a blocking "No internet connection" dialog, only when the device
     * is offline and the channel is not one of the four local ones. The local channels open
     * without a connection.
     */
    private boolean isNetworkNeeded(Channel channel)
    {
        if( !NetworkUtil.isOnline(true) && channel.getChannelId() != Channel.ID.MY_PHOTOS
                && channel.getChannelId() != Channel.ID.MY_MUSIC && channel.getChannelId() != Channel.ID.MY_VIDEOS
                && channel.getChannelId() != Channel.ID.MY_NETWORK)
        {
        	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        	// setCancelable(false) allows the dialog to close only through OK, and OK does nothing
        	// beyond the default dismissal.
        	builder.setMessage("No internet connection")
        	       .setCancelable(false)
        	       .setPositiveButton("OK", new DialogInterface.OnClickListener() 
        	       {
        	           public void onClick(DialogInterface dialog, int id) 
        	           {
        		            
        		       }
        	       });
        	
        	AlertDialog alert = builder.create();
        	alert.show();
        	return true;
        }
        return false;
    }

    /**
     * The inverse of isNetworkNeeded: true means the tap may go on. A disallowed channel shows the
     * country dialog and returns false.
     */
    private boolean isChannelAllowed(Channel channel)
    {
        if(!channel.isAllowed())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        	builder.setMessage("This channel is not available in this country.")
        	       .setCancelable(false)
        	       .setPositiveButton("OK", new DialogInterface.OnClickListener()
        	       {
        	           public void onClick(DialogInterface dialog, int id)
        	           {

        		       }
        	       });
        	
        	AlertDialog alert = builder.create();
        	alert.show();
        	return false;
        }
        return true;
    }
}
