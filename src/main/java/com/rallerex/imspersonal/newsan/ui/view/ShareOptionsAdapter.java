/*
 * Supplies the three fixed entries of a share dialog: Twitter, Facebook and e-mail, each with an
 * icon and a label. Rows are recycled, and their child views are cached in a ViewHolder kept in
 * the row's tag.
 */
package com.rallerex.imspersonal.newsan.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallerex.imspersonal.newsan.R;

public class ShareOptionsAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	/**
	 * Must match the cases in the getView switch, or extra rows would keep unbound or recycled
	 * content.
	 */
	private static final int SHARE_OPTIONS_NUM = 3;
	
	static class ViewHolder {
        TextView label;
        ImageView icon;
    }

	
	public ShareOptionsAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		
	}
	
	@Override
	public int getCount() {
		return SHARE_OPTIONS_NUM;
	}

	@Override
	public Object getItem(int position) {
		// No data object backs an entry, so callers identify the choice by position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if(convertView == null) {
			
			convertView = mInflater.inflate(R.layout.share_dialog_item, parent, false);
			holder = new ViewHolder();
			
			holder.icon = (ImageView) convertView.findViewById(R.id.share_icon);
			holder.label = (TextView) convertView.findViewById(R.id.share_label);
			
			// The holder is stored so that recycled rows skip the findViewById lookups on later
			// calls.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		switch(position) {
		case 0:
			holder.icon.setImageResource(R.drawable.twitter);
			holder.label.setText("Twitter");
			break;
		case 1:
			holder.icon.setImageResource(R.drawable.f_logo);
			holder.label.setText("Facebook");
			break;
		case 2:
			holder.icon.setImageResource(android.R.drawable.sym_action_email);
			holder.label.setText("E-mail");
			break;
		}

		return convertView;
	}
}
