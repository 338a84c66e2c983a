// Stand-in for the Facebook Android SDK 3.x LoginActivity: signs the local user in at once and
// returns RESULT_OK to the activity that opened the Session, which then opens it.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class LoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        finish();
    }
}
