package com.bralatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

public class StatusMonitorServiceTest extends AppTest {

    private ServiceController<StatusMonitorService> start() {
        return Robolectric.buildService(StatusMonitorService.class).create().startCommand(0, 1);
    }

    @Test
    public void hostStartGoesForegroundAndSendsStatusOncePerWindow() throws Exception {
        ServiceController<StatusMonitorService> controller = start();
        assertNotNull(Shadows.shadowOf(controller.get()).getLastForegroundNotification());
        String status = awaitReply(0, ADMIN);
        assertTrue(status, status.contains("\nBattery: ") && status.endsWith("License: ended\nGateway: OK"));

        controller.startCommand(0, 2);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sentCount());
    }

    @Test
    public void expiredLicenceSendsOnlyTheExpirySms() throws Exception {
        settings("shut_down = ?", System.currentTimeMillis() - 2 * 3600_000L);
        start();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sentCount());
        String expiry = lastSent(ADMIN);
        assertTrue(expiry, expiry.startsWith("License expired 2 hours ago.") && expiry.contains("Upgrade to Enterprise"));
    }

    @Test
    public void basicPackageGetsANotificationAndNoSms() throws Exception {
        settings("abuja = 'basic'");
        start();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, sentCount());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertTrue(Shadows.shadowOf(manager).getAllNotifications().stream().anyMatch(n ->
                "Upgrade to Premium package".equals(n.extras.getString(NotificationCompat.EXTRA_TEXT))));
    }
}
