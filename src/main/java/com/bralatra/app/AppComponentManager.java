package com.bralatra.app;

import android.app.ActivityManager;
import android.content.Context;

public class AppComponentManager {
    private final Context context;

    public AppComponentManager(Context context) {
        this.context = context;
    }

    public int getRunningServicesCount() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int count = 0;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (context.getPackageName().equals(service.service.getPackageName())) count++;
        }
        return count;
    }
}
