/*
 * Shares one Picasa photo from its details screen through each of the three share-dialog rows and
 * checks what leaves the app. details() reaches the photo through the sharing service and stores
 * home and the photo in fields that each test then compares against; share() opens the dialog and
 * picks a row. The e-mail and Twitter paths resolve the back end's short link with pageOf. Every
 * path must end with an H report to the gateway tagged with its channel. Work that finishes off
 * the main thread is waited for with await, which keeps draining the main looper.
 */
package com.rallerex.imspersonal.newsan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.rallerex.imspersonal.newsan.Phone;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.picasa.PicasaLogin;
import com.rallerex.imspersonal.newsan.service.ISharingService;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * A Picasa photo shared from its details screen through the share dialog: by e-mail, on Facebook
 * and on Twitter (the stand-ins of stubs/server).
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Rule
    public final Phone phone = new Phone();

    private Activity home;
    /**
     * Set by details(), which each test calls first, so later assertions can compare against the
     * photo's title, page URL and resource.
     */
    private ControllerItem photo;

    /** Opens the details of the first photo of the signed-in Picasa user's first album. */
    private VideoDetails details() throws Exception {
        home = phone.home();
        PicasaLogin.login("tester@example.com", "picasa-pass");
        ISharingService s = phone.sharing();
        // Container 20 is refreshed one level and its first child taken as the album. The same two
        // steps on the album then give its first photo.
        s.updateRemoteService("20", 1, null);
        ControllerItem album = s.getItemsById("20", false)[0];
        s.updateRemoteService(album.getNodeId(), 1, null);
        photo = s.getItemsById(album.getNodeId(), false)[0];
        // Fixes the page URL that the short links are later expected to redirect to.
        assertEquals("http://thumbs.example/photos/p5.jpg", photo.getPageUrl());
        // The details screen is keyed by the photo's node id and its album's node id, both passed
        // as extras.
        return phone.open(new Intent(home, VideoDetails.class).putExtra("com.rallerex.imspersonal.newsan.itemId", photo.getNodeId())
                .putExtra("com.rallerex.imspersonal.newsan.containerId", album.getNodeId()));
    }

    /** Opens the share dialog of the details screen and picks the row. */
    private static void share(VideoDetails details, int row) {
        // The dialog is fetched as the latest one shown. Rows are 0 Twitter, 1 Facebook and 2
        // e-mail, and picking one must dismiss the dialog.
        details.findViewById(R.id.video_details_share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView options = dialog.findViewById(R.id.share_options_listview);
        assertEquals(3, options.getAdapter().getCount());
        options.performItemClick(null, row, row);
        assertFalse(dialog.isShowing());
    }

    /**
     * Polls done every 50 ms for up to 20 s, idling the main looper each round so results posted
     * from background work get delivered. The condition is checked before the timeout, so one that
     * already holds returns at once without idling.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Waits until the gateway has an H report whose H parameter is the given channel and whose c
     * parameter is pi.
     */
    private void reported(String channel) throws InterruptedException {
        await(() -> phone.servers.gateway().reports().stream()
                .anyMatch(r -> r.action.equals("H") && channel.equals(r.params.get("H")) && "pi".equals(r.params.get("c"))));
    }

    /** The page's short link from the back end leads to the page. */
    private String pageOf(String shortLink) throws Exception {
        // Redirects are not followed, so the Location header of the short link's own response is
        // returned rather than the target page.
        HttpURLConnection c = (HttpURLConnection) new URL(shortLink).openConnection();
        c.setInstanceFollowRedirects(false);
        return c.getHeaderField("Location");
    }

    @Test
    public void byEmail() throws Exception {
        VideoDetails details = details();
        share(details, 2);
        // E-mail goes through a chooser, and the SEND intent inside its EXTRA_INTENT carries the
        // content.
        Intent chooser = phone.nextScreen(details);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/html", send.getType());
        assertEquals(photo.getTitle(), send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(text, text.startsWith("I am watching " + photo.getTitle() + " and thought you might like it too."));
        // 15 is the length of the Watch it here: marker, so the remaining text, trimmed, is the
        // short link.
        String link = text.substring(text.indexOf("Watch it here: ") + 15).trim();
        assertEquals(photo.getPageUrl(), pageOf(link));
        // The thumbnail attachment is read back from the stream URI's file path and checked by its
        // byte size.
        File thumbnail = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(826, thumbnail.length());
        reported("email");
    }

    @Test
    public void onFacebook() throws Exception {
        VideoDetails details = details();
        share(details, 1);
        // With no open session the first attempt only shows an error toast. The toast may arrive
        // after the click returns, hence the wait.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("No open session for the feed dialog", ShadowToast.getTextOfLatestToast());

        Session session = Session.getActiveSession();
        // Opens the session for publishing under request code 7, then feeds it the finished login
        // screen's result with the same code, so the session opens before the second share.
        session.openForPublish(new Session.OpenRequest(details).setRequestCode(7));
        session.onActivityResult(details, 7, Activity.RESULT_OK, shadowOf(phone.signInToFacebook(details)).getResultIntent());
        share(details, 1);
        reported("fb");
        // Entries whose key starts with dialog. hold the URI of an opened dialog. The first one is
        // taken, and get() fails the test if none was kept.
        Map<String, ?> kept = phone.app.getSharedPreferences("com.facebook.stand_in", Context.MODE_PRIVATE).getAll();
        Uri post = kept.entrySet().stream().filter(e -> e.getKey().startsWith("dialog.")).map(e -> Uri.parse((String) e.getValue()))
                .findFirst().get();
        // The dialog must be the feed post, with a Picasa caption and the photo's resource as its
        // picture.
        assertEquals("feed", post.getPath());
        assertTrue(post.getQueryParameter("caption").startsWith("from Picasa via "));
        // Only a picture behind the gateway's own address gets the public host instead.
        assertEquals(photo.getResource(), post.getQueryParameter("picture"));
    }

    @Test
    public void onTwitter() throws Exception {
        VideoDetails details = details();
        share(details, 0);
        Intent toTwitter = phone.nextScreen(details);
        // Built with a controller rather than opened, so the test can pause and resume it around
        // the sign-in result.
        ActivityController<TwitterActivity> shown = Robolectric.buildActivity(TwitterActivity.class, toTwitter).setup();
        TwitterActivity twitter = shown.get();
        EditText text = twitter.findViewById(R.id.tweet_text);
        assertEquals(photo.getTitle(), text.getText().toString());

        // Not signed in: Twitter's sign-in page in the web view, which returns to the callback.
        Intent toSignIn = phone.nextScreen(twitter);
        TwitterWebViewActivity signIn = phone.open(toSignIn);
        WebView page = signIn.findViewById(R.id.webview);
        // Opening the web view's last loaded URL without following redirects yields the callback
        // address the sign-in page sends the user back to.
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        c.setInstanceFollowRedirects(false);
        String callback = c.getHeaderField("Location");
        assertTrue(callback, callback.startsWith(TwitterActivity.CALLBACK_URL));
        // The web view client must intercept the callback URL instead of loading it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback));
        // back from the web view: its result comes, then the resume, which starts no second sign-in
        shown.pause();
        shadowOf(twitter).receiveResult(toSignIn, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        shown.resume();
        // The access token secret appearing in default preferences marks the sign-in as complete.
        await(() -> PreferenceManager.getDefaultSharedPreferences(phone.app).contains("twitter_access_token_secret"));

        // The count covers the text, the short link and its hashtag.
        TextView count = twitter.findViewById(R.id.char_counter_text);
        // The text is cleared each round so the counter is recomputed. It reads 140 until the
        // short link arrives and its length is subtracted.
        await(() -> {
            text.setText("");
            return !count.getText().toString().equals("140");
        });
        // room is the space left for typed text: exactly room characters must read 0 and keep Send
        // enabled, while one more must read -1 and disable it.
        int room = Integer.parseInt(count.getText().toString());
        text.setText("x".repeat(room));
        assertEquals("0", count.getText().toString());
        assertTrue(twitter.findViewById(R.id.send_btn).isEnabled());
        text.append("x");
        assertEquals("-1", count.getText().toString());
        assertFalse(twitter.findViewById(R.id.send_btn).isEnabled());

        text.setText("A bridge");
        twitter.findViewById(R.id.send_btn).performClick();
        await(twitter::isFinishing);
        assertEquals(1, phone.servers.twitter().statuses().size());
        String status = phone.servers.twitter().statuses().get(0);
        // The tag runs from the last space-hash to the end, and its 13 chars are a space, a # and
        // 11 more.
        String tag = status.substring(status.lastIndexOf(" #"));
        assertTrue(status, status.startsWith("A bridge http://") && tag.length() == 13);
        // The status beyond the 9-char typed prefix is the link plus the tag, and it must take
        // exactly 140 - room. For example, a 20-char link gives a 33-char suffix, so room must
        // have read 107.
        assertEquals(140 - room, status.length() - "A bridge ".length());
        // Cutting off the 9-char prefix and the 13-char tag leaves the short link, which must
        // redirect to the photo's page.
        assertEquals(photo.getPageUrl(), pageOf(status.substring(9, status.length() - 13)));
        assertEquals(phone.app.getString(R.string.lstr_tweet_update_ok), ShadowToast.getTextOfLatestToast());
        reported("twitter");
        // The resume after the sign-in result must not have launched the sign-in screen again.
        assertNull("a second sign-in", shadowOf(twitter).getNextStartedActivity());

        // Sent before the short link came, the text goes alone.
        CountDownLatch held = new CountDownLatch(1);
        // Queues a task that blocks on the latch, so any task later queued on the same serial
        // executor waits behind it. Send is clicked while the task holds, and countDown releases
        // it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
            }
        });
        TwitterActivity early = phone.open(toTwitter);
        early.findViewById(R.id.send_btn).performClick();
        held.countDown();
        await(early::isFinishing);
        // Without the short link, the status is just the photo's title.
        assertEquals(photo.getTitle(), phone.servers.twitter().statuses().get(1));

        // A post that Twitter refuses shows why.
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putString("twitter_access_token", "4242-old").commit();
        TwitterActivity refused = phone.open(toTwitter);
        refused.findViewById(R.id.send_btn).performClick();
        await(refused::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Invalid or expired token"));
        assertEquals(2, phone.servers.twitter().statuses().size());
    }
}
