/*
 * Turns a list of program items into grid cells for a channel. Each cell gets a coloured
 * placeholder chosen in rotation and the program title. On xlarge screens it also shows the
 * program's thumbnail, taken from the bitmap cache or loaded through an observer when not cached.
 * The cell whose title matches the user's saved selection for the channel is marked; if nothing is
 * saved, the first cell is marked. The mark uses a marking view on xlarge screens and a checkbox
 * view otherwise.
 */
package com.rallerex.imspersonal.newsan.ui;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.data.Channel;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;
import com.telly.wasp.BitmapHelper;
import com.telly.wasp.BitmapMeta;
import com.telly.wasp.BitmapObserver;
import com.telly.wasp.BitmapUtils;

import java.util.List;

public class ProgramsGridAdapter extends BaseAdapter
{
    /**
     * Held by reference, so the adapter always reflects the caller's list; notifyDataSetChanged is
     * the usual way to refresh after changes.
     */
    private List<ControllerItem> programs;
    private boolean isXLarge = false;
	private RemoteSelectorV2 context;
	private Channel channel;
    private Typeface boldFont, regularFont;

	/**
	 * Starts at -1 so the first nextPlaceholderResource call returns resId[0].
	 */
	private int currentIndex = -1;
	/**
	 * Five placeholders cycled by nextPlaceholderResource, whose wrap bound of 4 is tied to this
	 * length.
	 */
	private int[] resId = new int[] {
			R.drawable.default_pro_blue,
			R.drawable.default_pro_green,
			R.drawable.default_pro_red,
			R.drawable.default_pro_violet,
			R.drawable.default_pro_yellow,
	};
	
	
	public ProgramsGridAdapter (List<ControllerItem> programs, RemoteSelectorV2 ctx, Channel channel)
	{
		this.programs = programs;
        context = ctx;
        isXLarge = AmsApplication.isXLarge();
        this.channel = channel;

        // Both fonts are loaded once per adapter, not once per cell.
        boldFont = Typeface.createFromAsset(context.getAssets(),"fonts/RobotoCondensed-Bold.ttf");
        regularFont = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Regular.ttf");
    }

	@Override
	public int getCount() 
	{
	    return programs.size();
	}

	@Override
	public Object getItem(int position) 
	{
	    return programs.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
	    return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{	
	    // Every call inflates a fresh cell; convertView is not used.
	    View result = context.getLayoutInflater().inflate(R.layout.program_item, null);
   
        ImageView imageView = (ImageView) result.findViewById(R.id.grid_icon);
	    
        final ControllerItem item = programs.get(position);

        	        
        if(imageView != null) {
           	// The colour depends on call order, not position. The first seven calls give blue,
           	// green, red, violet, yellow, blue, green, so a rebuilt cell can change colour.
           	imageView.setImageResource(nextPlaceholderResource());
        }
        
        final TextView  titleView = (TextView) result.findViewById(R.id.grid_text);
        if (titleView != null)
        {
	        titleView.setText(item.getTitle());
	        titleView.setTypeface(regularFont);
        }
        
        if (item.getThumbnail() != null && AmsApplication.isXLarge()) 
        {
        	String imageUrl = item.getThumbnail();
        	BitmapHelper bh = BitmapHelper.getInstance();
        	Bitmap bitmap = bh.getBitmap(imageUrl);
        	// A valid cached bitmap is shown at once; otherwise an observer is registered to
        	// deliver it into imageView later.
        	if (BitmapUtils.isBitmapValid(bitmap)) {
        		imageView.setImageBitmap(bitmap);
        		if (! isXLarge)
        		{
        			if (titleView != null)
        			{
        				titleView.setText("");
        				titleView.setVisibility(View.GONE);
        			}
        		}
        	}
        	else {
				BitmapMeta bitmapMeta = new BitmapMeta(imageUrl);
				BitmapObserver observer = new BitmapObserver(imageView, bitmapMeta, new Handler() {
					
					@Override
	                public void handleMessage(Message msg) {
	                    // 10000: the bitmap download has completed
	                    if (msg.what == 10000) {
	                    	if(!isXLarge)
	                    	{
	                    		if (titleView != null)
	                    			titleView.setVisibility(View.GONE);
	                    	}
	                    }
	                }
				});
				
				bh.registerBitmapObserver(context, observer);
            }
        }


        if (isXLarge) {
            if (boldFont != null) {
                if (titleView != null) {
                    titleView.setTypeface(boldFont);
                }
            }
			
			// The saved selection is matched by title, so every program sharing that title gets
			// marked.
			String savedTitle = RemoteSelectorV2.restoreUserSelection(channel.getCode(), context);
			if(savedTitle != null) {
				if(savedTitle.equals(item.getTitle())) {
					result.findViewById(R.id.program_marking).setVisibility(View.VISIBLE);
				} else {
					result.findViewById(R.id.program_marking).setVisibility(View.INVISIBLE);
				}
			} else {
				// With nothing saved, only the first cell is set visible; the others keep the
				// layout's visibility.
				if(position == 0) {
					result.findViewById(R.id.program_marking).setVisibility(View.VISIBLE);
				}
			}		
		} else {
		
			String savedTitle = RemoteSelectorV2.restoreUserSelection(channel.getCode(), context);
			ImageView checkBox = (ImageView) result.findViewById(R.id.program_checkbox);
		
			//TODO:remove this call every time.
			if(savedTitle != null) {
				if(savedTitle.equals(item.getTitle())) {
					checkBox.setVisibility(View.VISIBLE);
				} else {
					checkBox.setVisibility(View.INVISIBLE);
				}
			} else {		
				if(position == 0)
					checkBox.setVisibility(View.VISIBLE);	
			}
		}  	
 		   	
        return result;
	}
	
	/**
	 * synchronized makes the increment and the wrap happen together. The index runs 0, 1, 2, 3, 4
	 * and then back to 0.
	 */
	private synchronized int nextPlaceholderResource() {
		currentIndex++;
		if(currentIndex > 4) {
			currentIndex = 0;
		}
		return resId[currentIndex];
	}
}
