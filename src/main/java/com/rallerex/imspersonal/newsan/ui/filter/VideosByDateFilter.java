/*
 * Describes the phone's videos-by-date view as a local content filter: its title, the root
 * container ID to browse and its icon. It is not the default filter.
 */
package com.rallerex.imspersonal.newsan.ui.filter;

import android.app.Activity;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.upnp.av.UPnPAVConstants;
import com.rallerex.imspersonal.newsan.util.StringUtil;

public class VideosByDateFilter extends LocalContentFilter {

	public VideosByDateFilter(Activity activity) {
		super(activity);
	}

	@Override
    public String getTitle() {
		return StringUtil.getString(R.string.lstr_feed_video_dir_by_date_title);
	}
	
	@Override
	public int getImageResource() {
		// The active icon is used only while the filter is active on a screen that is not
		// extra-large. XLarge screens always get the plain icon.
		return isActive() && !AmsApplication.isXLarge() ? R.drawable.by_date_active : R.drawable.by_date;
	}
	
	@Override
    public boolean isDefault() {
    	return false;
    }
    
    @Override
    public String getRootId() {
        return UPnPAVConstants.ID.PHONE_VIDEOS_BY_DATE;
    }

}
