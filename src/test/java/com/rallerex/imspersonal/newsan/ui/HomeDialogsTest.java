/*
 * Robolectric tests for the home screen. They cover the rate-it prompt, which depends on the
 * TIMES_RUN and RATEIT_DIALOG_LAST_SHOW settings read through AmsDbHelper, and the What's new,
 * update and OPlay screens and dialogs. They also cover AmsPushReceiver's handling of opened
 * notifications. set overwrites a setting, and homeAgain starts a new HomeActivity and waits until
 * the run is counted. dialog returns the latest AlertDialog only while it is showing, and click
 * presses a button and lets the main looper run. db is assigned only in rateIt, so set and
 * homeAgain can only be used after that.
 */
package com.rallerex.imspersonal.newsan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.MainActivity;
import com.rallerex.imspersonal.newsan.Phone;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.action.ShowRateItAction;
import com.rallerex.imspersonal.newsan.action.ShowUpdateDialogAction;
import com.rallerex.imspersonal.newsan.action.ShowWhatsNewAction;
import com.rallerex.imspersonal.newsan.content.AmsContentProvider;
import com.rallerex.imspersonal.newsan.content.AmsDbHelper;
import com.rallerex.imspersonal.newsan.push.AmsPushReceiver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/** The home screen's dialogs and actions, the screens nothing opens, and the push receiver. */
@RunWith(RobolectricTestRunner.class)
public class HomeDialogsTest {

    @Rule
    public final Phone phone = new Phone();

    private static final String MARKET = "market://details?id=com.rallerex.imspersonal.newsan";
    /**
     * The settings keys are the enum constants' toString values.
     */
    private static final String RUNS = AmsContentProvider.Settings.TIMES_RUN.toString();
    private static final String LAST_SHOWN = AmsContentProvider.Settings.RATEIT_DIALOG_LAST_SHOW.toString();

    private AmsDbHelper db;

    /**
     * Deletes the old value first, so the inserted value is the one read back.
     */
    private void set(String key, Object value) {
        db.deleteSetting(key);
        db.insertSetting(key, String.valueOf(value));
    }

    /** Starts the home screen again (its onResume counts the run) and waits for the count. */
    private Activity homeAgain(int runs) throws Exception {
        // setup() runs create, start and resume; the comment above says resume counts the run.
        Activity home = Robolectric.buildActivity(HomeActivity.class, new Intent(phone.app, HomeActivity.class)).setup().get();
        // Polls every 50 ms for up to 10 s until TIMES_RUN reads as runs; the assert inside the
        // loop fails once the time is up.
        for (long end = System.currentTimeMillis() + 10000; !String.valueOf(runs).equals(db.getSetting(RUNS)); Thread.sleep(50))
            assertTrue("run " + runs + " not counted", System.currentTimeMillis() < end);
        // A short sleep and then a looper idle, so main-thread work posted around the count runs
        // before the caller looks for a dialog.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /**
     * Returns null for a dialog that was dismissed, so assertNull(dialog()) means nothing is
     * showing.
     */
    private static AlertDialog dialog() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private static void click(AlertDialog d, int button) {
        // Idles the looper so the button's handlers finish before the caller checks their effects.
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** Rate-it: asked on the fifth run when the last ask is over 30 days old; Rate opens the market, Rate and Cancel restart the count. */
    @Test
    public void rateIt() throws Exception {
        // The first start creates TIMES_RUN as "1" and stamps the last-shown time with roughly
        // now.
        phone.home();
        db = new AmsDbHelper(phone.app);
        for (long end = System.currentTimeMillis() + 10000; db.getSetting(RUNS) == null; Thread.sleep(50))
            assertTrue(System.currentTimeMillis() < end);
        assertEquals("1", db.getSetting(RUNS));
        long first = Long.parseLong(db.getSetting(LAST_SHOWN));
        assertTrue(System.currentTimeMillis() - first < 60000);

        set(RUNS, 3);
        // Run 4 is not yet the fifth run, so no prompt appears.
        homeAgain(4);
        assertNull(dialog());
        set(RUNS, 4);
        // Run 5 is reached, but the last-shown time is the one stamped on the first run, well
        // inside 30 days, so no prompt appears.
        homeAgain(5);
        assertNull("asked again within 30 days", dialog());

        set(RUNS, 4);
        set(LAST_SHOWN, System.currentTimeMillis() - 31 * DAY);
        // With the last-shown time set 31 days back, run 5 prompts.
        Activity home = homeAgain(5);
        AlertDialog ask = dialog();
        assertEquals(phone.app.getString(R.string.lstr_rate_it_dialog_message), shadowOf(ask).getMessage().toString());
        click(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals(MARKET, shadowOf(home).getNextStartedActivity().getDataString());
        // Rate resets the count to "0" and stamps the last-shown time with now.
        assertEquals("0", db.getSetting(RUNS));
        assertTrue(Long.parseLong(db.getSetting(LAST_SHOWN)) > System.currentTimeMillis() - 60000);

        set(RUNS, 5);
        set(LAST_SHOWN, System.currentTimeMillis() - 31 * DAY);
        // Run 6 meets both conditions but shows nothing, because the prompt was already shown in
        // this process.
        homeAgain(6);
        assertNull("asked once per process", dialog());

        Field shown = ShowRateItAction.class.getDeclaredField("shown");
        shown.setAccessible(true);
        // Clears ShowRateItAction's static shown flag through reflection. Run 7 then prompts,
        // since the last-shown time is still 31 days old because nothing was shown on run 6.
        shown.set(null, false);
        homeAgain(7);
        // dialog() must be showing here, or the click throws.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("0", db.getSetting(RUNS));
        assertTrue(Long.parseLong(db.getSetting(LAST_SHOWN)) > System.currentTimeMillis() - 60000);
    }

    /** What's new (screen and dialog), the update dialog and the OPlay screen. */
    @Test
    public void whatsNewUpdateAndOPlay() throws Exception {
        Activity home = phone.home();
        WhatsNewActivity news = phone.open(new Intent(phone.app, WhatsNewActivity.class));
        assertEquals("What's new in version 1.0", ((TextView) news.findViewById(R.id.whats_new_title)).getText().toString());
        assertEquals(phone.app.getString(R.string.lstr_whats_new_text), ((TextView) news.findViewById(R.id.whats_new_text)).getText().toString());
        news.findViewById(R.id.close_button).performClick();
        assertTrue(news.isFinishing());

        // The dialog form of What's new; Cancel closes it without opening anything.
        new ShowWhatsNewAction(home).run();
        assertEquals("What's new in version 1.0", shadowOf(dialog()).getTitle().toString());
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(dialog());

        new ShowUpdateDialogAction(home).run();
        assertEquals(phone.app.getString(R.string.lstr_newer_version_available), shadowOf(dialog()).getMessage().toString());
        // Update opens the same market URI as Rate.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(MARKET, shadowOf(home).getNextStartedActivity().getDataString());
        new ShowUpdateDialogAction(home).run();
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        // Cancel on the update dialog starts no activity.
        assertNull(shadowOf(home).getNextStartedActivity());

        OPlayActivity oplay = phone.open(new Intent(phone.app, OPlayActivity.class));
        oplay.findViewById(R.id.button_back).performClick();
        assertTrue(oplay.isFinishing());
    }

    /**
     * Builds the push library's "notification opened" intent with the alert "News" and, if given,
     * a url extra.
     */
    private static Intent opened(String url) {
        Intent push = new Intent("com.urbanairship.push.NOTIFICATION_OPENED").putExtra("com.urbanairship.push.ALERT", "News");
        if (url != null)
            push.putExtra("url", url);
        return push;
    }

    /** An opened push starts the app, or its link; while the app shares in front, notifications are cleared. */
    @Test
    public void pushOpened() throws Exception {
        // Marks the app as being in the foreground through the static flag that the receiver code
        // can read.
        AmsApplication.isInBackground = false;
        AmsPushReceiver receiver = new AmsPushReceiver();
        receiver.onReceive(phone.app, opened(null));
        Intent start = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, start.getAction());
        assertTrue(start.getBooleanExtra("STARTED_FROM_PUSH_NOTIFICATION", false));
        // The flag is needed because the start comes from the application context, not from an
        // activity.
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        receiver.onReceive(phone.app, opened("example.com/news"));
        assertEquals("http://example.com/news", shadowOf(phone.app).getNextStartedActivity().getDataString());
        receiver.onReceive(phone.app, opened("https://example.com/a"));
        assertEquals("https://example.com/a", shadowOf(phone.app).getNextStartedActivity().getDataString());

        phone.home();
        // Drains the started intents left from opening home, so the final assertNull sees only
        // what the last push starts.
        while (shadowOf(phone.app).getNextStartedActivity() != null)
            ;
        NotificationManager nm = phone.app.getSystemService(NotificationManager.class);
        // Posts notification 42 so the test can see it cleared.
        nm.notify(42, new Notification());
        receiver.onReceive(phone.app, opened("example.com/news"));
        // With the home screen open, an opened push clears every notification and starts nothing.
        assertEquals(0, shadowOf(nm).size());
        assertNull(shadowOf(phone.app).getNextStartedActivity());
    }
}
