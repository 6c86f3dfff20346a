package com.bralatra.app;

import android.content.Context;
import android.content.Intent;

/**
 * Tells the user of the SMS that the gateway sends; sticky like SMSPersistentService.
 */
public class SMSNotificationService extends SMSPersistentService {

    public static void startService(Context context) {
        context.startService(new Intent(context, SMSNotificationService.class));
    }

    public static void showNotification(Context context, String recipient, String text) {
        NotificationUtils.showSmsNotification(context, text);
    }
}
