package com.bralatra.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

public class NotificationUtils {
    private static final String CHANNEL_ID = "sms_notifications";
    private static int nextId = 2000;

    public static void showSmsNotification(Context context, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "SMS", NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify(nextId++, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setSmallIcon(R.drawable.saccobot)
                .setAutoCancel(true)
                .build());
    }
}
