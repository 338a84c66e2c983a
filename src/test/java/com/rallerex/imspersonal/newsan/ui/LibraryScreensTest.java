/*
 * Drives the photo, music and video selectors over a media store registered from a local folder
 * before each test, asserting the sorted titles each screen lists as tabs are switched and
 * containers opened. openChannel taps a home-grid icon and opens the screen it started. shown
 * pumps the main looper until the active filter stops loading, then reads titles from the
 * selector's data. tab, open and play all call shown, so each step waits for the load the previous
 * one started. The same helpers run on the phone layouts and, under the xlarge-land qualifier, on
 * the XLarge selector subclasses.
 */
package com.rallerex.imspersonal.newsan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.rallerex.imspersonal.newsan.Phone;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.data.Channel;
import com.rallerex.imspersonal.newsan.player.PlayerActivity;
import com.rallerex.imspersonal.newsan.ui.filter.Filter;
import com.rallerex.imspersonal.newsan.ui.xlarge.MusicSelectorXLarge;
import com.rallerex.imspersonal.newsan.ui.xlarge.PhotoSelectorXLarge;
import com.rallerex.imspersonal.newsan.ui.xlarge.PlayerControllerActivityXLarge;
import com.rallerex.imspersonal.newsan.ui.xlarge.VideoSelectorXLarge;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;
import com.telly.wasp.BitmapHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import stubs.server.mediastore.MediaStoreProvider;

/** The phone's library (stubs/server/data/media) through My Photos, My Music and My Videos. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {

    @Rule
    public final Phone phone = new Phone();

    @Before
    public void library() {
        // JUnit applies the Phone rule around @Before methods, so this registration comes after
        // the rule's setup and before any screen opens.
        MediaStoreProvider.register(new File("stubs/server/data/media"));
    }

    /** Taps the channel's icon on the home screen and opens the selector it starts. */
    public static Selector openChannel(Phone phone, Activity home, int channelId) throws Exception {
        // Each adapter position whose Channel has the id gets its icon clicked, and
        // phone.nextScreen(home) then takes the intent that click started. The row comes from
        // getView rather than a laid-out child, so the grid needs no layout pass.
        GridView grid = home.findViewById(R.id.gridview);
        ListAdapter channels = grid.getAdapter();
        for (int i = 0; i < channels.getCount(); i++)
            if (((Channel) channels.getItem(i)).getChannelId() == channelId)
                channels.getView(i, null, grid).findViewById(R.id.grid_icon).performClick();
        return phone.open(phone.nextScreen(home));
    }

    /** Waits for the active filter's load and returns the titles the screen lists. */
    static List<String> shown(Selector s) throws InterruptedException {
        // Polls every 20 ms for up to 30 s, draining the main looper each round so posted load
        // results reach the screen. Past the deadline it falls through and returns whatever is
        // listed, so a stuck load shows up as a failed title assertion rather than a hang.
        for (long end = System.currentTimeMillis() + 30000; s.activeFilter.isLoading() && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
        return shownTitles(s);
    }

    public static List<String> shownTitles(Selector s) {
        // Pending main-looper tasks run first so data reflects any posted update, and sorting
        // makes the assertions independent of the order the provider returns items in.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        for (Object o : s.data)
            titles.add(((ControllerItem) o).getTitle());
        Collections.sort(titles);
        return titles;
    }

    /** The tab of the filter with that root id. */
    static List<String> tab(Selector s, String rootId) throws InterruptedException {
        // The current filter's load is awaited first so the tab row and data are not read
        // mid-load.
        shown(s);
        // Each child of the tab row carries its Filter as its tag, and the child whose root id
        // matches is clicked. For example, tab(photos, "30") clicks the tab tagged with root "30",
        // and the second shown waits for that filter and returns its sorted titles.
        LinearLayout row = s.findViewById(R.id.TableRow01);
        for (int i = 0; i < row.getChildCount(); i++)
            if (((Filter) row.getChildAt(i).getTag()).getRootId().equals(rootId))
                row.getChildAt(i).performClick();
        return shown(s);
    }

    static AbsListView visibleList(Selector s) {
        AbsListView list = s.findViewById(R.id.selector_items);
        // When the plain list is hidden, clicks and row views go to the selector_photo_items view
        // instead.
        return list.getVisibility() == View.VISIBLE ? list : s.findViewById(R.id.selector_photo_items);
    }

    public static List<String> open(Selector s, String title) throws InterruptedException {
        // The index is searched in s.data itself, not in the sorted titles, because it also serves
        // as the adapter position that performItemClick receives.
        AbsListView list = visibleList(s);
        shown(s);
        int i = 0;
        while (i < s.data.size() && !((ControllerItem) s.data.get(i)).getTitle().equals(title))
            i++;
        // Fails with the title as the message when nothing matches, instead of clicking past the
        // end of the data.
        assertTrue(title, i < s.data.size());
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        return shown(s);
    }

    /** Taps the item: the player opens on the now-playing container, which holds the item's siblings. */
    private List<String> play(Selector s, String title, Class<?> player, String nowPlaying) throws Exception {
        // open clicks the item and waits. The intent it started is then checked for the player
        // class and the containerId extra. The returned titles come from the sharing service's
        // items of that container, not from the screen.
        open(s, title);
        Intent next = phone.nextScreen(s);
        assertEquals(player.getName(), next.getComponent().getClassName());
        assertEquals(nowPlaying, next.getStringExtra("com.rallerex.imspersonal.newsan.containerId"));
        List<String> titles = new ArrayList<>();
        for (ControllerItem c : phone.sharing().getItemsById(nowPlaying, false))
            titles.add(c.getTitle());
        Collections.sort(titles);
        return titles;
    }

    /** The thumbnail the screen shows for its first item gets loaded. */
    private static void thumbnailLoads(Selector s) throws InterruptedException {
        // Needs at least one item in data, and the first item's thumbnail URL must already be set.
        ControllerItem first = (ControllerItem) s.data.get(0);
        assertNotNull(first.getThumbnail());
        AbsListView list = visibleList(s);
        // Building the first row starts the fetch of that thumbnail into BitmapHelper. The loop
        // then sleeps in 50 ms steps for up to 20 s until a bitmap for the URL appears, and the
        // final assertion fails with the URL as its message.
        list.getAdapter().getView(0, null, list);
        for (long end = System.currentTimeMillis() + 20000; BitmapHelper.getInstance().getBitmap(first.getThumbnail()) == null
                && System.currentTimeMillis() < end;)
            Thread.sleep(50);
        assertNotNull(first.getThumbnail(), BitmapHelper.getInstance().getBitmap(first.getThumbnail()));
    }

    @Test
    public void photosMusicAndVideosListUnderEachFilter() throws Exception {
        // Channel ids -1, -2 and -3 open the photo, music and video selectors. Each part backs out
        // before the next, so the next tap starts from home again.
        Activity home = phone.home();
        Selector photos = openChannel(phone, home, -1);
        assertTrue(photos instanceof PhotoSelector);
        assertEquals(List.of("Family", "Holidays", "Morning"), shown(photos));
        assertEquals(List.of("beach", "sunset"), open(photos, "Holidays"));
        thumbnailLoads(photos);
        assertEquals(List.of("beach", "sunset"), play(photos, "beach", PlayerActivity.class, "34"));
        // The date tab lists the current year, so the expected title is computed from the clock
        // rather than fixed.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        assertEquals(List.of(year), tab(photos, "29"));
        assertEquals(1, open(photos, year).size());
        assertEquals(List.of("beach", "folder", "garden", "sunset"), tab(photos, "30"));
        Phone.back(photos);

        Selector music = openChannel(phone, home, -2);
        assertTrue(music instanceof MusicSelector);
        assertEquals(List.of("Stand In", "The Testers"), shown(music));
        assertEquals(List.of("Late Hours", "Morning"), tab(music, "7"));
        assertEquals(List.of("First Light", "Second Wind"), open(music, "Morning"));
        thumbnailLoads(music);
        assertEquals(List.of("First Light", "Second Wind"), play(music, "Second Wind", PlayerActivity.class, "49"));
        assertEquals(List.of("First Light", "Night Drive", "Second Wind"), tab(music, "4"));
        assertEquals(List.of("Ambient", "Electronic"), tab(music, "5"));
        assertEquals(List.of("Favourites"), tab(music, "F"));
        assertEquals(2, open(music, "Favourites").size());
        Phone.back(music);

        Selector videos = openChannel(phone, home, -3);
        assertTrue(videos instanceof VideoSelector);
        assertEquals(List.of("Movies"), shown(videos));
        assertEquals(List.of(year), tab(videos, "32"));
        assertEquals(List.of("clip.mp4"), tab(videos, "33"));
        assertEquals(List.of("clip.mp4"), play(videos, "clip.mp4", PlayerActivity.class, "36"));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletScreensListTheLibraryToo() throws Exception {
        // Under xlarge-land the same channel ids open the XLarge subclasses. Playing from music
        // starts PlayerControllerActivityXLarge on the same container "49" as the phone's
        // PlayerActivity does.
        Activity home = phone.home();
        Selector music = openChannel(phone, home, -2);
        assertTrue(music instanceof MusicSelectorXLarge);
        assertEquals(List.of("Late Hours", "Morning"), tab(music, "7"));
        open(music, "Morning");
        assertEquals(List.of("First Light", "Second Wind"), play(music, "First Light", PlayerControllerActivityXLarge.class, "49"));
        Phone.back(music);
        Selector photos = openChannel(phone, home, -1);
        assertTrue(photos instanceof PhotoSelectorXLarge);
        assertEquals(List.of("beach", "folder", "garden", "sunset"), tab(photos, "30"));
        Phone.back(photos);
        Selector videos = openChannel(phone, home, -3);
        assertTrue(videos instanceof VideoSelectorXLarge);
        assertEquals(List.of("Movies"), shown(videos));
    }
}
