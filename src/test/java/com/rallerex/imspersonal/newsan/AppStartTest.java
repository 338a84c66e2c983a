/*
 * Robolectric tests that launch the app through the Phone rule and follow start-up: the home
 * screen chosen by screen size with its channel grid, remote playback on an AirPlay device, the
 * dialog shown without a network, a session start that is made again, and shutdown from the
 * splash. The tests drive the main looper themselves and read results from both sides:
 * phone.servers for what the back end received, phone.sharing() and phone.service() for the app.
 */
package com.rallerex.imspersonal.newsan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.rallerex.imspersonal.newsan.action.StartSessionAction;
import com.rallerex.imspersonal.newsan.airplay.AppleTV;
import com.rallerex.imspersonal.newsan.data.Channel;
import com.rallerex.imspersonal.newsan.player.Player;
import com.rallerex.imspersonal.newsan.player.RemotePlayer;
import com.rallerex.imspersonal.newsan.player.event.PlaybackFinishingEvent;
import com.rallerex.imspersonal.newsan.player.event.PlaybackPositionEvent;
import com.rallerex.imspersonal.newsan.player.event.StateChangeEvent;
import com.rallerex.imspersonal.newsan.service.ISharingService;
import com.rallerex.imspersonal.newsan.service.SharingService;
import com.rallerex.imspersonal.newsan.ui.HomeActivity;
import com.rallerex.imspersonal.newsan.ui.IconedListItem;
import com.rallerex.imspersonal.newsan.ui.xlarge.HomeActivityXLarge;
import com.rallerex.imspersonal.newsan.upnp.UPnP;
import com.rallerex.imspersonal.newsan.upnp.av.UPnPAVConstants;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;
import com.rallerex.imspersonal.newsan.upnp.av.controller.MediaController;
import com.rallerex.imspersonal.newsan.util.NetworkUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.server.StandIns;
import stubs.server.mediastore.MediaStoreProvider;

/**
 * The app as the launcher starts it, with its real AmsApplication, on the Phone of .ci/test's
 * network namespace; the back end is the stand-in on gateway.example.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Each test gets its own Phone, which gives access to the app, its services and the back-end
     * servers.
     */
    @Rule
    public final Phone phone = new Phone();

    /**
     * Shared by the phone and tablet tests: the screen after launch must be the given home class,
     * started after exactly one gateway session with sharing on, and the grid must hold one cell
     * per channel of the sharing service.
     */
    private void startsHome(Class<? extends HomeActivity> home) throws Exception {
        Intent next = phone.nextScreen(phone.launch());
        assertEquals(home.getName(), next.getComponent().getClassName());
        assertEquals(1, phone.servers.gateway().sessions().size());
        assertTrue(AmsManager.getInstance().isSharing());

        Activity screen = phone.open(next);
        ListAdapter grid = ((GridView) screen.findViewById(R.id.gridview)).getAdapter();
        Channel[] channels = phone.sharing().getChannels();
        assertEquals(channels.length, grid.getCount());
        // the phone's own channels and those of the back end's list
        Set<Integer> ids = new HashSet<Integer>();
        for (Channel channel : channels)
            ids.add(channel.getChannelId());
        // containsAll lets further channels appear; ids.toString() as the message shows the ids
        // found when one is missing.
        assertTrue(ids.toString(), ids.containsAll(List.of(-1, -2, -3, 2)));
    }

    @Test
    public void phoneStartsOnTheHomeScreenWithItsChannels() throws Exception {
        startsHome(HomeActivity.class);
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletStartsOnTheTabletHomeScreen() throws Exception {
        // The xlarge-land qualifier makes the launch lead to HomeActivityXLarge instead of
        // HomeActivity.
        startsHome(HomeActivityXLarge.class);
    }

    /**
     * RemotePlayer follows a renderer through the sharing service: the stand-ins' Apple TV, handed to
     * the controller directly, plays the phone's longest song.
     */
    @Test
    public void remotePlayerFollowsTheRendererToTheEnd() throws Exception {
        MediaStoreProvider.register(new File("stubs/server/data/media"));
        phone.nextScreen(phone.launch());
        // Reflection reaches the private controller of the running SharingService, so the device
        // is added without discovery.
        Field controller = SharingService.class.getDeclaredField("controller");
        controller.setAccessible(true);
        AppleTV tv = new AppleTV(StandIns.APPLE_TV_NAME, InetAddress.getByName("gateway.example"), StandIns.AIRPLAY_PORT);
        ((MediaController) controller.get(phone.service())).deviceAdded(tv);
        // Keeps the item with the largest duration; with the strict comparison the first of equal
        // items stays.
        ControllerItem song = null;
        for (ControllerItem item : phone.sharing().getItemsById(UPnPAVConstants.ID.PHONE_AUDIO_SONGS, true))
            if (song == null || item.getDuration() > song.getDuration())
                song = item;

        RemotePlayer player = RemotePlayer.getInstance();
        BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
        // State changes go in as their State, other events as their class, so the queue can be
        // checked with assertEquals and contains.
        player.addObserver((o, event) -> events.add(event instanceof StateChangeEvent ? ((StateChangeEvent) event).getState() : event.getClass()));
        try {
            IconedListItem device = new IconedListItem(0, StandIns.APPLE_TV_NAME, 0);
            device.udn = tv.getUDN();
            player.setRemoteDevice(device);
            player.play(song, 0);
            // poll gives null after 10 s, so a missing event fails this assertEquals instead of
            // blocking.
            assertEquals(Player.State.PREPARING, events.poll(10, TimeUnit.SECONDS));
            assertEquals(Player.State.PLAYING, events.poll(10, TimeUnit.SECONDS));
            assertEquals(song.getResource(), phone.servers.appleTv().playing());
            // to the end: positions, the countdown to the next item, then stopped
            List<Object> seen = new ArrayList<Object>();
            // Collects every event until STOPPED; a 20 s gap yields null, which assertNotNull
            // turns into a failure rather than a hang.
            for (Object event; (event = events.poll(20, TimeUnit.SECONDS)) != Player.State.STOPPED; seen.add(event))
                assertNotNull(event);
            assertTrue(seen.contains(PlaybackPositionEvent.class));
            assertTrue(seen.contains(PlaybackFinishingEvent.class));
            // A non-zero last position shows the renderer reported progress.
            assertFalse(RemotePlayer.getLastPosition()[0] == 0);
        } finally {
            // In finally, so the player obtained from getInstance is released even when an
            // assertion fails.
            player.release();
        }
    }

    /** Without Wi-Fi hardware or a mobile network the start says there is no connection. */
    @Test
    public void aPhoneWithoutWifiOrMobileIsToldItHasNoConnection() throws Exception {
        ConnectivityManager cm = phone.app.getSystemService(ConnectivityManager.class);
        // Null info for both network types makes the connectivity manager report neither Wi-Fi nor
        // mobile.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        phone.launch();
        assertEquals(phone.app.getString(R.string.lstr_noconnection_warning_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** A session start the back end did not answer is made again by the next start. */
    @Test
    public void aFailedSessionStartIsMadeAgain() throws Exception {
        // The private static online flag is set by reflection, with null as the target because the
        // field is static.
        Field online = NetworkUtil.class.getDeclaredField("online");
        online.setAccessible(true);
        online.set(null, true);
        UPnP.gwSessionId = "-1";
        // A bare Activity serves only as the context that StartSessionAction needs.
        Activity splash = Robolectric.buildActivity(Activity.class).get();
        // With the servers closed the first start gets no answer; the servers are started anew
        // before the second start, which must record exactly one session.
        phone.servers.close();
        new StartSessionAction(splash).runSyncronized();
        phone.servers = StandIns.start();
        new StartSessionAction(splash).runSyncronized();
        assertEquals(1, phone.servers.gateway().sessions().size());
    }

    @Test
    public void backOnTheSplashShutsTheAppDown() throws Exception {
        MainActivity splash = phone.launch();
        ISharingService sharing = null;
        // For at most 60 s, the main looper is idled until the sharing service exists, then
        // isSharing is polled until it reports true.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (sharing == null)
                shadowOf(Looper.getMainLooper()).idle();
            else if (sharing.isSharing())
                break;
            sharing = phone.sharing();
        }
        assertTrue(sharing.isSharing());
        // Back must be handled, must finish the splash and must stop SharingService.
        assertTrue(Phone.back(splash));
        assertTrue(splash.isFinishing());
        assertEquals(SharingService.class.getName(), shadowOf(phone.app).getNextStoppedService().getComponent().getClassName());
        // Sharing ends after the stop, so this waits up to 10 s before checking that it is off.
        for (long end = System.currentTimeMillis() + 10000; sharing.isSharing() && System.currentTimeMillis() < end;)
            Thread.sleep(50);
        assertFalse(sharing.isSharing());
    }
}
