package com.rallerex.imspersonal.newsan.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.rallerex.imspersonal.newsan.ui.RemoteSelectorV2;

/**
 * Scrolls the movie grid. Once less than one view height is left below the visible part, each
 * scroll asks the RemoteSelectorV2 for more videos with the pixels left to the bottom.
 */
public class ChannelsScrollView extends ScrollView {

	private RemoteSelectorV2 remoteSelector;

	public ChannelsScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRemoteSelector(RemoteSelectorV2 remoteSelector) {
		this.remoteSelector = remoteSelector;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (remoteSelector != null && getChildCount() > 0) {
			int difference = getChildAt(0).getBottom() - (getHeight() + t);
			if (difference < getHeight()) {
				remoteSelector.loadMoreVideos(difference);
			}
		}
	}
}
