/*
 * Sets up a local media browser for images. It supplies three photo filters bound to this
 * activity, the image MIME pattern and a localized title.
 */
package com.rallerex.imspersonal.newsan.ui;

import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.ui.filter.AllPhotosFilter;
import com.rallerex.imspersonal.newsan.ui.filter.Filter;
import com.rallerex.imspersonal.newsan.ui.filter.PhotoAlbumsFilter;
import com.rallerex.imspersonal.newsan.ui.filter.PhotosByDateFilter;

import java.util.LinkedList;
import java.util.List;

public class PhotoSelector extends LocalSelector
{
	@Override
	protected List<Filter> getFilters()
	{
		// A new list with new filter instances is built on every call. The filters are held in the
		// order they are added.
		List<Filter> filters = new LinkedList<Filter>();
		filters.add(new PhotoAlbumsFilter(this));
		filters.add(new PhotosByDateFilter(this));
		filters.add(new AllPhotosFilter(this));
		return filters;
	}

	protected String getContentType()
	{
		return "image/*";
	}

	protected String getDisplayName() {
		return getString(R.string.lstr_feed_title_my_photos);
	}
}
