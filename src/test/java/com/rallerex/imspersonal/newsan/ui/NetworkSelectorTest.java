/*
 * Exercises the network selector against a media server and a renderer that the Peers rule starts.
 * The first test browses the server by clicking titled entries in turn, plays a song on the
 * renderer and polls its transport state. The second test sends a photo from the server to the
 * phone's own image viewer. myNetwork finds the grid entry with channel id -4 and opens its
 * screen, and click waits until a title is listed before clicking its position.
 */
package com.rallerex.imspersonal.newsan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.rallerex.imspersonal.newsan.Phone.await;
import static com.rallerex.imspersonal.newsan.Phone.deviceRow;
import static com.rallerex.imspersonal.newsan.Phone.idle;

import android.app.Activity;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.rallerex.imspersonal.newsan.Peers;
import com.rallerex.imspersonal.newsan.Phone;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.data.Channel;
import com.rallerex.imspersonal.newsan.player.PlayerActivity;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;
import com.rallerex.imspersonal.newsan.util.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * My network: Debian's minidlna, serving stubs/server/data/media, browsed from the home screen's
 * My Network channel container by container, and one of its songs played on Debian's gmediarender,
 * which fetches it from minidlna. Both run in the peer namespace (Peers).
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkSelectorTest {

    @Rule
    public final Phone phone = new Phone();
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public final Peers peers = new Peers();

    @Test
    public void browsesAnotherServerAndPlaysItsSongOnARenderer() throws Exception {
        // These fields are static and outlive earlier tests' activities, so they are cleared. udn
        // is read back below, after the renderer is picked.
        DeviceSelectorActivity.udn = null;
        DeviceSelectorActivity.selectedDevice = DeviceSelectorActivity.previousDevice = null;
        NetworkSelector selector = myNetwork(phone.home());
        // The server starts after the selector is open, so click waits for its entry to be listed.
        // The returned port lets the test check that the song's resource URL points at this
        // server.
        int port = peers.mediaServer("Net Media", new File("stubs/server/data/media").getAbsolutePath(), folder.getRoot());
        click(selector, "Net Media");
        click(selector, "Music");
        click(selector, "All Music");
        click(selector, "Second Wind");
        PlayerActivity player = phone.open(phone.nextScreen(selector));
        AdapterView<?> gallery = player.findViewById(R.id.thumbNailImage);
        ControllerItem song = (ControllerItem) gallery.getSelectedItem();
        assertEquals("Second Wind", song.getTitle());
        assertTrue(song.getResource(), song.getResource().contains(":" + port + "/"));

        peers.renderer("Net TV");
        await("Net TV in the device list", () -> deviceRow(player, "Net TV") >= 0);
        ListView list = player.findViewById(R.id.renderers);
        // The row is looked up again at click time rather than reusing the position found inside
        // the await.
        list.performItemClick(null, deviceRow(player, "Net TV"), 0);
        idle();
        // A dialog may cover the player after the pick; its dismiss control is clicked only when
        // one is present.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dismiss_image) != null)
            ShadowDialog.getLatestDialog().findViewById(R.id.dismiss_image).performClick();
        // Read once after the pick, so the polling lambda asks about the device chosen here.
        String udn = DeviceSelectorActivity.udn;
        await("the song plays", () -> {
            try {
                String[] info = phone.sharing().getPositionInfo(udn, 0);
                // Index 0 of the position info is the transport state and index 2 a duration
                // string. A PLAYING state alone is not enough: the parsed duration must also be 2.
                return info != null && "PLAYING".equals(info[0]) && Duration.parse(info[2]) == 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** A photo of another server: the phone is offered for it, and its image viewer shows it. */
    @Test
    public void showsAnotherServersPhotoOnThePhone() throws Exception {
        NetworkSelector selector = myNetwork(phone.home());
        peers.mediaServer("Net Photos", new File("stubs/server/data/media").getAbsolutePath(), folder.getRoot());
        click(selector, "Net Photos");
        click(selector, "Pictures");
        click(selector, "All Pictures");
        click(selector, "beach");
        PlayerActivity player = phone.open(phone.nextScreen(selector));
        ControllerItem photo = (ControllerItem) ((AdapterView<?>) player.findViewById(R.id.thumbNailImage)).getSelectedItem();
        // The phone itself is offered as a renderer for the photo. Picking it starts
        // ImageViewerControl with the photo's resource URL in the IMAGE_URL extra.
        await("My phone in the device list", () -> deviceRow(player, "My phone") >= 0);
        ((ListView) player.findViewById(R.id.renderers)).performItemClick(null, deviceRow(player, "My phone"), 0);
        Intent next = phone.nextScreen(player);
        assertEquals(ImageViewerControl.class.getName(), next.getComponent().getClassName());
        assertEquals(photo.getResource(), next.getStringExtra("IMAGE_URL"));
        ImageView image = phone.<ImageViewerControl>open(next).findViewById(R.id.image_viewer);
        await("the photo shows", () -> image.getDrawable() != null);
    }

    /** The home screen's My Network channel, tapped. */
    private NetworkSelector myNetwork(Activity home) throws Exception {
        // Walks the grid positions until the channel id is -4, then clicks that row's icon and
        // checks that the started screen is NetworkSelector.
        GridView grid = home.findViewById(R.id.gridview);
        int myNetwork = 0;
        while (((Channel) grid.getAdapter().getItem(myNetwork)).getChannelId() != -4)
            myNetwork++;
        grid.getAdapter().getView(myNetwork, null, grid).findViewById(R.id.grid_icon).performClick();
        Intent next = phone.nextScreen(home);
        assertEquals(NetworkSelector.class.getName(), next.getComponent().getClassName());
        return phone.open(next);
    }

    /** Waits for the titled entry of the selector's list and clicks it, as a user's tap does. */
    private void click(Activity selector, String title) throws Exception {
        AbsListView list = selector.findViewById(R.id.selector_items);
        // Server contents arrive asynchronously, so the title is awaited, and its position is
        // looked up again after the wait.
        await(title + " listed", () -> position(list, title) >= 0);
        int i = position(list, title);
        list.performItemClick(null, i, i);
    }

    private static int position(AbsListView list, String title) {
        // Returns -1 while the adapter is still unset or the title is absent, which keeps await
        // retrying.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (title.equals(((ControllerItem) list.getAdapter().getItem(i)).getTitle()))
                return i;
        return -1;
    }

}
