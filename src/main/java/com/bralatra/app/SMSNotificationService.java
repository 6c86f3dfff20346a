package com.bralatra.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Tells the user of the SMS that the gateway sends.
 */
public class SMSNotificationService extends Service {

    public static void startService(Context context) {
        context.startService(new Intent(context, SMSNotificationService.class));
    }

    public static void showNotification(Context context, String recipient, String text) {
        NotificationUtils.showSmsNotification(context, text);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
