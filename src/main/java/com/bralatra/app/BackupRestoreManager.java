/*
 * Restores the app's loan database from an encrypted backup file on Google Drive, and handles the
 * Google sign-in that the restore needs. restoreDatabase checks the sign-in and the network, then
 * lists matching Drive files on an executor thread and shows a picker dialog. The chosen file goes
 * to downloadAndRestoreBackup, which downloads, decrypts and copies it over the live database
 * while a progress dialog and RestoreCallback report each stage. A single instance holds the state
 * for the restore: the isRestoring flag, the current Activity, the callback, the dialog and a wake
 * lock. handleError, cancelRestore and the worker's finally block each clear that state.
 */
package com.bralatra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Obtained through getInstance. Dialogs are shown only while an Activity has been supplied through
 * signIn or setActivity; with no Activity, the dialog steps return without doing anything.
 */
public class BackupRestoreManager {
    /**
     * The request code that getSignInRequestCode exposes and the one-argument handleSignInResult
     * passes to AuthManager.
     */
    private static final int SIGN_IN_REQUEST_CODE = 9001;
    
    /**
     * For callers that hold only the result Intent: the request code is always
     * SIGN_IN_REQUEST_CODE and the result code is always Activity.RESULT_OK, and AuthManager
     * decides what the result means.
     */
    public boolean handleSignInResult(Intent data) {
        // Delegate to AuthManager
        return authManager.handleActivityResult(SIGN_IN_REQUEST_CODE, Activity.RESULT_OK, data);
    }
    
    /**
     * Keeps the Activity so later dialogs have a window to attach to. The callback here only posts
     * toasts, so a caller that needs to react to the sign-in should use the two-argument overload.
     */
    public void signIn(Activity activity) {
        // Delegate to AuthManager with a default callback
        this.activity = activity; // Set the activity reference
        // Only this overload sets the flow type before the flow starts. The overload that takes a
        // callback leaves whatever flow type AuthManager already holds.
        authManager.setAuthFlowType("backup_restore");
        authManager.startAuthFlow(activity, new AuthManager.AuthCallback() {
            @Override
            public void onAuthProgress(String message) {
                // Progress updates can be handled if needed
            }
            
            @Override
            public void onAuthSuccess(String email) {
                showToast("Signed in successfully");
            }
            
            @Override
            public void onAuthFailed(String error) {
                showToast("Sign in failed: " + error);
            }
        });
    }
    
    /**
     * Passes the Activity result codes through unchanged. The return value is whatever AuthManager
     * reports for that request code.
     */
    public boolean handleSignInResult(int requestCode, int resultCode, Intent data) {
        // Delegate to AuthManager
        return authManager.handleActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Also stores the Activity, so a later restoreDatabase call can start the sign-in flow and
     * show dialogs.
     */
    public void signIn(Activity activity, AuthManager.AuthCallback callback) {
        // Delegate to AuthManager
        this.activity = activity;
        authManager.startAuthFlow(activity, callback);
    }
    private static final String TAG = "BackupRestoreManager";
    private static final String BACKUP_FILE_PREFIX = "scheduled_backup_";
    private static final String LOAN_BACKUP_FILE_PREFIX = "loan_backup_";
    private static final String BACKUP_FILE_EXTENSION = ".enc";
    private static final String RESTORED_PREFIX = "restored_";
    private static final String TEMP_DIR = "temp_backups";
    private static final String BACKUP_FOLDER_NAME = "LoanManagementBackups";
    /**
     * Keystore alias that getSecretKey looks up. The key is never created here, so a missing alias
     * makes that decryption path fail.
     */
    private static final String KEY_ALIAS = "ReportBackupWorker_EncryptionKey";
    /**
     * AES-GCM with no padding. The matching file layout is a 12-byte IV followed by the
     * ciphertext, with the 128-bit authentication tag at the end.
     */
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int GCM_TAG_LENGTH = 128; // bits
    private static final int IV_LENGTH = 12; // bytes for GCM

    /**
     * Buffer size for the download and copy loops. Ten buffers (81920 bytes) also mark the points
     * where the download loop yields.
     */
    private static final int BUFFER_SIZE = 8192;
    private static final int CHUNK_SIZE = 512 * 1024;
    /**
     * Connect timeout of 30 s and read timeout of 120 s for every Drive request, in milliseconds.
     */
    private static final int CONNECTION_TIMEOUT = 30000;
    private static final int READ_TIMEOUT = 120000;
    /**
     * Total number of download attempts, the first one included, not the number of extra retries.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * Held by getInstance and cleared by cleanup, so the next getInstance after a cleanup builds a
     * fresh manager.
     */
    private static BackupRestoreManager instance;
    private Context context;

    /**
     * A pool of two threads runs the backup listing, the chosen restore and the temp-file sweeps,
     * so a restore and a sweep can overlap.
     */
    private ExecutorService executorService;
    private Handler mainHandler;
    private AuthManager authManager;
    private LoanManagementSystem loanSystem;

    /**
     * True from the moment restoreDatabase accepts a request until an error, a cancel or the end
     * of downloadAndRestoreBackup. It blocks a second restore and is checked again before the
     * database is replaced.
     */
    private final AtomicBoolean isRestoring = new AtomicBoolean(false);
    /**
     * The byte counters are reset at the start of each download attempt. totalBytes comes from the
     * Drive listing, so it is 0 when Drive reported no size.
     */
    private final AtomicLong downloadedBytes = new AtomicLong(0);
    private final AtomicLong totalBytes = new AtomicLong(0);
    /**
     * Replaced on each acquireWakeLock call, and releaseWakeLock releases only the lock currently
     * held here.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Needed for runOnUiThread and for dialog windows, and checked with isFinishing before each UI
     * step.
     */
    private Activity activity;

    /**
     * Set only by restoreDatabase. Later events go through mainHandler, so they reach the callback
     * on the main thread.
     */
    private RestoreCallback restoreCallback;
    /**
     * Created, updated and dismissed only inside runOnUiThread blocks, and set to null when it is
     * hidden.
     */
    private ProgressDialog progressDialog;

    /**
     * One Drive file from the listing: its Drive id, its name, its size in bytes as reported by
     * Drive (0 when absent) and its creation time parsed as UTC.
     */
    public static class BackupFile {
        public String id, name;
        public long size;
        public Date createdDate;

        public BackupFile(String id, String name, long size, Date createdDate) {
            this.id = id;
            this.name = name;
            this.size = size;
            this.createdDate = createdDate;
        }

        /**
         * Formats the time in the device's default locale and time zone, so the same backup can
         * show a different text on a different device.
         */
        public String getFormattedDate() {
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault());
            return sdf.format(createdDate);
        }

        /**
         * Uses 1024-based units with no GB step, so a 2 GiB file shows as "2048.0 MB". 1536 bytes
         * gives "1.5 KB".
         */
        public String getFormattedSize() {
            if (size < 1024) return size + " B";
            if (size < 1024 * 1024) return String.format(Locale.US, "%.1f KB", size / 1024.0);
            return String.format(Locale.US, "%.1f MB", size / (1024.0 * 1024));
        }
    }

    /**
     * Keeps the application context, not the Activity, so the long-lived singleton holds no UI
     * object. Activities are supplied separately.
     */
    private BackupRestoreManager(Context context) {
        this.context = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executorService = Executors.newFixedThreadPool(2);
        this.authManager = new AuthManager(context);
        try {
            // If the loan system can't be obtained, loanSystem stays null. restoreDatabaseFile
            // skips closing it, and decryptBackupFile throws, which downloadAndRestoreBackup
            // reports through handleError.
            this.loanSystem = LoanManagementSystem.getInstance(this.context);
        } catch (Exception e) {
            // Continue without the loan system
        }}

    /**
     * Decrypts with the Android Keystore key. The input must be a 12-byte IV followed by the GCM
     * ciphertext and tag, and the output is written to a new restored_<millis>.db file in the temp
     * directory.
     */
    private File decryptBackupFileWithKeystore(File encFile) throws Exception {
        File tempDir = new File(context.getFilesDir(), TEMP_DIR);
        File decryptedFile = new File(tempDir, RESTORED_PREFIX + System.currentTimeMillis() + ".db");

        try (FileInputStream fis = new FileInputStream(encFile);
             FileOutputStream fos = new FileOutputStream(decryptedFile)) {

            // Read entire encrypted file
            int fileSize = (int) encFile.length();
            byte[] encryptedData = new byte[fileSize];
            fis.read(encryptedData);

            // Get secret key
            SecretKey secretKey = getSecretKey();

            // Initialize cipher
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);

            // Extract IV (first 12 bytes for GCM)
            if (encryptedData.length < IV_LENGTH) {
                throw new IllegalArgumentException("Invalid encrypted data");
            }

            // Splits the buffer: bytes 0 to 11 become the IV, and the rest, tag included, goes to
            // the cipher. A 100-byte file gives an 88-byte ciphertext array.
            byte[] iv = new byte[IV_LENGTH];
            byte[] ciphertext = new byte[encryptedData.length - IV_LENGTH];
            System.arraycopy(encryptedData, 0, iv, 0, IV_LENGTH);
            System.arraycopy(encryptedData, IV_LENGTH, ciphertext, 0, ciphertext.length);

            // The tag length here must match the one used when the file was encrypted, or doFinal
            // fails to authenticate the data.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(GCM_TAG_LENGTH, iv));

            // Decrypt in chunks for large files
            int chunkSize = 64 * 1024; // 64KB chunks
            int totalDecrypted = 0;

            // Feeds the cipher 64 KB at a time. With GCM decryption, update may return nothing
            // until doFinal, which is why a null or empty chunk is skipped.
            for (int i = 0; i < ciphertext.length; i += chunkSize) {
                int length = Math.min(chunkSize, ciphertext.length - i);
                byte[] chunk = Arrays.copyOfRange(ciphertext, i, i + length);
                byte[] decryptedChunk = cipher.update(chunk);

                if (decryptedChunk != null) {
                    fos.write(decryptedChunk);
                    totalDecrypted += decryptedChunk.length;
                }

                // Update progress
                int progress = (totalDecrypted * 30) / ciphertext.length + 60; // 60-90% for decryption
                // The progress value maps decryption onto 60 to 90. Halfway through a 1 MB
                // ciphertext gives 524288*30/1048576 + 60 = 75.
                updateProgressDialog("Decrypting... " + (totalDecrypted / 1024) + "KB", progress);
                if (restoreCallback != null) {
                    mainHandler.post(() -> restoreCallback.onDecryptProgress(progress));
                }

                // Allow CPU breathing room
                Thread.yield();
            }

            // Complete decryption
            byte[] finalBlock = cipher.doFinal();
            // doFinal checks the tag and throws if the data or key doesn't match. Plaintext
            // already written by update stays in the output file in that case.
            if (finalBlock != null) {
                fos.write(finalBlock);
            }

            fos.flush();
        }

        return decryptedFile;
    }

    /**
     * Takes a partial wake lock so the CPU keeps running while the screen is off. The 30-minute
     * timeout frees it even if no release call follows.
     */
    private void acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LoanManagementSystem:BackupRestore");
                // If this step throws, the failure is swallowed and the restore goes on without a
                // wake lock.
                wakeLock.acquire(30 * 60 * 1000L); // 30 minutes max
            }
        } catch (Exception e) {
            // Wake lock is optional, don't fail
        }
    }

    /**
     * Deletes the given files (null entries are skipped), then queues a sweep of the whole temp
     * directory on the executor.
     */
    private void cleanupTempFiles(File... files) {
        for (File file : files) {
            if (file != null && file.exists()) {
                try {
                    file.delete();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }

        // Also clean old temp files (older than 1 hour)
        executorService.execute(() -> {
            try {
                File tempDir = new File(context.getFilesDir(), TEMP_DIR);
                if (tempDir.exists() && tempDir.isDirectory()) {
                    File[] oldFiles = tempDir.listFiles();
                    if (oldFiles != null) {
                        // The sweep deletes any temp file last modified more than one hour
                        // (3,600,000 ms) ago, including files from earlier runs whose cleanup
                        // never ran.
                        long oneHourAgo = System.currentTimeMillis() - (60 * 60 * 1000);
                        for (File f : oldFiles) {
                            if (f.lastModified() < oneHourAgo) {
                                f.delete();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Ignore cleanup errors
            }
        });
    }

    /**
     * Copies byte for byte and overwrites dest. Progress is reported only for sources over 10 MB,
     * where it maps the copy onto 90 to 100.
     */
    private void copyFile(File source, File dest) throws IOException {
        try (FileInputStream fis = new FileInputStream(source);
             FileOutputStream fos = new FileOutputStream(dest)) {

            byte[] buffer = new byte[BUFFER_SIZE];
            long totalBytes = source.length();
            long copiedBytes = 0;
            int bytesRead;

            while ((bytesRead = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, bytesRead);
                copiedBytes += bytesRead;

                // Update progress for large files
                if (totalBytes > 10 * 1024 * 1024) { // 10MB
                    // For a 20 MB file with 5 MB copied, the value is 5*10/20 + 90 = 92.
                    int progress = (int) ((copiedBytes * 10) / totalBytes) + 90; // 90-100%
                    updateProgressDialog("Copying database...", progress);
                }
            }
            fos.flush();
        }
    }

    private void debugListAllFiles() {
        new Thread(() -> {
            try {
                String accessToken = authManager.getValidToken();
                if (accessToken == null) {
                    return;
                }

                String query = "https://www.googleapis.com/drive/v3/files?fields=files(id,name,size,createdTime,mimeType)&pageSize=100";

                HttpURLConnection conn = (HttpURLConnection) new URL(query).openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + accessToken);
                conn.setRequestProperty("Content-Type", "application/json");

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    JSONObject json = new JSONObject(response.toString());
                    if (json.has("files")) {
                        JSONArray files = json.getJSONArray("files");
                        for (int i = 0; i < files.length(); i++) {
                            JSONObject file = files.getJSONObject(i);
                            String name = file.getString("name");
                            String id = file.getString("id");
                            String mimeType = file.optString("mimeType", "");

                        }
                    }
                }
                conn.disconnect();

            } catch (Exception e) {
            }
        }).start();
    }

    /**
     * Decryption used by the restore path, delegated to the loan system. The temp directory
     * already exists because downloadBackupFile creates it first.
     */
    private File decryptBackupFile(File encFile) throws Exception {
        File tempDir = new File(context.getFilesDir(), TEMP_DIR);
        File decryptedFile = new File(tempDir, RESTORED_PREFIX + System.currentTimeMillis() + ".db");

        // Use LoanManagementSystem's decryptFile method
        loanSystem.decryptFile(encFile, decryptedFile);

        // A missing or empty output becomes null, and downloadAndRestoreBackup turns that into
        // "Failed to decrypt backup file".
        if (decryptedFile.exists() && decryptedFile.length() > 0) {
            return decryptedFile;
        }

        return null;
    }

    /**
     * Downloads the Drive file's content (alt=media) into temp_backups. The file name is fixed
     * once per call, so every retry writes to or resumes the same file.
     */
    private File downloadBackupFile(BackupFile backupFile) throws IOException {
        File tempDir = new File(context.getFilesDir(), TEMP_DIR);
        if (!tempDir.exists() && !tempDir.mkdirs()) {
            throw new IOException("Failed to create temp directory");
        }

        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File downloadedFile = new File(tempDir, "download_" + timestamp + BACKUP_FILE_EXTENSION);

        // Get access token
        String accessToken;
        try {
            // Only UserRecoverableAuthException is converted here. Other failures from
            // getValidToken propagate to the caller as they are.
            accessToken = authManager.getValidToken();
        } catch (UserRecoverableAuthException e) {
            throw new IOException("Cannot get access token");
        }

        // Use direct download method
        int attempt = 0;
        boolean downloadSuccessful = false;
        Exception lastException = null;

        // Up to MAX_RETRIES passes. Any exception in a pass, an HTTP error included, is recorded
        // and starts the next pass.
        while (attempt < MAX_RETRIES && !downloadSuccessful) {
            try {
                if (attempt > 0) {
                    updateProgressDialog("Retrying download (attempt " + (attempt + 1) + "/" + MAX_RETRIES + ")...", 20);
                    // Linear backoff: the second attempt waits 2 s and the third waits 4 s, with
                    // the dialog held at 20%.
                    Thread.sleep(attempt * 2000);
                }

                // Reset before each attempt. totalBytes is the listed size and does not change
                // when a Range request resumes the download.
                downloadedBytes.set(0);
                totalBytes.set(backupFile.size);

                String downloadUrl = "https://www.googleapis.com/drive/v3/files/" +
                        backupFile.id + "?alt=media";

                HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + accessToken);
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);

                // A partial file left by an earlier attempt is resumed with a Range request and
                // appended to when the server answers 206. Otherwise the file is overwritten.
                long startByte = 0;
                // A non-empty file can only come from an earlier failed attempt in the same call,
                // because the name holds the current second's timestamp.
                if (downloadedFile.length() > 0) {
                    startByte = downloadedFile.length();
                    conn.setRequestProperty("Range", "bytes=" + startByte + "-");
                }

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK ||
                        responseCode == HttpURLConnection.HTTP_PARTIAL) {

                    InputStream is = conn.getInputStream();
                    // Appends only when a Range request was sent and the server answered 206. A
                    // plain 200 returns the whole body, so the file is rewritten and the count
                    // starts again from 0.
                    boolean append = startByte > 0 && responseCode == HttpURLConnection.HTTP_PARTIAL;

                    try (BufferedOutputStream bos = new BufferedOutputStream(
                            new FileOutputStream(downloadedFile, append), BUFFER_SIZE)) {

                        byte[] buffer = new byte[BUFFER_SIZE];
                        long totalRead = append ? startByte : 0;
                        int bytesRead;

                        while ((bytesRead = is.read(buffer)) != -1) {
                            bos.write(buffer, 0, bytesRead);
                            totalRead += bytesRead;
                            downloadedBytes.set(totalRead);

                            int progress = 0;
                            if (totalBytes.get() > 0) {
                                // Maps the download onto 20 to 50. Here 5 MB of 10 MB gives 20 +
                                // 15 = 35. With an unknown size (0), the progress stays at 0.
                                progress = (int) (20 + (totalRead * 30) / totalBytes.get());
                            }
                            updateProgressDialog(
                                    "Downloading: " + formatBytes(totalRead) +
                                            " / " + formatBytes(totalBytes.get()),
                                    progress);

                            // Also notify callback
                            if (restoreCallback != null) {
                                int finalProgress = progress;
                                long finalTotalRead = totalRead;
                                mainHandler.post(() ->
                                        restoreCallback.onDownloadProgress(finalProgress, finalTotalRead, totalBytes.get()));
                            }

                            // totalRead is a running byte count, so this yields only when it lands
                            // exactly on a multiple of 81920 bytes.
                            if (bytesRead > 0 && totalRead % (BUFFER_SIZE * 10) == 0) {
                                Thread.yield();
                            }
                        }

                        bos.flush();
                        downloadSuccessful = true;

                    } finally {
                        if (is != null) is.close();
                    }

                } else {
                    // Any status other than 200 or 206 counts as a failed attempt, so a 401 or 404
                    // is also tried MAX_RETRIES times.
                    throw new IOException("HTTP error: " + responseCode);
                }

                conn.disconnect();

            } catch (Exception e) {
                lastException = e;
                attempt++;
                if (attempt >= MAX_RETRIES) {
                    break;
                }
            }
        }

        // The final message carries only the last attempt's error text. Earlier errors are
        // dropped.
        if (!downloadSuccessful) {
            String errorMsg = "Download failed after " + MAX_RETRIES + " attempts";
            if (lastException != null) {
                errorMsg += ": " + lastException.getMessage();
            }
            throw new IOException(errorMsg);
        }

        return downloadedFile;
    }

    /**
     * Asks Drive for folders with this exact name that are not in the trash. It returns the first
     * id found, or null on no match, a non-200 status or any exception.
     */
    private String findBackupFolderId(String accessToken) throws IOException {
        try {
            String query = "name = '" + BACKUP_FOLDER_NAME + "' and " +
                    "mimeType = 'application/vnd.google-apps.folder' and " +
                    "trashed = false";

            // The query is URL-encoded because it contains spaces, quotes and '='. The fields
            // parameter limits the response to ids and names.
            String url = "https://www.googleapis.com/drive/v3/files?q=" +
                    URLEncoder.encode(query, "UTF-8") +
                    "&fields=files(id,name)";

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", "Bearer " + accessToken);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                JSONObject json = new JSONObject(response.toString());
                if (json.has("files")) {
                    JSONArray files = json.getJSONArray("files");
                    if (files.length() > 0) {
                        // When several folders share the name, the first one Drive lists wins.
                        return files.getJSONObject(0).getString("id");
                    }
                }
            }

            conn.disconnect();
            return null;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses 1024-based steps up to GB. 1536 gives "1.5 KB" and 3221225472 gives "3.0 GB".
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024));
        return String.format(Locale.US, "%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /**
     * Lists files the token can see, newest first, without any folder filter, and keeps those
     * whose names look like backups. Any failure is rethrown as an IOException with the cause's
     * message.
     */
    private List<BackupFile> getAvailableBackups() throws IOException {
        List<BackupFile> backups = new ArrayList<>();

        try {
            String accessToken = authManager.getValidToken();
            if (accessToken == null || accessToken.isEmpty()) {
                throw new IOException("No valid access token available");
            }

            // Only the first page of at most 100 files is requested. The next-page token is never
            // read, so older backups beyond that page are not listed.
            String query = "https://www.googleapis.com/drive/v3/files?" +
                    "fields=files(id,name,size,createdTime)&" +
                    "orderBy=createdTime desc&" +
                    "pageSize=100";

            HttpURLConnection conn = (HttpURLConnection) new URL(query).openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", "Bearer " + accessToken);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);

            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                JSONObject json = new JSONObject(response.toString());

                if (json.has("files")) {
                    JSONArray files = json.getJSONArray("files");

                    for (int i = 0; i < files.length(); i++) {
                        try {
                            JSONObject file = files.getJSONObject(i);
                            String name = file.getString("name");

                            boolean isBackupFile = false;

                            // Names starting with scheduled_backup_ are accepted with any
                            // extension. Names starting with loan_backup_ must also end in .enc.
                            if (name.startsWith(BACKUP_FILE_PREFIX)) {
                                isBackupFile = true;
                            } else if (name.startsWith(LOAN_BACKUP_FILE_PREFIX) && name.endsWith(BACKUP_FILE_EXTENSION)) {
                                isBackupFile = true;
                            }

                            if (isBackupFile) {
                                String id = file.getString("id");
                                // Size is optional in the response. A missing size gives 0, which
                                // disables percentage progress during the download.
                                long size = file.has("size") ? file.getLong("size") : 0;
                                String createdTimeStr = file.getString("createdTime");

                                // Expects createdTime with exactly three fraction digits and a Z
                                // suffix. A file whose time doesn't parse throws into the per-file
                                // catch and is left out of the list.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                Date createdTime = sdf.parse(createdTimeStr);

                                backups.add(new BackupFile(id, name, size, createdTime));
                            }
                        } catch (Exception e) {
                            // Skip individual file errors
                        }
                    }
                }
            }

            conn.disconnect();

        } catch (Exception e) {
            // A non-200 response doesn't reach this line. It falls through and returns an empty
            // list, which restoreDatabase reports as "No backup files found".
            throw new IOException("Failed to get backups: " + e.getMessage());
        }

        return backups;
    }

    /**
     * Synchronized so concurrent first calls build only one manager. Later calls ignore the
     * context they pass.
     */
    public static synchronized BackupRestoreManager getInstance(Context context) {
        if (instance == null) {
            instance = new BackupRestoreManager(context);
        }
        return instance;
    }

    /**
     * Looks up the key stored under KEY_ALIAS and never generates one. If the alias is absent, the
     * method throws with a message saying the backup can't be decrypted.
     */
    private SecretKey getSecretKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        if (!keyStore.containsAlias(KEY_ALIAS)) {
            throw new Exception("Encryption key not found. Cannot decrypt backup.");
        }

        return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
    }

    public static int getSignInRequestCode() {
        return SIGN_IN_REQUEST_CODE;
    }

    /**
     * Undoes the restore state (dialog, wake lock, flag) before reporting. onError is posted to
     * the main thread and a toast is shown as well.
     */
    private void handleError(String error) {
        hideProgressDialog();
        releaseWakeLock();
        isRestoring.set(false);

        if (restoreCallback != null) {
            mainHandler.post(() -> restoreCallback.onError(error));
        }

        showToast("Restore failed: " + error);
    }

    /**
     * Dismisses the dialog on the UI thread. If the Activity is gone or finishing, the dialog
     * reference is left as it was.
     */
    private void hideProgressDialog() {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            });
        }
    }

    /**
     * A connecting network counts as available, so the request can still fail later on a
     * connection that never comes up.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Checks isHeld first, because the 30-minute timeout may already have released the lock.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * Replaces loan_management.db with the decrypted file and returns its absolute path. A
     * timestamped copy of the old database is kept in the same directory and is copied back if the
     * swap fails.
     */
    private String restoreDatabaseFile(File restoredFile) throws IOException {
        File dbFile = context.getDatabasePath("loan_management.db");
        File parentDir = dbFile.getParentFile();

        if (parentDir == null) {
            throw new IOException("Database directory not found");
        }

        File actualDbFile = new File(parentDir, "loan_management.db");
        // The safety copy is named with the current second, for example
        // loan_management_backup_YYYYMMDD_HHMMSS.db, and is not deleted afterwards.
        File backupFile = new File(parentDir, "loan_management_backup_" +
                new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".db");

        // Backup current database if it exists
        if (actualDbFile.exists()) {
            // Taken before the connections are closed, so it holds whatever was on disk at that
            // moment.
            copyFile(actualDbFile, backupFile);
        }

        // Close ALL database connections
        if (loanSystem != null) {
            // Closes the loan system's database connections so they don't keep writing to the file
            // while it is overwritten.
            loanSystem.close();
        }

        // Wait for connections to fully close
        try {
            // A fixed 500 ms pause after close. If the thread is interrupted, the interrupt flag
            // is set again and the restore continues.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        try {
            // Lock the database file
            RandomAccessFile raf = new RandomAccessFile(actualDbFile, "rw");
            // Opening in "rw" mode creates an empty file if none existed. tryLock then guards
            // against another process holding the file.
            FileChannel channel = raf.getChannel();

            FileLock lock = null;
            try {
                // tryLock returns null when another process holds the lock, and that case is
                // reported as an error. An exception thrown by tryLock goes to the outer catch
                // instead.
                lock = channel.tryLock();
                if (lock == null) {
                    throw new IOException("Cannot lock database file. Please close the app and try again.");
                }

                // Now safely copy the file
                copyFile(restoredFile, actualDbFile);

                // Verify restoration
                if (!actualDbFile.exists() || actualDbFile.length() == 0) {
                    // A zero-length result is treated as a failed copy and the old database is put
                    // back before the error is thrown.
                    if (backupFile.exists()) {
                        copyFile(backupFile, actualDbFile);
                    }
                    throw new IOException("Restored database file is invalid");
                }

                return actualDbFile.getAbsolutePath();

            } finally {
                if (lock != null) {
                    lock.close();
                }
                channel.close();
                raf.close();
            }

        } catch (Exception e) {
            // Restore backup if available
            if (backupFile.exists() && actualDbFile.exists()) {
                // Rolls back from the safety copy on any failure in the lock or copy steps. A
                // second copy failure here would replace the wrapped message.
                copyFile(backupFile, actualDbFile);
            }
            throw new IOException("Failed to restore database: " + e.getMessage());
        }
    }

    /**
     * The dialog lists backups in the given order, and a selection starts the restore on the
     * executor thread.
     */
    private void showBackupSelectionDialog(List<BackupFile> backups) {
        if (activity == null || activity.isFinishing()) return;

        activity.runOnUiThread(() -> {
            String[] backupNames = new String[backups.size()];
            for (int i = 0; i < backups.size(); i++) {
                BackupFile backup = backups.get(i);
                backupNames[i] = backup.name +
                        " (" + backup.getFormattedSize() + ") - " +
                        backup.getFormattedDate();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Select Backup to Restore");
            // `which` is the index into the backups list, because the names array is built in the
            // same order.
            builder.setItems(backupNames, (dialog, which) -> {
                BackupFile selectedBackup = backups.get(which);
                executorService.execute(() -> downloadAndRestoreBackup(selectedBackup));
            });
            // Both Cancel and dismissing the dialog end the pending restore. Without this,
            // isRestoring would stay true and block further restores.
            builder.setNegativeButton("Cancel", (dialog, which) -> cancelRestore());
            builder.setOnCancelListener(dialog -> cancelRestore());
            builder.show();
        });
    }

    /**
     * Any dialog already showing is dismissed first, so only one progress dialog exists. It runs
     * from 0 to 100 as a percentage.
     */
    private void showProgressDialog(String title, String message, boolean cancellable) {
        if (activity == null || activity.isFinishing()) return;

        activity.runOnUiThread(() -> {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(cancellable);
            progressDialog.setMax(100);
            progressDialog.setProgress(0);

            if (cancellable) {
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                        (dialog, which) -> cancelRestore());
            }

            progressDialog.show();
        });
    }

    /**
     * Posted to the main looper, so toasts can be shown from executor threads.
     */
    private void showToast(String message) {
        mainHandler.post(() ->
                Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }

    /**
     * Does nothing when no dialog is showing, so progress sent before showProgressDialog's UI
     * block has run is dropped.
     */
    private void updateProgressDialog(String message, int progress) {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setMessage(message);
                    progressDialog.setProgress(progress);
                }
            });
        }
    }

    /**
     * Clears the flag and the UI at once, but doesn't interrupt the running task.
     * downloadAndRestoreBackup sees the cancel only at its check after decryption.
     */
    public void cancelRestore() {
        if (!isRestoring.get()) {
            return;
        }

        // Cleared before the callbacks run, so a second cancel from both the dialog button and its
        // cancel listener becomes a no-op.
        isRestoring.set(false);

        hideProgressDialog();
        releaseWakeLock();

        if (restoreCallback != null) {
            mainHandler.post(() -> restoreCallback.onCancelled());
        }

        showToast("Restore cancelled");
    }

    /**
     * Ends any restore and stops the executor. After this the manager can't run tasks, so
     * getInstance must be called again for a new one.
     */
    public void cleanup() {
        cancelRestore();

        if (executorService != null && !executorService.isShutdown()) {
            // shutdownNow interrupts running tasks, which can break a download or a backoff sleep,
            // and the wait gives them up to 5 s to finish.
            executorService.shutdownNow();
            try {
                executorService.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        releaseWakeLock();
        // Clears the singleton so the next getInstance builds a new manager with a fresh executor.
        BackupRestoreManager.instance = null;
    }

    /**
     * Runs on an executor thread. The steps are download (20%), decrypt (60%), replace the
     * database (90%), then send the e-mail and call onRestoreComplete; a restore cancelled before
     * the database is replaced stops there. The finally block always deletes the temp files, hides
     * the dialog, releases the wake lock and clears isRestoring, even after handleError has already
     * done the same.
     */
    public void downloadAndRestoreBackup(BackupFile selectedBackup) {
        // Both start as null so that the finally block can pass whichever files exist to
        // cleanupTempFiles.
        File downloadedFile = null;
        File decryptedFile = null;

        try {
            // The dialog can be cancelled. Both UI calls are posted to the UI thread in order, so
            // the update lands after the dialog is shown.
            showProgressDialog("Restoring Backup", "Downloading backup: " + selectedBackup.name, true);
            updateProgressDialog("Downloading backup: " + selectedBackup.name, 20);
            downloadedFile = downloadBackupFile(selectedBackup);

            // Any exception from here on goes to handleError, and the finally block then repeats
            // the same cleanup.
            if (downloadedFile == null || !downloadedFile.exists()) {
                throw new IOException("Failed to download backup file");
            }

            updateProgressDialog("Decrypting backup file...", 60);
            decryptedFile = decryptBackupFile(downloadedFile);

            if (decryptedFile == null || !decryptedFile.exists()) {
                throw new IOException("Failed to decrypt backup file");
            }
            // Also returns when this method is called without restoreDatabase having set
            // isRestoring. The database is replaced only while the flag is true.
            if (!isRestoring.get()) return; // cancelled while downloading or decrypting

            updateProgressDialog("Restoring database...", 90);
            // From here on the live database file has been replaced. A later failure, such as in
            // the e-mail step, is still reported as "Restore failed".
            String dbPath = restoreDatabaseFile(decryptedFile);

            // Settings are read after the database has been replaced, and their branch and agent
            // ids go into the e-mail.
            Settings settings = SettingsManager.getInstance(context).getSettings();
            updateProgressDialog("Restore completed successfully!", 100);

            // Notify by e-mail that the database was restored
            String subject = "DATABASE RESTORED";
            // The "From" field is the backup's Drive creation time in the device locale.
            // "Installed" is the current time in a fixed US format.
            String body = String.format(
                    Locale.US,
                "Database restored successfully!\n\n" +
                    "name: %s\n" +
                    "Branch: %s\n" +
                    "Agent: %s\n" +
                    "Size: %s\n" +
                    "From: %s\n" +
                    "Installed: %s\n",
                    selectedBackup.name,
                    settings.getBranchId(), // restored branch
                    settings.getAgentId(), // restored agent
                    selectedBackup.getFormattedSize(),
                    selectedBackup.getFormattedDate(),
                    new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date())
            );

            EmailSender emailSender = new EmailSender(context);
            // Runs on this worker thread. If it throws, onRestoreComplete is not called and the
            // error path runs even though the database was already replaced.
            emailSender.sendErrorEmail(context, subject, body);

            if (restoreCallback != null) {
                // dbPath is the absolute path returned by restoreDatabaseFile.
                mainHandler.post(() -> restoreCallback.onRestoreComplete(dbPath));
            }
        } catch (Exception e) {
            // handleError adds its own "Restore failed: " prefix in the toast on top of this text.
            handleError("Restore failed: " + e.getMessage());
        } finally {
            // Deletes the download and the decrypted copy whether the restore succeeded, failed or
            // returned early after a cancel.
            cleanupTempFiles(downloadedFile, decryptedFile);
            hideProgressDialog();
            releaseWakeLock();
            isRestoring.set(false);
        }
    }

    /**
     * Runs cleanup if the object is garbage-collected, which also shuts down its executor.
     */
    @Override
    public void finalize() throws Throwable {
        try {
            cleanup();
        } finally {
            super.finalize();
        }
    }

    /**
     * Blocks the calling thread for at least one second because of refreshAuthState, and may call
     * getValidToken as well.
     */
    public boolean isSignedIn() {
        refreshAuthState();

        // Any cached static account counts as signed in without checking the token.
        GoogleSignInAccount account = AuthManager.account;
        if (account != null) {
            return true;
        }

        try {
            String token = authManager.getValidToken();
            return token != null && !token.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reports true when there is no connection at all, or on mobile subtypes up to
     * NETWORK_TYPE_EDGE (unknown, GPRS, EDGE). Wi-Fi and other types report false.
     */
    public boolean isSlowNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return true;

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
            return true;
        }

        if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            int subtype = netInfo.getSubtype();
            return subtype <= TelephonyManager.NETWORK_TYPE_EDGE;
        }

        return false;
    }

    /**
     * Asks AuthManager to restore the saved account, then sleeps 1 s. Errors and interrupts are
     * both swallowed, and an interrupt cuts the pause short.
     */
    public void refreshAuthState() {
        try {
            authManager.restoreAccount();
            Thread.sleep(1000);
        } catch (Exception e) {
            // Ignore errors
        }
    }

    /**
     * Entry point for a restore. Early failures call the callback directly on the caller's thread,
     * while later events arrive through mainHandler.
     */
    public void restoreDatabase(RestoreCallback callback) {
        debugListAllFiles();

        // Only one restore at a time. The flag stays set while the picker dialog is open.
        if (isRestoring.get()) {
            callback.onError("Another restore operation is already in progress");
            return;
        }

        // Reports the error, then starts sign-in if an Activity is known. A successful sign-in
        // calls restoreDatabase again from the start.
        if (!isSignedIn()) {
            callback.onError("Please sign in to Google Drive first");
            if (activity != null) {
                authManager.startAuthFlow(activity, new AuthManager.AuthCallback() {
                    @Override
                    public void onAuthProgress(String message) {
                    }

                    @Override
                    public void onAuthSuccess(String email) {
                        restoreDatabase(callback);
                    }

                    @Override
                    public void onAuthFailed(String error) {
                        callback.onError("Sign-in failed: " + error);
                    }
                });
            }
            return;
        }

        if (!isNetworkAvailable()) {
            callback.onError("No internet connection available");
            return;
        }

        // The callback is stored only after all the checks pass, so an early rejection never
        // replaces the callback of a restore already running.
        this.restoreCallback = callback;
        isRestoring.set(true);

        // Taken before the listing starts. It is released by handleError, cancelRestore or the end
        // of downloadAndRestoreBackup.
        acquireWakeLock();

        executorService.execute(() -> {
            try {
                if (restoreCallback != null) {
                    mainHandler.post(() -> restoreCallback.onRestoreStarted());
                }

                // Runs on the executor because getValidToken and the HTTP call block.
                List<BackupFile> backups = getAvailableBackups();

                if (backups == null || backups.isEmpty()) {
                    throw new IOException("No backup files found on Google Drive");
                }

                // Sorted again by createdDate, newest first, so the dialog and onBackupListLoaded
                // don't rely on the server's order.
                backups.sort((a, b) -> b.createdDate.compareTo(a.createdDate));

                if (restoreCallback != null) {
                    mainHandler.post(() -> restoreCallback.onBackupListLoaded(backups));
                }
                // The restore now waits on the user. Picking a backup continues in
                // downloadAndRestoreBackup, and Cancel calls cancelRestore.
                showBackupSelectionDialog(backups);

            } catch (Exception e) {
                handleError("Failed to load backups: " + e.getMessage());
            }
        });
    }

    /**
     * Updates the Activity used for dialogs, for example after the previous Activity was
     * recreated.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Restore events, all delivered on the main thread once restoreDatabase has accepted a
     * request.
     */
    public interface RestoreCallback {
        void onRestoreStarted();

        /**
         * progress runs from 20 to 50. downloaded and total are in bytes, and total is 0 when
         * Drive gave no size.
         */
        void onDownloadProgress(int progress, long downloaded, long total);

        void onDecryptProgress(int progress);

        void onBackupListLoaded(List<BackupFile> backups);

        /**
         * restoredDbPath is the absolute path of the replaced database file.
         */
        void onRestoreComplete(String restoredDbPath);

        void onError(String error);

        /**
         * Called only by cancelRestore, and only when a restore was in progress.
         */
        void onCancelled();
    }
}
