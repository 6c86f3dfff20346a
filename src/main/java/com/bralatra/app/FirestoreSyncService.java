package com.bralatra.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.KeyStore;

/**
 * Stand-in for the cloud sync: the cloud store is a server these machines lack, so forceAutoSync
 * uploads nothing and only records when it was asked. The status comes from the app's own state.
 */
public class FirestoreSyncService {

    public static class SyncStatus {
        public boolean telegramConfigured, databaseEncrypted;
    }

    public static SyncStatus getSyncStatus(Context context) {
        SyncStatus status = new SyncStatus();
        String token = prefs(context).getString("telegram_bot_token", null);
        status.telegramConfigured = token != null && !token.isEmpty();
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            status.databaseEncrypted = keyStore.containsAlias("ReportBackupWorker_EncryptionKey");
        } catch (Exception e) {
            status.databaseEncrypted = false;
        }
        return status;
    }

    public static void forceAutoSync(Context context, String orgId, String orgName) {
        prefs(context).edit().putLong("last_sync_" + orgId, System.currentTimeMillis()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("sync_prefs", Context.MODE_PRIVATE);
    }
}
