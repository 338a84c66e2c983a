package com.rallerex.imspersonal.newsan.airplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.rallerex.imspersonal.newsan.Phone;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.data.Channel;
import com.rallerex.imspersonal.newsan.player.PlayerActivity;
import com.rallerex.imspersonal.newsan.ui.DeviceSelectorActivity;
import com.rallerex.imspersonal.newsan.ui.IconedListItem;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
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

    private AppleTv tv;

    @Before
    public void setUp() {
        MediaStoreProvider.register(new File("stubs/server/data/media"));
        DeviceSelectorActivity.udn = null;
        DeviceSelectorActivity.selectedDevice = null;
        tv = phone.servers.appleTv();
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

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
        Channel[] channels = phone.sharing().getChannels();
        int i = 0;
        while (channels[i].getChannelId() != channelId)
            i++;
        GridView grid = (GridView) screen.findViewById(R.id.gridview);
        grid.getAdapter().getView(i, null, grid).findViewById(R.id.grid_icon).performClick();
        screen = phone.open(phone.nextScreen(screen));
        for (String title : path) {
            AbsListView list = (AbsListView) screen.findViewById(channelId == -1 ? R.id.selector_photo_items : R.id.selector_items);
            int[] at = { -1 };
            await(title + " listed", () -> {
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
        int[] at = { -1 };
        await("Apple TV in the device list", () -> {
            for (int p = 0; p < devices.getAdapter().getCount(); p++)
                if (StandIns.APPLE_TV_NAME.equals(((IconedListItem) devices.getAdapter().getItem(p)).text))
                    at[0] = p;
            return at[0] >= 0;
        });
        devices.performItemClick(null, at[0], 0);
        // the first-run overlay over the player: the user taps it away and playing starts
        ShadowDialog.getLatestDialog().findViewById(R.id.dismiss_image).performClick();
        return player;
    }

    @Test
    public void aPhotoShowsOnTheAppleTv() throws Exception {
        play(-1, "Holidays", "beach");
        await("photo shown", () -> tv.photosShown() == 1);
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/media/Pictures/Holidays/beach.jpg").toPath()), tv.photo());
    }
}
