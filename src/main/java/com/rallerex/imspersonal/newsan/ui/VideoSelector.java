package com.rallerex.imspersonal.newsan.ui;

import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.ui.filter.AllVideoFilter;
import com.rallerex.imspersonal.newsan.ui.filter.Filter;
import com.rallerex.imspersonal.newsan.ui.filter.VideoAlbumsFilter;
import com.rallerex.imspersonal.newsan.ui.filter.VideosByDateFilter;

import java.util.LinkedList;
import java.util.List;

public class VideoSelector extends LocalSelector {

    /**
     * @see LocalSelector#getFilters()
     */
    @Override
    protected List<Filter> getFilters() {

        // LocalSelector receives the filters in this list's order: albums, by date, then all.
        List<Filter> result = new LinkedList<Filter>();
        result.add(new VideoAlbumsFilter(this));
        result.add(new VideosByDateFilter(this));
        result.add(new AllVideoFilter(this));

        return result;
    }


    /**
     * @see LocalSelector#getContentType()
     */
    @Override
    protected String getContentType() {
        // The wildcard subtype matches any video MIME type.
        return "video/*";
    }


    /**
     * @see LocalSelector#getDisplayName()
     */
    @Override
    protected String getDisplayName() {
        return getString(R.string.lstr_feed_title_my_videos);
    }
}
