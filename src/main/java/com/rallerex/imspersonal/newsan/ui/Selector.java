/*
 * Abstract activity that lists media items produced by filters, shows them in a list or a photo
 * grid, and lets the user drill into containers, step back up, play items or open video details.
 * Subclasses supply the filters, content type, source type and sidebar texts. init builds one
 * button per visible filter, attaches both adapters to the shared data list and runs the default
 * filter. Every navigation path ends in the private executeFilter, which marks the filter active,
 * clears data for a first page and asks the filter to fill it; updateViews then decides which view
 * shows data. activeFilter, data, query and the static selectedItemNodeId are the shared state,
 * and activeFilter must be set before clicks, back presses or context menus arrive.
 */
package com.rallerex.imspersonal.newsan.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.data.Channel;
import com.rallerex.imspersonal.newsan.ui.filter.Filter;
import com.rallerex.imspersonal.newsan.ui.filter.FilterType;
import com.rallerex.imspersonal.newsan.ui.view.SelectorBaseAdapter;
import com.rallerex.imspersonal.newsan.ui.xlarge.FacebookSelectorXLarge;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;
import com.rallerex.imspersonal.newsan.util.StringUtil;
import com.telly.wasp.BitmapHelper;
import com.telly.wasp.BitmapMeta;
import com.telly.wasp.BitmapObserver;
import com.telly.wasp.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class Selector extends AmsActivity implements AdapterView.OnItemClickListener, View.OnClickListener, 
        AbsListView.OnScrollListener {
    /**
     * Request code for the VideoDetails screen; onActivityResult closes this selector when that
     * screen returns RESULT_OK.
     */
    private static final int VIDEO_DETAILS_CODE = 1000;
    
    /**
     * Shared by reference with every adapter built in init and filled in place by Filter.execute,
     * so it is cleared rather than replaced; entries are read back as ControllerItem.
     */
    protected ArrayList data;
    /**
     * Search text passed to Filter.execute; the back key and the close button reset it to null
     * before navigating up.
     */
    protected String query;
    /**
     * Filter whose results are on screen; null until executeDefaultFilter finds a default filter,
     * and click, onKeyDown, hasMore and the context menu read it without a null check.
     */
    protected Filter activeFilter = null;
    /**
     * Items for the xlarge left sidebar; copied once from data by updateViewsXLarge the first time
     * that method sees it empty.
     */
    protected ArrayList serversListData = new ArrayList();
    /**
     * Reset to -1 whenever a filter runs or the views refresh.
     */
    protected int prevFirst = -1;
    /**
     * Set when a tracked list starts a touch scroll or fling and cleared only when executeFilter
     * runs; read through isBusy.
     */
    private boolean busy = false;

    /**
     * Loaded in init only on non-xlarge screens, so on xlarge both stay null and updateViews skips
     * applying the bold font.
     */
    protected Typeface boldFont = null;
    protected Typeface regularFont = null;
    /**
     * Static, so it is shared by every Selector instance: node id of the last clicked item,
     * cleared when the xlarge view returns to the root level.
     */
    public static String selectedItemNodeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        // The layout must be set first because init and setTitle look up every view by id.
        setContentView(R.layout.selector);  
        
        if(AmsApplication.isXLarge()) {
        		
        		getWindow().getAttributes().windowAnimations = R.style.AnimationSlideInLeft;
        }
        	
        initNowPlayingButton();
        
        init();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (!AmsApplication.isXLarge()) {
        		// Posted to the title view so it runs after layout, when getMeasuredWidth returns
        		// a real value instead of 0.
        		findViewById(R.id.channel_title).post(new Runnable() {
                public void run() {
                    View logoutBtn = findViewById(R.id.button_fb_logout);
                    int titleWidth = findViewById(R.id.channel_title).getMeasuredWidth();
                    Display display = getWindowManager().getDefaultDisplay(); 
                    int displayWidth = display.getWidth(); 
                    // Sizes the logout button to end 30 pixels short of the centred title; for
                    // example a 480 pixel display and a 200 pixel title give 240 - 100 - 30 = 110
                    // pixels.
                    int newWidth = displayWidth / 2 - titleWidth / 2 - 30;
                    RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)logoutBtn.getLayoutParams();
                    lParams.width = newWidth; 
                    logoutBtn.setLayoutParams(lParams);
                    logoutBtn.requestLayout();
                }
            });
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the screen once per onCreate: fonts, title image, adapters, filter buttons,
     * listeners, then the default filter. Order matters: the adapters and the filter row must
     * exist before executeDefaultFilter, because that walks the TableRow01 children and
     * executeFilter clears and refills data that the adapters already show.
     */
    protected void init() {
        data = new ArrayList();
        // setTitle is overridden below to write into channel_title rather than the window title.
        setTitle(getDisplayName());
        
        if(AmsApplication.isXLarge()) {
            TextView channelTitle = (TextView) findViewById(R.id.channel_title);
            // On xlarge only the title gets the bold font; the font fields stay null.
            Typeface font = Typeface.createFromAsset( getAssets(), "fonts/RobotoCondensed-Bold.ttf" );
            if (font != null) {
                channelTitle.setTypeface(font);
            }
        } else {
        		TextView channelTitle = (TextView) findViewById(R.id.channel_title);
            boldFont = Typeface.createFromAsset( getAssets(), "fonts/RobotoCondensed-Bold.ttf" );
            if (boldFont != null) {
                channelTitle.setTypeface(boldFont);
            }
            regularFont = Typeface.createFromAsset( getAssets(), "fonts/RobotoCondensed-Regular.ttf" );
        }
        
        ImageView titleImage = (ImageView) findViewById(R.id.channel_title_image);
        if( titleImage != null ) {
            // getExtras is dereferenced directly, so the launching intent must carry extras, as
            // getDisplayName also requires.
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            if (extras.containsKey("com.rallerex.imspersonal.newsan.channel")) {
                Channel channel = (Channel)extras.get("com.rallerex.imspersonal.newsan.channel");
                // The four built-in channels use bundled drawables; any other channel gets its
                // icon from its URL.
                if (channel.getChannelId() == Channel.ID.MY_PHOTOS) {
                    titleImage.setImageResource(R.drawable.gallery_photos);
                }
                else if (channel.getChannelId() == Channel.ID.MY_MUSIC) {
                    titleImage.setImageResource(R.drawable.my_music);
                }
                else if (channel.getChannelId() == Channel.ID.MY_VIDEOS) {
                    titleImage.setImageResource(R.drawable.gallery_videos);
                }
                else if (channel.getChannelId() == Channel.ID.MY_NETWORK) {
                    titleImage.setImageResource(R.drawable.local_network);
                }
                else {
                    
                    String imageUrl = channel.getIconUrl();
                    
                    BitmapHelper bh = BitmapHelper.getInstance();
                    // A valid cached bitmap is shown at once; otherwise an observer bound to
                    // titleImage is registered, with a Handler created on this thread, to receive
                    // the image later.
                    Bitmap bitmap  = bh.getBitmap(imageUrl);
                    
                    if (BitmapUtils.isBitmapValid(bitmap)) {
                        titleImage.setImageBitmap(bitmap);
                    } else {
                        BitmapMeta bitmapMeta = new BitmapMeta(imageUrl);
                        BitmapObserver observer = new BitmapObserver(titleImage, bitmapMeta, new Handler());
                        bh.registerBitmapObserver(this, observer);
                    }
                }
            }
        }
        
        View v = findViewById(R.id.ims_logo);
        if (v!=null) {
            v.setOnClickListener(this);
        }       

        // thumbId is the placeholder for items and folderThumbId the one for containers; both stay
        // -1 when the content type matches no prefix. For "audio" on xlarge both become
        // folder_albums, on other screens items get music.
        int thumbId = -1;
        int folderThumbId = -1;
        if( getContentType().startsWith("image")) {
            folderThumbId = R.drawable.folder_photos;
            
            thumbId = R.drawable.hourglass;
        }
        else if( getContentType().startsWith("audio")) {
            folderThumbId = R.drawable.folder_albums;
            if(AmsApplication.isXLarge()) {
                thumbId = R.drawable.folder_albums;
            } else {
                thumbId = R.drawable.music;
            }
        }
        else if( getContentType().startsWith("video")) {
            folderThumbId = R.drawable.folder_video;
            
            thumbId = R.drawable.video;
        }
        else if( getContentType().startsWith("folder")) {
            folderThumbId = R.drawable.folder_video;
            
            thumbId = R.drawable.folder_video;
        }
        // The network source type overrides whatever the content type chose above.
        if(getSourceType() == ControllerItem.SourceType.NETWORK) {
            folderThumbId = R.drawable.folder_net;
            
            thumbId = R.drawable.network_default;
        }
        
        // selector_items may be a GridView or a ListView depending on the layout variant, so it is
        // handled as AbsListView and cast to the concrete type only for setAdapter.
        AbsListView listView  = (AbsListView)findViewById(R.id.selector_items);     
        SelectorBaseAdapter selectorBaseAdapter = new SelectorBaseAdapter(this, R.layout.selector_item, data, thumbId, folderThumbId);

        if( listView instanceof GridView ) {
            GridView gridView = (GridView)listView;
            gridView.setAdapter(selectorBaseAdapter);  
        }
        else {
            ListView list = (ListView)listView;
            list.setAdapter(selectorBaseAdapter);            
        }
        
        
        // The photo grid gets its own adapter over the same data list, so both views always hold
        // the same items; updateViews chooses which one is visible.
        GridView gridView  = (GridView)findViewById(R.id.selector_photo_items);
        SelectorBaseAdapter selectorGridAdapter = new SelectorBaseAdapter(
        				this, 
        				R.layout.selector_image_item, 
        				data, 
        				R.drawable.hourglass
        );
        gridView.setAdapter(selectorGridAdapter);  
        
        // Both views report scroll state so onScrollStateChanged can set busy.
        listView.setOnScrollListener(this);
        gridView.setOnScrollListener(this);
        

        
        // The row is optional here, but executeDefaultFilter, setActiveFilter and repaint cast and
        // walk it without a null check, so the layout has to contain it.
        LinearLayout row = (LinearLayout)findViewById(R.id.TableRow01);
        if (row!=null) { 
            initFiltersUI(row);
        }

        
        listView.setOnItemClickListener(this);
        gridView.setOnItemClickListener(this);
        
        // Only the main list gets a context menu; onCreateContextMenu checks the id again.
        registerForContextMenu(listView);
        
        
        // Runs the first filter marked default; if none is, nothing loads and activeFilter stays
        // null.
        executeDefaultFilter();
        
        // initLeftSide must run before the lookup below, because it creates servers_list_view in
        // code.
        if (rootLevelIsOnLeft()) {
            initLeftSide();
        }
        
        ListView leftSide = (ListView)findViewById(R.id.servers_list_view);
        if (leftSide != null) {
            if (rootLevelIsOnLeft()) {
                leftSide.setOnScrollListener(this);
            }
        }
        
        // Same logic as the back key: at the root the activity finishes, otherwise the filter
        // steps to its previous id and reloads the first page with goBack set.
        final View closeButton = findViewById(R.id.close_button);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    query = null;
                    if (activeFilter.getRootId().equals(activeFilter.getCurrentId())) {
                        finish();
                    } else {
                        activeFilter.setCurrentId(activeFilter.getPreviousId());
                        executeFilter(activeFilter, true, null, true, 1);
                    }
                }
            });
        }
    }
    
    /**
     * Adds one clickable row per visible filter, tagged with its Filter so onClick,
     * setActiveFilter and repaint can recover it. Child order is a contract: repaint reads child 0
     * as the icon and child 1 as the label; the xlarge variant adds a hidden check mark as a third
     * child that repaint finds by id. Hidden filters get no row at all.
     */
    protected void initFiltersUI(View filterContainer) {
        for( Filter filter : getFilters() ){
            if (!filter.isVisible()) {
                continue;
            }
            
            if(AmsApplication.isXLarge()) {
                LinearLayout layout = new LinearLayout(this); 
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layout.setLayoutParams(tlp);
                layout.setOnClickListener( this );
                layout.setTag(filter);
                
                ImageView imageView = new ImageView(this);
                LinearLayout.LayoutParams  lp = new LinearLayout.LayoutParams(
                         LinearLayout.LayoutParams.WRAP_CONTENT, 
                         LinearLayout.LayoutParams.WRAP_CONTENT);
                imageView.setLayoutParams(lp);
                setIcon( imageView, filter );
                layout.addView(imageView);
                
                TextView textView = new TextView(this);
                LinearLayout.LayoutParams  lp1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, 
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Weight 1 lets the title take the free width and pushes the check mark to the
                // right edge.
                lp1.weight = 1;
                textView.setLayoutParams(lp1);
                Typeface font = Typeface.createFromAsset( getAssets(), "fonts/RobotoCondensed-Bold.ttf" );
                if (font != null) {
                    textView.setTypeface(font);
                }
                textView.setGravity(Gravity.BOTTOM);
                textView.setText( filter.getTitle() );
                textView.setTextSize(16);
                textView.setTextColor(Color.WHITE);
                layout.addView(textView);
                
                ImageView checkMark = new ImageView(this);
                // The id lets repaint find the mark with findViewById inside this row.
                checkMark.setId(R.id.selector_filters_chavka_image);
                checkMark.setImageResource(R.drawable.mark_blue);
                checkMark.setVisibility(View.INVISIBLE);
                layout.addView(checkMark);
                ((LinearLayout)filterContainer).addView(layout); 
            } else {
                LinearLayout layout = new LinearLayout(this); 
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, 
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                tlp.setMargins(10, 0, 10, 0);
                layout.setLayoutParams(tlp);
                layout.setOnClickListener( this );
                layout.setTag(filter);
                
                ImageView imageView = new ImageView(this);
                LinearLayout.LayoutParams  lp = new LinearLayout.LayoutParams(
                         LinearLayout.LayoutParams.MATCH_PARENT, 
                         LinearLayout.LayoutParams.WRAP_CONTENT);
                imageView.setLayoutParams(lp);
                setIcon( imageView, filter );
                layout.addView(imageView);
                
                TextView textView = new TextView(this);
                // Reuses the icon's params, so the label also spans the row width and centres its
                // text.
                textView.setLayoutParams(lp);
                textView.setGravity(Gravity.CENTER);
                textView.setText( filter.getTitle() );
                textView.setTextSize(10);
                textView.setTextColor(Color.WHITE);
                layout.addView(textView);
                ((LinearLayout)filterContainer).addView(layout);   
            }
        }                
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        if (v.getId() == R.id.selector_items) {
            AbsListView list = (AbsListView) v;

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            ControllerItem item = (ControllerItem) list.getAdapter().getItem(info.position);
            // Only non-container items of a remote-content filter in a video selector get a menu.
            // The item ids 0 and 1 are the array indexes, which onContextItemSelected maps to play
            // and details.
            if (!item.isContainer() && activeFilter.getType().equals(FilterType.REMOTE_CONTENT)) {
                if (getContentType().startsWith("video")) {
                    menu.setHeaderTitle(getString(R.string.lstr_action_choose_title));
                    String[] menuItems = {getString(R.string.lstr_action_play_title), getString(R.string.lstr_action_view_details_title)};
                    for (int i = 0; i<menuItems.length; i++) {
                        menu.add(Menu.NONE, i, i, menuItems[i]);
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Id 0 plays through the same click path as a tap and id 1 opens details; other ids return
        // false so the event keeps being dispatched.
        if (item.getItemId() == 0) {
            AbsListView list = (AbsListView) Selector.this.findViewById(R.id.selector_items);
            click(list, info.position);
        } else if (item.getItemId() == 1){
            AbsListView list = (AbsListView) Selector.this.findViewById(R.id.selector_items);
            showVideoDetails(list, info.position);
        } else {
            return false;
        }
        return true;
    }

    /**
     * True once the user has touch-scrolled or flung a tracked list since the last filter run.
     */
    public boolean isBusy() {
        return this.busy;
    }
    
    /**
     * Overrides the Activity title so the text goes into the layout's channel_title view.
     */
    @Override
    public void setTitle(CharSequence str) {
        TextView title = (TextView)findViewById(R.id.channel_title);
        title.setText(str);
    }
    
    public CharSequence getIMSTitle() {
        TextView title = (TextView)findViewById(R.id.channel_title);
        return title.getText();
    }
    
    @Override
    public void onClick(View v) {
        // The logo closes the selector; a filter row resets that filter to its root and forces a
        // reload, so tapping the active filter also returns it to its top level.
        if (v.getId() == R.id.ims_logo) {
            finish();
        }
        else if (v instanceof LinearLayout && v.getTag() != null && v.getTag() instanceof Filter) {
            Filter f = (Filter)v.getTag();
            f.setCurrentId( f.getRootId() );
            executeFilter( f, true );
        }
    }

    
    @Override
    public void onItemClick(AdapterView<?> list, View arg1, int position, long arg3) {
        // Only the three tracked lists trigger a click; taps from any other AdapterView are
        // ignored.
        switch (list.getId()) {
        case R.id.servers_list_view:
        case R.id.selector_items:
        case R.id.selector_photo_items:
            click(list, position);
        }   
    }
    
    /**
     * Containers are opened by moving the active filter to the item's node and reloading the first
     * page; other items go to updateNowPlaying with their position and the current container id.
     * The node id is recorded afterwards and the adapter invalidated so the rows redraw with the
     * new selection.
     */
    private void click(AdapterView<?> list, int position) {
        ControllerItem item = (ControllerItem) list.getAdapter().getItem(position);
        if( item.isContainer() ) {
            activeFilter.setCurrentId( item.getNodeId() );
            executeFilter(activeFilter, true, item, false, 1);
        }
        else {
            updateNowPlaying(item, position, activeFilter.getCurrentId(), true);
        }
        selectedItemNodeId = item.getNodeId();
        ((BaseAdapter)list.getAdapter()).notifyDataSetInvalidated();
    }
    
    /**
     * Applies the same conditions as the context menu, so a tap on "details" for a container or a
     * non-video selector does nothing. The extras give the details screen the item, its position,
     * the content type and the container it came from.
     */
    public void showVideoDetails(AdapterView<?> list, int position) {
        ControllerItem item = (ControllerItem) list.getAdapter().getItem(position);
        if (!item.isContainer() && activeFilter.getType().equals(FilterType.REMOTE_CONTENT)) {
            if (getContentType().startsWith("video")) {
                Intent i = new Intent(this, VideoDetails.class);
                i.putExtra("com.rallerex.imspersonal.newsan.itemId", item.getNodeId());
                i.putExtra("com.rallerex.imspersonal.newsan.itemPosition", position);
                i.putExtra("com.rallerex.imspersonal.newsan.contentType", getContentType());
                i.putExtra("com.rallerex.imspersonal.newsan.containerId", activeFilter.getCurrentId());
                startActivityForResult(i, VIDEO_DETAILS_CODE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        switch (requestCode) {
            case (VIDEO_DETAILS_CODE) :
            // RESULT_OK from the details screen also closes this selector; any other result leaves
            // it open.
            if (resultCode == Activity.RESULT_OK) {
                finish();
            }
            break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int first, int visible, int total) {}
    
    /**
     * Delegates to the active filter, which decides whether results exist beyond total;
     * activeFilter must be non-null.
     */
    protected boolean hasMore(int total) {
        return activeFilter.hasMore(total);
    }
    
    protected void onLeftSideScroll(AbsListView view, int first, int visible, int total) {}

    /**
     * Only touch scroll and fling set busy; the idle state does not clear it, so busy stays true
     * until the next executeFilter.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {      
        switch (view.getId()) {
        case R.id.servers_list_view:
        case R.id.selector_items:
        case R.id.selector_photo_items:
            switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                this.busy = true;
                break;
            default:
                break;
            }
            break;
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK is always consumed: at the filter's root the activity finishes, otherwise the
        // filter moves to its previous id and the first page reloads with goBack set. Other keys
        // fall through to the superclass.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            query = null;
            if (activeFilter.getRootId().equals(activeFilter.getCurrentId())) {
                finish();
            } else {
            	activeFilter.setCurrentId(activeFilter.getPreviousId());
                executeFilter(activeFilter, true, null, true, 1);
            }
        } else {             
            result = super.onKeyDown(keyCode, event);
        }     
        return result;
    }
    
    /**
     * Fetches the root's children from the sharing service and opens the first one flagged as a
     * search-results container. If none exists nothing changes; a RemoteException from the service
     * is logged as a warning and the screen stays as it was.
     */
    protected void openSearchResults() {
    	try {
        ControllerItem[] list = AmsApplication.getApplication().getSharingService()
                .getItemsById( activeFilter.getRootId(), false );
        ControllerItem item = null;
        for (int i=0; i<list.length; i++) {
            ControllerItem tmp = list[i];
            if( tmp.isSearchResultsContainer() ){
                item = tmp;
                break;
            }
        }
        if( item!=null ){
            activeFilter.setCurrentId( item.getNodeId() );
            executeFilter(activeFilter, true, item, false, 1);
        }
    	} catch (RemoteException ex) {
    		Log.w("IMS:Selector", "Could not find search results node.", ex);
    	}
    }
    
    
    protected abstract List<Filter> getFilters();
    
    protected abstract String getContentType();
    
    protected abstract int getSourceType();
    
    protected abstract String getLabel();
    
    protected abstract boolean rootLevelIsOnLeft();
    
    protected abstract String getRootLevelInfo();
    
    /**
     * Not forced, so selecting the filter that is already active does nothing.
     */
    protected void executeFilter( Filter filter ) {
        executeFilter(filter, false);
    }
    
    protected void executeFilter( Filter filter, boolean force ) {
        executeFilter(filter, force, null, false, 1);
    }
    
    /**
     * Runs only when forced or when the filter differs from the active one. startIndex 1 means a
     * first page: data is cleared before execute and the list scrolls to the top afterwards; any
     * other index appends to data without scrolling.
     */
    private void executeFilter( Filter filter, boolean force, ControllerItem item, boolean goBack, int startIndex ){
        if( force || !filter.equals(activeFilter) )  {
            setActiveFilter(filter);
            // Must follow setActiveFilter, since toggleSlider reads activeFilter.
            toggleSlider();
            if (startIndex == 1) {
                data.clear();
            }
            filter.setLoading(true);
            busy = false;
            prevFirst = -1;
            filter.execute(data, query, startIndex);            
            if (startIndex == 1) {
                AbsListView listView  = (AbsListView)findViewById(R.id.selector_items);            
                listView.scrollTo(0, 0);
                listView.setSelection(0);
            }
        }
    }

    /**
     * Hides the filter scroller for a search handler; otherwise shows it only when at least two
     * filters are visible and not search handlers. For example Photos, Albums and a visible Search
     * filter count 2, so the scroller shows.
     */
    private void toggleSlider() {
        if( activeFilter.isSearchHandler() ) {
            findViewById(R.id.selector_scroller).setVisibility(View.GONE);
        } else {
            int count = 0;
            List<Filter> list = getFilters();
            
            for (Filter f : list) {
                if( !f.isSearchHandler() && f.isVisible())
                    count++;
            }
            
            if (count < 2) {
                findViewById(R.id.selector_scroller).setVisibility(View.GONE);
            } else {
                findViewById(R.id.selector_scroller).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Subclasses with the root level on the left use the xlarge variant. Otherwise the media type
     * of the first item picks the view: image always uses the grid, video and audio use it only on
     * xlarge, everything else uses the list; for example "audio/mp3" on a phone goes to the list.
     */
    public void updateViews( boolean invalidate ) {    	    
        if(rootLevelIsOnLeft()) {
            updateViewsXLarge(invalidate);
        } else {
            AbsListView listView  = (AbsListView)findViewById(R.id.selector_items);
            GridView gridView = (GridView)findViewById(R.id.selector_photo_items);
            TextView textView = (TextView)findViewById(R.id.selector_no_items);
            if (textView != null) {
            	if (boldFont != null) {
                    textView.setTypeface(boldFont);
            	}
            }
            textView.setText(getNoItemsText());
                
	        // An empty default makes every startsWith test fail, so the list is chosen when there
	        // is no first item or it has no media type.
	        String mediaType = "";
	            
	        if(!data.isEmpty()) {
	            textView.setVisibility(View.GONE);
	            
	            ControllerItem firstItem = (ControllerItem)data.get(0);
	            if(firstItem.getMediaType() != null) {
	                mediaType = firstItem.getMediaType();
	            }
	        }
	        
            if( mediaType.startsWith("image") || ((mediaType.startsWith("video") || mediaType.startsWith("audio")) && AmsApplication.isXLarge())) {
                gridView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                ((BaseAdapter)gridView.getAdapter()).notifyDataSetChanged();
                if (invalidate) {
                    ((BaseAdapter)gridView.getAdapter()).notifyDataSetInvalidated();
                }         
            } else {
                listView.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
                ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
                if (invalidate) {
                    ((BaseAdapter)listView.getAdapter()).notifyDataSetInvalidated();
                } 
            }
            
            // Checked last so an empty result overrides whichever view was made visible above.
            if(data.isEmpty()) {
                gridView.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
            }
            
            
            prevFirst = -1;
        }
    }
    
    /**
     * Default empty-list message; subclasses can override it.
     */
    protected String getNoItemsText() {
        return StringUtil.getString(R.string.lstr_no_media_items_message);
    }
    
    /**
     * Walks the filter rows in order and forces the first default filter. A default filter that is
     * not visible has no row and is never run from here.
     */
    protected void executeDefaultFilter() {
        LinearLayout row = (LinearLayout)findViewById(R.id.TableRow01);
        for (int i=0; i<row.getChildCount(); i++) {
            LinearLayout view = (LinearLayout)row.getChildAt(i);
            Filter filter = (Filter)view.getTag();
            if (filter.isDefault()) {
                executeFilter(filter, true);
                break;
            }
        }
    }  
    
    /**
     * activeFilter is assigned even when the filter has no row; only filters that own a row get
     * their active flag updated before repaint.
     */
    private void setActiveFilter( Filter f )  {
        activeFilter = f;
        
        LinearLayout row = (LinearLayout)findViewById(R.id.TableRow01);
        for (int i=0; i<row.getChildCount(); i++) {
            LinearLayout view = (LinearLayout)row.getChildAt(i);
            Filter filter = (Filter)view.getTag();
            
            if( filter.equals(activeFilter) ){
                filter.setActive(true);
            } else  {
                filter.setActive(false);
            }
        }
        
        repaint();
    }
    
    /**
     * Active rows on phones get the appendix background, blue text 0xFF15A6F9 and 10 pixels of
     * bottom padding; on xlarge they show the check mark instead. Inactive rows revert to white
     * text with no background or padding, or hide the mark.
     */
    private void repaint() {
        LinearLayout row = (LinearLayout)findViewById(R.id.TableRow01);
        for (int i=0; i<row.getChildCount(); i++) {
        	LinearLayout view = (LinearLayout)row.getChildAt(i);
            ImageView imageView = (ImageView)view.getChildAt(0);
            Filter filter = (Filter)view.getTag();
            setIcon( imageView, filter );
            TextView textView = (TextView)view.getChildAt(1);            
            if ( filter.isActive() ) {
                if(!AmsApplication.isXLarge()) {
                	textView.setBackgroundResource(R.drawable.appendix);
                    textView.setGravity(Gravity.CENTER);
                    textView.setPadding(0, 0, 0, 10);                
                    textView.setTextColor(0xFF15A6F9);
                } else {
                    View checkMark = view.findViewById(R.id.selector_filters_chavka_image);
                    if (checkMark != null) {
                        checkMark.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if(!AmsApplication.isXLarge()) {
                	textView.setBackgroundDrawable(null);
                    textView.setPadding(0, 0, 0, 0);                
                    textView.setTextColor(Color.WHITE);
                } else {
                    View checkMark = view.findViewById(R.id.selector_filters_chavka_image);
                    if (checkMark != null) {
                        checkMark.setVisibility(View.INVISIBLE);
                    }
                }
            }
            
        }
    }
    
    private void setIcon(ImageView imageView, Filter filter) {
        if (filter.getType().equals(FilterType.LOCAL_CONTENT)) {
            imageView.setImageResource( filter.getImageResource() );
        } else {
            imageView.setImageResource( filter.getImageResource() );
        }
    }

    /**
     * Returns null if the extra is missing, but the extras bundle itself must exist.
     */
    protected String getDisplayName() {
        return getIntent().getExtras().getString("com.rallerex.imspersonal.newsan.channelTitle");
    }

    public void toggleAds( int size )  { }
    
    
    
    /**
     * Builds the sidebar in code: a bold 22sp label from getLabel above a single-choice list
     * backed by serversListData. Taps go through onItemClick to click, which works on
     * activeFilter.
     */
    private void initLeftSide() {
        LinearLayout view = (LinearLayout)findViewById(R.id.selector_left_sidebar);
        
        TextView serversLabel = new TextView(this);
        serversLabel.setText(getLabel());
        serversLabel.setTextColor(getResources().getColor(R.color.white));
        serversLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        serversLabel.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
        serversLabel.setPadding(5, 10, 5, 10);
        serversLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        view.addView(serversLabel);
        
        ListView serversListView = new ListView(this);
        serversListView.setHorizontalScrollBarEnabled(false);
        serversListView.setVerticalScrollBarEnabled(false);
        // The id lets onItemClick, onScrollStateChanged and updateViewsXLarge find and recognise
        // this list.
        serversListView.setId(R.id.servers_list_view);
        serversListView.setItemsCanFocus(false);
        serversListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, 
                AbsListView.LayoutParams.MATCH_PARENT);
        serversListView.setLayoutParams(lp);
        
        SelectorBaseAdapter serversAdapter = new SelectorBaseAdapter(this, R.layout.selector_listview_item, serversListData, R.drawable.network_default, R.drawable.folder_net);
        
        serversListView.setAdapter(serversAdapter);
        view.addView(serversListView);
        
        serversListView.setOnItemClickListener(this);
        
    }

    /**
     * On the first call with an empty sidebar the current data is copied into serversListData, and
     * firstTime is noted before the copy. If data is still empty then, the sidebar stays empty and
     * a later call copies again.
     */
    private void updateViewsXLarge(boolean invalidate) {
        boolean firstTime = false;
        if (serversListData.size() == 0) {
            firstTime = true;
        }
        if (serversListData.size() == 0) {
            serversListData.addAll(data);
        }
        
        
        AbsListView listView  = (AbsListView)findViewById(R.id.selector_items);
        final GridView gridView = (GridView)findViewById(R.id.selector_photo_items);
        final ListView serversListView = (ListView)findViewById(R.id.servers_list_view);
        TextView textView = (TextView)findViewById(R.id.selector_no_items);
        textView.setText(getNoItemsText());
    
        String mediaType = "";
            
            
        if(!data.isEmpty()) {
            textView.setVisibility(View.GONE);
            
            ControllerItem firstItem = (ControllerItem)data.get(0);
            if(firstItem.getMediaType() != null) {
                mediaType = firstItem.getMediaType();
            }
        }
        
        if( mediaType.startsWith("image") || ((mediaType.startsWith("video") || mediaType.startsWith("audio")) && AmsApplication.isXLarge())) {
            gridView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            ((BaseAdapter)gridView.getAdapter()).notifyDataSetChanged();
            if (invalidate) {
                ((BaseAdapter)gridView.getAdapter()).notifyDataSetInvalidated();
            } 
        } else {
            // At the filter's root the main views are hidden and the sidebar is shown with the
            // root-level info text; the recorded selection is cleared.
            if (activeFilter != null && rootLevelIsOnLeft() && activeFilter.getCurrentId().equals(activeFilter.getRootId())) {
                selectedItemNodeId = null;
                textView.setText(getRootLevelInfo());
                textView.setVisibility(View.VISIBLE);
                serversListView.setVisibility(View.VISIBLE);
                ((BaseAdapter)serversListView.getAdapter()).notifyDataSetChanged();
                
                gridView.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                
            } else {
                listView.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
                ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
                if (invalidate) {
                    ((BaseAdapter)listView.getAdapter()).notifyDataSetInvalidated();
                } 
            }
        }
            
        // An empty result overrides the choice above and replaces the root-level info with the
        // no-items text.
        if(data.isEmpty()) {
            gridView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            textView.setText(getNoItemsText());
            textView.setVisibility(View.VISIBLE);
        }
        
        
        prevFirst = -1;
        
        // On the first load, open the first entry of the left-side list automatically
        if (this instanceof FacebookSelectorXLarge && firstTime && serversListData.size() > 0) {
            // Posted with a 500 ms delay on the sidebar list so it can lay out first; the entry
            // then opens through the normal click path, which moves activeFilter into that node.
            final ListView albums = (ListView)findViewById(R.id.servers_list_view);
            albums.postDelayed(new Runnable() {
                public void run() {
                    click(albums, 0);
                }
            }, 500);
        }
        
    }
}
