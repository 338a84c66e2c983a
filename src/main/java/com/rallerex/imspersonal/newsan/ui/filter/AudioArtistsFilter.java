/*
 * Local-content filter for the PHONE_AUDIO_ARTISTS container. It supplies a localized title, the
 * root id that BaseFilter browses from, and an icon. Of the audio filters shown, it is the one
 * that reports itself as default.
 */
package com.rallerex.imspersonal.newsan.ui.filter;

import android.app.Activity;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.upnp.av.UPnPAVConstants;
import com.rallerex.imspersonal.newsan.util.StringUtil;

public class AudioArtistsFilter extends LocalContentFilter {

    public AudioArtistsFilter(Activity activity) {
        super(activity);
    }

    @Override
    public String getTitle() {
        return StringUtil.getString(R.string.lstr_feed_audio_dir_artists);
    }

    @Override
    public boolean isDefault() {
        return true;
    }
    
    @Override
    public String getRootId() {
        return UPnPAVConstants.ID.PHONE_AUDIO_ARTISTS;
    }
    
    
    @Override
    public int getImageResource() {
        // The active artist icon is shown only when this filter is active and the screen is not
        // xlarge.
        return (isActive() && ! AmsApplication.isXLarge() ? R.drawable.artist_active : R.drawable.artist);
    }



}
