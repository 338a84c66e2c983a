/*
 * Local-content filter for the PHONE_VIDEOS_ALL_VIDEOS container. It supplies a localized title,
 * the root id that BaseFilter starts browsing from, and an icon. It is not the default filter.
 */
package com.rallerex.imspersonal.newsan.ui.filter;

import android.app.Activity;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.upnp.av.UPnPAVConstants;
import com.rallerex.imspersonal.newsan.util.StringUtil;

public class AllVideoFilter extends LocalContentFilter {

    
    public AllVideoFilter(Activity activity) {
        super(activity);
    }

    @Override
    public String getTitle() {
        return StringUtil.getString(R.string.lstr_feed_video_dir_all_videos_title);
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public String getRootId() {
        return UPnPAVConstants.ID.PHONE_VIDEOS_ALL_VIDEOS;
    }
    
    
    @Override
    public int getImageResource() {
        // The active variant is chosen only when this filter is active and the screen is not
        // xlarge; otherwise the plain icon is returned.
        return (isActive() && ! AmsApplication.isXLarge() ? R.drawable.all_photos_active : R.drawable.all_photos);
    }

    

}
