/*
 * Fetches a short link in the background while a progress dialog shows, then passes the result to
 * a listener. execute must get at least two strings, which go in order to
 * CommonUtil.getShortLinkUrl. onPostExecute closes the dialog and drops the activity and listener
 * references, so the callback fires once per task.
 */
package com.rallerex.imspersonal.newsan.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.util.CommonUtil;

public class GetShortURLTask extends AsyncTask<String, Void, String> {

    private Activity activity;
    private URLShortenerListener listener;
    private ProgressDialog pd;

    public GetShortURLTask(Activity activity, URLShortenerListener consumer) {

        this.activity = activity;
        this.listener = consumer;
    }

    @Override
    protected String doInBackground(String... params) {

        // Passing fewer than two parameters throws ArrayIndexOutOfBoundsException here.
        return CommonUtil.getShortLinkUrl(params[0], params[1]);
    }

    @Override
    protected void onPreExecute() {

        // A dialog that is already showing is not shown a second time.
        if (pd == null || !pd.isShowing()) {

            pd = ProgressDialog.show(activity, activity.getText(R.string.lstr_wibi_authenticating_title), activity.getText(R.string.lstr_please_wait_message), true, true);
        }
    }

    @Override
    protected void onPostExecute(String result) {

        // The dialog of an activity finished or recreated meanwhile lost its window with it, and
        // dismissing it would throw.
        if (pd != null && pd.isShowing() && pd.getWindow().getDecorView().getWindowToken() != null) {

            pd.dismiss();
            pd = null;
        }

        // The listener is called once and then released, along with the activity below, so the
        // finished task keeps no reference to either.
        if (listener != null) {
            listener.setShortURL(result);
            listener = null;
        }

        activity = null;
    }
}
