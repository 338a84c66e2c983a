package com.rallerex.imspersonal.newsan.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The movie grid inside a ChannelsScrollView: it does not scroll itself but is as tall as all
 * its rows, and the scroll view around it scrolls.
 */
public class ProgramsGridView extends GridView {

	public ProgramsGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
