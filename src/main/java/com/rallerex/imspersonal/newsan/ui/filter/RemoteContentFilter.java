/*
 * Base for filters whose root id is given by the launching intent. Before the shared BaseFilter
 * fetch runs, execute asks the sharing service to load more items from the remote source, except
 * when a first page is already cached and there is no query. Because the dialog is showing by the
 * time the base fetch runs, that fetch happens on this worker thread.
 */
package com.rallerex.imspersonal.newsan.ui.filter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;
import com.rallerex.imspersonal.newsan.util.StringUtil;

import java.util.List;

/**
 * Root id comes from the intent extra "com.rallerex.imspersonal.newsan.rootId". getId calls hashCode
 * on it, so the extra must be set.
 */
public abstract class RemoteContentFilter extends BaseFilter {
	
	public RemoteContentFilter(Activity activity) {
		super(activity);
	}
	
	@Override
	public int getId() {
		return getRootId().hashCode();
	}

	@Override
	public String getRootId() {
		// Returns null when the extra is absent.
		return activity.getIntent().getStringExtra("com.rallerex.imspersonal.newsan.rootId");
	}
	
	@Override
	public int getImageResource() {
		return R.drawable.folder_albums;
	}

    @Override
    public String getIconPath() {
    	return null;
    }

	@Override
	public FilterType getType() {
		return FilterType.REMOTE_CONTENT;
	}
	
	/**
	 * Shows the dialog on the calling thread, then starts a worker that does the remote update,
	 * runs the base fetch, and closes the dialog.
	 */
	@Override
	public void execute(final List<ControllerItem> data, final String query, final int startIndex) {
	    try {
		    pd = ProgressDialog.show(activity, StringUtil.getString(R.string.lstr_searching_message), StringUtil.getString(R.string.lstr_please_wait_message), true, true);
		    new Thread() {
                @Override
				public void run() {
    		    	try {
    		    		// Counts the items already cached for the current id so the remote update
    		    		// can be skipped.
    		    		int itemsNo = AmsApplication.getApplication().getSharingService().getItemsById(getCurrentId(), false).length;
    			    	// For example, with startIndex 1, 20 cached items and no query, nothing is
    			    	// requested. With startIndex 21 and 20 items in data, loading restarts at
    			    	// index 21.
    			    	if (startIndex == 1 && itemsNo != 0 && query == null) {
    			    		// don't update
    			    	} else {
    			    		AmsApplication.getApplication().getSharingService().updateRemoteService(getCurrentId(), data.size() + 1, query);
    			    	}
    		    	} catch (Throwable ex) {
    		    		Log.e("IMS:RemoteContentFilter", "err: " + ex.getMessage(), ex);
    		    	}
    	    		// pd was set above, so BaseFilter.execute sees a dialog showing and fetches
    	    		// inline on this thread.
    	    		RemoteContentFilter.this.performBaseSearch(data, query, startIndex);
                    // BaseFilter's fetch has already posted a dismissal, so this only matters if
                    // that dismissal has not yet run.
                    if (RemoteContentFilter.this.pd != null && pd.isShowing()) {
                    	activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
	                    		try {
	                    			pd.dismiss();
	    	                    	RemoteContentFilter.this.pd = null;
	                    		} catch(Throwable ex) {}
							}
                    	});
                    }
                }
            }.start();
	    } catch (Throwable th) {
	    	
	    }
	}
	
	/**
	 * Lets the worker reach BaseFilter.execute, which this class overrides.
	 */
	protected void performBaseSearch(final List<ControllerItem> data, final String query, final int startIndex) {
    	super.execute(data, query, startIndex);
	}

}
