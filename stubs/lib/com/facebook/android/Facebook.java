// Stand-in for the Facebook Android SDK 3.x legacy Facebook class: a dialog through an open stand-in
// Session is kept in its store with an id and completes at once; without one it fails.
package com.facebook.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.Session;

public class Facebook {
    private Session session;

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    /**
     * The app id is ignored here; the SDK's class keeps it for its dialogs and throws on a null
     * one.
     */
    public Facebook(String appId) {
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        if (session == null || !session.isOpened()) {
            listener.onError(new DialogError("No open session for the " + action + " dialog"));
            return;
        }
        Uri.Builder content = new Uri.Builder().path(action);
        for (String key : parameters.keySet())
            content.appendQueryParameter(key, String.valueOf(parameters.get(key)));
        Bundle values = new Bundle();
        values.putString("post_id", keep(context, content.build().toString()));
        listener.onComplete(values);
    }

    private static synchronized String keep(Context context, String dialog) {
        SharedPreferences store = context.getApplicationContext().getSharedPreferences("com.facebook.stand_in", Context.MODE_PRIVATE);
        int next = store.getInt("next_dialog_id", 1);
        String id = store.getString("user_id", "0") + "_d" + next;
        store.edit().putInt("next_dialog_id", next + 1).putString("dialog." + id, dialog).commit();
        return id;
    }
}
