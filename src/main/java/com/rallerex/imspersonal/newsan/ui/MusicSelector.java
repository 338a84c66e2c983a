/*
 * Sets up a local media browser for audio. It supplies five filters, each bound to this activity,
 * plus the audio MIME pattern used to match content and a localized screen title.
 */
package com.rallerex.imspersonal.newsan.ui;

import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.ui.filter.AllAudioFilter;
import com.rallerex.imspersonal.newsan.ui.filter.AudioAlbumsFilter;
import com.rallerex.imspersonal.newsan.ui.filter.AudioArtistsFilter;
import com.rallerex.imspersonal.newsan.ui.filter.Filter;
import com.rallerex.imspersonal.newsan.ui.filter.GenresFilter;
import com.rallerex.imspersonal.newsan.ui.filter.PlaylistsFilter;

import java.util.LinkedList;
import java.util.List;

public class MusicSelector extends LocalSelector
{
  protected List<Filter> getFilters()
  {
    // The list and its filters are rebuilt on every call. The order of the add calls is the order
    // the returned list holds them in.
    List<Filter> filters = new LinkedList<Filter>();
    filters.add(new AudioArtistsFilter(this));
    filters.add(new AudioAlbumsFilter(this));
    filters.add(new AllAudioFilter(this));
    filters.add(new PlaylistsFilter(this));
    filters.add(new GenresFilter(this));
    return filters;
  }

  protected String getContentType()
  {
    return "audio/*";
  }

  protected String getDisplayName()
  {
    return getString(R.string.lstr_feed_title_my_music);
  }
}
