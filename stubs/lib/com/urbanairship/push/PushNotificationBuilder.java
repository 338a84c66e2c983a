// Stand-in for Urban Airship's PushNotificationBuilder: turns a push's alert and extras into a Notification.
package com.urbanairship.push;

import android.app.Notification;

import java.util.Map;

public interface PushNotificationBuilder {
    Notification buildNotification(String alert, Map<String, String> extras);
}
