// Stand-in for the Facebook Android SDK 3.x LoginActivity: a sign-in form (email, password) posted
// to Facebook's sign-in dialog (https://www.facebook.com/dialog/oauth). A signed-in user returns
// RESULT_OK with the access token, id and name it answered to the activity that opened the
// Session; a refusal shows an error and keeps the form; Back cancels.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class LoginActivity extends Activity {
    public static final String DIALOG_URL = "https://www.facebook.com/dialog/oauth";
    public static final int EMAIL = 1, PASSWORD = 2, LOG_IN = 3, ERROR = 4;
    static final String ACCESS_TOKEN = "access_token", USER_ID = "id", USER_NAME = "name";

    private EditText email, password;
    private TextView error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(24, 24, 24, 24);
        TextView title = new TextView(this);
        title.setText("Log in to Facebook");
        form.addView(title);
        email = field(form, EMAIL, "Email", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        password = field(form, PASSWORD, "Password", InputType.TYPE_TEXT_VARIATION_PASSWORD);
        error = new TextView(this);
        error.setId(ERROR);
        error.setText("Wrong email or password.");
        error.setTextColor(0xFFD32F2F);
        error.setVisibility(View.GONE);
        form.addView(error);
        Button logIn = new Button(this);
        logIn.setId(LOG_IN);
        logIn.setText("Log in");
        logIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new SignIn().execute(email.getText().toString(), password.getText().toString());
            }
        });
        form.addView(logIn);
        setContentView(form);
    }

    private EditText field(LinearLayout form, int id, String hint, int variation) {
        EditText field = new EditText(this);
        field.setId(id);
        field.setHint(hint);
        field.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        form.addView(field);
        return field;
    }

    /** Posts the form; answers the dialog's JSON, or null when it refused or could not be reached. */
    private class SignIn extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... form) {
            try {
                // Email and password from this form are posted straight to the dialog URL and the
                // reply is read as JSON; the SDK's LoginActivity takes no password in a form of
                // its own but signs in through Facebook's login dialog or app.
                HttpURLConnection c = (HttpURLConnection) new URL(DIALOG_URL).openConnection();
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(("email=" + URLEncoder.encode(form[0], "UTF-8") + "&pass=" + URLEncoder.encode(form[1], "UTF-8")).getBytes("UTF-8"));
                }
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return null;
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; )
                        body.write(buf, 0, n);
                }
                return new JSONObject(body.toString("UTF-8"));
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject user) {
            if (user == null || user.optString(ACCESS_TOKEN, "").isEmpty()) {
                error.setVisibility(View.VISIBLE);
                return;
            }
            setResult(RESULT_OK, new Intent().putExtra(ACCESS_TOKEN, user.optString(ACCESS_TOKEN))
                    .putExtra(USER_ID, user.optString(USER_ID)).putExtra(USER_NAME, user.optString(USER_NAME)));
            finish();
        }
    }
}
