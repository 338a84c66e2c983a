/*
 * Shows a dialog for tweeting a shared item. onCreate takes the item id from the intent extras and
 * reads any stored token pair, and initUI sizes the window and fills the text box with the item's
 * title while a task shortens the item's link, which is later stored through setShortURL. When no
 * token pair is stored, onResume starts an OAuth sign-in: a task fetches a request token, a web
 * view activity runs for a result, and onActivityResult hands the verifier to a task that saves
 * the access token in the default shared preferences. Send builds a client from the saved pair and
 * posts on a background task, whose completion closes the dialog.
 */
package com.rallerex.imspersonal.newsan.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;
import com.rallerex.imspersonal.newsan.util.ShareUtils;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter Share Dialog
 */
public class TwitterActivity extends Activity
implements URLShortenerListener {
    
    private static final String TWITTER_APP_ID = "YOUR_TWITTER_CONSUMER_KEY";
    private static final String TWITTER_APP_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
    /**
     * Preference keys for the access token pair. onCreate, onResume and updateStatus read them,
     * and the access-token task writes them.
     */
    private static final String ACCESS_TOKEN = "twitter_access_token";
    private static final String ACCESS_TOKEN_SECRET = "twitter_access_token_secret";
    
    /**
     * Client used only for sign-in. onResume creates it, or the access-token task does if it is
     * still null. Posting never uses it, because updateStatus builds its own client.
     */
    private Twitter mTwitter;
    /**
     * Set by the request-token task and never cleared once it is non-null. While it is set,
     * onResume does not start a second sign-in.
     */
    private RequestToken mRequestToken;
    /**
     * Passed as the OAuth callback when the request token is fetched.
     */
    public static final String CALLBACK_URL = "imediashare://twitter";
    /**
     * Request code for the web view; onActivityResult only accepts results that carry it.
     */
    private int TWITTER_AUTH = 100;
    private String accessToken, accessTokenSecret;
    /**
     * Short link with its hashtag suffix, or null until setShortURL supplies one. Both the
     * character counter and the Send handler append it to the text.
     */
    private String mShortLink;
    public static final String SHARE_CHANNEL = "twitter";
    
    /**
     * Only hasNetworkConnection writes these, resetting both on every call.
     */
    private boolean hasConnectedWifi, hasConnectedMobile;
    
    /**
     * The limit covers the typed text plus the short link. The remaining count shown can go
     * negative.
     */
    private static final int MAX_TWEET_CHARS = 140;
    
    /**
     * These are static, so they are shared by every instance. onCreate sets shareItemId before
     * initUI reads it through getTweetText. The post task reads shareItem to notify the gateway.
     */
    private static volatile String shareItemId;
    private static volatile ControllerItem shareItem;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.twitter_share_dialog);
        
        Intent i = getIntent();

        /* Get the item ID and set the global one;
         * if it's not set, close-out this Activity
         */
        String itemId = 
                i.getExtras().getString("com.rallerex.imspersonal.newsan.itemId");

        // With no id the dialog finishes without building the UI, so no share text is set and no
        // link task starts.
        if (itemId == null) {
        	finish();
        } else {
            // This must be set before initUI, because getTweetText looks the item up by this id.
            shareItemId = itemId;

            // Initialize the UI
            initUI();

            // Read-in any values from the persisted shared preference store
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            accessToken = prefs.getString(ACCESS_TOKEN, null);
            accessTokenSecret = prefs.getString(ACCESS_TOKEN_SECRET, null);
        }
    }

    // Method to Init the UI
    private void initUI() {
        // Create the dialog and get the screen values
        Display display = getWindowManager().getDefaultDisplay();
        // The window is sized as a fraction of the full display, so the dialog scales with the
        // screen.
        int width = display.getWidth();
        int height = display.getHeight();
        
        // Set the window size depending on screen resolution
        if (AmsApplication.isXLarge()) {
            // Example: an xlarge display 1280 wide and 800 high gives 4*1280/7 = 731 by 800/3 =
            // 266, using integer division.
            int width_ = 4 * width / 7;
            int height_ = 1 * height / 3;

            getWindow().setLayout(width_, height_);
            // Only xlarge screens get the flip animation.
            getWindow().getAttributes().windowAnimations = R.style.AnimationFlip;

        } else {
            // Example: a 720 by 1280 display gives 5*720/6 = 600 by 1280/3 = 426.
            int width_ = 5 * width / 6;
            int height_ = 1 * height / 3;

            getWindow().setLayout(width_, height_);
        }

        // Cancel button
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        // Send button
        final Button sendBtn = (Button) findViewById(R.id.send_btn);
        
        final TextView charCount = (TextView) findViewById(R.id.char_counter_text);
        
        final EditText et = (EditText) findViewById(R.id.tweet_text);
        // The watcher is registered before the initial setText, so filling in the title already
        // updates the counter and the button.
        et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // Example: 100 typed characters plus a 33-character link make 133, leaving 7 and
                // the button enabled. 120 plus 33 make 153, leaving -13 and the button disabled.
                // The link is usually still null at the first setText, so only the text counts
                // until the next edit.
                int links_length = mShortLink!=null ? mShortLink.length() : 0;
                int total_length = et.length() + links_length;
                
                if (total_length > MAX_TWEET_CHARS) {
                    sendBtn.setEnabled(false);
                    
                } else {
                    sendBtn.setEnabled(true);
                }
                
                int remaining = MAX_TWEET_CHARS - total_length;
                
                charCount.setText(String.valueOf(remaining));
            }
        });
        
        // Besides returning the title, this starts the link-shortening task for the item.
        String tweet = getTweetText();
        
        et.setText(tweet);
        // Puts the cursor after the title so that typing appends to it.
        et.setSelection(tweet.length());
        
        sendBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tweet is the edit text, one space, then the short link with its hashtag; the
                // text alone while no link has come.
                updateStatus(et.getText().toString()+(mShortLink!=null ? " "+mShortLink : ""));
            }
        });
    }
    
    @Override
    protected void onResume() {
        // Preferences are read again on each resume so that a token pair saved since onCreate is
        // picked up.
        super.onResume();
        
        // Read-in any values from the persisted shared preference store
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        accessToken = prefs.getString(ACCESS_TOKEN, null);
        accessTokenSecret = prefs.getString(ACCESS_TOKEN_SECRET, null);
        
        // With no Wi-Fi or mobile connection the dialog closes without a message, unlike
        // updateStatus, which shows a toast first.
        boolean hasInternetConn = hasNetworkConnection();
        if (hasInternetConn) {
            // Set the credentials if they're not there, unless a sign-in is under way: back from
            // the web view, the access-token task still needs the request token mTwitter holds.
            if ((accessToken == null || accessTokenSecret == null) && mRequestToken == null) {
                mTwitter = new TwitterFactory().getInstance();
                
                mRequestToken = null;
                
                // The consumer key pair must be on the client before the background task asks it
                // for a request token.
                mTwitter.setOAuthConsumer(TWITTER_APP_ID, TWITTER_APP_SECRET);
                
                // When the task finishes, it either opens the web view or finishes the dialog.
                new TwitterGetRequestTokenTask().execute();
                
            }
            
            
        } else {
        	finish();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Any other request code, or any result other than RESULT_OK, closes the dialog.
        if (requestCode == TWITTER_AUTH && resultCode == RESULT_OK) {
            String oauth_verifier = (String) data.getExtras().get("oauth_verifier");
            if (oauth_verifier == null) {
            	finish();
            	
            } else {
                // This task only saves the token and does not post. The user still presses Send,
                // and updateStatus reloads the saved pair.
                new TwitterGetAccessTokenTask().execute(oauth_verifier);
            }
            
        } else {
        	finish();
        }
        
    }
    
    /**
     * Builds a new client from the consumer pair and the token pair just reloaded from
     * preferences, then posts on a background task. The dialog closes after the attempt whatever
     * its outcome.
     */
    private void updateStatus(String status) {
        // Read-in any values from the persisted shared preference store
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        accessToken = prefs.getString(ACCESS_TOKEN, null);
        accessTokenSecret = prefs.getString(ACCESS_TOKEN_SECRET, null);
        
        boolean hasInternetConn = hasNetworkConnection();
        
        if (hasInternetConn) {
            ConfigurationBuilder builder = new ConfigurationBuilder();
            builder.setOAuthConsumerKey(TWITTER_APP_ID);
            builder.setOAuthConsumerSecret(TWITTER_APP_SECRET);
            builder.setOAuthAccessToken(accessToken);
            builder.setOAuthAccessTokenSecret(accessTokenSecret);
            Configuration conf = builder.build();

            Twitter twitter = new TwitterFactory(conf).getInstance();
            
            new TwitterPostUpdateTask(twitter).execute(status);
            
        } else {
            // With no connection the user sees a toast, and the dialog closes before anything is
            // posted.
            showToastMessage(getString(R.string.lstr_no_internet_connection));
            finish();
        }
    }

    /* ################# HELPER METHODS #################### */

    // Method to check the state of the network connection
    private boolean hasNetworkConnection() {
        // Both flags are cleared first so that a true value from an earlier check cannot carry
        // over.
        hasConnectedWifi = false;
        hasConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network entry is scanned and matched by type name, ignoring case. Only the WIFI
        // and MOBILE types count, and either one connected is enough.
        NetworkInfo netInfo[] = cm.getAllNetworkInfo();

        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    hasConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    hasConnectedMobile = true;
        }
        return hasConnectedWifi || hasConnectedMobile;
    }

    // Sets the default share text
    private String getTweetText() {
        // Returns the item's title, or an empty string when there is no id, the lookup throws, or
        // no item is found. Only a found item starts the link task.
        String text = "";
        
        if (shareItemId == null) {
            text = "";
        } else {
            try {
                // A RemoteException leaves no item, not the one of an earlier share.
                shareItem = AmsApplication.getApplication().getSharingService().getItem(shareItemId);
            } catch (RemoteException re) {
                shareItem = null;
            }
            
            if (shareItem == null) {
                text = "";
            } else {
                // Start the URL shortener task
                new GetShortURLTask(this, this).execute(
                        shareItem.getPageUrl(), SHARE_CHANNEL);
                
                text = shareItem.getTitle();
            }
        }
        
        return text;
    }
    
    private void showToastMessage(String message) {
        // Uses the application context because every caller finishes the activity right after
        // showing the toast.
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
        
        if (AmsApplication.isXLarge()) {
            // Set the Toast color for tablets
            View v = toast.getView();
            v.setBackgroundColor(getResources().getColor(R.color.video_details_dialog_background));
            TextView tv = (TextView) v.findViewById(android.R.id.message);
            tv.setBackgroundColor(getResources().getColor(R.color.video_details_dialog_background));
        }
        
        toast.show();
    }
    
    /* ################# ASYNC HELPER CLASSES #################### */
    
    private class TwitterGetRequestTokenTask extends AsyncTask<Void, Void, Void> {
        
        @Override
        protected Void doInBackground(Void... params) {
            
            try {
                // This network call runs off the main thread. On a TwitterException the field
                // stays null, since this task only runs when it was null, and onPostExecute then
                // finishes.
                mRequestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
                
            } catch(TwitterException e) {}

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            
            // The request token could not be obtained
            if (mRequestToken == null) {
                finish();
                return;
            }
            
            // The web view gets the authentication URL under the "URL" extra, and its result
            // returns to onActivityResult under TWITTER_AUTH.
            Intent i = new Intent(TwitterActivity.this, TwitterWebViewActivity.class);
            i.putExtra("URL", mRequestToken.getAuthenticationURL());
            startActivityForResult(i, TWITTER_AUTH);
        }
    }
    
    private class TwitterGetAccessTokenTask extends AsyncTask<String, Void, Void> {

        /**
         * Holds the exchanged access token, and is only read within doInBackground.
         */
        AccessToken at = null;
        
        @Override
        protected Void doInBackground(String... params) {
            
            String oauth_verifier = params[0];
            
            try {
                // If the twitter object is not set yet, sign in
                if (mTwitter == null) {
                    mTwitter = new TwitterFactory().getInstance();
                    mTwitter.setOAuthConsumer(TWITTER_APP_ID, TWITTER_APP_SECRET);
                }
                
                // Network exchange of the verifier for an access token, run on the background
                // thread.
                at = mTwitter.getOAuthAccessToken(oauth_verifier);
                
                String theToken = (at.getToken());
                String theTokenSecret = at.getTokenSecret();
                
                // Save the new token in persistent storage
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TwitterActivity.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(ACCESS_TOKEN, theToken);
                editor.putString(ACCESS_TOKEN_SECRET, theTokenSecret);
                // commit() writes synchronously, which is acceptable here because this runs on the
                // background thread.
                editor.commit();
                
            } catch(TwitterException e) {
            	// On failure nothing is saved and the dialog closes.
            	finish();
            } 
            
            return null;
        }
    }
    
    private class TwitterPostUpdateTask extends AsyncTask<String, Void, Void> {
        
        /**
         * Client built by updateStatus from the saved token pair.
         */
        Twitter twitter;
        /** Why the post failed; null once it went out. */
        TwitterException error;
        public TwitterPostUpdateTask(Twitter twitterClient) {
            twitter = twitterClient;
        }

        @Override
        protected Void doInBackground(String... params) {
            String status = params[0];
            
            try {
                // The post is a network call, so it runs on the background thread.
                twitter.updateStatus(status);
                
            } catch (TwitterException e) {
                error = e;
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            
            // Runs on the main thread after the post attempt. It shows the confirmation, notifies
            // the gateway for the shared item, then closes; a failed post shows why and closes.
            if (error != null) {
                showToastMessage(error.getMessage());
                finish();
                return;
            }
            showToastMessage(getString(R.string.lstr_tweet_update_ok));
            
            // Notify Gateway
            ShareUtils.notifyGateway(shareItem, SHARE_CHANNEL);
            
            finish();
        }
    }

    @Override
    public void setShortURL(String url) {
        // Stores the link with a 13-character " #imediashare" suffix, so a 20-character URL counts
        // as 33. The counter only reflects it on the next text change. A failed shortening (null)
        // leaves no link.
        mShortLink = url != null ? url + " #imediashare" : null;
    }
    
}
