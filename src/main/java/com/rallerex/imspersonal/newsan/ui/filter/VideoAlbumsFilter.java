/*
 * Describes the phone's video albums view as a local content filter: its title, the root container
 * ID to browse and its icon. It reports itself as the default filter.
 */
package com.rallerex.imspersonal.newsan.ui.filter;

import android.app.Activity;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.upnp.av.UPnPAVConstants;
import com.rallerex.imspersonal.newsan.util.StringUtil;

public class VideoAlbumsFilter extends LocalContentFilter {

	public VideoAlbumsFilter(Activity activity) {
		super(activity);
	}
	
    @Override
	public int getImageResource() {
		// The active icon is used only while the filter is active on a screen that is not
		// extra-large. XLarge screens always get the plain icon.
		return isActive() && !AmsApplication.isXLarge() ? R.drawable.photo_albums_active : R.drawable.photo_albums;
	}
	
	@Override
    public String getTitle() {
		return StringUtil.getString(R.string.lstr_feed_video_dir_albums);
	}
    
    @Override
    public boolean isDefault() {
    	return true;
    }
    
    @Override
    public String getRootId() {
        return UPnPAVConstants.ID.PHONE_VIDEOS_ALBUMS;
    }

}
