package com.bralatra.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the gateway's process alive between SMS: sticky, so the system starts it again.
 */
public class SMSPersistentService extends Service {

    public static void startService(Context context) {
        context.startService(new Intent(context, SMSPersistentService.class));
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
