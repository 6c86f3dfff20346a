package com.bralatra.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WapPushReceiver extends BroadcastReceiver {
    private static final String TAG = "WapPushReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Put WAP PUSH data into SMS form
        Intent smsDialogIntent = new Intent(context, ComposeSmsActivity.class);
        smsDialogIntent.putExtra("type", "wappush");
        smsDialogIntent.putExtra("intent", intent);
        smsDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(smsDialogIntent);
    }
}
