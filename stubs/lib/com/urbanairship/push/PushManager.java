// Stand-in for Urban Airship's PushManager: records enablePush, the notification builder, the receiver
// class pushes are delivered to, and the device's tags and alias.
package com.urbanairship.push;

import java.util.Set;

public class PushManager {
    static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";
    private static final PushManager SHARED = new PushManager();

    volatile boolean pushEnabled;
    volatile PushNotificationBuilder notificationBuilder;
    volatile Class<?> intentReceiver;
    volatile Set<String> tags;
    volatile String alias;

    public static PushManager shared() {
        return SHARED;
    }

    public static void enablePush() {
        SHARED.pushEnabled = true;
    }

    public void setNotificationBuilder(PushNotificationBuilder builder) {
        notificationBuilder = builder;
    }

    public void setIntentReceiver(Class<?> receiver) {
        intentReceiver = receiver;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
