/*
 * Drives the app's settings screens through the shared Phone rule. Most flows start from the home
 * screen as a user would, while the server-name and Picasa screens are launched directly. Each
 * test clicks views, then checks the default shared preferences, the drawables, the gateway's
 * recorded reports or the media server's description document. The phone test keeps the intent
 * that opened SettingsActivity so it can later hand that screen's result back to home, and that
 * handoff moves the flow on to Facebook sign-in. The tablet test runs under the xlarge-land
 * qualifier, where the same settings button toggles an inline list instead of opening a screen.
 */
package com.rallerex.imspersonal.newsan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.rallerex.imspersonal.newsan.Phone;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.content.AmsContentProvider;
import com.rallerex.imspersonal.newsan.content.AmsDbHelper;
import com.rallerex.imspersonal.newsan.facebook.FacebookLoginUtil;
import com.rallerex.imspersonal.newsan.picasa.PicasaLogin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The settings screens, as the home screen opens them (and the two nothing opens). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public final Phone phone = new Phone();

    /**
     * The preference keys the tooltip switch writes. A true value marks the overlay as consumed,
     * so all three being true is the tooltips-off state that tooltipsOff(true) checks.
     */
    private static final String[] TOOLTIPS = {"IS_OVERLAY_PHOTOS_CONSUMED", "IS_OVERLAY_MUSIC_CONSUMED", "IS_OVERLAY_REMOTE_VIDEO_CONSUMED"};

    /**
     * The app's default preferences, the store the tooltip switch and the tablet list both write
     * to.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(phone.app);
    }

    /**
     * Asserts that every tooltip key equals off, using the key as the failure message so a
     * mismatch names the flag. A key that was never written reads as false.
     */
    private void tooltipsOff(boolean off) {
        for (String key : TOOLTIPS)
            assertEquals(key, off, prefs().getBoolean(key, false));
    }

    /**
     * Returns the URL of the first URLSpan found between offsets 0 and 1000 of the view's text.
     * Indexing [0] throws if the view carries no link.
     */
    private static String link(Activity a, int id) {
        return ((Spanned) ((TextView) a.findViewById(id)).getText()).getSpans(0, 1000, URLSpan.class)[0].getURL();
    }

    /** Settings button: tooltips off and on, About, then Facebook: sign-in, the user shown, log-out. */
    @Test
    public void phoneSettings() throws Exception {
        Activity home = phone.home();
        home.findViewById(R.id.settings_button).performClick();
        // nextScreen returns the intent that home started. It is kept because receiveResult later
        // needs that same intent to route the settings result back to home.
        Intent toSettings = phone.nextScreen(home);
        SettingsActivity settings = phone.open(toSettings);

        ImageView tick = settings.findViewById(R.id.tooltips_checkbox);
        // The first click turns tooltips off (all keys true, greyed tick drawable), and the second
        // turns them back on (all false, normal tick).
        settings.findViewById(R.id.show_tooltips).performClick();
        tooltipsOff(true);
        assertEquals(R.drawable.tickmark_dis, shadowOf(tick.getDrawable()).getCreatedFromResId());
        settings.findViewById(R.id.show_tooltips).performClick();
        tooltipsOff(false);
        assertEquals(R.drawable.tickmark, shadowOf(tick.getDrawable()).getCreatedFromResId());

        settings.findViewById(R.id.about_imediashare).performClick();
        // About opens as its own screen, and its three links are read from the URL spans of their
        // text views.
        AboutUsActivity about = phone.open(phone.nextScreen(settings));
        assertEquals("mailto:support@example.com", link(about, R.id.about_text));
        assertEquals("https://example.com/privacy", link(about, R.id.about_privacy_link));
        assertEquals("https://example.com/terms", link(about, R.id.about_terms_link));
        // Close must finish About, leaving settings on top for the Facebook step.
        about.findViewById(R.id.close_button).performClick();
        assertTrue(about.isFinishing());

        // The Facebook row starts no screen itself: settings finishes with a result, and home acts
        // on it only once that result is delivered.
        settings.findViewById(R.id.facebook_settings).performClick();
        assertTrue(settings.isFinishing());
        // Delivers the settings screen's result code and intent to home, as the platform would on
        // return. Without this step home never starts the Facebook sign-in.
        shadowOf(home).receiveResult(toSettings, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        // signInToFacebook completes the login screen that home started, after which the active
        // session must be open.
        assertEquals(LoginActivity.class, phone.signInToFacebook(home).getClass());
        Session session = Session.getActiveSession();
        assertTrue(session.isOpened());

        FacebookSettingsActivity fb = phone.open(phone.nextScreen(home));
        // Runs queued main-thread work so the user lookup's callback has filled in the names
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tess Tester", ((TextView) fb.findViewById(R.id.fb_settings_title)).getText().toString());
        assertEquals("Tess Tester", ((TextView) home.findViewById(R.id.menu_subtitle)).getText().toString());
        // The gateway must have received a U report whose q parameter is the session's access
        // token.
        assertTrue(phone.servers.gateway().reports().stream()
                .anyMatch(r -> r.action.equals("U") && r.params.get("q").equals(session.getAccessToken())));

        // Logging out must finish the screen, close the session, clear the cached user and put the
        // sign-in prompt back in the home subtitle.
        fb.findViewById(R.id.button_logout).performClick();
        assertTrue(fb.isFinishing());
        assertFalse(session.isOpened());
        assertNull(FacebookLoginUtil.user);
        assertEquals(phone.app.getString(R.string.lstr_facebook_login), ((TextView) home.findViewById(R.id.menu_subtitle)).getText().toString());
    }

    /** The tablet's inline settings list: tooltips back on, About, Facebook sign-in. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletSettingsList() throws Exception {
        Activity home = phone.home();
        // Only a change of visibility is checked, so the test holds whichever state the panel
        // starts in.
        View panel = home.findViewById(R.id.settings_layout);
        int shown = panel.getVisibility();
        home.findViewById(R.id.settings_button).performClick();
        assertTrue(panel.getVisibility() != shown);
        ListView list = home.findViewById(R.id.settings_list);
        // Rows: 0 starts Facebook sign-in, 1 re-enables tooltips, and 2 shows About as a dialog.
        assertEquals(3, list.getAdapter().getCount());

        // All three flags are forced true (tooltips off) and committed first, so row 1 has a state
        // to undo.
        SharedPreferences.Editor off = prefs().edit();
        for (String key : TOOLTIPS)
            off.putBoolean(key, true);
        off.commit();
        // Row 1 must clear every flag and confirm with the tooltips-enabled toast.
        list.performItemClick(null, 1, 1);
        tooltipsOff(false);
        assertEquals(phone.app.getString(R.string.lstr_tooltips_enabled), ShadowToast.getTextOfLatestToast());

        // On the tablet, About is a dialog rather than a separate screen.
        list.performItemClick(null, 2, 2);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        list.performItemClick(null, 0, 0);
        // Row 0 must start the Facebook login screen directly from home, which is checked by class
        // name.
        assertEquals(LoginActivity.class.getName(), phone.nextScreen(home).getComponent().getClassName());
    }

    /**
     * Fetches the media server's UPnP description XML over HTTP on port 4004, with the host taken
     * from the UPNP_TEST_ADDRESS environment variable.
     */
    private static String description() throws Exception {
        try (InputStream in = new URL("http://" + System.getenv("UPNP_TEST_ADDRESS") + ":4004/description.xml").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A new server name reaches the running media server; a blank one falls back to the default. */
    @Test
    public void serverName() throws Exception {
        // The home screen is brought up first. The preference screen is then launched directly,
        // since no button opens it.
        phone.home();
        AmsPreferenceActivity preferences = phone.open(new Intent(phone.app, AmsPreferenceActivity.class));
        EditTextPreference name = (EditTextPreference) preferences.findPreference("serverNamePref");
        // Setting the text goes through the preference's change handling: the title is rewritten,
        // and the running server's friendlyName changes without a restart.
        name.setText("Den TV");
        assertEquals("Server name: Den TV", name.getTitle().toString());
        assertTrue(description().contains("<friendlyName>Den TV</friendlyName>"));

        // A blank name, here one space, is replaced by the default Home Media both in the
        // preference and in the advertised description.
        name.setText(" ");
        assertEquals("Home Media", name.getText());
        assertTrue(description().contains("<friendlyName>Home Media</friendlyName>"));
    }

    /** The Picasa account screen shows the signed-in user and signs out. */
    @Test
    public void picasaSignOut() throws Exception {
        phone.home();
        // The Picasa login must succeed first, though its result is only checked against null.
        assertTrue(PicasaLogin.login("tester@example.com", "picasa-pass") != null);
        AmsDbHelper db = new AmsDbHelper(phone.app);
        // The user and password settings are written straight into the app database so the screen
        // has an account to show.
        db.insertSetting(AmsContentProvider.Settings.PICASA_USER.toString(), "tester@example.com");
        db.insertSetting(AmsContentProvider.Settings.PICASA_PASS.toString(), "secret");

        PicasaSettingsActivity picasa = phone.open(new Intent(phone.app, PicasaSettingsActivity.class));
        assertEquals("tester@example.com", ((TextView) picasa.findViewById(R.id.wibi_screen1_username)).getText().toString());
        // Sign-out must finish the screen, drop the cached auth token and delete both stored
        // settings.
        picasa.findViewById(R.id.wibi_screen1_sign_out).performClick();
        assertTrue(picasa.isFinishing());
        assertNull(PicasaLogin.getAuthToken());
        assertNull(db.getSetting(AmsContentProvider.Settings.PICASA_USER.toString()));
        assertNull(db.getSetting(AmsContentProvider.Settings.PICASA_PASS.toString()));
    }
}
