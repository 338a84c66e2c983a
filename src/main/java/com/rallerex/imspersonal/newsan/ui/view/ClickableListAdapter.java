package com.rallerex.imspersonal.newsan.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list whose rows are inflated from one layout. Each row keeps the holder that createHolder
 * made for it; before each bindHolder the holder's data is set to the row's object.
 */
public abstract class ClickableListAdapter extends BaseAdapter {

	public static class ViewHolder {
		Object data;
	}

	private final LayoutInflater inflater;
	private final int viewId;
	private final List<?> objects;

	public ClickableListAdapter(Context context, int viewId, List<?> objects) {
		this.inflater = LayoutInflater.from(context);
		this.viewId = viewId;
		this.objects = objects;
	}

	protected abstract ViewHolder createHolder(View v);

	protected abstract void bindHolder(ViewHolder holder);

	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public Object getItem(int position) {
		return objects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		if (view == null) {
			view = inflater.inflate(viewId, parent, false);
			holder = createHolder(view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		holder.data = objects.get(position);
		bindHolder(holder);
		return view;
	}
}
