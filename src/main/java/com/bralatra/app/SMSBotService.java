package com.bralatra.app;

import android.content.Context;
import android.database.Cursor;

import java.util.Date;

/**
 * Delivery figures of the SMS that SMSTracker recorded.
 */
public class SMSBotService {
    private static volatile SMSBotService instance;
    private final SMSTracker smsTracker;

    public static class SMSDeliveryStats {
        public double successRate;
        public int pendingMessages;
    }

    private SMSBotService(Context context) {
        smsTracker = SMSTracker.getInstance(context);
    }

    public static SMSBotService getInstance(Context context) {
        if (instance == null) {
            synchronized (SMSBotService.class) {
                if (instance == null) {
                    instance = new SMSBotService(context);
                }
            }
        }
        return instance;
    }

    public SMSDeliveryStats getDeliveryStats(Date from, Date to) {
        SMSDeliveryStats stats = new SMSDeliveryStats();
        try (Cursor c = smsTracker.getReadableDatabase().rawQuery(
                "SELECT COUNT(*), TOTAL(status = 'SENT'), TOTAL(status = 'PENDING') FROM messages WHERE created_at BETWEEN ? AND ?",
                new String[]{String.valueOf(from.getTime()), String.valueOf(to.getTime())})) {
            c.moveToFirst();
            stats.successRate = c.getInt(0) == 0 ? 0 : c.getDouble(1) / c.getInt(0) * 100;
            stats.pendingMessages = c.getInt(2);
        }
        return stats;
    }
}
