package com.bralatra.app;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up: fresh singletons for each test's application, and the settings a paying SACCO has.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String ADMIN = "0700111222";
    static final String CUSTOMER = "0711000111";
    Application app;

    @Before
    public void setUpApp() throws Exception {
        resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // The host device can send SMS
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        // Test code alone sets a paid package
        settings("abuja = 'premium', admin = ?, monitor = ?, org_name = 'Umoja Sacco'", ADMIN, ADMIN);
    }

    @After
    public void tearDownApp() throws Exception {
        resetSingletons();
    }

    private static void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{LoanManagementSystem.class, SettingsManager.class, SMSTracker.class,
                SMSBotService.class, InteractiveSMSService.class, BackupRestoreManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        AuthManager.account = null;
    }

    void settings(String assignments, Object... args) {
        LoanManagementSystem.getInstance(app).getWritableDatabase().execSQL("UPDATE settings SET " + assignments, args);
    }

    int sentCount() {
        try (Cursor c = SMSTracker.getInstance(app).getReadableDatabase().rawQuery("SELECT COUNT(*) FROM messages WHERE status <> 'PENDING'", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    String lastSent(String recipient) {
        try (Cursor c = SMSTracker.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT message FROM messages WHERE recipient = ? AND status = 'SENT' ORDER BY id DESC LIMIT 1",
                new String[]{recipient})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Hands an SMS to the command service as the SMS receiver does, and waits for the reply it sends.
     */
    String sms(String sender, String message) throws InterruptedException {
        int before = sentCount();
        Intent intent = new Intent();
        intent.putExtra("sender", sender);
        intent.putExtra("message", message);
        InteractiveSMSService.getInstance(app).processIncomingSMS(intent);
        return awaitReply(before, sender);
    }

    /** Runs the main looper until an SMS built on another thread has left PENDING, or 10 s pass. */
    String awaitReply(int before, String recipient) throws InterruptedException {
        idleUntil(200, () -> sentCount() != before);
        return lastSent(recipient);
    }

    /** Runs the main looper every 50 ms until done holds, at most tries times. */
    static void idleUntil(int tries, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
