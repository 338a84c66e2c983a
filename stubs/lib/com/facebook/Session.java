// Stand-in for the Facebook Android SDK 3.x Session. Opening it signs a user in through
// LoginActivity; the access token it returns is cached in the app's preferences until cleared.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {
    private static final String STORE = "com.facebook.stand_in";
    private static final String TOKEN = "token", USER_ID = "user_id", USER_NAME = "user_name";
    private static final String SAVED = "com.facebook.Session.";
    private static volatile Session active;

    private final Context context;
    private final String applicationId;
    private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<StatusCallback>();
    private volatile SessionState state;
    private volatile String token;
    private int requestCode;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {
        private final Context context;
        private String applicationId;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Session build() {
            String cached = store(context).getString(TOKEN, null);
            return new Session(context, applicationId,
                    cached != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED, cached);
        }
    }

    public static class OpenRequest {
        final Activity activity;
        StatusCallback callback;
        int requestCode = 0xface;

        public OpenRequest(Activity activity) {
            this.activity = activity;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Ignored here; the SDK keeps the login behavior for the open call.
         */
        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            return this;
        }

        /**
         * Permissions are dropped here, unlike the SDK, which asks for them at login.
         */
        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }
    }

    private Session(Context context, String applicationId, SessionState state, String token) {
        this.context = context;
        this.applicationId = applicationId;
        this.state = state;
        this.token = token;
    }

    static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    /** Keeps a post or dialog of the signed-in user in the store and returns its new id. */
    static synchronized String keep(Context context, String kind, String content) {
        SharedPreferences store = store(context);
        int next = store.getInt("next_id", 1);
        String id = store.getString(USER_ID, "0") + "_" + next;
        store.edit().putInt("next_id", next + 1).putString(kind + "." + id, content).commit();
        return id;
    }

    public static Session getActiveSession() {
        return active;
    }

    public static void setActiveSession(Session session) {
        active = session;
    }

    public static void saveSession(Session session, Bundle bundle) {
        if (session == null || bundle == null)
            return;
        bundle.putString(SAVED + "appId", session.applicationId);
        bundle.putString(SAVED + "state", session.state.name());
        bundle.putString(SAVED + "token", session.token);
        bundle.putInt(SAVED + "requestCode", session.requestCode);
    }

    /**
     * cachingStrategy is ignored here; the session is rebuilt only from the bundle, while the SDK
     * caches its token through the given strategy.
     */
    public static Session restoreSession(Context context, TokenCachingStrategy cachingStrategy,
            StatusCallback callback, Bundle bundle) {
        String state = bundle == null ? null : bundle.getString(SAVED + "state");
        if (state == null)
            return null;
        Session session = new Session(context.getApplicationContext(), bundle.getString(SAVED + "appId"),
                SessionState.valueOf(state), bundle.getString(SAVED + "token"));
        session.requestCode = bundle.getInt(SAVED + "requestCode");
        if (callback != null)
            session.addCallback(callback);
        return session;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public String getAccessToken() {
        return token;
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback))
            callbacks.add(callback);
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public void openForRead(OpenRequest request) {
        open(request);
    }

    public void openForPublish(OpenRequest request) {
        open(request);
    }

    /** A cached token opens at once; otherwise LoginActivity is started for the request's code. */
    private void open(OpenRequest request) {
        if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED)
            throw new UnsupportedOperationException("Session: cannot open a session in state " + state);
        addCallback(request.callback);
        if (state == SessionState.CREATED_TOKEN_LOADED) {
            setState(SessionState.OPENED);
            return;
        }
        requestCode = request.requestCode;
        setState(SessionState.OPENING);
        request.activity.startActivityForResult(new Intent(request.activity, LoginActivity.class), requestCode);
    }

    /**
     * Finishes a pending login: RESULT_OK with LoginActivity's access token signs its user in,
     * anything else fails it.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (state != SessionState.OPENING || requestCode != this.requestCode)
            return false;
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(LoginActivity.ACCESS_TOKEN) != null) {
            token = data.getStringExtra(LoginActivity.ACCESS_TOKEN);
            store(context).edit().putString(TOKEN, token).putString(USER_ID, data.getStringExtra(LoginActivity.USER_ID))
                    .putString(USER_NAME, data.getStringExtra(LoginActivity.USER_NAME)).commit();
            setState(SessionState.OPENED);
        } else {
            setState(SessionState.CLOSED_LOGIN_FAILED);
        }
        return true;
    }

    public void closeAndClearTokenInformation() {
        store(context).edit().remove(TOKEN).commit();
        token = null;
        setState(SessionState.CLOSED);
    }

    Context getContext() {
        return context;
    }

    String getUserId() {
        return store(context).getString(USER_ID, null);
    }

    String getUserName() {
        return store(context).getString(USER_NAME, null);
    }

    private void setState(SessionState newState) {
        state = newState;
        for (StatusCallback callback : callbacks)
            callback.call(this, newState, null);
    }
}
