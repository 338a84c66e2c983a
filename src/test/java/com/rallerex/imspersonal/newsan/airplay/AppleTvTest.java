/*
 * Drives the app end to end under Robolectric, from the home screen's channel grid through a
 * channel's folder lists into PlayerActivity, then picks the AppleTv row in the device panel and
 * checks what the test server's AppleTv received. The Phone rule supplies the app, the servers and
 * screen navigation. setUp clears DeviceSelectorActivity's static device choice so each test
 * starts with no device chosen. Every wait goes through await, which idles the main looper between
 * polls so that work the app posts to it runs while the test waits.
 */
package com.rallerex.imspersonal.newsan.airplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.rallerex.imspersonal.newsan.Phone;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.data.Channel;
import com.rallerex.imspersonal.newsan.player.PlayerActivity;
import com.rallerex.imspersonal.newsan.player.RemotePlayer;
import com.rallerex.imspersonal.newsan.ui.DeviceSelectorActivity;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.server.AppleTv;
import stubs.server.StandIns;
import stubs.server.mediastore.MediaStoreProvider;

/** Apple TVs found by mDNS and played to from the player screen: the stand-in of StandIns. */
@RunWith(RobolectricTestRunner.class)
public class AppleTvTest {

    @Rule
    public final Phone phone = new Phone();

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * A relative path resolved against the working directory, used both to register the library
     * and to read the expected photo bytes, so comparisons are against the very files the app
     * serves.
     */
    private static final File MEDIA = new File("stubs/server/data/media");

    /**
     * The test server's AppleTv, whose counters and last received values (photo, transition,
     * playing URL, position, rate) the tests poll.
     */
    private AppleTv tv;

    @Before
    public void setUp() {
        // These fields are static and outlive a test in the same JVM, so they are reset before
        // each one.
        DeviceSelectorActivity.udn = null;
        DeviceSelectorActivity.selectedDevice = null;
        tv = phone.servers.appleTv();
    }

    /**
     * Polls done every 50 ms for up to 30 s and fails with the message what on timeout. A
     * condition that is already true returns before any idling.
     */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError(what);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** From the home screen through a local channel's folders to the player of item, on the Apple TV. */
    private PlayerActivity play(int channelId, String... path) throws Exception {
        Activity screen = phone.home();
        // The grid position is the index of the channel with that id in getChannels(); with no
        // match the loop runs past the array and throws.
        Channel[] channels = phone.sharing().getChannels();
        int i = 0;
        while (channels[i].getChannelId() != channelId)
            i++;
        GridView grid = (GridView) screen.findViewById(R.id.gridview);
        // The cell is built from the adapter rather than taken from the grid's children, and its
        // grid_icon is clicked.
        grid.getAdapter().getView(i, null, grid).findViewById(R.id.grid_icon).performClick();
        screen = phone.open(phone.nextScreen(screen));
        for (String title : path) {
            // Channel -1 lists its items in selector_photo_items, every other channel in
            // selector_items.
            AbsListView list = (AbsListView) screen.findViewById(channelId == -1 ? R.id.selector_photo_items : R.id.selector_items);
            // A one-element array so the lambda can record the match; it stays -1 until a title
            // matches, and with repeated titles the last match wins.
            int[] at = { -1 };
            await(title + " listed", () -> {
                // The adapter can be null until the list loads, which counts as not yet listed.
                ListAdapter a = list.getAdapter();
                for (int p = 0; a != null && p < a.getCount(); p++)
                    if (title.equals(((ControllerItem) a.getItem(p)).getTitle()))
                        at[0] = p;
                return at[0] >= 0;
            });
            list.performItemClick(null, at[0], 0);
        }
        PlayerActivity player = phone.open(phone.nextScreen(screen));
        ListView devices = (ListView) player.findViewById(R.id.renderers);
        // The panel fills as devices are found, so the row is searched for until present and then
        // looked up again for the click.
        await("Apple TV in the device list", () -> Phone.deviceRow(player, StandIns.APPLE_TV_NAME) >= 0);
        devices.performItemClick(null, Phone.deviceRow(player, StandIns.APPLE_TV_NAME), 0);
        // the first-run overlay over the player: the user taps it away and playing starts
        ShadowDialog.getLatestDialog().findViewById(R.id.dismiss_image).performClick();
        return player;
    }

    @Test
    public void photosShowOnTheAppleTvAndTheNextSlidesIn() throws Exception {
        MediaStoreProvider.register(MEDIA);
        PlayerActivity player = play(-1, "Holidays", "beach");
        // photosShown counts PUT /photo requests, so 1 means the first photo arrived and nothing
        // more.
        await("PUT /photo", () -> tv.photosShown() == 1);
        assertArrayEquals(Files.readAllBytes(new File(MEDIA, "Pictures/Holidays/beach.jpg").toPath()), tv.photo());
        // The first photo carries no transition; only the move to the next one sends SlideLeft.
        assertNull(tv.transition());
        // the user swipes the thumbnails on to the album's next photo
        Gallery items = (Gallery) player.findViewById(R.id.thumbNailImage);
        // Calls the selection listener directly with the position one past the current, as a swipe
        // would; in this album that is sunset.jpg after beach.jpg.
        player.onItemSelected(items, null, items.getSelectedItemPosition() + 1, 0);
        await("next PUT /photo", () -> tv.photosShown() == 2);
        assertArrayEquals(Files.readAllBytes(new File(MEDIA, "Pictures/Holidays/sunset.jpg").toPath()), tv.photo());
        assertEquals("SlideLeft", tv.transition());
    }

    @Test
    public void aVideoPlaysPausesResumesSeeksAndStopsOnTheAppleTv() throws Exception {
        byte[] clip = Files.readAllBytes(new File(MEDIA, "Movies/clip.mp4").toPath());
        // the clip made ten minutes long (its mvhd duration), for time to pause and seek
        ByteBuffer.wrap(clip).putInt(new String(clip, StandardCharsets.ISO_8859_1).indexOf("mvhd") + 20, 600000);
        // The patched bytes go to a temporary Movies folder that is registered in place of MEDIA.
        // ByteBuffer.wrap writes through to clip, and offset 20 past "mvhd" skips the box type,
        // version and flags, creation and modification times and timescale, landing on a version-0
        // box's big-endian 32-bit duration.
        Files.write(new File(folder.newFolder("Movies"), "long.mp4").toPath(), clip);
        MediaStoreProvider.register(folder.getRoot());
        PlayerActivity player = play(-3, "Movies", "long.mp4");
        await("POST /play", () -> tv.playing() != null && tv.playing().endsWith(".mp4"));
        // Allows 10 units of drift from zero.
        assertEquals("played from its start", 0, tv.position(), 10);
        SeekBar timeline = (SeekBar) player.findViewById(R.id.pc_seek_bar);
        timeline.setProgress(300);
        // Calls the seek bar listener directly after setProgress; progress is in seconds, so 300
        // must reach the server as a scrub to at least 300.
        player.onStopTrackingTouch(timeline);
        await("POST /scrub", () -> tv.position() >= 300);
        // The bar moving past 301 shows it now follows positions read back from the device, not
        // only the user's drag.
        await("GET /scrub on the seek bar", () -> timeline.getProgress() >= 301);
        Gallery items = (Gallery) player.findViewById(R.id.thumbNailImage);
        // Clicking the selected thumbnail toggles pause and play, so the three clicks below send
        // rate 0, then 1, then 0.
        items.performItemClick(null, items.getSelectedItemPosition(), 0);
        await("POST /rate 0", () -> tv.rate() == 0);
        await("paused in the app", () -> RemotePlayer.getInstance().isPaused());
        items.performItemClick(null, items.getSelectedItemPosition(), 0);
        await("POST /rate 1", () -> tv.rate() == 1);
        int at = timeline.getProgress();
        // Playback has resumed when progress grows beyond the value read right after rate 1.
        await("playing on", () -> timeline.getProgress() > at);
        items.performItemClick(null, items.getSelectedItemPosition(), 0);
        await("paused", () -> tv.rate() == 0);
        await("paused in the app again", () -> RemotePlayer.getInstance().isPaused()); // closing a playing video keeps it on
        player.findViewById(R.id.pc_close).performClick();
        // Closing a paused video sends POST /stop, which clears playing on the server.
        await("POST /stop", () -> tv.playing() == null);
    }
}
