/*
 * Builds renderer rows from a list of IconedListItem, inflating one of two row layouts by the
 * theme flag and reusing recycled rows. The icon comes from a resource id, else from a bitmap held
 * by BitmapHelper, else the default tv drawable. While the cached bitmap is not valid, the default
 * is shown and a BitmapObserver on the ImageView is registered with BitmapHelper.
 */
package com.rallerex.imspersonal.newsan.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.ui.IconedListItem;
import com.telly.wasp.BitmapHelper;
import com.telly.wasp.BitmapMeta;
import com.telly.wasp.BitmapObserver;
import com.telly.wasp.BitmapUtils;

import java.util.List;

/**
 * The renderer panel's rows, in list order: icon, name and a mark on the selected one, drawn
 * light or dark.
 */
public class RenderersAdapter extends BaseAdapter {

	private final Context context;
	private final List<IconedListItem> items;
	private boolean themeLight;

	public RenderersAdapter(Context context, List<IconedListItem> items) {
		this.context = context;
		this.items = items;
	}

	/**
	 * Must be called before the adapter is set on its list.
	 */
	public void setThemeLight(boolean light) {
		themeLight = light;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// Recycled rows keep the layout they were inflated with, so a theme change after rows
		// exist would mix light and dark rows.
		if (row == null) {
			row = LayoutInflater.from(context).inflate(
					themeLight ? R.layout.renderers_item_v2_light : R.layout.renderers_item_v2, parent, false);
		}
		IconedListItem item = items.get(position);
		((TextView) row.findViewById(R.id.device_display_name)).setText(item.text);

		ImageView icon = (ImageView) row.findViewById(R.id.device_icon);
		// -1 means no resource icon, and a resource icon takes precedence over item.icon.
		if (item.iconResId != -1) {
			icon.setImageResource(item.iconResId);
		} else if (item.icon != null) {
			BitmapHelper bh = BitmapHelper.getInstance();
			Bitmap bitmap = bh.getBitmap(item.icon);
			if (BitmapUtils.isBitmapValid(bitmap)) {
				icon.setImageBitmap(bitmap);
			} else {
				// Set the placeholder so a recycled row does not keep showing another item's
				// image.
				icon.setImageResource(R.drawable.tv);
				bh.registerBitmapObserver(context, new BitmapObserver(icon, new BitmapMeta(item.icon), new Handler()));
			}
		} else {
			icon.setImageResource(R.drawable.tv);
		}

		// Set both ways because a recycled row may still carry another item's mark.
		row.findViewById(R.id.device_selected).setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
		return row;
	}
}
