package com.bralatra.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.SmsManager;

import java.util.ArrayList;

/**
 * Sends SMS and records each one in sms_tracker.db, where SMSBotService reads the delivery figures.
 */
public class SMSTracker extends SQLiteOpenHelper {
    private static volatile SMSTracker instance;

    private SMSTracker(Context context) {
        super(context, "sms_tracker.db", null, 1);
    }

    public static SMSTracker getInstance(Context context) {
        if (instance == null) {
            synchronized (SMSTracker.class) {
                if (instance == null) {
                    instance = new SMSTracker(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, recipient TEXT, message TEXT, tag TEXT, priority INTEGER, status TEXT, created_at INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void sendSMS(String number, String message, String tag, int priority) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("recipient", number);
        values.put("message", message);
        values.put("tag", tag);
        values.put("priority", priority);
        values.put("status", "PENDING");
        values.put("created_at", System.currentTimeMillis());
        long id = db.insert("messages", null, values);
        String status = "SENT";
        try {
            SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId());
            ArrayList<String> parts = smsManager.divideMessage(message);
            if (parts.size() > 1) {
                smsManager.sendMultipartTextMessage(number, null, parts, null, null);
            } else {
                smsManager.sendTextMessage(number, null, message, null, null);
            }
        } catch (Exception e) {
            status = "FAILED";
        }
        db.execSQL("UPDATE messages SET status = ? WHERE id = ?", new Object[]{status, id});
    }
}
