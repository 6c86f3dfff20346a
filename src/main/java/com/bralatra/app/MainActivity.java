package com.bralatra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.List;

/**
 * The launcher screen: starts the status monitor, and restores the loan database from a Google
 * Drive backup that the user picks.
 */
public class MainActivity extends Activity implements BackupRestoreManager.RestoreCallback {
    private TextView status;
    private BackupRestoreManager restoreManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        status = findViewById(R.id.status);
        startForegroundService(new Intent(this, StatusMonitorService.class));

        restoreManager = BackupRestoreManager.getInstance(this);
        findViewById(R.id.restore).setOnClickListener(v -> {
            restoreManager.setActivity(this);
            restoreManager.restoreDatabase(this);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        restoreManager.handleSignInResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackupListLoaded(List<BackupRestoreManager.BackupFile> backups) {
        String[] items = new String[backups.size()];
        for (int i = 0; i < items.length; i++) {
            BackupRestoreManager.BackupFile backup = backups.get(i);
            items[i] = backup.name + " - " + backup.getFormattedDate() + " (" + backup.getFormattedSize() + ")";
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.pick_backup)
                // The download runs off the UI thread
                .setItems(items, (dialog, which) -> new Thread(() ->
                        restoreManager.downloadAndRestoreBackup(backups.get(which))).start())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> restoreManager.cancelRestore())
                .setOnCancelListener(dialog -> restoreManager.cancelRestore())
                .show();
    }

    @Override
    public void onRestoreStarted() {
        status.setText(R.string.restore_started);
    }

    @Override
    public void onDownloadProgress(int progress, long downloaded, long total) {
        status.setText(getString(R.string.downloading, progress));
    }

    @Override
    public void onDecryptProgress(int progress) {
        status.setText(getString(R.string.decrypting, progress));
    }

    @Override
    public void onRestoreComplete(String restoredDbPath) {
        status.setText(getString(R.string.restored, restoredDbPath));
    }

    @Override
    public void onError(String error) {
        status.setText(error);
    }

    @Override
    public void onCancelled() {
        status.setText(R.string.restore_cancelled);
    }
}
