/*
 * Walks the troubleshooting guide and the support e-mail screen, with the Peers rule putting a
 * renderer on the network for the guide to find. The guide is built through a Robolectric
 * controller because its poll keeps running until the activity pauses. Each guide is paused once
 * the test is done with it, before the next screen is brought up. await drains the main looper
 * while waiting and reports the flipper step on timeout. The e-mail test checks when Send is
 * enabled, the manufacturer picker and the exact text of the support message.
 */
package com.rallerex.imspersonal.newsan.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.rallerex.imspersonal.newsan.Peers;
import com.rallerex.imspersonal.newsan.Phone;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.service.ParcelableDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** The troubleshooting guide and the support e-mail. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    @Rule
    public final Phone phone = new Phone();
    @Rule
    public final Peers peers = new Peers();

    /**
     * Polls every 100 ms for up to 60 s, idling the main looper each round. state is evaluated
     * every round and used as the failure message, so a timeout shows where the guide stopped.
     */
    private static void await(BooleanSupplier done, Supplier<String> state) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); Thread.sleep(100)) {
            assertTrue(state.get(), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The guide as DeviceSelectorActivity opens it; its 2 s poll runs until it pauses. */
    private ActivityController<TroubleShootActivity> guide() {
        // setup() creates, starts and resumes the activity, so its poll is already running when
        // the controller is returned.
        return Robolectric.buildActivity(TroubleShootActivity.class, new Intent(phone.app, TroubleShootActivity.class)).setup();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The guide lists the network's TV and hands it back; without Wi-Fi it shows the Wi-Fi step. */
    @Test
    public void guideListsTheDevices() throws Exception {
        phone.home();
        // The app is started and a renderer named Guide TV is announced before the guide opens.
        peers.renderer("Guide TV");
        listsAndHandsBack();
    }

    private void listsAndHandsBack() throws Exception {
        ActivityController<TroubleShootActivity> found = guide();
        TroubleShootActivity guide = found.get();
        ViewFlipper steps = guide.findViewById(R.id.trouble_shoot_flipper);
        ListView list = guide.findViewById(R.id.renderers);
        // A one-element array so the lambda can record the matching row; -1 means not found yet.
        int[] at = {-1};
        await(() -> {
            // Rows are scanned only once the flipper shows step 2 and the list has an adapter, and
            // each row view is built fresh to read its label.
            for (int i = 0; steps.getDisplayedChild() == 2 && list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
                if ("Guide TV".equals(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.device_listview_item)).getText().toString()))
                    at[0] = i;
            return at[0] >= 0;
        }, () -> "step " + steps.getDisplayedChild());
        // Picking the row must finish the guide, with that device's UDN as the deviceUDN extra of
        // its result.
        list.performItemClick(null, at[0], at[0]);
        assertTrue(guide.isFinishing());
        assertEquals(((ParcelableDevice) list.getAdapter().getItem(at[0])).getUdn(),
                shadowOf(guide).getResultIntent().getStringExtra("com.rallerex.imspersonal.newsan.deviceUDN"));

        // Pausing stops this guide's poll before a second guide is built.
        found.pause();
        ActivityController<TroubleShootActivity> none = guide();
        TroubleShootActivity noWifi = none.get();
        ConnectivityManager cm = phone.app.getSystemService(ConnectivityManager.class);
        // Wi-Fi is reported disconnected after the new guide has resumed, so its next poll must
        // switch to step 0.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        ViewFlipper wifiSteps = noWifi.findViewById(R.id.trouble_shoot_flipper);
        await(() -> wifiSteps.getDisplayedChild() == 0, () -> "step " + wifiSteps.getDisplayedChild());
        // close_textview finishes the guide, and the pause that follows stops its poll.
        noWifi.findViewById(R.id.close_textview).performClick();
        assertTrue(noWifi.isFinishing());
        none.pause();
    }

    /** Contact support: manufacturer and model chosen, the phone's details listed, Send builds the e-mail. */
    @Test
    public void supportEmail() throws Exception {
        ActivityController<TroubleShootActivity> controller = guide();
        TroubleShootActivity guide = controller.get();
        // contact_support must finish the guide and start the support screen, which is then picked
        // up with nextScreen.
        guide.findViewById(R.id.contact_support).performClick();
        assertTrue(guide.isFinishing());
        controller.pause();
        ContactSupportActivity support = phone.open(phone.nextScreen(guide));
        View send = support.findViewById(R.id.support_send_button);
        ViewFlipper flipper = support.findViewById(R.id.contact_support_details_flipper);
        EditText model = support.findViewById(R.id.support_tvmodel_text);
        // The model typed first: Send waits for the manufacturer.
        model.setText("KD-55");
        assertFalse(send.isEnabled());

        // The manufacturer row flips to the picker (child 1). label_2 marks its choice, and OK
        // returns to the form (child 0) showing the picked name.
        support.findViewById(R.id.manufacturer_layout).performClick();
        assertEquals(1, flipper.getDisplayedChild());
        support.findViewById(R.id.label_2).performClick();
        assertEquals(View.VISIBLE, support.findViewById(R.id.mark_2).getVisibility());
        support.findViewById(R.id.support_manufacturer_ok_button).performClick();
        assertEquals(0, flipper.getDisplayedChild());
        assertEquals("Sony", text(support, R.id.support_selected_manufacturer));
        // Send needs both a manufacturer and the model text. The one-letter model K disables it
        // again, and KD-55 re-enables it.
        assertTrue(send.isEnabled());

        model.setText("K");
        assertFalse(send.isEnabled());
        model.setText("KD-55");
        assertTrue(send.isEnabled());

        // A manufacturer typed under "other" replaces the picked one.
        support.findViewById(R.id.manufacturer_layout).performClick();
        // Reopening the picker keeps the earlier mark, but typing in the other field clears it and
        // marks entry 7 instead.
        assertEquals(View.VISIBLE, support.findViewById(R.id.mark_2).getVisibility());
        ((EditText) support.findViewById(R.id.manufacturer_other)).setText("Acme");
        assertEquals(View.GONE, support.findViewById(R.id.mark_2).getVisibility());
        assertEquals(View.VISIBLE, support.findViewById(R.id.mark_7).getVisibility());
        support.findViewById(R.id.support_manufacturer_ok_button).performClick();
        assertEquals("Acme", text(support, R.id.support_selected_manufacturer));

        // Three detail rows, read from freshly built row views: handset model, OS release and app
        // version.
        ListView details = support.findViewById(R.id.phone_details_list);
        assertEquals(3, details.getAdapter().getCount());
        String[] shown = new String[3];
        for (int i = 0; i < 3; i++)
            shown[i] = ((TextView) details.getAdapter().getView(i, null, details).findViewById(R.id.phone_details)).getText().toString();
        assertArrayEquals(new String[] {Build.MODEL, Build.VERSION.RELEASE, "1.0"}, shown);

        ((EditText) support.findViewById(R.id.support_description_text)).setText("No picture");
        send.performClick();
        // Send starts a chooser. The e-mail is the SEND intent inside its EXTRA_INTENT, with each
        // field on its own line followed by a blank line.
        Intent email = shadowOf(support).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[] {"support@vendor.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Description: No picture\n\nTV Manufacturer: Acme\n\nTV Model: KD-55\n\nHandset: " + Build.MODEL
                + "\n\nSoftware: " + Build.VERSION.RELEASE + "\n\nApp Version: 1.0\n\n", email.getStringExtra(Intent.EXTRA_TEXT));
    }
}
