/*
 * Base for the filters that browse on-device containers. It fixes the type to LOCAL_CONTENT and
 * the icon path to null, and leaves the title, root id and icon to subclasses.
 */
package com.rallerex.imspersonal.newsan.ui.filter;

import android.app.Activity;

public abstract class LocalContentFilter extends BaseFilter {

    public LocalContentFilter(Activity activity) {
        super(activity);
    }
    
    
    @Override
    public FilterType getType() {
        return FilterType.LOCAL_CONTENT;
    }
   
    
    @Override
    public String getIconPath() {
        return null;
    }



    @Override
    public int getId() {
        // Hashing the fixed root id gives each subclass a stable id for BaseFilter.equals.
        return getRootId().hashCode();
    }

}
