/*
 * Shared browsing engine for filters. It keeps the id being shown and a back-stack of visited ids,
 * fetches that id's children from the application's sharing service, and appends them to the
 * caller's list. execute shows a progress dialog and fetches on a new thread, unless a dialog is
 * already showing; in that case it fetches on the caller's thread. After every fetch, whether it
 * succeeds or fails, the dialog is dismissed and the Selector activity refreshes its views on the
 * UI thread. Subclasses supply the root id, id, title and icon.
 */
package com.rallerex.imspersonal.newsan.ui.filter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.ui.Selector;
import com.rallerex.imspersonal.newsan.ui.xlarge.FacebookSelectorXLarge;
import com.rallerex.imspersonal.newsan.upnp.av.UPnPAVConstants;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;
import com.rallerex.imspersonal.newsan.util.StringUtil;

import java.util.List;
import java.util.Stack;

public abstract class BaseFilter implements Filter {

    /**
     * Back-stack of visited container ids, with the one being shown on top. It stays null until
     * the first fetch creates it.
     */
    protected Stack<String> history;
    protected String        currentId;
    protected Activity      activity;
    private boolean         active;
    private boolean         loading = false;
    /**
     * The dialog is shared with subclasses. RemoteContentFilter sets it before calling execute,
     * which makes execute fetch inline.
     */
    protected ProgressDialog pd = null;
    
    public BaseFilter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void setCurrentId(String currentId) {
        this.currentId = currentId;
    }

    @Override
    public String getCurrentId() {
        // A null id falls back to the root, so the first fetch always starts at the root
        // container.
        if (this.currentId == null) {
            this.currentId = getRootId();
        }
        return this.currentId;
    }

    /**
     * Drops the current id and returns the one below it. For example, [root, A] pops A and returns
     * root. With [root] or no history, the activity is finished and "" is returned.
     */
    @Override
    public String getPreviousId() {
        String result = "";
        if (this.history == null || this.history.isEmpty()) {
            this.activity.finish();
        } else {
           this.history.pop();
           if (this.history.isEmpty()) {
               activity.finish();
           } else {
               result = this.history.peek();
           }
        }
        return result;
    }

    public abstract int getId();

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean hasMore(int currentlyDisplayed) {
        return false;
    }

    @Override
    public void setLoading(boolean loading) {
        this.loading = loading;
    }
    
    
    @Override
    public void execute(final List<ControllerItem> data, final String query, final int startIndex) {
            
            // An id starting with "FR_" resets the back-stack to the root alone. On
            // FacebookSelectorXLarge the stack is left empty when the root is the FACEBOOK id.
            // executeImpl then pushes the current id on top.
            if (this.currentId != null && this.currentId.startsWith("FR_") && history != null) {
                history.clear();
                
                if (this.activity instanceof FacebookSelectorXLarge) {
                    if (!getRootId().equals(UPnPAVConstants.ID.FACEBOOK)) {
                        history.push(getRootId());
                    }
                }
                else {
                    history.push(getRootId());
                }
            }
            
            // pd is read before the UI runnable assigns it. If a dialog is already up, no second
            // one is created and the fetch runs on this thread.
            boolean spawnBlockingThread = (pd == null || !pd.isShowing());
            
            
            //only create a progress dialog if there currently isn't one showing up                       
            if (spawnBlockingThread) {
                activity.runOnUiThread(new Runnable() { 
                    
                    public void run() {
                        try {
                            // Failures to show the dialog are ignored, and the fetch still goes
                            // ahead.
                            pd = ProgressDialog.show(BaseFilter.this.activity, StringUtil.getString(R.string.lstr_searching_message), StringUtil.getString(R.string.lstr_please_wait_message), true, true);
                        } catch (Exception e) {
                         
                        }
                    }
                    
                });
            }
            
            if (spawnBlockingThread) {
                // The fetch runs off the calling thread so the dialog can stay responsive.
                new Thread() {
                    public void run() {
                    
                        executeImpl(data, query, startIndex);    
                    }
                    
                }.start();
            }
            else {
                executeImpl(data, query, startIndex);    
            }
            
        
        
    }
    
    /**
     * Fetches the current container's children and appends them to data from the 1-based
     * startIndex onward. It then updates the UI and clears the loading flag in the finally block,
     * so this happens even when the fetch throws.
     */
    private void executeImpl(List<ControllerItem> data, String query, int startIndex) {
        try {
            if (this.currentId == null) {
                this.currentId = getRootId();
            }
            if (this.history == null) {
                this.history = new Stack<String>();
            }
            ControllerItem[] result = AmsApplication.getApplication().getSharingService().getItemsById(this.currentId, false);
            // The current id is pushed only if it differs from the top, so repeated fetches of one
            // page do not stack duplicates.
            if (this.history.isEmpty() || ! this.history.peek().equals(this.currentId)) {
                this.history.push(this.currentId);
            }
            // startIndex is 1-based. With 1, the loop starts at index 0 and reads every item; with
            // 21, it skips the first 20 items. A startIndex of 0 would read index -1, and the
            // catch below logs the resulting exception.
            for (int i  = startIndex - 1; i < result.length; i++) {
                // Items with the now-playing playlist id and search-results containers are never
                // added.
                if (
                            ! result[i].getNodeId().equals(UPnPAVConstants.ID.PHONE_AUDIO_PLAYLIST_NOW_PLAYING)
                                    && ! result[i].isSearchResultsContainer()) {
                        data.add(result[i]);
                    }   
            }
        } catch (Throwable e) {
            Log.w("BaseFilter", "Failed to get filtered data: " + e.getMessage(), e);
        }
        finally {
            
            // Runs on both success and failure, so the dialog never outlives the fetch.
            activity.runOnUiThread(new Runnable() { 

                public void run() {
                    try {
                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                            pd = null;
                        }
                      
                        ((Selector) BaseFilter.this.activity).updateViews(startIndex == 1);
                        // Ads are toggled only at the root and only for filters that are not
                        // local-content, with the number of items loaded.
                        if (BaseFilter.this.getRootId().equals(BaseFilter.this.getCurrentId())) {
                            if (!(BaseFilter.this instanceof LocalContentFilter)) {
                                ((Selector) BaseFilter.this.activity).toggleAds(data.size());
                            }

                        }
                    } catch (Exception e) {

                    }
                }
            });
            // This runs on the calling thread, so it may run before the UI runnable above.
            this.loading = false;
        }
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public boolean isActive() {
        return this.active;
    }

    @Override
    public boolean isSearchHandler() {
       return false;
    }

    /**
     * Two filters are equal only when they have the same runtime class and the same getId value.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = true;
        if (this == obj) {
            result = true;
        } else if (obj == null) {
            result = false;
        } else if (getClass() != obj.getClass()) {
            result = false;
        } else {
            BaseFilter other = (BaseFilter) obj;
            if (getId() != other.getId()) {
                result = false;    
            } 
        }
        return result;
    }
    
    
    @Override
    public boolean isVisible() {
        return true;
    }
    
}
