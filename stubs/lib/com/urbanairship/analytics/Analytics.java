// Stand-in for Urban Airship's Analytics: analytics goes nowhere here, so the hooks do nothing.
package com.urbanairship.analytics;

import android.app.Activity;

public class Analytics {
    public void activityStarted(Activity activity) {
    }

    public void activityStopped(Activity activity) {
    }
}
