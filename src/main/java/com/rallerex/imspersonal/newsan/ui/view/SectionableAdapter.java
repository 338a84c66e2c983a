package com.rallerex.imspersonal.newsan.ui.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * A grid split into sections, built as a list of rows. Each row is the row layout: a header
 * shown on the first row of its section, and an item holder whose children are the cells. The
 * data is laid out section after section, in the order of the positions.
 */
public abstract class SectionableAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final int rowLayoutID;
	private final int headerID;
	private final int itemHolderID;
	private int columns = 1;

	public SectionableAdapter(LayoutInflater inflater, int rowLayoutID, int headerID, int itemHolderID) {
		this.inflater = inflater;
		this.rowLayoutID = rowLayoutID;
		this.headerID = headerID;
		this.itemHolderID = itemHolderID;
	}

	/**
	 * Reads the number of cells per row from the row layout. Subclasses call it once their data
	 * is in place.
	 */
	protected void init() {
		ViewGroup holder = (ViewGroup) inflater.inflate(rowLayoutID, null).findViewById(itemHolderID);
		columns = Math.max(1, holder.getChildCount());
	}

	protected abstract int getDataCount();

	protected abstract int getSectionsCount();

	protected abstract int getCountInSection(int section);

	protected abstract int getTypeFor(int position);

	protected abstract String getHeaderForSection(int section);

	protected abstract void bindView(View cell, int position);

	private int rowsIn(int count) {
		return (count + columns - 1) / columns;
	}

	@Override
	public int getCount() {
		int rows = 0;
		for (int i = 0; i < getSectionsCount(); i++) {
			rows += rowsIn(getCountInSection(i));
		}
		return rows;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int section = 0;
		int first = 0;
		int row = position;
		int count = getCountInSection(0);
		while (row >= rowsIn(count)) {
			row -= rowsIn(count);
			first += count;
			count = getCountInSection(++section);
		}

		View view = convertView != null ? convertView : inflater.inflate(rowLayoutID, parent, false);
		TextView header = (TextView) view.findViewById(headerID);
		if (row == 0) {
			header.setText(getHeaderForSection(section));
			header.setVisibility(View.VISIBLE);
		} else {
			header.setVisibility(View.GONE);
		}
		ViewGroup cells = (ViewGroup) view.findViewById(itemHolderID);
		for (int i = 0; i < columns; i++) {
			View cell = cells.getChildAt(i);
			int index = row * columns + i;
			if (index < count) {
				cell.setVisibility(View.VISIBLE);
				bindView(cell, first + index);
			} else {
				cell.setVisibility(View.INVISIBLE);
			}
		}
		return view;
	}
}
