/*
 * Binds IconedListItem objects to list rows for ClickableListAdapter. createHolder finds a row's
 * icon and name views once and keeps them in an ItemViewHolder. bindHolder later fills those views
 * from the item stored in the holder's data field.
 */
package com.rallerex.imspersonal.newsan.ui.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.ui.IconedListItem;

import java.util.ArrayList;

public class IconifiedListAdapter extends ClickableListAdapter
{
    /**
     * Holds the two child views so that binding does not search the row's view tree again.
     */
    private static class ItemViewHolder extends ViewHolder
    {
        final ImageView thumbnail;
        final TextView desc;

        public ItemViewHolder(ImageView thumbnail, TextView desc)
        {
            this.thumbnail = thumbnail;
            this.desc = desc;
        }
    }

    public IconifiedListAdapter(Context context, int viewid,
			ArrayList<Object> objects) {
		super(context, viewid, objects);
	}

    @Override
    protected void bindHolder(ViewHolder holder)
    {
        ItemViewHolder vh = (ItemViewHolder) holder;
        IconedListItem data = (IconedListItem) vh.data;
        
        vh.desc.setText(data.text);
        // Icon sources are tried in order: first a file path decoded into a bitmap, then a
        // resource ID other than -1, then the generic TV drawable.
        if (data.icon != null)
        {
        	vh.thumbnail.setImageBitmap(BitmapFactory.decodeFile(data.icon));
        }
        else if(data.iconResId != -1)
            vh.thumbnail.setImageResource(data.iconResId);
        else
        	vh.thumbnail.setImageResource(R.drawable.tv);
    }

    @Override
    protected ViewHolder createHolder(View v)
    {
        ImageView icon = (ImageView) v.findViewById(R.id.item_icon);
        TextView desc = (TextView) v.findViewById(R.id.item_display_name);
        return new ItemViewHolder(icon, desc);
    }
}
