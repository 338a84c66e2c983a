/*
 * Tablet variant of the Facebook selector that puts the root level on the left and pages more
 * friends into the server list as the user scrolls to its end. onScroll sets the active filter's
 * loading flag before calling loadNextPage. That method starts a background thread, which
 * refreshes the sharing service for the browser root and copies the items past the current count.
 * The thread then hands those items to the UI thread, which appends them and reruns the default
 * filter.
 */
package com.rallerex.imspersonal.newsan.ui.xlarge;

import android.app.ProgressDialog;
import android.util.Log;
import android.widget.AbsListView;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.ui.FacebookSelector;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;
import com.rallerex.imspersonal.newsan.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class FacebookSelectorXLarge extends FacebookSelector {

	@Override
	protected boolean rootLevelIsOnLeft() {
		return true;
	}
	
	/**
	 * Fires only for the servers list, when more friends exist than rows are listed, no load is
	 * running and the last row is visible; e.g. rows 10 to 19 visible out of 20, with 50 friends,
	 * triggers a load starting at index 20.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// load the next page once the end of the list is reached
		if (	view.getId() == R.id.servers_list_view && 
				activeFilter != null && 
				totalFriends > totalItemCount && 
				!activeFilter.isLoading() &&
				view.getAdapter() != null &&
				visibleItemCount < totalItemCount && 
				firstVisibleItem + visibleItemCount == totalItemCount) {
			activeFilter.setLoading(true);
			loadNextPage(totalItemCount);
		}
	}
	
	@Override
	protected void loadNextPage(final int total) {
		try {
			final ProgressDialog pd = ProgressDialog.show(
					FacebookSelectorXLarge.this, 
						StringUtil.getString(R.string.lstr_searching_message),
						StringUtil.getString(R.string.lstr_please_wait_message), true, true);
			Thread t = new Thread() {
				@Override
				public void run() {
					// Filled here and added to the list's data on the UI thread, which reads it.
					final List<ControllerItem> loaded = new ArrayList<ControllerItem>();
					try {
						// updateRemoteService is called with total + 1 for the root id, and items
						// are then copied from index total onward, so rows already listed are not
						// added again.
						AmsApplication.getApplication().getSharingService().updateRemoteService(browser.getRootId(), total + 1, null);
						ControllerItem[] items = AmsApplication.getApplication().getSharingService().getItemsById(browser.getRootId(), false);
						
						for (int i = total; i<items.length; i++){
							loaded.add(items[i]);
						}
					}
					catch (Throwable ex) {
						// Errors are only logged, and whatever was collected is still posted, so
						// the progress dialog is dismissed either way.
						Log.e("IMS:FacebookSelector", "err: " + ex.getMessage(), ex);
					}
					runOnUiThread(new Runnable() {
						public void run() {
							serversListData.addAll(loaded);
							//Notify view
							executeDefaultFilter();
							
							try{pd.dismiss();}catch(Throwable t2){}
						}
					});
					
					// Clearing the flag here on the worker thread lets a later scroll trigger the
					// next page.
					activeFilter.setLoading(false);
				}
			};
			t.start();
		}
		catch (Throwable ex) {
			//ignored
		}
	}
	
}
