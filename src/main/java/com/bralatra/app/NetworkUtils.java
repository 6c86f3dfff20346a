package com.bralatra.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public class NetworkUtils {

    public interface InternetCheckCallback {
        void onResult(boolean hasInternet);
    }

    public static String getNetworkTypeSync(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) return "None";
        String subtype = info.getSubtypeName();
        return info.getTypeName() + (subtype == null || subtype.isEmpty() ? "" : " " + subtype);
    }

    /**
     * Signal level from 0 to 4, or -1 when the phone gives none.
     */
    public static int getSignalStrengthSync(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        SignalStrength strength = telephony == null ? null : telephony.getSignalStrength();
        return strength == null ? -1 : strength.getLevel();
    }

    public static int getBatteryLevel(Context context) {
        Intent battery = batteryStatus(context);
        if (battery == null) return -1;
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        return scale <= 0 ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / scale;
    }

    public static boolean isCharging(Context context) {
        Intent battery = batteryStatus(context);
        int status = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    public static void isInternetAvailable(Context context, InternetCheckCallback callback) {
        NetworkInfo info = activeNetwork(context);
        callback.onResult(info != null && info.isConnected());
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    private static Intent batteryStatus(Context context) {
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
}
