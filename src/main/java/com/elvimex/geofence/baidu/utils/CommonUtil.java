package com.elvimex.geofence.baidu.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class CommonUtil {

    /**
     * True for an empty (0, 0) fix.
     */
    public static boolean isZeroPoint(double latitude, double longitude) {
        return Math.abs(latitude) < 1e-6 && Math.abs(longitude) < 1e-6;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" to epoch seconds, or 0 when it cannot be parsed.
     */
    public static long toTimeStamp(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time).getTime() / 1000;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The trace entity name. Local fences are kept per entity, so the id is made once and kept in
     * the "track_conf" preferences.
     */
    public static String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("track_conf", Context.MODE_PRIVATE);
        String id = prefs.getString("entity_name", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("entity_name", id).apply();
        }
        return id;
    }

    /**
     * Returns null when the process is not found.
     */
    public static String getCurProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Application.getProcessName();

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == Process.myPid()) return info.processName;
            }
        }
        return null;
    }
}
