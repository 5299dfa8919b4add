/*
 * Turns a fired broadcast into a status-bar notification that, when tapped, opens
 * EventDetailsActivity with every extra of that broadcast. The integer extra "notification-id"
 * serves as both the PendingIntent request code and the notification id. A later broadcast with
 * the same id therefore replaces the earlier notification, and through FLAG_UPDATE_CURRENT also
 * the extras of its pending intent, while different ids show side by side.
 */
package com.altalin.altspacevr;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.altalin.altspacevr.activities.EventDetailsActivity;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Falls back to -1 when the extra is absent, so all such broadcasts share one slot and
        // overwrite one another.
        int id = intent.getIntExtra("notification-id", -1);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(context, EventDetailsActivity.class);
        notificationIntent.putExtras(intent.getExtras());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(context);

        builder.setContentTitle(intent.getStringExtra("notification-text") + " is starting!");
        builder.setSmallIcon(R.drawable.ic_altvr_logo);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notification notification = builder.build();
        Log.d("TAG", "notification id: " + id);

        notification.defaults = Notification.DEFAULT_ALL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.ledARGB = 0x37F0F7;
        notification.ledOnMS = 350;
        notification.ledOffMS = 650;

        notificationManager.notify(id, notification);
    }
}
