package com.bralatra.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Hand the sender and the joined message parts to the SMS command service
        SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (parts == null || parts.length == 0) return;
        StringBuilder body = new StringBuilder();
        for (SmsMessage part : parts) body.append(part.getMessageBody());
        Intent sms = new Intent();
        sms.putExtra("sender", parts[0].getOriginatingAddress());
        sms.putExtra("message", body.toString());
        InteractiveSMSService.getInstance(context).processIncomingSMS(sms);
    }
}
