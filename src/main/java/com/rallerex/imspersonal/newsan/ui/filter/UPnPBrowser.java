/*
 * Remote-content browser for the container named in the intent, reporting itself as the default
 * filter. It reports that more items exist when the service's child count for the current id is
 * larger than the number already displayed.
 */
package com.rallerex.imspersonal.newsan.ui.filter;

import android.app.Activity;
import android.util.Log;

import com.rallerex.imspersonal.newsan.AmsApplication;

public class UPnPBrowser extends RemoteContentFilter {

    public UPnPBrowser(Activity activity) {
        super(activity);
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public boolean isDefault() {
        return true;
    }
    
    @Override
    public boolean hasMore(int currentlyDisplayed) {
        boolean result = false;
        try {
            String childCount = AmsApplication.getApplication().getSharingService().getChildCount(getCurrentId());
            // For example, a child count of "50" with 20 displayed gives true. A null count, a
            // count that does not parse, or a service error gives false.
            if (childCount != null && Integer.parseInt(childCount) > currentlyDisplayed) {
                result = true;
            }
        } catch (Exception ex) {
            Log.w("IMS:UPnPBrowser", "could not get child count", ex);
        }
        return result;
    }
    
}
