package com.bralatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.bralatra.app.stubs.DriveReplacement;
import com.bralatra.app.stubs.InMemoryKeyStore;
import com.bralatra.app.stubs.ShadowGoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@Config(shadows = ShadowGoogleAuthUtil.class)
public class BackupRestoreManagerTest extends AppTest {
    private static final String EMAIL = "admin@umoja.example";
    private static final String KEY_ALIAS = "ReportBackupWorker_EncryptionKey";
    @Rule
    public TemporaryFolder driveFolder = new TemporaryFolder();
    private DriveReplacement drive;
    private BackupRestoreManager manager;
    private final Events events = new Events();

    /** Records each callback as "name:detail", in the order the main looper runs them. */
    static class Events implements BackupRestoreManager.RestoreCallback {
        final List<String> seen = Collections.synchronizedList(new ArrayList<>());
        List<BackupRestoreManager.BackupFile> backups;

        public void onRestoreStarted() { seen.add("started:"); }
        public void onDownloadProgress(int progress, long downloaded, long total) { }
        public void onDecryptProgress(int progress) { }
        public void onBackupListLoaded(List<BackupRestoreManager.BackupFile> list) { backups = list; seen.add("list:"); }
        public void onRestoreComplete(String path) { seen.add("complete:" + path); }
        public void onError(String error) { seen.add("error:" + error); }
        public void onCancelled() { seen.add("cancelled:"); }

        String await(String name) throws InterruptedException {
            idleUntil(300, () -> find(name) != null);
            String detail = find(name);
            if (detail == null) throw new AssertionError("no " + name + " in " + seen);
            return detail;
        }

        private String find(String name) {
            for (String event : seen.toArray(new String[0])) {
                if (event.startsWith(name + ":")) return event.substring(name.length() + 1);
            }
            return null;
        }
    }

    @Before
    public void setUpDrive() throws Exception {
        InMemoryKeyStore.install();
        SecretKey key = KeyGenerator.getInstance("AES").generateKey();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        keyStore.setKeyEntry(KEY_ALIAS, key, null, null);

        settings("org_name = 'Backup Sacco', branch_id = 'BR7'");
        LoanManagementSystem.getInstance(app).close();
        byte[] plain = Files.readAllBytes(app.getDatabasePath("loan_management.db").toPath());
        backup("loan_backup_old.enc", encrypt(key, plain), 1_000_000_000_000L);
        backup("scheduled_backup_new.enc", encrypt(key, plain), 1_700_000_000_000L);
        backup("notes.txt", new byte[]{1}, 1_800_000_000_000L);
        settings("org_name = 'Live Sacco', branch_id = 'MAIN'");

        drive = new DriveReplacement(driveFolder.getRoot(), ShadowGoogleAuthUtil.tokenFor(EMAIL));
        manager = BackupRestoreManager.getInstance(app);
    }

    @After
    public void stopDrive() {
        drive.close();
    }

    private static byte[] encrypt(SecretKey key, byte[] plain) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plain);
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return out;
    }

    private void backup(String name, byte[] content, long created) throws Exception {
        File file = new File(driveFolder.getRoot(), name);
        Files.write(file.toPath(), content);
        file.setLastModified(created);
    }

    /** What Google sign-in hands back for the signed-in account. */
    private static Intent signInResult() {
        Intent result = new Intent();
        result.putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(new Account(EMAIL, "com.google")));
        result.putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        return result;
    }

    private void signIn() {
        assertTrue(manager.handleSignInResult(signInResult()));
    }

    @Test
    public void launcherStartsTheMonitorAndRestoresThePickedBackup() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(StatusMonitorService.class.getName(),
                Shadows.shadowOf(app).getNextStartedService().getComponent().getClassName());

        activity.findViewById(R.id.restore).performClick();
        Intent signInIntent = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(activity).receiveResult(signInIntent, Activity.RESULT_OK, signInResult());

        idleUntil(200, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select Backup to Restore", Shadows.shadowOf(picker).getTitle().toString());
        ListView items = picker.getListView();
        assertEquals(2, items.getCount());
        assertTrue(items.getItemAtPosition(0).toString().startsWith("scheduled_backup_new.enc ("));
        Shadows.shadowOf(picker).clickOnItem(0);

        TextView status = activity.findViewById(R.id.status);
        idleUntil(200, () -> status.getText().toString().startsWith("Database restored"));
        idleUntil(200, () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && !progress.isShowing());
        assertEquals("Database restored: " + app.getDatabasePath("loan_management.db").getAbsolutePath(), status.getText().toString());
        Settings restored = SettingsManager.getInstance(app).getSettings();
        assertEquals("Backup Sacco", restored.getOrgName());
        Intent email = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals("DATABASE RESTORED", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Branch: BR7"));
    }

    @Test
    public void refusedWithoutSignInOrNetworkAndWhileRunning() throws Exception {
        manager.restoreDatabase(events);
        assertEquals("Please sign in to Google Drive first", events.await("error"));

        signIn();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        events.seen.clear();
        manager.restoreDatabase(events);
        assertEquals("No internet connection available", events.await("error"));

        Shadows.shadowOf(connectivity).setActiveNetworkInfo(network);
        manager.restoreDatabase(events);
        events.await("list");
        events.seen.clear();
        manager.restoreDatabase(events);
        assertEquals("Another restore operation is already in progress", events.await("error"));
        manager.cancelRestore();
        events.await("cancelled");
    }

    @Test
    public void corruptBackupEndsInErrorAndKeepsTheDatabase() throws Exception {
        signIn();
        Files.write(new File(driveFolder.getRoot(), "scheduled_backup_new.enc").toPath(), new byte[64]);
        manager.restoreDatabase(events);
        events.await("list");
        manager.downloadAndRestoreBackup(events.backups.get(0));
        assertTrue(events.await("error").startsWith("Restore failed"));
        assertEquals("Live Sacco", SettingsManager.getInstance(app).getSettings().getOrgName());
    }

    @Test
    public void cancelWhileDecryptingKeepsTheDatabase() throws Exception {
        signIn();
        manager.restoreDatabase(events);
        events.await("list");
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Key key = keyStore.getKey(KEY_ALIAS, null);
        // the user cancels as soon as decryption reads the key
        keyStore.setKeyEntry(KEY_ALIAS, new SecretKeySpec(key.getEncoded(), "AES") {
            @Override
            public byte[] getEncoded() {
                manager.cancelRestore();
                return super.getEncoded();
            }
        }, null, null);
        manager.downloadAndRestoreBackup(events.backups.get(0));
        events.await("cancelled");
        assertFalse(events.seen.toString().contains("complete:"));
        assertEquals("Live Sacco", SettingsManager.getInstance(app).getSettings().getOrgName());
    }
}
