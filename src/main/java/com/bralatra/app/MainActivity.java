package com.bralatra.app;

import android.app.Activity;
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
        // The manager shows its own picker
        status.setText(R.string.pick_backup);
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
