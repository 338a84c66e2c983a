/*
 * Plays the phone's library on UPnP renderers from PlayerActivity and checks the device list,
 * transport control and error handling. setUp copies the media tree into a temporary folder and
 * adds two longer songs built from a short one before registering that folder. player opens
 * PlayerActivity on a container's item through AmsActivity.updateNowPlaying, and choose picks a
 * renderer by name and dismisses the first-use overlay. renderer reads the renderer's own
 * transport state, position and duration through phone.sharing(). Tests poll that state with
 * Phone.await while the renderer processes started by the Peers rule play in real time.
 */
package com.rallerex.imspersonal.newsan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.rallerex.imspersonal.newsan.Phone.await;
import static com.rallerex.imspersonal.newsan.Phone.deviceRow;
import static com.rallerex.imspersonal.newsan.Phone.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rallerex.imspersonal.newsan.Peers;
import com.rallerex.imspersonal.newsan.Phone;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.ui.AmsActivity;
import com.rallerex.imspersonal.newsan.ui.DeviceSelectorActivity;
import com.rallerex.imspersonal.newsan.ui.IconedListItem;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;
import com.rallerex.imspersonal.newsan.util.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubs.server.mediastore.MediaStoreProvider;

/**
 * The device list and playback on DLNA renderers from the app's own screens: the phone's library
 * (stubs/server/data/media, plus a 30 s song) goes from a selector's item to PlayerActivity, whose
 * device panel lists Debian's gmediarender (.ci/test's one, UPNP_TEST_RENDERER, and ones started
 * here to play in real time and to disappear); the renderer fetches the items from the app's server.
 */
@RunWith(RobolectricTestRunner.class)
public class RendererPlaybackTest {

    @Rule
    public final Phone phone = new Phone();
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public final Peers peers = new Peers();

    @Before
    public void setUp() throws Exception {
        Path media = Paths.get("stubs/server/data/media");
        // Files.walk visits a directory before its contents, so each folder exists before its
        // files are copied; the media root itself relativizes to the empty path, giving the
        // temporary root.
        try (var files = Files.walk(media)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = folder.getRoot().toPath().resolve(media.relativize(f).toString());
                if (Files.isDirectory(f))
                    Files.createDirectories(to);
                else
                    Files.copy(f, to);
            }
        }
        // 30 s and 6 s of the frames of a 2 s song
        byte[] song = Files.readAllBytes(media.resolve("Music/Morning/second_wind.mp3"));
        // Bytes 6 to 9 of an ID3v2 header hold the tag size in 7-bit groups; adding the 10-byte
        // header gives the offset where audio frames begin.
        int frames = 10 + ((song[6] & 0x7f) << 21 | (song[7] & 0x7f) << 14 | (song[8] & 0x7f) << 7 | (song[9] & 0x7f));
        File dir = folder.newFolder("Music", "Long");
        // Repeating 2 s of frames 15 and 3 times gives long15.mp3 of 30 s and long3.mp3 of 6 s in
        // Music/Long.
        for (int n : new int[] { 15, 3 })
            try (OutputStream out = Files.newOutputStream(new File(dir, "long" + n + ".mp3").toPath())) {
                for (int i = 0; i < n; i++)
                    out.write(song, frames, song.length - frames);
            }
        MediaStoreProvider.register(folder.getRoot());
        DeviceSelectorActivity.udn = null;
        // Static choices are cleared so no renderer from an earlier test is preselected.
        DeviceSelectorActivity.selectedDevice = DeviceSelectorActivity.previousDevice = null;
    }

    @Test
    public void deviceListShowsRenderersBesideMyPhoneAndFollowsThem() throws Exception {
        PlayerActivity player = player("4", false);
        assertEquals(View.VISIBLE, player.findViewById(R.id.vd_renderers).getVisibility());
        // .ci/test's renderer ran before the app: its answer to the app's search lists it
        assertTrue(row(player, System.getenv("UPNP_TEST_RENDERER")) > 0);
        Process tv = peers.renderer("List TV");
        int row = row(player, "List TV");
        ListView list = player.findViewById(R.id.renderers);
        IconedListItem item = (IconedListItem) list.getAdapter().getItem(row);
        assertEquals(R.drawable.icon_disc_tv, item.iconResId);
        View view = list.getAdapter().getView(row, null, list);
        assertEquals("List TV", ((TextView) view.findViewById(R.id.device_display_name)).getText().toString());
        IconedListItem first = (IconedListItem) list.getAdapter().getItem(0);
        assertEquals("My phone", first.text);
        assertEquals(R.drawable.phone, first.iconResId);

        // Killed at once so the renderer sends no byebye and only the app's next search can notice
        // it has gone.
        tv.destroyForcibly().waitFor();
        // no byebye: the app's search (every 30 s, and on the device list's resume) finds it gone
        phone.sharing().search();
        await("List TV leaves the list", () -> deviceRow(player, "List TV") < 0);
        assertEquals("My phone", ((IconedListItem) list.getAdapter().getItem(0)).text);
    }

    @Test
    public void songPlaysOnTheRendererWhichTheScreenControls() throws Exception {
        // With longest true the first item of greatest duration is opened, here the 30 s song
        // checked just below.
        PlayerActivity player = player("4", true);
        peers.renderer("Play TV");
        choose(player, "Play TV");
        String udn = DeviceSelectorActivity.udn;
        // A parsed duration above zero shows the renderer has loaded the track, not just switched
        // state.
        await("the song plays", () -> "PLAYING".equals(renderer(udn)[0]) && Duration.parse(renderer(udn)[2]) > 0);
        // Within one second of the 30 s built in setUp.
        assertEquals(30, Duration.parse(renderer(udn)[2]), 1);
        SeekBar bar = player.findViewById(R.id.pc_seek_bar);
        await("the seek bar follows", () -> bar.getProgress() >= 2);
        assertEquals(30, bar.getMax(), 1);

        AdapterView<?> gallery = player.findViewById(R.id.thumbNailImage);
        int playing = gallery.getSelectedItemPosition();
        // Clicking the playing thumbnail toggles pause and play on the renderer.
        gallery.performItemClick(null, playing, playing);
        await("pause", () -> "PAUSED_PLAYBACK".equals(renderer(udn)[0]));
        await("the play icon shows", () -> player.findViewById(R.id.pc_play_pause).getVisibility() == View.VISIBLE);
        player.onStartTrackingTouch(bar);
        bar.setProgress(20);
        // Start and stop tracking bracket the drag as a user's would; the seek to 20 s must reach
        // the renderer exactly.
        player.onStopTrackingTouch(bar);
        await("seek", () -> Duration.parse(renderer(udn)[1]) == 20);
        gallery.performItemClick(null, playing, playing);
        await("resume", () -> "PLAYING".equals(renderer(udn)[0]));
        await("the position follows", () -> bar.getProgress() >= 21);

        player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        await("the volume shows", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Volume "));
        // Skips the 7 characters of "Volume " to read the number, which must equal what
        // increaseVolume returns with a step of 0.
        int volume = Integer.parseInt(ShadowToast.getTextOfLatestToast().substring(7));
        assertEquals(volume, phone.sharing().increaseVolume(udn, 0));

        // shuffle on, then the 6 s song: at its end another song follows
        int next = 0;
        // Finds the 6 s song's position; durations here are in seconds.
        while (((ControllerItem) gallery.getItemAtPosition(next)).getDuration() != 6)
            next++;
        int sixSeconds = next;
        player.findViewById(R.id.pc_shuffle).performClick();
        assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
        gallery.setSelection(next);
        gallery.performItemClick(null, next, next);
        // With shuffle on, the end of the 6 s song must select a different item.
        await("another song follows", () -> gallery.getSelectedItemPosition() != sixSeconds);
        player.findViewById(R.id.pc_shuffle).performClick();

        // repeat the current item, then the 6 s song: it starts again at its end
        player.findViewById(R.id.pc_repeat).performClick();
        // Two clicks are needed to reach "Repeat current item", as the toast confirms.
        player.findViewById(R.id.pc_repeat).performClick();
        assertEquals("Repeat current item", ShadowToast.getTextOfLatestToast());
        gallery.setSelection(next);
        gallery.performItemClick(null, next, next);
        long end = System.currentTimeMillis() + 20000;
        int plays = 0;
        String last = "";
        // For 20 s each change into PLAYING is counted, so a 6 s song under repeat must start
        // again at least once and stay selected.
        while (System.currentTimeMillis() < end) {
            idle();
            String state = renderer(udn)[0];
            if ("PLAYING".equals(state) && !state.equals(last))
                plays++;
            last = state;
            Thread.sleep(100);
        }
        assertTrue("plays again " + plays, plays >= 1);
        assertEquals(next, gallery.getSelectedItemPosition());

        // previous: back to the long song, paused, then closing the player stops the renderer
        gallery.setSelection(playing);
        gallery.performItemClick(null, playing, playing);
        // A duration above 20 s shows the 30 s song is the one loaded again.
        await("the long song plays", () -> "PLAYING".equals(renderer(udn)[0]) && Duration.parse(renderer(udn)[2]) > 20);
        gallery.performItemClick(null, playing, playing);
        await("pause", () -> "PAUSED_PLAYBACK".equals(renderer(udn)[0]));
        player.findViewById(R.id.pc_close).performClick();
        await("stop", () -> "STOPPED".equals(renderer(udn)[0]));
        // Closing must also finish the activity.
        assertTrue(player.isFinishing());
    }

    @Test
    public void aSongStoppedOnTheRendererItselfStartsAgainUnderRepeatEachTime() throws Exception {
        PlayerActivity player = player("4", true);
        peers.renderer("Stop TV");
        choose(player, "Stop TV");
        String udn = DeviceSelectorActivity.udn;
        player.findViewById(R.id.pc_repeat).performClick();
        // Stopping from outside the screen twice checks that repeat restarts the song each time,
        // not just once.
        player.findViewById(R.id.pc_repeat).performClick();
        assertEquals("Repeat current item", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 2; i++) {
            await("the song plays", () -> RemotePlayer.getInstance().isPlaying());
            phone.sharing().stopPlayback(udn);
            await("the screen sees it stop", () -> !RemotePlayer.getInstance().isPlaying());
        }
        await("the song plays again", () -> RemotePlayer.getInstance().isPlaying() && "PLAYING".equals(renderer(udn)[0]));
    }

    @Test
    public void videoAndPhotoPlayOnTheRendererAndItsErrorShows() throws Exception {
        // Container "33" opens on a video, container "30" below on a photo.
        PlayerActivity player = player("33", false);
        Process tv = peers.renderer("Photo TV");
        choose(player, "Photo TV");
        String udn = DeviceSelectorActivity.udn;
        await("the video plays", () -> "PLAYING".equals(renderer(udn)[0]) && Duration.parse(renderer(udn)[2]) > 0);
        player.findViewById(R.id.pc_close).performClick();

        player = player("30", false);
        choose(player, "Photo TV");
        await("the photo shows", () -> RemotePlayer.getInstance().isPlaying() && renderer(udn)[0] != null);
        // A renderer that shows the photo reports some state other than NO_MEDIA_PRESENT.
        assertTrue(renderer(udn)[0], !"NO_MEDIA_PRESENT".equals(renderer(udn)[0]));

        // The renderer is killed before the next photo is sent, so sending it must fail.
        tv.destroyForcibly().waitFor();
        AdapterView<?> gallery = player.findViewById(R.id.thumbNailImage);
        // the next photo, as a fling on the gallery selects it
        int next = gallery.getSelectedItemPosition() + 1;
        // Calls the gallery's selection listener directly with the next position.
        gallery.getOnItemSelectedListener().onItemSelected(gallery, null, next, next);
        // the progress dialog ("Waiting for ...") first, then the error's alert
        await("the error shows", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "The item could not be played.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    /** The player as a selector opens it on one of the container's items (Selector.click). */
    private PlayerActivity player(String container, boolean longest) throws Exception {
        Activity home = phone.home();
        ControllerItem[] items = phone.sharing().getItemsById(container, true);
        int i = 0;
        // The loop keeps the first item of greatest duration; with longest false item 0 is used.
        for (int j = 0; longest && j < items.length; j++)
            if (items[j].getDuration() > items[i].getDuration())
                i = j;
        ((AmsActivity) home).updateNowPlaying(items[i], i, container, true);
        // updateNowPlaying starts the player screen, which is then opened.
        return phone.open(phone.nextScreen(home));
    }

    /** Picks the renderer in the device panel and dismisses the first-use overlay. */
    private void choose(PlayerActivity player, String name) throws Exception {
        int row = row(player, name);
        ListView list = player.findViewById(R.id.renderers);
        list.performItemClick(null, row, row);
        idle();
        // The overlay appears only on first use, so it is dismissed only when showing with a
        // dismiss_image.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dismiss_image) != null)
            ShadowDialog.getLatestDialog().findViewById(R.id.dismiss_image).performClick();
    }

    private int row(Activity screen, String name) throws Exception {
        // Waits until discovery lists the name, then returns its current row.
        await(name + " in the device list", () -> deviceRow(screen, name) >= 0);
        return deviceRow(screen, name);
    }

    /** {transport state, position, duration} as the renderer reports them. */
    private String[] renderer(String udn) {
        try {
            String[] info = phone.sharing().getPositionInfo(udn, 0);
            // Before any report, three nulls keep string comparisons false, so waits simply keep
            // polling; exceptions fail the test as AssertionError.
            return info == null ? new String[3] : info;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
