/*
 * Lists devices for the user guide with a name, an icon and a check mark on the currently chosen
 * device. The icon comes from a bundled resource id if the device has one, then from a URL through
 * the bitmap cache or an asynchronous observer, and falls back to a generic TV drawable. The
 * chosen device is the one whose UDN equals the static udn in DeviceSelectorActivity.
 */
package com.rallerex.imspersonal.newsan.ui.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.service.ParcelableDevice;
import com.rallerex.imspersonal.newsan.ui.DeviceSelectorActivity;
import com.telly.wasp.BitmapHelper;
import com.telly.wasp.BitmapMeta;
import com.telly.wasp.BitmapObserver;
import com.telly.wasp.BitmapUtils;

import java.util.List;

public class UserGuideDevicesAdapter extends BaseAdapter
{
	/**
	 * Held by reference and replaced by setItems, and the list's size drives getCount.
	 */
	List<ParcelableDevice> items;
	Activity context;

	public UserGuideDevicesAdapter(Activity activity, List<ParcelableDevice> items_list)
	{
		context = activity;
		items = items_list;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

		View result = convertView;

        if (result == null)
        {
            result =  context.getLayoutInflater().inflate(R.layout.userguide_listview_item, null);
        }
        
        ParcelableDevice device = items.get(position);		
		TextView tv = (TextView)result.findViewById(R.id.device_listview_item);
		tv.setText(device.getFriendlyName());
		
		ImageView icon = (ImageView)result.findViewById(R.id.device_icon);

		// An icon resource id of -1 means none, so the URL and then the TV drawable are tried in
		// that order.
		if(device.getIconResId() != -1)
        {
			icon.setImageResource(device.getIconResId());
		}
		else if(device.getIcon() != null)
        {
			String imageUrl = device.getIcon();
			BitmapHelper bh = BitmapHelper.getInstance();
            Bitmap bitmap = bh.getBitmap(imageUrl);
            
            if (BitmapUtils.isBitmapValid(bitmap))
            {
                icon.setImageBitmap(bitmap);
            }
            else
            {
                BitmapMeta bitmapMeta = new BitmapMeta(imageUrl);
                
                // The observer gets this ImageView and a Handler on the binding thread's Looper,
                // so the loaded bitmap is set on that thread.
                BitmapObserver observer = new BitmapObserver(icon, bitmapMeta, new Handler()); 
                
                bh.registerBitmapObserver(context, observer);
            }
		}
		else
		{
			icon.setImageResource(R.drawable.tv);
		}

        ImageView imageView = (ImageView) result.findViewById(R.id.device_checkbox);
        // A null static udn matches no device, so no row shows a check mark.
        if(DeviceSelectorActivity.udn != null && DeviceSelectorActivity.udn.equals(device.getUdn()))
        {
            imageView.setVisibility(View.VISIBLE);
        }
        else
        {
            imageView.setVisibility(View.GONE);
        }
		return result;
    }
	
	/**
	 * Only swaps the list reference. BaseAdapter redraws only after the caller calls
	 * notifyDataSetChanged.
	 */
	public void setItems(List<ParcelableDevice> items_list)
	{
		items = items_list;
	}
}
