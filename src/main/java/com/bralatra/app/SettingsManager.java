package com.bralatra.app;

import android.content.Context;
import android.database.Cursor;

/**
 * Reads the settings row from the loan database on each call, so a restored database is seen at once.
 */
public class SettingsManager {
    private static volatile SettingsManager instance;
    private final Context context;
    private Settings settings;

    private SettingsManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static SettingsManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SettingsManager.class) {
                if (instance == null) {
                    instance = new SettingsManager(context);
                }
            }
        }
        return instance;
    }

    public Settings getSettings() {
        try (Cursor c = LoanManagementSystem.getInstance(context).getReadableDatabase()
                .rawQuery("SELECT * FROM settings WHERE id = 1", null)) {
            c.moveToFirst();
            settings = new Settings(c);
        }
        return settings;
    }

    public long getShutDown() {
        return settings.getShutDown();
    }

    public String getAbuja() {
        return settings.getAbuja();
    }

    public String getMonitor() {
        return settings.getMonitor();
    }
}
