package com.rallerex.imspersonal.newsan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Environment;
import android.os.IInterface;
import android.os.Looper;
import android.view.KeyEvent;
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
import com.rallerex.imspersonal.newsan.upnp.av.UPnPAVConstants;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;
import com.rallerex.imspersonal.newsan.upnp.av.controller.MediaController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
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
 * The app as the launcher starts it, with its real AmsApplication, on a phone whose Wi-Fi is
 * connected with the address of .ci/test's network namespace (UPNP_TEST_ADDRESS) and whose storage
 * is mounted; the back end is the stand-in on gateway.example. SharingService is created when the
 * app's bind reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private Application app;
    private StandIns servers;
    private ServiceController<SharingService> service;
    private ActivityController<MainActivity> splash;

    @Before
    public void setUp() throws Exception {
        String addr = System.getenv("UPNP_TEST_ADDRESS");
        if (addr == null || NetworkInterface.getByInetAddress(InetAddress.getByName(addr)) == null)
            fail("UPNP_TEST_ADDRESS (" + addr + ") is not an address of this host: run the tests with .ci/test");
        servers = StandIns.start();
        app = RuntimeEnvironment.getApplication();
        // Each test is a new start of the app's process: what it keeps once per process goes.
        reset(AmsApplication.class, "isXLarge", null);
        reset(StartSessionAction.class, "executed", false);
        reset(AmsManager.class, "theManager", null);

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(addr));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        Intent bind = new Intent().setClassName(app, SharingService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                if (service == null)
                    service = Robolectric.buildService(SharingService.class, bind).create();
                return service.get().onBind(bind).queryLocalInterface(descriptor);
            }
        });
    }

    private static void reset(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    private void launch() {
        splash = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class)).setup();
        assertNotNull(splash.get().findViewById(R.id.share_main));
    }

    @After
    public void tearDown() throws Exception {
        try {
            if (splash != null && !splash.get().isFinishing())
                splash.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } finally {
            if (service != null)
                service.destroy();
            if (servers != null)
                servers.close();
        }
    }

    /** Runs the main looper until the splash starts another activity. */
    private Intent nextScreen() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(splash.get()).getNextStartedActivity();
            if (next != null)
                return next;
        }
        throw new AssertionError("the splash never left");
    }

    private void startsHome(Class<? extends HomeActivity> home) throws Exception {
        launch();
        Intent next = nextScreen();
        assertEquals(home.getName(), next.getComponent().getClassName());
        assertEquals(1, servers.gateway().sessions().size());
        assertTrue(AmsManager.getInstance().isSharing());

        Activity screen = Robolectric.buildActivity(home, next).setup().get();
        ListAdapter grid = ((GridView) screen.findViewById(R.id.gridview)).getAdapter();
        Channel[] channels = AmsApplication.getApplication().getSharingService().getChannels();
        assertEquals(channels.length, grid.getCount());
        // the phone's own channels and those of the back end's list
        Set<Integer> ids = new HashSet<Integer>();
        for (Channel channel : channels)
            ids.add(channel.getChannelId());
        assertTrue(ids.toString(), ids.containsAll(List.of(-1, -2, -3, 2)));
    }

    @Test
    public void phoneStartsOnTheHomeScreenWithItsChannels() throws Exception {
        startsHome(HomeActivity.class);
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletStartsOnTheTabletHomeScreen() throws Exception {
        startsHome(HomeActivityXLarge.class);
    }

    /**
     * RemotePlayer follows a renderer through the sharing service: the stand-ins' Apple TV, handed to
     * the controller as AirPlay discovery would (the app has none), plays the phone's longest song.
     */
    @Test
    public void remotePlayerFollowsTheRendererToTheEnd() throws Exception {
        MediaStoreProvider.register(new File("stubs/server/data/media"));
        launch();
        nextScreen();
        Field controller = SharingService.class.getDeclaredField("controller");
        controller.setAccessible(true);
        AppleTV tv = new AppleTV(StandIns.APPLE_TV_NAME, InetAddress.getByName("gateway.example"), StandIns.AIRPLAY_PORT);
        ((MediaController) controller.get(service.get())).deviceAdded(tv);
        ISharingService sharing = AmsApplication.getApplication().getSharingService();
        ControllerItem song = null;
        for (ControllerItem item : sharing.getItemsById(UPnPAVConstants.ID.PHONE_AUDIO_SONGS, true))
            if (song == null || item.getDuration() > song.getDuration())
                song = item;

        RemotePlayer player = RemotePlayer.getInstance();
        BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
        player.addObserver((o, event) -> events.add(event instanceof StateChangeEvent ? ((StateChangeEvent) event).getState() : event.getClass()));
        try {
            IconedListItem device = new IconedListItem(0, StandIns.APPLE_TV_NAME, 0);
            device.udn = tv.getUDN();
            player.setRemoteDevice(device);
            player.play(song, 0);
            assertEquals(Player.State.PREPARING, events.poll(10, TimeUnit.SECONDS));
            assertEquals(Player.State.PLAYING, events.poll(10, TimeUnit.SECONDS));
            assertEquals(song.getResource(), servers.appleTv().playing());
            // to the end: positions, the countdown to the next item, then stopped
            List<Object> seen = new ArrayList<Object>();
            for (Object event; (event = events.poll(20, TimeUnit.SECONDS)) != Player.State.STOPPED; seen.add(event))
                assertNotNull(event);
            assertTrue(seen.contains(PlaybackPositionEvent.class));
            assertTrue(seen.contains(PlaybackFinishingEvent.class));
            assertFalse(RemotePlayer.getLastPosition()[0] == 0);
        } finally {
            player.release();
        }
    }

    @Test
    public void backOnTheSplashShutsTheAppDown() throws Exception {
        launch();
        ISharingService sharing = null;
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (sharing == null)
                shadowOf(Looper.getMainLooper()).idle();
            else if (sharing.isSharing())
                break;
            sharing = AmsApplication.getApplication().getSharingService();
        }
        assertTrue(sharing.isSharing());
        assertTrue(splash.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(splash.get().isFinishing());
        assertEquals(SharingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        for (long end = System.currentTimeMillis() + 10000; sharing.isSharing() && System.currentTimeMillis() < end;)
            Thread.sleep(50);
        assertFalse(sharing.isSharing());
    }
}
