/*
 * Drives the fb and pi channels from the home screen: sign-in, browsing friends, albums and
 * photos, sending a photo to a renderer, sign-out, and reusing a kept login on a later start.
 * until is the shared poller, also used by OnlineChannelTest. titles, shows and click read the
 * selector_items adapter directly. plays takes a clicked photo through the player to the renderer
 * named by the UPNP_TEST_RENDERER environment variable. A separate test checks that the hand-off
 * tile follows IMSServer.rallerexLink at click time.
 */
package com.rallerex.imspersonal.newsan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.rallerex.imspersonal.newsan.Phone;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.content.AmsContentProvider.Settings;
import com.rallerex.imspersonal.newsan.content.AmsDbHelper;
import com.rallerex.imspersonal.newsan.data.Channel;
import com.rallerex.imspersonal.newsan.picasa.PicasaLogin;
import com.rallerex.imspersonal.newsan.player.PlayerActivity;
import com.rallerex.imspersonal.newsan.player.RemotePlayer;
import com.rallerex.imspersonal.newsan.service.IMSServer;
import com.rallerex.imspersonal.newsan.ui.xlarge.FacebookSelectorXLarge;
import com.rallerex.imspersonal.newsan.ui.xlarge.PicasaLoginActivityXLarge;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;
import com.rallerex.imspersonal.newsan.util.CryptUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The Facebook and Picasa channels of the home screen, against the back end and sign-in stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PersonalChannelsTest {

    @Rule
    public final Phone phone = new Phone();

    static void until(String what, BooleanSupplier done) throws InterruptedException {
        // Checks the condition before each round and fails once 30 s have passed. Otherwise it
        // advances the main looper's clock by 50 ms and sleeps 50 ms of real time, so both posted
        // tasks and background threads get to run.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("never: " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Taps the channel's icon on the home screen and returns the screen it opens. */
    static Activity openChannel(Phone phone, Activity home, String code) throws Exception {
        // Clicks the first channel with the code and opens the intent that click started; if no
        // channel has the code, the test fails naming it.
        GridView grid = home.findViewById(R.id.gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (code.equals(((Channel) grid.getAdapter().getItem(i)).getCode())) {
                grid.getAdapter().getView(i, null, grid).findViewById(R.id.grid_icon).performClick();
                return phone.open(phone.nextScreen(home));
            }
        throw new AssertionError("no channel " + code);
    }

    private static AbsListView list(Activity selector) {
        return selector.findViewById(R.id.selector_items);
    }

    /**
     * Reads the adapter in its own order, unlike LibraryScreensTest's sorted titles, so shows also
     * checks the order.
     */
    private static List<String> titles(Activity selector) {
        List<String> t = new ArrayList<>();
        ListAdapter a = list(selector).getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            t.add(((ControllerItem) a.getItem(i)).getTitle());
        return t;
    }

    private static List<String> shows(Activity selector, String... titles) throws InterruptedException {
        // On timeout, the AssertionError from until is replaced by assertEquals, whose message
        // shows both the expected and the actual lists.
        try {
            until(Arrays.toString(titles), () -> titles(selector).equals(Arrays.asList(titles)));
        } catch (AssertionError e) {
            assertEquals(Arrays.asList(titles), titles(selector));
        }
        return titles(selector);
    }

    private static ControllerItem click(Activity selector, String title) {
        // indexOf gives -1 for an unlisted title, so the title must already be shown. The item is
        // read before the click because the click changes what the list holds.
        int pos = titles(selector).indexOf(title);
        ControllerItem item = (ControllerItem) list(selector).getAdapter().getItem(pos);
        list(selector).performItemClick(null, pos, pos);
        return item;
    }

    /** The photo goes to the player and shows on .ci/test's renderer; it and its thumbnail come from the back end. */
    private void plays(Activity selector, String title) throws Exception {
        // The player must receive the photo's node id as itemId. The renderer name comes from the
        // UPNP_TEST_RENDERER environment variable, which must name a renderer the player can list.
        ControllerItem photo = click(selector, title);
        Intent next = phone.nextScreen(selector);
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(photo.getNodeId(), next.getStringExtra("com.rallerex.imspersonal.newsan.itemId"));
        PlayerActivity player = phone.open(next);
        ListView renderers = player.findViewById(R.id.renderers);
        String tv = System.getenv("UPNP_TEST_RENDERER");
        until(tv + " listed", () -> Phone.deviceRow(player, tv) >= 0);
        renderers.performItemClick(null, Phone.deviceRow(player, tv), 0);
        // Idling lets the pick's dialog appear before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog overlay = ShadowDialog.getLatestDialog(); // the first-run tips
        if (overlay != null && overlay.isShowing() && overlay.findViewById(R.id.dismiss_image) != null)
            overlay.findViewById(R.id.dismiss_image).performClick();
        // RemotePlayer must report playing, and the renderer's transport state must differ from
        // NO_MEDIA_PRESENT.
        until("the photo shows on " + tv, () -> RemotePlayer.getInstance().isPlaying());
        assertNotEquals("NO_MEDIA_PRESENT", phone.sharing().getPositionInfo(DeviceSelectorActivity.udn, 0)[0]);
        // Only the first byte of the photo and of its thumbnail is read, each from its own stream.
        for (String url : new String[] {photo.getResource(), photo.getThumbnail()})
            try (InputStream in = new URL(url).openStream()) {
                assertEquals(0xFF, in.read()); // JPEG
            }
    }

    /** Opens the channel from the home screen and signs in on the Facebook sign-in it shows. */
    private Activity openFacebook(Activity home) throws Exception {
        Activity fb = openChannel(phone, home, "fb");
        phone.signInToFacebook(fb);
        return fb;
    }

    @Test
    public void facebookLogsInListsFriendsAlbumsAndPhotosAndLogsOut() throws Exception {
        Activity home = phone.home();
        Activity fb = openFacebook(home);
        assertTrue(Session.getActiveSession().isOpened());
        assertEquals(View.VISIBLE, fb.findViewById(R.id.button_fb_logout).getVisibility());

        shows(fb, "Ann Friend", "Bob _Pal_ _ Co", "Cleo Third", "Dan Fourth"); // the back end's "Bob <Pal> & Co"
        click(fb, "Ann Friend");
        shows(fb, "Summer", "Winter");
        click(fb, "Summer");
        shows(fb, "Photo 0001", "Photo 0002");
        plays(fb, "Photo 0001");

        // Logout finishes the selector, removes the saved token and empties container "19" in the
        // sharing service. Reopening the channel then starts LoginActivity.
        fb.findViewById(R.id.button_fb_logout).performClick();
        assertTrue(fb.isFinishing());
        assertNull(phone.app.getSharedPreferences("com.facebook.stand_in", Context.MODE_PRIVATE).getString("token", null));
        assertEquals(0, phone.sharing().getItemsById("19", false).length);
        assertEquals(LoginActivity.class.getName(), phone.nextScreen(openChannel(phone, home, "fb")).getComponent().getClassName());
    }

    /** The hand-off tile (-5) opens the back end's link; a session that gave no link leaves a tap with nothing to open. */
    @Test
    public void handOffTileOpensTheLinkAndNothingWithoutOne() throws Exception {
        Activity home = phone.home();
        GridView grid = home.findViewById(R.id.gridview);
        View tile = null;
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((Channel) grid.getAdapter().getItem(i)).getChannelId() == -5)
                tile = grid.getAdapter().getView(i, null, grid).findViewById(R.id.grid_icon);
        // IMSServer.rallerexLink is static and read when the tile is clicked, so clearing it
        // changes the same tile's behaviour without rebuilding the grid.
        tile.performClick();
        assertEquals("http://thumbs.example/", shadowOf(home).getNextStartedActivity().getDataString());
        IMSServer.rallerexLink = null;
        tile.performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void facebookTabletListsFriendsOnTheLeftAndOpensTheFirst() throws Exception {
        // On the tablet the albums are listed without clicking a friend, and servers_list_view
        // holds 3 rows.
        Activity fb = openFacebook(phone.home());
        assertEquals(FacebookSelectorXLarge.class, fb.getClass());
        shows(fb, "Summer", "Winter");
        assertEquals(3, ((ListView) fb.findViewById(R.id.servers_list_view)).getAdapter().getCount());
    }

    @Test
    public void picasaSignsInKeepsTheLoginAndSignsInAgainFromIt() throws Exception {
        // Logging out first drops any token left from earlier, so opening the channel leads to the
        // login screen.
        PicasaLogin.logout();
        Activity home = phone.home();
        Activity pi = openChannel(phone, home, "pi");
        Intent toLogin = phone.nextScreen(pi);
        Activity login = phone.open(toLogin);
        // The login screen is the XLarge class even though this test sets no xlarge qualifier.
        assertEquals(PicasaLoginActivityXLarge.class, login.getClass());
        AmsDbHelper db = new AmsDbHelper(phone.app);

        ((EditText) login.findViewById(R.id.PicasaUsernameText)).setText("tester@example.com");
        ((EditText) login.findViewById(R.id.PicasaPasswordText)).setText("wrong");
        login.findViewById(R.id.picasa_button01).performClick();
        // A wrong password keeps the login open with its error visible and stores no user.
        until("the failure shows", () -> login.findViewById(R.id.picasa_error).getVisibility() == View.VISIBLE);
        assertFalse(login.isFinishing());
        assertNull(db.getSetting(Settings.PICASA_USER.toString()));

        ((EditText) login.findViewById(R.id.PicasaPasswordText)).setText("picasa-pass");
        login.findViewById(R.id.picasa_button01).performClick();
        until("signed in", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("tester@example.com", db.getSetting(Settings.PICASA_USER.toString()));
        String kept = db.getSetting(Settings.PICASA_PASS.toString());
        // The kept password differs from the typed one but decrypts back to it with CryptUtil.
        assertNotEquals("picasa-pass", kept);
        assertEquals("picasa-pass", CryptUtil.decrypt("CRYPT_KEY_PLACEHOLDER", kept));

        // The login's OK result is delivered to the channel screen by hand, as if the login it
        // started had returned.
        shadowOf(pi).receiveResult(toLogin, Activity.RESULT_OK, null);
        shows(pi, "Trip", "Empty");
        click(pi, "Trip");
        shows(pi, "Photo 0001", "Photo 0002");
        plays(pi, "Photo 0001");

        // A later start has no token: the channel signs in from what was kept.
        PicasaLogin.logout();
        // Container "20" is cleared and updated again while no token exists. Its 2 items show the
        // update signed in from the kept user and password.
        phone.sharing().clearRemoteService("20");
        phone.sharing().updateRemoteService("20", 1, null);
        assertEquals(2, phone.sharing().getItemsById("20", false).length);
        // Logged out again so that the reopened channel has to sign in by itself: it starts no
        // login screen and still ends up with a token.
        PicasaLogin.logout();
        Activity again = openChannel(phone, home, "pi");
        assertNull(shadowOf(again).getNextStartedActivity());
        assertNotNull(PicasaLogin.getAuthToken());
    }
}
