/*
 * Contract that each browsable source implements. It covers navigation state (the current id, the
 * root id and the back step), display data (title, icon, icon path and type), and paging through
 * execute, which appends items to the caller's list. Loading, active, default, visible and
 * search-handler flags let the UI pick and show filters.
 */
package com.rallerex.imspersonal.newsan.ui.filter;

import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;

import java.util.List;

public interface Filter {

    void setCurrentId(String currentId);

    String getCurrentId();

    String getPreviousId();
    
    int getImageResource();

    String getRootId();

    String getTitle();
    
    String getIconPath();

    FilterType getType();

    boolean isLoading();

    boolean hasMore(int currentlyDisplayed);

    void setLoading(boolean loading);

    /**
     * In the shown implementations, startIndex is 1-based and items are appended to data rather
     * than replacing it.
     */
    void execute(List<ControllerItem> data, final String query, final int startIndex);

    boolean isDefault();

    void setActive(boolean active);

    boolean isActive();

    boolean isVisible();

    boolean isSearchHandler();

}
