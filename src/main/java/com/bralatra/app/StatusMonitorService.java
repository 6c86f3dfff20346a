package com.bralatra.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StatusMonitorService extends Service {
    private Context context;
    private static final int NOTIFICATION_ID = 1011;
    private SMSTracker smsTracker;
    private AppComponentManager appComponentManager;
    private SettingsManager settingsManager;
    private static final String CHANNEL_ID = "system_watch_bot";
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first so the service enters the foreground at the start of onCreate; startWatch
        // uses its parameter and not the context field.
        startWatch(this);
        context = this;
        appComponentManager = new AppComponentManager(this);
        settingsManager = SettingsManager.getInstance(context);
        smsTracker = SMSTracker.getInstance(context);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Work is posted to the main looper, so sendStatusUpdate always runs on the main thread
        // whichever thread delivers the command.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Main thread operations here (quick operations)
                sendStatusUpdate();
            }
        });

        // Sticky, so the system recreates the service after killing it, and each restart attempts
        // another status update.
        return START_STICKY;
    }

    private static void createNotificationChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "System Monitoring",
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Performs system coordination");
        channel.enableLights(true);
        channel.enableVibration(true);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }
    /**
     * Future timestamps give "just now". Months are 30 days and years are 360 days, so 400 days
     * gives "1 year ago".
     */
    public static String getTimeAgo(long timestamp) {
        long now = System.currentTimeMillis();
        long diff = now - timestamp;

        if (diff < 0) return "just now";

        long seconds = diff / 1000;
        if (seconds < 60) {
            return seconds + " second" + (seconds == 1 ? "" : "s") + " ago";
        }

        long minutes = seconds / 60;
        if (minutes < 60) {
            return minutes + " minute" + (minutes == 1 ? "" : "s") + " ago";
        }

        long hours = minutes / 60;
        if (hours < 24) {
            return hours + " hour" + (hours == 1 ? "" : "s") + " ago";
        }

        long days = hours / 24;
        if (days < 30) {
            return days + " day" + (days == 1 ? "" : "s") + " ago";
        }

        long months = days / 30;
        if (months < 12) {
            return months + " month" + (months == 1 ? "" : "s") + " ago";
        }

        long years = months / 12;
        return years + " year" + (years == 1 ? "" : "s") + " ago";
    }

    /**
     * Units are nested: weeks and months come from whole days. Example: 45 days gives months=1 and
     * remDays=15, so "1mo 15d left". 400 days gives "1y 1mo left".
     */
    public static String getTimeLeft(long futureTimestamp) {
        long now = System.currentTimeMillis();
        long diff = futureTimestamp - now;

        if (diff <= 0) return "ended";

        long seconds = diff / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        long weeks = days / 7;
        long months = days / 30;
        // Years use 365 days but months use 30, so 360 to 364 days reads "12mo ..." rather than "1
        // year".
        long years = days / 365;

        if (years > 0) {
            long remMonths = (days % 365) / 30;
            if (remMonths > 0) {
                return years + "y " + remMonths + "mo left";
            }
            return years + " year" + (years == 1 ? "" : "s") + " left";
        }

        if (months > 0) {
            long remDays = days % 30;
            if (remDays > 0) {
                return months + "mo " + remDays + "d left";
            }
            return months + " month" + (months == 1 ? "" : "s") + " left";
        }

        if (weeks > 0) {
            long remDays = days % 7;
            if (remDays > 0) {
                return weeks + "w " + remDays + "d left";
            }
            return weeks + " week" + (weeks == 1 ? "" : "s") + " left";
        }

        if (days > 0) {
            long remHours = hours % 24;
            if (remHours > 0) {
                return days + "d " + remHours + "h left";
            }
            return days + " day" + (days == 1 ? "" : "s") + " left";
        }

        if (hours > 0) {
            long remMinutes = minutes % 60;
            if (remMinutes > 0) {
                return hours + "h " + remMinutes + "m left";
            }
            return hours + " hour" + (hours == 1 ? "" : "s") + " left";
        }

        // Below one hour, leftover seconds are dropped, so 90 seconds shows as "1 minute left".
        if (minutes > 0) {
            return minutes + " minute" + (minutes == 1 ? "" : "s") + " left";
        }

        return seconds + " second" + (seconds == 1 ? "" : "s") + " left";
    }

    private void sendStatusUpdate() {
        // Every start command reaches here, but only the first call per 30-minute window goes
        // further, which limits how often SMS are sent.
        if (isThirtyMinutesOld("last_sync")) {
            settingsManager.getSettings();
            final long shutDownTs = settingsManager.getShutDown();
            final String package1 = settingsManager.getAbuja();
            final String  adminNumber = settingsManager.getMonitor();
            // A zero shutdown timestamp means no expiry is set, and the license is never treated
            // as expired.
            if (shutDownTs!= 0 && System.currentTimeMillis() > shutDownTs) {
                String message = "License expired " + getTimeAgo(shutDownTs) + ". Please pay to continue using Saccobot.";
                // A null package still gets the plain expiry text; any value other than "basic" or
                // "premium" adds no upsell text.
                if (package1!=null)
                {
                    if (package1.equals("basic"))
                        message = message + " You're missing out! Upgrade to Premium for:\n\n" +
                                "• Automatic scheduled SMS\n" +
                                "• Customer SMS queries\n" +
                                "• Admin SMS commands\n" +
                                "• Log and backup to Telegram\n\n" +
                                "Refer 5 customers to earn free Premium subscription. Call 0700000000.";
                    if (package1.equals("premium"))
                        message = message + " Upgrade to Enterprise to unlock these features:\n\n" +
                                "• AI Financial Analyst\n" +
                                "• Transaction API\n" +
                                "• Cash Flow statement\n" +
                                "• Income statement\n" +
                                "• Transaction Ledger report\n" +
                                "• Balance Sheet report\n" +
                                "• Trial Balance report\n\n" +
                                "Refer 8 customers to earn free Enterprise subscription. Call 0700000000.";
                }
                smsTracker.sendSMS(adminNumber, message, "subscription", 10);
                // Once expired, no status report is built; only the expiry SMS goes out.
                return;
            }
            else
            {
                // Basic-package users get only a local notification and never a status SMS.
                // Writing the check this way also tolerates a null package.
                if ("basic".equals(package1))
                {
                    NotificationUtils.showSmsNotification(context, "Upgrade to Premium package");
                    return;
                }
                // Build status asynchronously
                buildCompleteStatus(shutDownTs, new StatusCallback() {
                    @Override
                    public void onStatusReady(String status) {
                        smsTracker.sendSMS(adminNumber, status, "Bot", 13);
                    }
                });
            }
        }
    }

    public interface StatusCallback {
        void onStatusReady(String status);
    }

    private void startWatch(Context context) {
        // The channel must exist before the notification that uses CHANNEL_ID is posted.
        // createNotificationChannel is a NotificationChannel API available only from Android 8.0.
        createNotificationChannel(context);
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle("Free SMS Gateway")
                .setContentText("Customer notifications")
                .setSmallIcon(R.drawable.saccobot)
                .setOngoing(true)
                .setAutoCancel(false)
                .setPriority(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ?
                        NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();

        startForeground(NOTIFICATION_ID, notification);
    }

    public void buildCompleteStatus(long shutdownTs, StatusCallback callback) {
        // Network, battery and service queries run off the main thread, and only the finished
        // string is posted back.
        new Thread(() -> {
            // Get basic info
            String timeStamp = new SimpleDateFormat("dd-MMM-yyyy HH:mm a", Locale.getDefault())
                    .format(new Date());

            // Get network info (these are synchronous)
            String signalType = NetworkUtils.getNetworkTypeSync(context);
            int signalLevel = NetworkUtils.getSignalStrengthSync(context);
            int batteryLevel = NetworkUtils.getBatteryLevel(context);
            boolean isCharging = NetworkUtils.isCharging(context);

            // Get system info
            int runningServices = appComponentManager.getRunningServicesCount();

            // Format signal strength
            final String signal = (signalLevel >= 0) ? signalLevel*25 + "%" : "Unknown";
            // Build status message
            String status = timeStamp
                    + "\nNetwork: " + signalType
                    + "\nSignal: " + signal
                    + "\nBattery: " + batteryLevel + "% " + (isCharging ? "(Charging)" : "")
                    + "\nPesaBots: " + runningServices
                    + "\nLicense: " + getTimeLeft(shutdownTs)
                    + "\nGateway: " + "OK";

            // Return result on main thread
            new Handler(Looper.getMainLooper()).post(() ->
                    callback.onStatusReady(status)
            );
        }).start();
    }

    public boolean isThirtyMinutesOld(String key) {
        SharedPreferences prefs = getSharedPreferences("time_prefs", Context.MODE_PRIVATE);
        long savedTime = prefs.getLong(key, 0);
        // On first run the stored time is 0, so the check passes at once.
        long thresholdTime = System.currentTimeMillis() - (30 * 60 * 1000);

        // Passing the check also records the current time, so the key is consumed: a second call
        // within 30 minutes returns false even if nothing was sent.
        if (savedTime < thresholdTime) {
            // Update to current time
            prefs.edit().putLong(key, System.currentTimeMillis()).apply();
            return true;
        }
        return false;
    }
}
