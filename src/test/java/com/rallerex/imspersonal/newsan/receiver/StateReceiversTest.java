/*
 * Robolectric tests that send Wi-Fi state broadcasts and a storage-unmounted broadcast to the
 * running app, then check that sharing stops and starts again in response. Before each test,
 * newProcess resets the NetworkStateReceiver instance's firstTime flag and posts a sticky "Wi-Fi
 * connected" broadcast. wifi() builds the Wi-Fi intents, and sharing() asks the phone's sharing
 * service whether it is sharing. idleUntil runs the main looper until a condition holds, because
 * the app reacts to the broadcasts on the main thread. Each test opens the home screen first, and
 * sharing must be on before any broadcast is sent.
 */
package com.rallerex.imspersonal.newsan.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import com.rallerex.imspersonal.newsan.MainActivity;
import com.rallerex.imspersonal.newsan.Phone;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.net.HostInterface;
import com.rallerex.imspersonal.newsan.ui.HomeActivity;
import com.rallerex.imspersonal.newsan.util.NetworkUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** The running app follows Wi-Fi going and coming back, and the storage going away. */
@RunWith(RobolectricTestRunner.class)
public class StateReceiversTest {

    @Rule
    public final Phone phone = new Phone();

    /**
     * Builds a NETWORK_STATE_CHANGED broadcast that carries a Wi-Fi NetworkInfo. Only
     * DetailedState.CONNECTED maps to State.CONNECTED; every other detailed state is reported as
     * DISCONNECTED.
     */
    private static Intent wifi(NetworkInfo.DetailedState state) {
        // The arguments are detailed state, type TYPE_WIFI, subtype 0, available true, then the
        // coarse state.
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
                state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
    }

    /**
     * Polls every 50 ms for up to 30 s and idles the main looper on each pass, so work the
     * receivers posted gets to run. The condition is checked before the first idle, so a condition
     * that already holds returns at once. The final assert fails the test if the time ran out
     * first.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /**
     * Wraps the sharing-service call so it can be used as a BooleanSupplier, which cannot throw
     * checked exceptions. Any failure becomes an AssertionError, which fails the test.
     */
    private boolean sharing() {
        try {
            return phone.sharing().isSharing();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Before
    public void newProcess() throws Exception {
        // Sets the receiver instance's private firstTime flag back to true through reflection, so
        // each test starts from the flag value a new process would have.
        Field first = NetworkStateReceiver.class.getDeclaredField("firstTime");
        first.setAccessible(true);
        first.set(NetworkStateReceiver.getInstance(), true);
        // The system holds the last Wi-Fi state as a sticky broadcast: registering receives it.
        phone.app.sendStickyBroadcast(wifi(NetworkInfo.DetailedState.CONNECTED));
    }

    @Test
    public void sharingStopsWhenWifiGoesAndRestartsWhenItComesBack() throws Exception {
        phone.home();
        assertTrue(sharing());
        // Clears the host interface so the assert after reconnecting shows the reconnect set it
        // again, rather than the value being left over from the first start.
        HostInterface.setInterface(null);
        phone.app.sendBroadcast(wifi(NetworkInfo.DetailedState.DISCONNECTED));
        idleUntil(() -> !sharing());
        phone.app.sendBroadcast(wifi(NetworkInfo.DetailedState.CONNECTED));
        idleUntil(this::sharing);
        // The expected address comes from the UPNP_TEST_ADDRESS environment variable of the test
        // run.
        assertEquals(System.getenv("UPNP_TEST_ADDRESS"), HostInterface.getInterface());
        assertEquals(NetworkUtil.ConnectionType.WIFI, NetworkUtil.getConnectionType());
    }

    @Test
    public void removingTheStorageStopsSharingAndGoesBackToTheStart() throws Exception {
        Activity home = phone.home();
        // Registers the home screen with the SD card receiver; the assert below checks that the
        // receiver finishes it and then drops it from its list.
        SDCardStateReceiver.getInstance().addRunningActivity(home);
        // Throws away intents started earlier, so getNextStartedActivity below returns the one
        // started in response to the unmount.
        shadowOf(phone.app).clearNextStartedActivities();
        // Environment reports the storage as removed before the broadcast arrives, as on a real
        // unmount.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        phone.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard")));
        idleUntil(() -> !sharing());
        assertTrue(home.isFinishing());
        assertTrue("finished screens are let go", SDCardStateReceiver.getInstance().getRunningActivities().isEmpty());
        Intent toStart = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toStart.getComponent().getClassName());
        // MainActivity is opened while the storage is still removed, so it stays open and shows
        // the SD card error dialog.
        MainActivity start = phone.open(toStart);
        assertFalse(start.isFinishing());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(start.getString(R.string.lstr_sdcard_error_dialog_title), shadowOf(alert).getTitle().toString());

        // The storage is mounted again before the positive button is pressed; the start screen
        // then moves on to HomeActivity and sharing comes back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(HomeActivity.class.getName(), phone.nextScreen(start).getComponent().getClassName());
        idleUntil(this::sharing);
    }
}
