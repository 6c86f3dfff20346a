package com.bralatra.app;

import android.content.Context;

import java.util.Locale;

/**
 * Receipt and loan references: the time in base 36, kept increasing so that no two are alike.
 */
public class TransactionIdGenerator {
    private static TransactionIdGenerator instance;
    private long last;

    public static synchronized TransactionIdGenerator getInstance(Context context) {
        if (instance == null) {
            instance = new TransactionIdGenerator();
        }
        return instance;
    }

    public synchronized String generateTransactionId() {
        last = Math.max(last + 1, System.currentTimeMillis());
        return "T" + Long.toString(last, 36).toUpperCase(Locale.US);
    }
}
