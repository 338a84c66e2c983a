// Stand-in for Urban Airship's BasicPushNotificationBuilder: a Notification with the app's icon, the alert
// in its content view, and opening it broadcasts NOTIFICATION_OPENED with the extras to the receiver class.
package com.urbanairship.push;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.urbanairship.UAirship;

import java.util.Map;

public class BasicPushNotificationBuilder implements PushNotificationBuilder {
    @Override
    public Notification buildNotification(String alert, Map<String, String> extras) {
        Context context = UAirship.shared().getApplicationContext();
        int icon = context.getApplicationInfo().icon;
        RemoteViews view = new RemoteViews(context.getPackageName(), android.R.layout.activity_list_item);
        view.setImageViewResource(android.R.id.icon, icon);
        view.setTextViewText(android.R.id.text1, alert);

        Notification notification = new Notification();
        notification.icon = icon;
        notification.when = System.currentTimeMillis();
        notification.tickerText = alert;
        notification.contentView = view;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        Class<?> receiver = PushManager.shared().intentReceiver;
        if (receiver != null) {
            Intent opened = new Intent(PushManager.ACTION_NOTIFICATION_OPENED).setClass(context, receiver);
            opened.putExtra("com.urbanairship.push.ALERT", alert);
            if (extras != null)
                for (Map.Entry<String, String> extra : extras.entrySet())
                    opened.putExtra(extra.getKey(), extra.getValue());
            notification.contentIntent = PendingIntent.getBroadcast(context, 0, opened,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return notification;
    }
}
