/*
 * Opens the remote video selector for a channel built in the test and checks paging, program
 * switching, search with suggestions and saved queries, playback URLs, and the details screen.
 * open registers a RemoteDirectory for the channel on the phone's server and starts the phone or
 * XLarge selector with the channel extras. shows polls through PersonalChannelsTest.until until
 * the selector's videos equal the expected titles and its task has finished. The channel type
 * passed to open decides what a tapped video leads to: type 0 goes to PlayerActivity and type 1 to
 * VideoDetails.
 */
package com.rallerex.imspersonal.newsan.ui;

import static com.rallerex.imspersonal.newsan.ui.PersonalChannelsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.Phone;
import com.rallerex.imspersonal.newsan.airplay.AppleTV;
import com.rallerex.imspersonal.newsan.service.SharingService;
import com.rallerex.imspersonal.newsan.upnp.av.controller.MediaController;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.data.Channel;
import com.rallerex.imspersonal.newsan.player.PlayerActivity;
import com.rallerex.imspersonal.newsan.service.IMSServer;
import com.rallerex.imspersonal.newsan.service.remote.RemoteDirectory;
import com.rallerex.imspersonal.newsan.ui.xlarge.RemoteSelectorV2XLarge;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.StandIns;

/** An online channel of the back end (the stand-in's "yt" feed) and its video details. */
@RunWith(RobolectricTestRunner.class)
public class OnlineChannelTest {

    @Rule
    public final Phone phone = new Phone();

    /**
     * Opens RemoteSelectorV2 for the channel as the home screen does. IMSServer keeps only the "fb"
     * and "pi" codes of the channel list, so the channel's directory is added as it adds the others.
     */
    private RemoteSelectorV2 open(int channelType) throws Exception {
        // The home activity is the context of the selector's Intent.
        Activity home = phone.home();
        Channel c = new Channel();
        c.setChannelId(3);
        c.setCode("yt");
        c.setTitle("Online videos");
        c.setStreamingServer("stream.example:8090");
        c.setSubChannel("hd");
        c.setSearchFilterId(99);
        c.setSupportsSearch(true);
        c.setChannelType(channelType);
        c.setAllowed(true);
        c.setRootId("100");
        IMSServer ims = phone.server();
        // The directory takes the channel's root id "100". It is registered three ways: as a child
        // of content node "15", in getMediaDirectories under that id, and through
        // addContentDirectory. The selector's rootId extra names the same id.
        RemoteDirectory dir = new RemoteDirectory(c);
        dir.setID(c.getRootId());
        dir.setUPnPClass("object.container.storageFolder");
        ims.getContentDirectoryService().findContentNodeByID("15").addContentNode(dir);
        ims.getMediaDirectories().put(c.getRootId(), dir);
        ims.addContentDirectory(dir);
        // AmsApplication.isXLarge() picks the tablet subclass, so the same helper serves the
        // xlarge-land test.
        return phone.open(new Intent(home, AmsApplication.isXLarge() ? RemoteSelectorV2XLarge.class : RemoteSelectorV2.class)
                .putExtra("com.rallerex.imspersonal.newsan.channel", c)
                .putExtra("com.rallerex.imspersonal.newsan.rootId", c.getRootId())
                .putExtra("com.rallerex.imspersonal.newsan.channelTitle", c.getTitle())
                .putExtra("com.rallerex.imspersonal.newsan.supportsSearch", true));
    }

    private static List<String> titles(List<ControllerItem> items) {
        List<String> t = new ArrayList<>();
        for (ControllerItem i : items)
            t.add(i.getTitle());
        return t;
    }

    private static void shows(RemoteSelectorV2 s, String... titles) throws InterruptedException {
        // Copies videos before reading titles and also requires the task to be FINISHED, so a
        // match seen while a page is still loading does not end the wait.
        until(Arrays.toString(titles), () -> s.videos != null && titles(new ArrayList<>(s.videos)).equals(Arrays.asList(titles))
                && s.task.getStatus() == android.os.AsyncTask.Status.FINISHED);
    }

    @Test
    public void programsVideosPagingSearchAndPlay() throws Exception {
        RemoteSelectorV2 s = open(0);
        // The back end pages by 3: the list's scroll callback, as the first page is laid out, asks for the rest.
        shows(s, "Red Fox", "Blue Lake", "Fox Cubs", "Rain");
        // The programs grid lists Nature and City. Clicking its position 1 replaces the videos
        // with that program's only video, Night Traffic.
        assertEquals(Arrays.asList("Nature", "City"), titles(s.programs));
        AbsListView list = s.findViewById(R.id.video_items);
        assertEquals(4, list.getAdapter().getCount());

        AbsListView programs = s.findViewById(R.id.video_items_programs_grid);
        programs.performItemClick(null, 1, 1);
        shows(s, "Night Traffic");

        AutoCompleteTextView box = s.findViewById(R.id.search_editbox);
        // Filtering the suggestion adapter directly runs asynchronously, so the count is polled.
        // Two suggestions match "fox", and the second is Fox Cubs.
        ListAdapter suggestions = box.getAdapter();
        ((Filterable) suggestions).getFilter().filter("fox");
        until("suggestions", () -> suggestions.getCount() == 2);
        assertEquals("Fox Cubs", suggestions.getItem(1));
        box.setText("fox");
        // Enter on key-up submits the box's text as the query; the results are the two fox videos,
        // and the selector flags them as a search result.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        shows(s, "Red Fox", "Fox Cubs");
        assertTrue(s.isSearchResult);
        // The submitted query is also saved through the suggestions provider and read back here as
        // the first row's query column.
        try (Cursor recent = s.getContentResolver().query(
                Uri.parse("content://com.rallerex.imspersonal.newsan.content.SearchSuggestionsProvider/suggestions"),
                null, null, null, null)) {
            assertTrue(recent.moveToFirst());
            assertEquals("fox", recent.getString(recent.getColumnIndexOrThrow("query")));
        }

        list.performItemClick(null, 0, 0);
        Intent player = phone.nextScreen(s);
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        String media = s.videos.get(0).getResource();
        // The resource is fetched for real. The pattern leaves the host open but fixes the port to
        // 8090, the one in the channel's streamingServer setting.
        assertTrue(media, media.matches("http://[^/]+:8090/app/.+\\.mp4"));
        HttpURLConnection con = (HttpURLConnection) new URL(media).openConnection();
        assertEquals(200, con.getResponseCode());
        assertEquals("video/mp4", con.getContentType());
        con.disconnect();

        // Back from the search: the program's videos, asked for with no query.
        s.onBackPressed();
        // Backing out of the search restores Night Traffic and leaves query null.
        shows(s, "Night Traffic");
        assertNull(s.query);
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletListsTheVideosInAGrid() throws Exception {
        RemoteSelectorV2 s = open(0);
        // open picks the subclass from isXLarge, so this confirms the qualifier took effect before
        // the grid adapter is checked.
        assertEquals(RemoteSelectorV2XLarge.class, s.getClass());
        shows(s, "Red Fox", "Blue Lake", "Fox Cubs", "Rain");
        assertTrue(((AbsListView) s.findViewById(R.id.video_items)).getAdapter() instanceof VideoItemsGridAdapter);
    }

    @Test
    public void videoDetailsShowReadMorePlayAndShare() throws Exception {
        RemoteSelectorV2 s = open(1);
        // the renderer: the stand-ins' Apple TV, handed to the controller as discovery would
        Field controller = SharingService.class.getDeclaredField("controller");
        // controller is a private field of SharingService, so reflection hands the AppleTV device
        // to the service's controller directly.
        controller.setAccessible(true);
        AppleTV tv = new AppleTV(StandIns.APPLE_TV_NAME, InetAddress.getByName("gateway.example"), StandIns.AIRPLAY_PORT);
        ((MediaController) controller.get(phone.service())).deviceAdded(tv);
        // The first video must be loaded and the task done before the tap; with channel type 1,
        // the tap opens VideoDetails.
        until("videos", () -> s.videos != null && !s.videos.isEmpty() && s.task.getStatus() == android.os.AsyncTask.Status.FINISHED);
        ((AbsListView) s.findViewById(R.id.video_items)).performItemClick(null, 0, 0);
        Activity details = phone.open(phone.nextScreen(s));
        assertEquals(VideoDetails.class, details.getClass());
        assertEquals("Nature", ((TextView) details.findViewById(R.id.video_details_title)).getText().toString());
        // The description is shown through loadDataWithBaseURL, so the shadow's last call holds
        // the page HTML that is searched.
        String page = shadowOf((WebView) details.findViewById(R.id.web_view_window)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Red Fox") && page.contains("A fox at dusk"));
        assertNotNull(((android.widget.ImageView) details.findViewById(R.id.video_details_thumb)).getDrawable());

        details.findViewById(R.id.read_more_button).performClick();
        Intent web = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        HttpURLConnection con = (HttpURLConnection) new URL(web.getDataString()).openConnection();
        // Redirects are not followed, so the read-more URL's Location header can be compared
        // directly.
        con.setInstanceFollowRedirects(false);
        assertEquals("http://www.youtube.com/watch?v=v1", con.getHeaderField("Location"));
        con.disconnect();

        AbsListView renderers = details.findViewById(R.id.renderers);
        until("the Apple TV is listed", () -> Phone.deviceRow(details, StandIns.APPLE_TV_NAME) >= 0);
        renderers.performItemClick(null, Phone.deviceRow(details, StandIns.APPLE_TV_NAME), 0);
        // Picking the row must store the device's UDN in DeviceSelectorActivity.udn right away,
        // since it is checked without waiting.
        assertEquals(tv.getUDN(), DeviceSelectorActivity.udn);
        details.findViewById(R.id.video_details_thumb).performClick();
        Intent player = phone.nextScreen(details);
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // Tapping the thumbnail plays the first video, passing its node id to the player as
        // itemId.
        assertEquals(s.videos.get(0).getNodeId(), player.getStringExtra("com.rallerex.imspersonal.newsan.itemId"));
        phone.open(player);
        // the first-run overlay over the player: the user taps it away and playing starts
        ShadowDialog.getLatestDialog().findViewById(R.id.dismiss_image).performClick();
        // Polls until phone.servers.appleTv() reports the first video's resource as what it is
        // playing.
        until("POST /play of the video", () -> s.videos.get(0).getResource().equals(phone.servers.appleTv().playing()));

        details.findViewById(R.id.video_details_share).performClick();
        // Tapping share shows a CustomShareDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomShareDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
