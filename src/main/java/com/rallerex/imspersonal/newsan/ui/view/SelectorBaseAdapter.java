/*
 * Binds a list of controller items to rows inflated from a caller-given layout. Each row gets its
 * title, an optional check mark on the selected node for extra-large screens, and a thumbnail. The
 * thumbnail starts as a folder or default placeholder and is replaced by a cached bitmap or by an
 * asynchronous bitmap observer. The item list is held by reference, so changes the caller makes to
 * it show up here.
 */
package com.rallerex.imspersonal.newsan.ui.view;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.ui.Selector;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;
import com.telly.wasp.BitmapHelper;
import com.telly.wasp.BitmapMeta;
import com.telly.wasp.BitmapObserver;
import com.telly.wasp.BitmapUtils;

import java.util.ArrayList;

public class SelectorBaseAdapter extends BaseAdapter
{
    private Selector context;
    /**
     * Each entry is cast to ControllerItem in getView, so the list must hold only ControllerItem
     * objects.
     */
    private ArrayList<Object> data;
    private int viewId;
    private int defaultThumb;
    /**
     * -1 means no folder icon was supplied, and containers then use the default thumbnail.
     */
    private int folderThumb = -1;
    Typeface font = null;

    private LayoutInflater inflater = null;

	public SelectorBaseAdapter(Selector activity, int viewid, ArrayList<Object> objects, int default_thumb)
    {
        this.context = activity;
        this.viewId = viewid;
        this.data = objects;
        this.defaultThumb = default_thumb;
        this.inflater = LayoutInflater.from(context);

        // Between them the two branches always set font: bold condensed on extra-large screens,
        // regular condensed elsewhere.
        if(AmsApplication.isXLarge())
        {
            font = Typeface.createFromAsset(activity.getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        }
        if(!AmsApplication.isXLarge())
        {
            font = Typeface.createFromAsset(activity.getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        }
    }

    public SelectorBaseAdapter(Selector activity, int viewid, ArrayList<Object> objects, int default_thumb, int folder_thumb)
    {
    	// The four-argument constructor sets up the inflater and font first, and only the folder
    	// icon is added here.
    	this (activity, viewid, objects, default_thumb);
        folderThumb = folder_thumb;
    }

    @Override
    public int getCount()
    {
        return data.size();
    }

    @Override
    public Object getItem(int position)
    {
        return data.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Reuses a recycled row when one is offered. Every field is set again below so that no
        // value from a previous item stays behind.
        View result = convertView;
        if (result == null)
        {
        	result = inflater.inflate(viewId, parent, false);
        }

        // A position past the end of the list returns the row without binding anything.
        if (position < data.size())
        {
            // The row's view id becomes its position.
            result.setId(position);
            ControllerItem item = (ControllerItem)data.get(position);
            ImageView thumbIcon = (ImageView)result.findViewById(R.id.item_icon);

	        TextView thumbName = (TextView) result.findViewById(R.id.item_title);
	        if (thumbName != null)
	        {
	        	thumbName.setText(item.getTitle());
	        }

            View name = result.findViewById(R.id.item_display_name);
            if(name != null)
            {
            	((TextView)name).setText(item.getTitle());
                if(!AmsApplication.isXLarge() && font != null)
                {
                    ((TextView)name).setTypeface(font);
                }
            }
          //Mark for the selected item
            if(AmsApplication.isXLarge())
            {
            	View checkMark = result.findViewById(R.id.server_chavka);
                if(checkMark != null)
                {
                	// Compares against the static selection in Selector, so the mark follows
                	// whichever node is selected when the row is bound.
                	if(item.getNodeId().equals(Selector.selectedItemNodeId))
                	{
                		checkMark.setVisibility(View.VISIBLE);
                	}
                	else
                	{
                		checkMark.setVisibility(View.INVISIBLE);
                	}
                }

                if(name != null && font != null)
                {
                    ((TextView)name).setTypeface(font);
                }
            }

            // The placeholder is always set before the thumbnail lookup, so a recycled row never
            // keeps the previous item's image while the new one loads.
            if (item.isContainer() && folderThumb != -1)
            {
                thumbIcon.setImageResource(folderThumb);
            }
            else
            {
                thumbIcon.setImageResource(defaultThumb);
	        }

            if (item.getThumbnail() != null)
            {
                String imageUrl = item.getThumbnail();
                BitmapHelper bh = BitmapHelper.getInstance();
                Bitmap bitmap = bh.getBitmap(imageUrl);

                if (BitmapUtils.isBitmapValid(bitmap))
                {
                    thumbIcon.setImageBitmap(bitmap);
                }
                else
                {
                    BitmapMeta bitmapMeta = new BitmapMeta(imageUrl);
                    // The database id and media type go to the observer with the URL, so the
                    // loader has them alongside the address.
                    bitmapMeta.setAndroidDbId(item.getDbId());
                    bitmapMeta.setMediaType(item.getMediaType());
                    BitmapObserver observer = new BitmapObserver(thumbIcon, bitmapMeta, new Handler());
                    bh.registerBitmapObserver(context, observer);
                }
            }
        }
        return result;
    }
}
