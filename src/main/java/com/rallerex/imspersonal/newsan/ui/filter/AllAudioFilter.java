/*
 * Local-content filter for the PHONE_AUDIO_SONGS container. It supplies a localized title, the
 * root id that BaseFilter starts browsing from, and an icon. It is not the default filter.
 */
package com.rallerex.imspersonal.newsan.ui.filter;

import android.app.Activity;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.upnp.av.UPnPAVConstants;
import com.rallerex.imspersonal.newsan.util.StringUtil;

public class AllAudioFilter extends LocalContentFilter {

    public AllAudioFilter(Activity activity) {
        super(activity);
    }

    @Override
    public String getTitle() {
        return StringUtil.getString(R.string.lstr_feed_audio_dir_all_music);
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public String getRootId() {
        return UPnPAVConstants.ID.PHONE_AUDIO_SONGS;
    }
    
    
    @Override
    public int getImageResource() {
        // The active icon is used only on screens that are not xlarge; xlarge always gets the
        // plain song icon.
        return (isActive() && ! AmsApplication.isXLarge() ? R.drawable.song_active :R.drawable.song);
    }



}
