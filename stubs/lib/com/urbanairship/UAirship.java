// Stand-in for Urban Airship's UAirship: records takeOff (the application and its options); there is no
// push service to connect to.
package com.urbanairship;

import android.app.Application;
import android.content.Context;

import com.urbanairship.analytics.Analytics;

public class UAirship {
    private static final UAirship SHARED = new UAirship();

    private final Analytics analytics = new Analytics();
    private volatile Application application;
    private volatile AirshipConfigOptions options;

    public static UAirship shared() {
        return SHARED;
    }

    public static void takeOff(Application application, AirshipConfigOptions options) {
        SHARED.options = options;
        SHARED.application = application;
    }

    public Context getApplicationContext() {
        return application;
    }

    public Analytics getAnalytics() {
        return analytics;
    }
}
