package com.rallerex.imspersonal.newsan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.rallerex.imspersonal.newsan.data.Channel;
import com.rallerex.imspersonal.newsan.service.ISharingService;
import com.rallerex.imspersonal.newsan.service.SharingService;
import com.rallerex.imspersonal.newsan.ui.HomeActivity;
import com.rallerex.imspersonal.newsan.ui.xlarge.HomeActivityXLarge;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app as the launcher starts it, with its real AmsApplication, on the Phone of .ci/test's
 * network namespace; the back end is the stand-in on gateway.example.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public final Phone phone = new Phone();

    private void startsHome(Class<? extends HomeActivity> home) throws Exception {
        Intent next = phone.nextScreen(phone.launch());
        assertEquals(home.getName(), next.getComponent().getClassName());
        assertEquals(1, phone.servers.gateway().sessions().size());
        assertTrue(AmsManager.getInstance().isSharing());

        Activity screen = phone.open(next);
        ListAdapter grid = ((GridView) screen.findViewById(R.id.gridview)).getAdapter();
        Channel[] channels = phone.sharing().getChannels();
        assertTrue(channels.length > 0);
        assertEquals(channels.length, grid.getCount());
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

    @Test
    public void backOnTheSplashShutsTheAppDown() throws Exception {
        MainActivity splash = phone.launch();
        ISharingService sharing = null;
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (sharing == null)
                shadowOf(Looper.getMainLooper()).idle();
            else if (sharing.isSharing())
                break;
            sharing = phone.sharing();
        }
        assertTrue(sharing.isSharing());
        assertTrue(Phone.back(splash));
        assertTrue(splash.isFinishing());
        assertEquals(SharingService.class.getName(), shadowOf(phone.app).getNextStoppedService().getComponent().getClassName());
        for (long end = System.currentTimeMillis() + 10000; sharing.isSharing() && System.currentTimeMillis() < end;)
            Thread.sleep(50);
        assertFalse(sharing.isSharing());
    }
}
