/*
 * Covers playing on "My phone" for items shared from other apps. An ACTION_SEND intent is sent to
 * MainActivity, which must forward it to PlayerActivity, and the test then clicks the phone row in
 * the device panel. The video tests install the Screen shadow, which gives SurfaceView a holder
 * with a real Surface, and set ShadowMediaPlayer's media-info provider so LocalPlayer can prepare;
 * one also blocks that provider to close the player mid-load. The song test registers a player app
 * with the package manager and checks the chooser and the ACTION_VIEW it launches, and the text
 * link test checks the vnd.youtube intent. idleUntil pumps the main looper throughout.
 */
package com.rallerex.imspersonal.newsan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;

import com.rallerex.imspersonal.newsan.MainActivity;
import com.rallerex.imspersonal.newsan.Phone;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.ui.DeviceSelectorActivity;
import com.rallerex.imspersonal.newsan.ui.IconedListItem;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;


/** Playing on "My phone": photos in the image viewer, channel videos in the app's own player; items shared from other apps. */
@RunWith(RobolectricTestRunner.class)
public class PlayOnPhoneTest {

    @Rule
    public final Phone phone = new Phone();
    private ActivityController<PlayerActivity> screen;

    /**
     * Idles for at most 30 s, then asserts the condition once more rather than failing inside the
     * loop.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** Taps "My phone" in the screen's device panel. */
    private static void myPhone(DeviceSelectorActivity screen) throws InterruptedException {
        ListView devices = screen.findViewById(R.id.renderers);
        // The panel can be empty or adapter-less at first, so it is waited for before scanning.
        idleUntil(() -> devices.getAdapter() != null && devices.getAdapter().getCount() > 0);
        // Every row whose item id is -4 is clicked, with the row's position passed as both
        // position and id.
        for (int i = 0; i < devices.getAdapter().getCount(); i++)
            if (((IconedListItem) devices.getAdapter().getItem(i)).id == -4)
                devices.performItemClick(devices.getAdapter().getView(i, null, devices), i, i);
    }

    /** Another app shares the intent's item; the app starts and opens its player on it. */
    private PlayerActivity shared(Intent send) throws Exception {
        // setClass retargets the shared intent to MainActivity while keeping its action, type and
        // extras; setup runs it through resume.
        phone.splash = Robolectric.buildActivity(MainActivity.class, send.setClass(phone.app, MainActivity.class)).setup();
        Intent next = phone.nextScreen(phone.splash.get());
        // The splash screen must start PlayerActivity and nothing else.
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        // Kept in a field so tests can later drive the player's lifecycle.
        screen = Robolectric.buildActivity(PlayerActivity.class, next).setup();
        return screen.get();
    }

    /** The phone's screen: its video surface exists (Robolectric's holder has none). */
    @Implements(SurfaceView.class)
    public static class Screen extends ShadowSurfaceView {
        /**
         * Robolectric's own holder has no Surface, so this shadow hands every caller one holder
         * whose Surface wraps a SurfaceTexture.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    @Test
    @Config(shadows = Screen.class)
    public void aSharedVideoLinkPlaysInTheApp() throws Exception {
        List<String> fetched = new CopyOnWriteArrayList<>();
        // Reads the player's data source, opens it and records the URL. Media info of 5000 ms
        // duration and no preparation delay is returned only when the fetch gave bytes; otherwise
        // the provider returns null.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String url = ReflectionHelpers.getField(source, "dataSource");
            try (InputStream in = new URL(url).openStream()) {
                return in.readAllBytes().length > 0 && fetched.add(url) ? new ShadowMediaPlayer.MediaInfo(5000, 0) : null;
            } catch (Exception e) {
                return null;
            }
        });
        PlayerActivity player = shared(new Intent(Intent.ACTION_SEND).setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("http://thumbs.example/videos/v1.mp4")));
        // The shared link is turned into an item asynchronously, so the test waits for it.
        idleUntil(() -> player.getItem() != null);
        assertEquals("Red Fox", player.getItem().getTitle());
        myPhone(player);
        ShadowDialog.getLatestDialog().findViewById(R.id.dismiss_text).performClick(); // the first-run tips
        idleUntil(() -> LocalPlayer.getInstance().isPlaying());
        // The first URL the media player fetched must be the item's resource.
        assertEquals(player.getItem().getResource(), fetched.get(0));

        // the surface is made anew (hidden and shown again): the player of the old one is let go
        MediaPlayer first = ReflectionHelpers.getField(LocalPlayer.getInstance(), "mediaPlayer");
        // The SurfaceHolder callbacks are called directly, as hiding and showing the surface
        // would.
        SurfaceHolder holder = ((SurfaceView) player.findViewById(R.id.surface1)).getHolder();
        player.surfaceDestroyed(holder);
        player.surfaceCreated(holder);
        // The player made for the old surface must be released, reaching END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        // the Home key lets the screen turn off; back in the player, it stays on again
        PowerManager.WakeLock screenOn = ReflectionHelpers.getField(player, "wakeLock");
        // pause and stop run onPause and onStop; the player's wakeLock field must then be
        // released, and start and resume must take it again.
        screen.pause().stop();
        assertFalse(screenOn.isHeld());
        screen.start().resume();
        assertTrue(screenOn.isHeld());
    }

    @Test
    @Config(shadows = Screen.class)
    public void closingThePlayerWhileTheVideoLoadsCrashesNothing() throws Exception {
        List<Thread> loaders = new CopyOnWriteArrayList<>();
        AtomicBoolean closed = new AtomicBoolean();
        // The provider blocks the loading thread until closed is set, so the close lands while the
        // video is still preparing. Interrupts are swallowed so the wait cannot end early.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            loaders.add(Thread.currentThread());
            while (!closed.get())
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // still loading
                }
            return new ShadowMediaPlayer.MediaInfo(5000, 0);
        });
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions that escape any thread, loaders included; the original handler is
        // restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            PlayerActivity player = shared(new Intent(Intent.ACTION_SEND).setType("video/mp4")
                    .putExtra(Intent.EXTRA_STREAM, Uri.parse("http://thumbs.example/videos/v1.mp4")));
            idleUntil(() -> player.getItem() != null);
            myPhone(player);
            ShadowDialog.getLatestDialog().findViewById(R.id.dismiss_text).performClick();
            // Loading has begun once a thread has entered the provider.
            idleUntil(() -> !loaders.isEmpty());
            player.findViewById(R.id.pc_close).performClick();
            // Set only after the close click, so the loader finishes into a closed player.
            closed.set(true);
            // Waits up to 10 s so anything the loader throws is collected before the check.
            loaders.get(0).join(10000);
            // List equality makes an empty CopyOnWriteArrayList equal List.of().
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void aSharedSongOpensInTheChosenPlayerApp() throws Exception {
        // An absolute path so Uri.fromFile gives a complete file URI.
        File song = new File("stubs/server/data/media/Music/Morning/first_light.mp3").getAbsoluteFile();
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "org.example.music";
        app.activityInfo.name = "org.example.music.Play";
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.activityInfo.applicationInfo.packageName = app.activityInfo.packageName;
        app.nonLocalizedLabel = "Music";
        PlayerActivity player = shared(new Intent(Intent.ACTION_SEND).setType("audio/mpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(song)));
        idleUntil(() -> player.getItem() != null);
        ControllerItem item = player.getItem();
        // Registered only once the item is known, since the intent to match is ACTION_VIEW on the
        // item's resource URL with audio/mpeg, not the shared file URI.
        shadowOf(phone.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(item.getResource()), "audio/mpeg"), app);
        myPhone(player);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // The chooser lists exactly the one registered app.
        assertEquals(1, chooser.getListView().getAdapter().getCount());
        shadowOf(chooser).clickOnItem(0);
        Intent play = phone.nextScreen(player);
        assertEquals("org.example.music.Play", play.getComponent().getClassName());
        // The URL handed to that app must serve the whole file, byte for byte in length.
        try (InputStream in = new URL(play.getDataString()).openStream()) {
            assertEquals(song.length(), in.readAllBytes().length);
        }
    }

    @Test
    public void aSharedYouTubeLinkOpensInYouTube() throws Exception {
        // A link shared as plain text in EXTRA_TEXT rather than as a stream.
        PlayerActivity player = shared(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=v2"));
        idleUntil(() -> player.getItem() != null);
        assertEquals("Blue Lake", player.getItem().getTitle());
        myPhone(player);
        assertEquals("vnd.youtube:v2", phone.nextScreen(player).getDataString());
    }
}
