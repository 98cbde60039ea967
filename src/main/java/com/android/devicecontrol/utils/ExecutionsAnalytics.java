package com.android.devicecontrol.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.devicecontrol.DeviceControl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// The class is responsible for logging the number of executions per day and the last execution
// timestamp. The data is stored in the shared preferences of the app.
public class ExecutionsAnalytics {
    private static final String SHARED_PREFERENCES_FILE = "com.android.devicecontrol.execution_analytics";
    private static final String PREF_LAST_EXECUTION_TIMESTAMP = "last_execution_timestamp";

    /**
     * Keys are eight digits, year then month then day, in the default time zone. Locale.US keeps
     * the digits ASCII.
     */
    private static final SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyyMMdd", Locale.US);
    private static final String TAG = "ExecutionsAnalytics";

    private static String getToday() {
        return FORMATTER.format(new Date());
    }

    private static SharedPreferences getSharedPreferences() {
        DeviceControl application = DeviceControl.getInstance();
        return application.getSharedPreferences(
                SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    // Returns the number of executions logged today
    public static int getTodayExecutionsCount() {
        // A day with no stored key counts as 0, so each new day starts from zero.
        return getSharedPreferences().getInt(getToday(), 0);
    }

    // Logs an execution. It updates the number of executions logged today and the last
    // execution timestamp (in seconds).
    public static void logExecution() {
        int executions = getTodayExecutionsCount();
        executions++;
        String today = getToday();
        // Each day's count is stored under its own date key, and keys for earlier days are left in
        // the file.
        getSharedPreferences().edit().putInt(today, executions).apply();
        // The stored value is whole seconds, not milliseconds.
        getSharedPreferences()
                .edit()
                .putLong(PREF_LAST_EXECUTION_TIMESTAMP, System.currentTimeMillis() / 1000)
                .apply();
    }

    // Returns the timestamp of the last execution, or -1 if none was logged
    public static long getLastExecutionTimestamp() {
        return getSharedPreferences().getLong(PREF_LAST_EXECUTION_TIMESTAMP, -1);
    }
}
