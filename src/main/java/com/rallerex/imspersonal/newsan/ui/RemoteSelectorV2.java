/*
 * Shows one channel's programs and the videos of the chosen program, loading both from the
 * application's sharing service on background tasks. onCreate reads the channel from the intent,
 * builds the views and starts LoadProgramsTask, whose onPostExecute refills programs and calls
 * onProgramsLoaded. That restores the program last chosen for this channel code, or falls back to
 * the first one, and calls loadVideos. LoadVideosTask fetches one page from a 1-based start index,
 * replaces or extends videos on the UI thread, and onVideosLoaded attaches or refreshes the
 * adapter; scrolling near the end fetches the next page until videos reaches total. A search
 * switches programId to the channel's search results container and loads with query set, and on
 * small screens the programs menu slides in and out with translate animations.
 */
package com.rallerex.imspersonal.newsan.ui;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.AmsConstants;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.content.AmsDbHelper;
import com.rallerex.imspersonal.newsan.data.Channel;
import com.rallerex.imspersonal.newsan.ui.view.ChannelsScrollView;
import com.rallerex.imspersonal.newsan.ui.view.ProgramsGridView;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;
import com.rallerex.imspersonal.newsan.util.StringUtil;
import com.flurry.android.FlurryAgent;
import com.telly.wasp.BitmapHelper;
import com.telly.wasp.BitmapMeta;
import com.telly.wasp.BitmapObserver;
import com.telly.wasp.BitmapUtils;
import com.telly.wasp.CallbackBitmapObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity that shows the programs of a channel and a list or grid of their videos.
 * Movie channels use a grid layout.
 */
public class RemoteSelectorV2 extends AmsActivity implements View.OnClickListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {
    /**
     * Number of thumbnails precacheVideoThumbnails requests past the start index on each call;
     * scrolling down from a start of 5 it asks for indexes 6 to 15, skipping any outside videos.
     */
    private static final int PRECACHE_NUMBER_OF_IMAGES = 10;

    /**
     * Shown while a load runs; onVideosLoaded dismisses it and sets it to null, so the next
     * LoadVideosTask.onPreExecute can open a new one.
     */
    protected ProgressDialog pd = null;
    /**
     * Each list is created once when null and is later cleared and refilled rather than replaced,
     * so the adapters built over it keep seeing the same instance.
     */
    protected List<ControllerItem> videos, programs;
    /**
     * The latest video load; onScroll and loadMoreVideos start a page only when it is not RUNNING,
     * and each load needs a new task because an AsyncTask executes once. The starting task is
     * never executed, so its status stays PENDING and the first scroll check passes.
     */
    protected AsyncTask<String, Integer, Void> task = new LoadVideosTask();
    /**
     * isSearchResult is true while the list shows search results rather than a program; it changes
     * back handling, the progress dialog and item positions. isMoviesChannel is set in onCreate
     * from the channel type and picks the movies layout and the three-per-row paging math.
     */
    protected boolean isSearchResult, isMoviesChannel = false;
    private Channel channel;
    /**
     * Rebuilt by createAnim on every toggle of the programs menu.
     */
    protected TranslateAnimation collapseAnim, expandAnim;
    /**
     * query is the search text sent with video loads, null for an unfiltered program; programId is
     * the container whose videos are shown and paged, either a program node or the search results
     * container.
     */
    protected String query, programId;
    /**
     * Video count the server reports for the current container; it is set only when LoadVideosTask
     * calls updateRemoteService, and paging stops once videos.size() reaches it.
     */
    protected int total;
    /**
     * First visible position at the previous scroll-state change; comparing it with the new one
     * gives the direction used for precaching, and an unchanged position keeps the last direction.
     */
    private int mLastFirstVisibleItem = 0;
    private boolean mIsScrollingUp = false;
    /**
     * Loaded only on screens that are not extra large; on extra-large screens both stay null.
     */
    private Typeface defaultFont = null;
    private Typeface boldFont = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this extra channel stays null and isMoviesChannel stays false; initUI reads
        // channel, so it is set before the layout is chosen.
        if (getIntent().getExtras().containsKey("com.rallerex.imspersonal.newsan.channel")) {
            channel = getIntent().getParcelableExtra("com.rallerex.imspersonal.newsan.channel");
            if (channel.getChannelType() == AmsConstants.CHANNEL_TYPE_MOVIE) {
                isMoviesChannel = true;
            } else {
                isMoviesChannel = false;
            }
        }

        FlurryAgent.onPageView();
        initUI();
        initNowPlayingButton();

        // Started after the views exist, because its callback fills the programs grid and starts
        // the first video load.
        loadPrograms();
    }

    /**
     * Picks the layout, then wires the video list, programs grid, search box and buttons; clicks
     * on a program reload the videos and persist the choice for the channel.
     */
    private void initUI() {
        if (!isMoviesChannel) {
            setContentView(R.layout.program);
        } else {
            setContentView(R.layout.program_movies);
        }

        // The slide-in window animation is used only on extra-large screens.
        if (AmsApplication.isXLarge()) {
            getWindow().getAttributes().windowAnimations = R.style.AnimationSlideInLeft;
        }

        final AbsListView listView = (AbsListView) findViewById(R.id.video_items);
        listView.setOnItemClickListener(this);

        if (!AmsApplication.isXLarge()) {
            defaultFont = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
            boldFont = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        }

        TextView title = (TextView) findViewById(R.id.channel_title);
        if (title != null) {
            title.setText(channel.getTitle());
            if (AmsApplication.isXLarge()) {
                // boldFont is null on extra-large screens, so the bold font is loaded here for the
                // title.
                Typeface myFont = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
                if (myFont != null) {
                    title.setTypeface(myFont);
                }
            } else {
                title.setTypeface(boldFont);
            }
        }

        ImageView imageView = (ImageView) findViewById(R.id.channel_logo);
        if (imageView != null) {
            String imageUrl = channel.getIconUrl();

            // A valid cached bitmap is shown at once; otherwise an observer bound to this image
            // view and a UI-thread handler is registered with the helper to fetch the icon.
            BitmapHelper bh = BitmapHelper.getInstance();
            Bitmap bitmap = bh.getBitmap(imageUrl);
            if (BitmapUtils.isBitmapValid(bitmap)) {
                imageView.setImageBitmap(bitmap);
            } else {
                BitmapMeta bitmapMeta = new BitmapMeta(imageUrl);
                BitmapObserver observer = new BitmapObserver(imageView, bitmapMeta, new Handler());
                bh.registerBitmapObserver(this, observer);
            }
        }

        final AbsListView programsListView = (AbsListView) findViewById(R.id.video_items_programs_grid);
        programsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes programs directly, since the programs grid adapter is built
                // over that same list.
                ControllerItem program = programs.get(position);

                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("Category Title", program.getTitle());
                parameters.put("Channel", channel.getTitle());
                FlurryAgent.logEvent("Category View Loaded", parameters);

                // Starts a first-page load that replaces videos when it finishes; clearing videos
                // below empties the list right away so the previous program's videos do not stay
                // on screen meanwhile.
                loadVideos(program.getNodeId(), program.getTitle());

                // Stored per channel code so onProgramsLoaded reselects this program the next time
                // the channel opens.
                saveUserSelection(program.getTitle(), RemoteSelectorV2.this);

                // A program choice ends any search, so the search text is cleared.
                final EditText et = (EditText) findViewById(R.id.search_editbox);

                if (et != null) {
                    et.setText("");
                }

                if (videos != null && videos.size() > 0) {
                    videos.clear();
                    if (listView.getAdapter() != null) {
                        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                    }

                    // The list adapter may be a HeaderViewListAdapter wrapping the real
                    // BaseAdapter, so the wrapped one is notified in that case.
                    if (listView.getAdapter() != null) {
                        if (listView.getAdapter() instanceof HeaderViewListAdapter) {
                            HeaderViewListAdapter hvAdapter = (HeaderViewListAdapter) listView.getAdapter();
                            ((BaseAdapter) hvAdapter.getWrappedAdapter()).notifyDataSetChanged();
                        } else if (listView.getAdapter() instanceof BaseAdapter) {
                            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                        }
                    }
                }

                final AbsListView programsListView = (AbsListView) findViewById(R.id.video_items_programs_grid);
                if (programsListView != null) {
                    BaseAdapter adapter = (BaseAdapter) programsListView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                // Flips the programs menu, which closes it if it is open; on extra-large screens
                // togglePrograms does nothing.
                togglePrograms();
            }
        });

        if (!AmsApplication.isXLarge()) {
            findViewById(R.id.video_items_bling_iv).setOnClickListener(this);
        }

        final EditText searchBox = (EditText) findViewById(R.id.search_editbox);
        if (searchBox != null) {
            // Enter is consumed on both key down and key up, and the search runs only on key up,
            // so one press gives one search; other keys pass through.
            searchBox.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean ret = true;
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            search(searchBox);
                        }
                    } else {
                        ret = false;
                    }

                    return ret;
                }
            });
        }

        // The search box is used as an AutoCompleteTextView; picking a suggestion puts it in the
        // box and then runs the same search as Enter.
        AutoCompleteTextView autoCompView = (AutoCompleteTextView) searchBox;
        ArrayAdapter<String> adapter = new SearchAutoCompleteAdapter(this, R.layout.autocomplete_item);

        autoCompView.setAdapter(adapter);
        autoCompView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> list, View view, int position, long id) {
                final EditText searchBox = (EditText) findViewById(R.id.search_editbox);
                if (searchBox != null) {
                    search(searchBox);
                }
            }
        });

        // The scroll listener drives both paging in onScroll and thumbnail precaching in
        // onScrollStateChanged.
        listView.setOnScrollListener(this);

        View shareButton = findViewById(R.id.video_details_share);
        if (shareButton != null) {
            shareButton.setOnClickListener(this);
        }

        ChannelsScrollView sv = (ChannelsScrollView) findViewById(R.id.scroll_view);
        if (sv != null) {
            sv.setRemoteSelector(this);
        }

        if (findViewById(R.id.ims_logo) != null) findViewById(R.id.ims_logo).setOnClickListener(this);

        View wibiLogoutButton = findViewById(R.id.button_wibi_logout);
        if (wibiLogoutButton != null) {
            // The logout button is shown only for the two listed channel codes; its click vibrates
            // and closes the screen.
            if (channel.getCode().equals("wibisd") ||
                    channel.getCode().equals("wibihd")) {
                wibiLogoutButton.setVisibility(View.VISIBLE);
                wibiLogoutButton.setOnClickListener(this);
            } else {
                wibiLogoutButton.setVisibility(View.GONE);
            }
        }

        // The menu root's case in onClick does nothing; the listener makes the menu area take taps
        // instead of letting them reach the views behind it.
        if (findViewById(R.id.video_items_programs_main) != null) findViewById(R.id.video_items_programs_main).setOnClickListener(this);

        if (!AmsApplication.isXLarge()) {
            TextView programTitle = (TextView) findViewById(R.id.program_title);

            if (programTitle != null) {
                programTitle.setTypeface(defaultFont);
            }
        }

        if (findViewById(R.id.back_button) != null) findViewById(R.id.back_button).setOnClickListener(this);
    }

    /**
     * Wraps the box text in an ACTION_SEARCH intent and sends it through onNewIntent, the same
     * path as a delivered search, then hides the keyboard and moves focus to the holder.
     */
    private void search(EditText searchBox) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, searchBox.getText().toString());
        onNewIntent(intent);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchBox.getApplicationWindowToken(), 0);

        View holder = findViewById(R.id.search_box_holder);
        if (holder != null) {
            holder.requestFocus();
        }
    }

    /**
     * Each call needs a new task, as an AsyncTask runs once; its onPreExecute always opens the
     * progress dialog.
     */
    private void loadPrograms() {
        LoadProgramsTask task = new LoadProgramsTask();
        task.execute();
    }

    private void onProgramsLoaded() {
        if (programs != null && channel != null) {
            // With one program or none there is nothing to choose on a small screen, so the menu
            // button and program title are hidden.
            if (programs.size() <= 1 && !AmsApplication.isXLarge()) {
                if (!AmsApplication.isXLarge()) {
                    findViewById(R.id.video_items_bling_iv).setVisibility(View.INVISIBLE);
                }
                TextView programTitle = (TextView) findViewById(R.id.program_title);
                if (programTitle != null) {
                    programTitle.setVisibility(View.GONE);
                }
            } else {
                if (!AmsApplication.isXLarge()) {
                    findViewById(R.id.video_items_bling_iv).setVisibility(View.VISIBLE);
                }
                AbsListView gridView = (AbsListView) findViewById(R.id.video_items_programs_grid);
                // The adapter is created once over programs; later loads, such as leaving a
                // search, refill the same list, so a notify is enough.
                if (gridView.getAdapter() == null) {
                    if (gridView instanceof ListView) {
                        ((ListView) gridView).setAdapter(new ProgramsGridAdapter(programs, this, channel));
                    } else if (gridView instanceof GridView) {
                        ((GridView) gridView).setAdapter(new ProgramsGridAdapter(programs, this, channel));
                    }
                } else {
                    ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
                }
            }

            if (!AmsApplication.isXLarge() && programs.size() < 2 && isMoviesChannel) {
                View categories_button = findViewById(R.id.video_items_bling_iv);
                if (categories_button != null) {
                    categories_button.setVisibility(View.INVISIBLE);
                }
            }

            TextView programTitle = (TextView) findViewById(R.id.program_title);
            if (programTitle != null) {
                programTitle.setVisibility(View.VISIBLE);
            }

            // The saved title is matched against program titles; the first equal title wins, its
            // videos load and the grid scrolls to its index i.
            String s = restoreUserSelection(channel.getCode(), this);

            boolean found = false;

            if (s != null) {

                for (int i = 0; i < programs.size(); i++) {
                    ControllerItem item = programs.get(i);
                    if (item.getTitle().equals(s)) {
                        loadVideos(item.getNodeId(), item.getTitle());
                        found = true;

                        AbsListView gridView = (AbsListView) findViewById(R.id.video_items_programs_grid);
                        if (gridView != null) {
                            gridView.setSelection(i);
                        }

                        break;
                    }
                }
            }

            // Used when nothing was saved or the saved title is no longer among the programs.
            if (!found && programs.size() > 0) {
                loadVideos(programs.get(0).getNodeId(), programs.get(0).getTitle());

                if (AmsApplication.isXLarge()) {
                    // The adapter is cast to ProgramsGridAdapter and invalidated so the grid
                    // rebuilds its item views.
                    AbsListView gridView = (AbsListView) findViewById(R.id.video_items_programs_grid);
                    if (gridView != null) {
                        ((ProgramsGridAdapter) gridView.getAdapter()).notifyDataSetInvalidated();
                    }
                }
            }

            if (findViewById(R.id.program_main) != null) {
                findViewById(R.id.program_main).requestFocus();
            }
        }
    }

    /**
     * Leaves search mode, shows the titles, and stores programId so later pages keep loading from
     * this program.
     */
    protected void loadVideos(String programId, String title) {
        isSearchResult = false;
        // A program's videos come unfiltered, whatever was searched before.
        query = null;

        TextView programTitle = (TextView) findViewById(R.id.program_title);
        if (programTitle != null) {
            programTitle.setText(title);
        }

        TextView channelTitle = (TextView) findViewById(R.id.channel_title);
        if (channelTitle != null) {
            // A search replaces the channel title with the search container's title, so it is set
            // back here.
            channelTitle.setText(channel.getTitle());
        }

        this.programId = programId;

        // The start index is given to the constructor because onPreExecute runs before
        // doInBackground reads params[1]; with 1 the progress dialog opens even when videos
        // already exist.
        task = new LoadVideosTask(1);
        task.execute(programId, "1", title);
    }
	
	/* Callbacks */

    protected void onVideosLoaded(final int startIndex) {
        // Runs on the UI thread after each video load, with startIndex 1 for a first page. An
        // auto-play channel plays the first video and closes; otherwise the list is shown, the
        // dialog dismissed and the adapter created or refreshed. channel is null after onDestroy,
        // which skips all of it.
        if (channel != null) {
            if (channel.isAutoPlay()) {
                autoPlayFirstItem();
            } else {
                if (findViewById(R.id.scroll_view) != null) {
                    findViewById(R.id.scroll_view).setVisibility(View.VISIBLE);
                }
                if (findViewById(R.id.video_items) != null) {
                    findViewById(R.id.video_items).setVisibility(View.VISIBLE);
                }
                if (findViewById(R.id.program_search_results) != null) {
                    findViewById(R.id.program_search_results).setVisibility(View.GONE);
                }

                // pd is cleared so the next load's onPreExecute sees no dialog and may open one.
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                    pd = null;
                }

                if (!isMoviesChannel) {
                    final ListView listView = (ListView) findViewById(R.id.video_items);
                    // A first page or a missing adapter gets a new adapter over videos; later
                    // pages only notify, so the list keeps its scroll position.
                    if (listView.getAdapter() == null || startIndex == 1) {
                        if (AmsApplication.isXLarge()) {
                            listView.setAdapter(new VideoItemsGridAdapter(videos, this));
                        } else {
                            listView.setAdapter(new VideoItemsAdapter(videos, this));

                            // Precaches the thumbnails after the last visible row; with row 6 last
                            // visible it requests videos 7 to 16.
                            int lastVisibleItemIndex = listView.getLastVisiblePosition();
                            precacheVideoThumbnails(lastVisibleItemIndex, false);
                        }
                    } else {
                        if (listView.getAdapter() != null) {
                            if (listView.getAdapter() instanceof HeaderViewListAdapter) {
                                HeaderViewListAdapter hvAdapter = (HeaderViewListAdapter) listView.getAdapter();
                                ((BaseAdapter) hvAdapter.getWrappedAdapter()).notifyDataSetChanged();
                            } else if (listView.getAdapter() instanceof BaseAdapter) {
                                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                            }
                        }
                    }
                } else {
                    final ProgramsGridView gridView = (ProgramsGridView) findViewById(R.id.video_items);
                    if (gridView.getAdapter() == null || startIndex == 1) {
                        gridView.setAdapter(new VideoItemsAdapter(videos, this));
                    } else {
                        ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
                    }
                }

                // A search with no results hides the list and shows the program_search_results
                // view instead.
                if (isSearchResult && total == 0) {
                    if (findViewById(R.id.scroll_view) != null) {
                        findViewById(R.id.scroll_view).setVisibility(View.GONE);
                    }
                    if (findViewById(R.id.video_items) != null) {
                        findViewById(R.id.video_items).setVisibility(View.GONE);
                    }
                    if (findViewById(R.id.program_search_results) != null) {
                        findViewById(R.id.program_search_results).setVisibility(View.VISIBLE);
                    }
                }

                if (!isSearchResult) {

                    String s = restoreUserSelection(channel.getCode(), this);

                    // Limited to startIndex 1 so appending a page does not open the menu again.
                    if (s == null && programs.size() > 1 && startIndex == 1) {
                        // Open the programs menu when no program was chosen before
                        togglePrograms();
                    }
                }
            }
        }
    }

    /**
     * During a search, back clears the text and reloads programs; onProgramsLoaded then reloads
     * the saved or first program through loadVideos, which ends search mode. Otherwise it is a
     * normal back.
     */
    @Override
    public void onBackPressed() {
        if (isSearchResult) {
            EditText searchBox = (EditText) findViewById(R.id.search_editbox);
            if (searchBox != null) {
                searchBox.setText("");
            }
            loadPrograms();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The menu is hidden only when the slide-up ends so it stays visible while moving;
     * togglePrograms reads GONE as meaning the next toggle expands it. The button returns to its
     * grey background.
     */
    Animation.AnimationListener collapseListener =
            new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    findViewById(R.id.video_items_programs_main).setVisibility(View.GONE);

                    View v = findViewById(R.id.video_items_bling_iv);
                    if (v instanceof ImageButton) {
                        v.setBackgroundResource(R.drawable.button_bgr_grey);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }

            };

    /**
     * No work is needed here, since togglePrograms makes the menu visible before starting the
     * expand animation.
     */
    Animation.AnimationListener expandListener =
            new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }

            };

    /**
     * Slides the menu by the program frame's measured height, read on each toggle: with a height
     * of 600, expand moves from 600 pixels above to 0 and collapse the reverse, each over 200 ms,
     * speeding up. If the frame is missing both animations keep their earlier values.
     */
    private void createAnim() {
        View frame = findViewById(R.id.program_frame);
        if (frame != null) {
            int h = frame.getMeasuredHeight();

            expandAnim = new TranslateAnimation(0, 0, -h, 0);
            expandAnim.setAnimationListener(expandListener);
            collapseAnim = new TranslateAnimation(0, 0, 0, -h);
            collapseAnim.setAnimationListener(collapseListener);

            expandAnim.setDuration(200);
            expandAnim.setInterpolator(new AccelerateInterpolator(1.0f));
            collapseAnim.setDuration(200);
            collapseAnim.setInterpolator(new AccelerateInterpolator(1.0f));
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }

        // Clearing channel makes onVideosLoaded skip its work if a load finishes after the
        // activity is destroyed.
        channel = null;
        expandAnim = null;
        collapseAnim = null;
    }

    /**
     * position indexes videos; the container id and search flag go with it so the details screen
     * knows where the item came from.
     */
    protected void showVideoDetails(int position) {
        ControllerItem item = videos.get(position);

        Intent i = new Intent(this, VideoDetails.class);
        i.putExtra("com.rallerex.imspersonal.newsan.itemId", item.getNodeId());
        i.putExtra("com.rallerex.imspersonal.newsan.itemPosition", position);
        i.putExtra("com.rallerex.imspersonal.newsan.containerId", programId);
        i.putExtra("com.rallerex.imspersonal.newsan.isSearchResult", isSearchResult);
        startActivity(i);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ims_logo: {
                finish();
                break;
            }
            // With the menu open, the program now shown is saved before going back, so the same
            // program is chosen next time.
            case R.id.back_button: {
                if (findViewById(R.id.video_items_programs_main).getVisibility() == View.VISIBLE) {
                    ControllerItem item = getSelectedProgram();
                    if (item != null) {
                        saveUserSelection(item.getTitle(), this);
                    }
                }

                onBackPressed();
                break;
            }
            case R.id.video_items_programs_main: {
                break;
            }
            // The categories button works only on small screens; closing the menu also saves the
            // program now shown.
            case R.id.video_items_bling_iv: {
                if (!AmsApplication.isXLarge()) {
                    if (findViewById(R.id.video_items_programs_main).getVisibility() == View.VISIBLE) {
                        ControllerItem item = getSelectedProgram();
                        if (item != null) {
                            saveUserSelection(item.getTitle(), this);
                        }
                    }

                    togglePrograms();
                }
                break;
            }
            case R.id.search_button: {
                onSearchRequested();
                break;
            }
            case R.id.button_wibi_logout:
                // Turn the phone vibration 'on' for 30 milliseconds
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(30);

                finish();
                break;

        }
    }

    /**
     * Starts the next page when the visible end comes within videoPreloadOffset of the end. On a
     * phone list with 50 loaded of 120, 8 rows visible from 25 gives 33, above 50 - 20 = 30, so
     * videos from 51 are requested. Grid layouts count rows of three: 50 videos make 17 rows with
     * an offset of 5.
     */
    @Override
    public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (videos != null) {
            int videoPreloadOffset = 20;
            int loadedVideoCount = videos.size();
            int viewItemsCount = loadedVideoCount;
            if (AmsApplication.isXLarge() || isMoviesChannel) {
                videoPreloadOffset = 5;
                viewItemsCount = loadedVideoCount / 3;
                if (loadedVideoCount % 3 != 0) {
                    viewItemsCount = viewItemsCount + 1;
                }
            }

            if (listView.getId() == R.id.video_items) {
                // At most one page load runs at a time; the next page starts at the 1-based index
                // after the last loaded video.
                if (task.getStatus() != AsyncTask.Status.RUNNING &&
                        loadedVideoCount < total && firstVisibleItem + visibleItemCount > viewItemsCount - videoPreloadOffset) {
                    task = new LoadVideosTask();
                    task.execute(programId, String.valueOf(loadedVideoCount + 1));
                }

                // The loading view appears once the last loaded row is visible and more videos
                // remain.
                if (loadedVideoCount < total && firstVisibleItem + visibleItemCount >= viewItemsCount) {
                    findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Starts the next page like onScroll but without a position check; the loading view is shown
     * only when difference is below 500 and more videos remain.
     */
    public void loadMoreVideos(int difference) {
        if (videos != null && task.getStatus() != AsyncTask.Status.RUNNING &&
                videos.size() < total) {
            task = new LoadVideosTask();
            task.execute(programId, String.valueOf(videos.size() + 1));
        }

        if (videos != null && videos.size() < total && difference < 500) {
            findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Small screens only. A GONE menu gets a blue button, becomes visible and slides in; a visible
     * one slides out and collapseListener hides it at the end.
     */
    private void togglePrograms() {
        if (!AmsApplication.isXLarge()) {
            final View layoutRoot = findViewById(R.id.video_items_programs_main);

            FlurryAgent.onPageView();

            createAnim();

            if (layoutRoot.getVisibility() == View.GONE) {
                View v = findViewById(R.id.video_items_bling_iv);
                if (v instanceof ImageButton) {
                    v.setBackgroundResource(R.drawable.button_bgr_blue);
                }
                layoutRoot.setVisibility(View.VISIBLE);
                layoutRoot.startAnimation(expandAnim);
                FlurryAgent.logEvent("Show Categories List");
            } else {
                layoutRoot.startAnimation(collapseAnim);
                FlurryAgent.logEvent("Hide Categories List");
            }
        }
    }

    /**
     * Always false on extra-large screens, where the menu is never toggled.
     */
    private boolean isProgramsMenuOpened() {
        if (!AmsApplication.isXLarge()) {
            final View layoutRoot = findViewById(R.id.video_items_programs_main);

            if (layoutRoot.getVisibility() == View.VISIBLE) {
                return true;
            }
        }

        return false;
    }

    /**
     * Direction comes from comparing first visible positions between calls. When scrolling stops,
     * thumbnails past the leading edge are precached: stopping at first visible 12 after 20 means
     * up, so videos 11 down to 2 are requested.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        final int currentFirstVisibleItem = view.getFirstVisiblePosition();

        if (currentFirstVisibleItem > mLastFirstVisibleItem) {
            mIsScrollingUp = false;
        } else if (currentFirstVisibleItem < mLastFirstVisibleItem) {
            mIsScrollingUp = true;
        }

        mLastFirstVisibleItem = currentFirstVisibleItem;

        if (scrollState == SCROLL_STATE_IDLE) {
            int startVideoIndex;

            if (mIsScrollingUp) {
                startVideoIndex = view.getFirstVisiblePosition();
            } else {
                startVideoIndex = view.getLastVisiblePosition();
            }

            precacheVideoThumbnails(startVideoIndex, mIsScrollingUp);
        }
    }

    /**
     * Puts the selected program title for a channel in a database
     */
    protected void saveUserSelection(String programTitle, Context ctx) {
        // Deleting before inserting leaves one stored title per channel code; the key comes from
        // the channel field, and ctx only opens the database.
        final AmsDbHelper db = new AmsDbHelper(ctx);
        db.deleteSetting(channel.getCode());
        db.insertSetting(channel.getCode(), programTitle);
    }

    /**
     * Gets the selected program title for a channel from a database
     */
    protected static String restoreUserSelection(String channelCode, Context ctx) {
        // Callers treat a null result as no saved program for the channel.
        final AmsDbHelper db = new AmsDbHelper(ctx);
        return db.getSetting(channelCode);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Video list clicks on extra-large, non-search, non-movie layouts shift the position by
        // one before indexing videos. Movie channels open the details screen; other channels, with
        // no break, fall into the next case and play the video through updateNowPlaying.
        switch (parent.getId()) {
            case R.id.video_items: {
                if (AmsApplication.isXLarge()) {
                    if (!isSearchResult && !isMoviesChannel) {
                        position++;
                    }
                }
                if (isMoviesChannel) {
                    showVideoDetails(position);
                    break;
                }
            }
            case R.id.program_gallery: {
                updateNowPlaying(videos.get(position), position, null, true);
                break;
            }
        }

    }


    @Override
    protected void onNewIntent(Intent intent) {
        // We need to copy these because we make a new intent elsewhere
        intent.putExtra("com.rallerex.imspersonal.newsan.rootId",
                getIntent().getExtras().getString("com.rallerex.imspersonal.newsan.rootId"));

        // Stored as the activity intent so the next onNewIntent can copy the rootId extra from
        // getIntent() again.
        setIntent(intent);

        handleIntent(intent);
    }

    /**
     * Search intents set query and record it for suggestions; then the channel's search results
     * container becomes programId, the menu closes and a first page loads. If the lookup fails it
     * is logged and the load still runs with the previous programId.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // Only search intents set query. Other intents leave query as it was, and
            // LoadVideosTask passes it to the server; loadVideos clears it.
            query = intent.getStringExtra(SearchManager.QUERY);

            //if the user searches a keyword, record it for autocomplete
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                    "com.rallerex.imspersonal.newsan.content.SearchSuggestionsProvider", 1);
            suggestions.saveRecentQuery(query, null);
        }

        try {
            // Get the items under the channel root
            ControllerItem[] items = AmsApplication.getApplication().getSharingService().getItemsById(channel.getRootId(), false);
            ControllerItem item = null;

            // Find search results container
            for (int i = 0; i < items.length; i++) {
                ControllerItem tmpItem = items[i];
                if (tmpItem.isSearchResultsContainer()) {
                    item = tmpItem;
                    break;
                }
            }

            programId = item.getNodeId();

            isSearchResult = true;

            TextView programTitle = (TextView) findViewById(R.id.program_title);
            if (programTitle != null) {
                programTitle.setVisibility(View.GONE);
            }

            TextView channelTitle = (TextView) findViewById(R.id.channel_title);

            if (channelTitle != null) {
                channelTitle.setText(item.getTitle());
            }
        } catch (Exception ex) {
            Log.e("IMS:RemoteSelectorV2", "error searching", ex);
        }

        if (isProgramsMenuOpened()) {
            togglePrograms();
        }

        // Started without a start index, so onPreExecute opens the dialog only when none is
        // showing and videos is null or a search is active; doInBackground then reads the start
        // from "1".
        task = new LoadVideosTask();
        task.execute(programId, "1");
    }

    /**
     * A new dialog is created on each call and replaces pd. The back key while it shows closes the
     * activity, and returning false leaves the key to the dialog's own handling.
     */
    private void showProgressDialog() {
        pd = new ProgressDialog(this);
        pd.setMessage(StringUtil.getString(R.string.lstr_please_wait_message));

        pd.setTitle(StringUtil.getString(R.string.lstr_searching_message));
        pd.setIndeterminate(true);
        pd.setCancelable(true);
        pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean ret = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    RemoteSelectorV2.this.finish();
                }
                return ret;
            }
        });
        pd.show();
    }

    private void autoPlayFirstItem() {
        // A failed or empty load leaves nothing to play: the screen closes as it does after
        // playing.
        if (videos.isEmpty()) {
            finish();
            return;
        }
        // A null first item plays nothing and leaves the screen open.
        ControllerItem item = videos.get(0);

        if (item != null) {
            updateNowPlaying(item, 0, null, true);
            finish();
        }
    }

    /**
     * Registers fetches for up to ten videos beyond startVideoIndex in the scroll direction, for
     * URLs the helper does not already hold. The observer's callbacks ignore the result, so the
     * registration is the only effect.
     */
    private void precacheVideoThumbnails(final int startVideoIndex, final boolean isScrollingUp) {
        try {
            for (int i = 1; i <= PRECACHE_NUMBER_OF_IMAGES; i++) {
                int videoIndex;

                if (isScrollingUp) {
                    videoIndex = startVideoIndex - i;
                } else {
                    videoIndex = startVideoIndex + i;
                }

                // Indexes outside videos are skipped and the loop goes on, while a null item ends
                // the whole pass.
                if (videoIndex >= videos.size() || videoIndex < 0) {
                    continue;
                }

                ControllerItem item = videos.get(videoIndex);

                if (item == null) {
                    return;
                }

                String imageUrl = item.getThumbnail();

                if (imageUrl != null) {
                    BitmapHelper bh = BitmapHelper.getInstance();
                    if (!bh.containsKey(imageUrl)) {
                        CallbackBitmapObserver observer = new CallbackBitmapObserver(new CallbackBitmapObserver.BitmapCallback() {
                            @Override
                            public void receiveBitmap(String uri, Bitmap b) {
                            }

                            @Override
                            public boolean stillNeedsUrl(String uri) {
                                return false;
                            }
                        }, imageUrl, new Handler());
                        bh.registerBitmapObserver(this, observer);
                    }
                }
            }
        } catch (Exception e) {
            // Precaching is best effort; stop on any error
        }
    }

    public boolean isMoviesChannel() {
        return isMoviesChannel;
    }

    /**
     * Matches programId against program node ids; during a search it returns null, because
     * LoadProgramsTask leaves the search results container out of programs.
     */
    private ControllerItem getSelectedProgram() {
        if (programs != null) {
            for (ControllerItem item : programs) {
                if (item.getNodeId().equals(programId)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * An asynchronous task that retrieves data from the media server using a background thread
     */
    public class LoadVideosTask extends AsyncTask<String, Integer, Void> {
        /**
         * 1-based index of this page's first video. The constructor value matters only in
         * onPreExecute; doInBackground replaces it with params[1].
         */
        private int startIndex;

        public LoadVideosTask() {

        }

        public LoadVideosTask(int startIndex) {
            this.startIndex = startIndex;
        }

        /** The items this load brings, handed to the list on the UI thread; null if it failed first. */
        private List<ControllerItem> loaded;

        /**
         * params[0] is the container id and params[1] the 1-based start. Cached items are used
         * unless the cache is empty, a later page is asked for or a query is set; then the server
         * is refreshed and total set. The copy starts at array index startIndex - 1: for start 51
         * it takes items[50] onward.
         */
        @Override
        protected Void doInBackground(String... params) {

            try {
                startIndex = Integer.parseInt(params[1]);

                // Created here, before any fetch, so onPostExecute and onVideosLoaded find a list
                // even if the fetch then fails.
                if (videos == null) {
                    videos = new ArrayList<ControllerItem>();
                }

                ControllerItem[] items = AmsApplication.getApplication().getSharingService().getItemsById(params[0], false);

                if (items.length == 0 || startIndex != 1 || query != null) {
                    total = AmsApplication.getApplication().getSharingService().updateRemoteService(params[0], startIndex, query);
                    items = AmsApplication.getApplication().getSharingService().getItemsById(params[0], false);
                }

                loaded = new ArrayList<ControllerItem>();
                for (int i = startIndex - 1; i < items.length; i++) {
                    loaded.add(items[i]);
                }
            } catch (Exception e) {
                Log.w("IMS:RemoteSelectorV2", "An error has occurred while loading videos.", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The list the adapters show changes here, on the UI thread: a first-page load
            // replaces it; later pages append to it.
            if (loaded != null) {
                if (startIndex == 1) {
                    videos.clear();
                }
                videos.addAll(loaded);
            }
            // Nothing on screen is touched once the activity is finishing; the loading view is
            // hidden after each load.
            if (!isFinishing()) {
                RemoteSelectorV2.this.onVideosLoaded(startIndex);

                if (findViewById(R.id.loading_view) != null) {
                    findViewById(R.id.loading_view).setVisibility(View.GONE);
                }
            }
        }

        /**
         * The dialog is for first pages, searches and the very first load; appended pages built
         * with the no-argument constructor still have startIndex 0 here and rely on the loading
         * view instead.
         */
        @Override
        protected void onPreExecute() {
            if ((pd == null || !pd.isShowing()) &&
                    (videos == null || isSearchResult || startIndex == 1)) {
                showProgressDialog();
            }
        }
    }


    /**
     * An asynchronous task that retrieves programs from the media server using a background thread
     */
    private class LoadProgramsTask extends AsyncTask<String, Integer, Void> {
        /** The programs this load brings, handed to the list on the UI thread; null if it failed first. */
        private List<ControllerItem> loaded;

        @Override
        protected Void doInBackground(String... params) {

            try {
                // Programs are the children of the channel root; an empty cache triggers a refresh
                // from index 1 with no query before reading again.
                ControllerItem[] items = AmsApplication.getApplication().getSharingService().getItemsById(channel.getRootId(), false);

                if (items.length == 0) {
                    AmsApplication.getApplication().getSharingService().updateRemoteService(channel.getRootId(), 1, null);
                    items = AmsApplication.getApplication().getSharingService().getItemsById(channel.getRootId(), false);
                }

                loaded = new ArrayList<ControllerItem>();
                for (ControllerItem item : items) {
                    // The search results container is kept out of the programs list; handleIntent
                    // finds it separately.
                    if (!item.isSearchResultsContainer()) {
                        loaded.add(item);
                    }
                }
            } catch (Exception e) {
                Log.w("IMS:RemoteSelectorV2", "An error has occurred while loading programs.", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The list the programs grid shows changes here, on the UI thread. The same list
            // instance is cleared and refilled rather than replaced.
            if (loaded != null) {
                if (programs == null) {
                    programs = new ArrayList<ControllerItem>();
                } else {
                    programs.clear();
                }
                programs.addAll(loaded);
            }
            // Also runs after a failed load, using whatever programs held before; onProgramsLoaded
            // does nothing while programs is null.
            if (!isFinishing()) {
                RemoteSelectorV2.this.onProgramsLoaded();
            }
        }

        @Override
        protected void onPreExecute() {
            // Opens a new dialog on every program load, whether or not one is already showing.
            showProgressDialog();
        }
    }
}
