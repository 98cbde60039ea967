/*
 * Checks ExecutionsAnalytics against its SharedPreferences file, which keeps counts under a
 * yyyyMMdd key per day. A count of 5 under yesterday's key leaves today's count at 0 and the last
 * timestamp at -1. Two logExecution calls then make today's count 2 and set the last timestamp, in
 * seconds, close to now.
 */
package com.android.devicecontrol.utils;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ExecutionsAnalyticsTest {

    @Test
    public void countsTodayAndStartsEachDayAtZero() {
        // Yesterday's runs are kept under yesterday's key and do not count today.
        String yesterday = new SimpleDateFormat("yyyyMMdd", Locale.US)
                .format(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));
        RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.android.devicecontrol.execution_analytics", Context.MODE_PRIVATE)
                .edit().putInt(yesterday, 5).commit();
        assertEquals(0, ExecutionsAnalytics.getTodayExecutionsCount());
        assertEquals(-1, ExecutionsAnalytics.getLastExecutionTimestamp());

        ExecutionsAnalytics.logExecution();
        ExecutionsAnalytics.logExecution();
        assertEquals(2, ExecutionsAnalytics.getTodayExecutionsCount());
        // A delta of 5 allows for the seconds between the logging call and this check.
        assertEquals(System.currentTimeMillis() / 1000, ExecutionsAnalytics.getLastExecutionTimestamp(), 5);
    }
}
