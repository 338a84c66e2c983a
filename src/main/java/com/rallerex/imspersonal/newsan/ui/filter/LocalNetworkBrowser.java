/*
 * Filter that browses media servers on the local network. At the root id "root" it lists every
 * server the sharing service returns as a container item; below the root it browses the chosen
 * server's container. Each execute updates the back-stack and dialog on the calling thread and
 * cancels any earlier browse. It then fetches on a new worker thread and posts the view update to
 * the UI thread. A lone error result shows a toast and steps back instead of loading items.
 */
package com.rallerex.imspersonal.newsan.ui.filter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.service.ParcelableDevice;
import com.rallerex.imspersonal.newsan.ui.Selector;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;
import com.rallerex.imspersonal.newsan.util.StringUtil;

import java.util.List;
import java.util.Stack;

public class LocalNetworkBrowser extends BaseFilter {
	
	/**
	 * Media type of the first item of the last browse, reset to "folder" when a browse returns
	 * nothing.
	 */
	private String contentType = "folder";
	/**
	 * This field hides BaseFilter's pd, and every method in this class uses this one.
	 */
	public ProgressDialog pd = null;
	/**
	 * Worker from the latest execute, kept so that the next call can interrupt it.
	 */
	private Thread thread;
    
	public LocalNetworkBrowser(Activity activity) {
		super(activity);
	}

	@Override
	public int getImageResource() {
		return R.drawable.folder_albums;
	}
	
    @Override
    public String getTitle() {
        return "";
    }
    
    @Override
    public int getId() {
    	return getRootId().hashCode();
    }
    
    @Override
    public String getIconPath() {
    	return null;
    }

    @Override
    public String getRootId() {
    	// "root" is not a server id, so comparing it with the current id tells the server list
    	// apart from a server browse.
    	return "root";
    }

    @Override
    public FilterType getType() {
        return FilterType.REMOTE_CONTENT;
    }

    @Override
    public boolean isDefault() {
        return true;
    }

	public String getContentType() {
		return contentType;
	}
	
    /**
     * After this call, the next execute starts a new stack holding only the current id.
     */
    public void clearHistory() {
    	history = null;
    }
	
    /**
     * Unlike BaseFilter, this does not finish the activity when the stack empties after pop. It
     * needs at least two entries: [root, uuid:x] returns root, while a single entry makes peek
     * throw EmptyStackException.
     */
    @Override
    public String getPreviousId() {
        String result = "";
        if (this.history == null) {
            this.activity.finish();
        } else {
           this.history.pop();
           result = this.history.peek();
        }
        return result;
    }
    
    @Override
	public void execute(final List<ControllerItem> data, final String query, final int startIndex) {
        if (this.currentId == null) {
        	this.currentId = getRootId();
        }
        if (this.history == null) {
            this.history = new Stack<String>();
        }
        // The current id is pushed only when it is not already on top, so a refresh does not add a
        // back step.
        if (this.history.isEmpty() || ! this.history.peek().equals(this.currentId)) {
            this.history.push(this.currentId);
        }
        
    
        // The server list at the root shows no dialog, and it closes any dialog left open;
        // browsing a server opens one.
        if(this.getRootId().equals(this.currentId)) {

            if (pd != null && pd.isShowing()) {
                pd.dismiss();
                pd = null;
            }
        } else {
            try {
               pd = ProgressDialog.show(this.activity, StringUtil.getString(R.string.lstr_searching_message), StringUtil.getString(R.string.lstr_please_wait_message), true, true);      
            }catch(Exception ex){  
                Log.e("IMS:LocalNetworkBrowser", "error: " + ex.getMessage(), ex);
            }
        }
        // The earlier worker is interrupted and the service's pending request is cancelled, so a
        // stale browse is less likely to fill data after the user moves on.
        if (thread != null) {
            try{
                thread.interrupt();
                AmsApplication.getApplication().getSharingService().cancel();

            } catch (Exception ex){
                Log.e("IMS:LocalNetworkBrowser", "error: " + ex.getMessage(), ex);
            }
        }

    	thread = new Thread() {
        @Override
		public void run() {
	    	try {
	            // At the root, each server becomes a container item keyed by its UDN, so selecting
	            // it browses that server.
	            if (getRootId().equals(getCurrentId())) {
                	ParcelableDevice[] servers = AmsApplication.getApplication().getSharingService().getMediaServers();
                    for (ParcelableDevice server : servers) {
                        ControllerItem item = new ControllerItem();
                        item.setNodeId(server.getUdn());
                        item.setTitle(server.getFriendlyName());
                        item.setThumbnail(server.getIcon());
                        item.setContainer(true);
                        data.add(item);
                    }
                } else {
                	// The second argument is true only when the id starts with "uuid", which marks
                	// a server entry as opposed to a container inside it.
                	ControllerItem[] result = AmsApplication.getApplication().getSharingService().browseMediaServer(getCurrentId(), getCurrentId().startsWith("uuid"));
                	// A lone error item is shown as a toast, the dialog closed and back
                	// pressed, and data stays unchanged.
                	if (result.length == 1 && result[0].getSourceType() == ControllerItem.SourceType.ERROR) {
                		final ControllerItem item = result[0];
                		activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(activity, item.getTitle(), Toast.LENGTH_LONG).show();
                	            if (pd != null && pd.isShowing()) {
                	                pd.dismiss();
                	                pd = null;
                	            }
                	            activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
							}
                		});
                		// Returning here skips the normal view update; the runnable above has
                		// already closed the dialog.
                		return;
                	}
                	if (result.length > 0) {
                		contentType = result[0].getMediaType();
                	} else {
                		contentType = "folder";
                	}
	                // startIndex is 1-based. For example, 1 adds every item, and 11 skips the
	                // first 10.
	                for (int i  = startIndex - 1; i < result.length; i++) {
            			data.add(result[i]);
	                }
                }
                
	            // View and dialog changes must run on the UI thread, so they are posted there from
	            // the worker.
	            activity.runOnUiThread(new Runnable() { 
	                @Override
					public void run() {                
	                    try {
	                        ((Selector) activity).updateViews(startIndex == 1);
	                        // hide the blinker every time
                            View view = activity.findViewById(R.id.video_items_bling_iv);
                            if(view != null) {
                                view.setVisibility(View.INVISIBLE);
                            }
	                		
                            if (pd != null && pd.isShowing()) {
                                pd.dismiss();
                                pd = null;
                             }
	                        
	                        // Ads are toggled only on the server list, using the number of servers
	                        // found.
	                        if (LocalNetworkBrowser.this.getRootId().equals(LocalNetworkBrowser.this.getCurrentId())) {
	                        	((Selector) LocalNetworkBrowser.this.activity).toggleAds(data.size());
	                        }
	                    } catch (Throwable ex) {
	                        Log.e("IMS:LocalNetworkBrowser", "error: " + ex.getMessage(), ex);                    }
	                }
	            });
            } catch (Throwable ex) {
                Log.e("IMS:LocalNetworkBrowser", "error: " + ex.getMessage(), ex);
                // A failed browse closes its dialog too, so the screen is not left waiting.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                            pd = null;
                        }
                    }
                });
            }
        }};
        this.thread.start();
    }
	
}
