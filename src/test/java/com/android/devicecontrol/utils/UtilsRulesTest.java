/*
 * Checks Utils helpers under Robolectric: time windows on a Joda clock frozen at today's noon,
 * picking the apps to install by installed version codes, deleting downloaded APKs and checking
 * free space, number formatting, merging a saved app entry into a Status, the last-update day,
 * foreground notifications and the platform API singleton. Tests that freeze the clock set Joda's
 * current millis, and tearDown returns it to the system clock.
 */
package com.android.devicecontrol.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.SystemClock;

import androidx.work.ForegroundInfo;
import androidx.work.testing.TestWorkerBuilder;

import com.android.devicecontrol.works.CheckLockStatusWork;
import com.brimevia.services.newapiretrofit.models.AppData;
import com.brimevia.services.newapiretrofit.models.Status;
import com.brimevia.services.utils.PreferenceUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void timeWindowsAreTodayAndExclusive() {
        DateTime noon = DateTime.now().withTimeAtStartOfDay().plusHours(12);
        DateTimeUtils.setCurrentMillisFixed(noon.getMillis());
        // Only the time of day in these strings counts: 12:00 on any date maps to today's noon,
        // and 12:30 gives noon plus 1,800,000 ms.
        assertEquals(noon.getMillis(), Utils.convertToTodayDate("2001-02-03T12:00:00").getMillis());
        assertEquals(noon.getMillis() + 1800000, new Utils().getMillisDate("1999-12-31T12:30:00"));

        // With now at 12:00, a window from 11:59 to 13:00 contains it. One starting exactly at
        // 12:00 does not, so the start is exclusive, and one running from 13:00 back to 11:00 does
        // not either.
        assertTrue(Utils.isInTimeWindow("2001-02-03T11:59:00", "2001-02-03T13:00:00"));
        assertFalse(Utils.isInTimeWindow("2001-02-03T12:00:00", "2001-02-03T13:00:00"));
        assertFalse(Utils.isInTimeWindow("2001-02-03T13:00:00", "2001-02-03T11:00:00"));
        assertTrue(Utils.isInTimeWindow(Utils.convertToTodayDate("2001-02-03T08:00:00"),
                Utils.convertToTodayDate("2001-02-03T12:01:00")));
    }

    @Test
    public void appsToInstallSkipSameAndOlderVersions() {
        for (String[] p : new String[][]{{"same", "3"}, {"older", "5"}, {"newer", "1"}}) {
            PackageInfo info = new PackageInfo();
            info.packageName = p[0];
            info.versionCode = Integer.parseInt(p[1]);
            shadowOf(context.getPackageManager()).installPackage(info);
        }
        // Installed: same at 3, older at 5, newer at 1. Requested: same 3 is equal and dropped,
        // older 4 is lower and dropped, newer 2 is higher and kept, and absent 1 is not installed
        // and kept, in request order.
        List<AppData> apps = Arrays.asList(app("same", "3"), app("older", "4"), app("newer", "2"),
                app("absent", "1"));
        List<String> names = new ArrayList<>();
        for (AppData a : Utils.extractApkUrlsToInstall(apps, true)) names.add(a.getPackageName());
        assertEquals(Arrays.asList("newer", "absent"), names);
        // A version code that is not a number is parsed and throws instead of being skipped.
        assertThrows(NumberFormatException.class,
                () -> Utils.extractApkUrlsToInstall(Arrays.asList(app("same", "v3")), true));
    }

    @Test
    public void filesSpaceAndFormat() throws Exception {
        File dir = Files.createTempDirectory("dl").toFile();
        for (String name : new String[]{"a.apk", "bapk", "c.txt", "sub/d.apk"}) {
            new File(dir, name).getParentFile().mkdirs();
            new File(dir, name).createNewFile();
        }
        // a.apk and bapk are both deleted, so any name ending in apk counts with or without the
        // dot; c.txt stays, and so does sub/d.apk, because subdirectories are not searched.
        Utils.deleteDownloadedFiles(dir);
        assertFalse(new File(dir, "a.apk").exists() || new File(dir, "bapk").exists());
        assertTrue(new File(dir, "c.txt").exists() && new File(dir, "sub/d.apk").exists());
        // A directory that does not exist is accepted without an exception.
        Utils.deleteDownloadedFiles(new File(dir, "missing"));

        assertTrue(Utils.checkSpaceForFile(dir, 1));
        // 1.5 GB passes with 5 GB usable and fails with 3 GB, so the check needs more than twice
        // the file's size free.
        assertTrue(Utils.checkSpaceForFile(space(5_000_000_000L), 1_500_000_000));
        assertFalse(Utils.checkSpaceForFile(space(3_000_000_000L), 1_500_000_000));

        // Three significant digits in each case: 3.14159 gives 3.14, 42.06 gives 42.1 and 123.6
        // rounds up to 124.
        assertEquals("3.14", Utils.format(3.14159));
        assertEquals("42.1", Utils.format(42.06));
        assertEquals("124", Utils.format(123.6));
    }

    @Test
    public void appendInfoReplacesSamePackage() {
        PreferenceUtils.saveString(context, "PREF_APPEND_3APPS", "{\"package_name\":\"p\",\"v\":2}");
        Status status = new Status(new ArrayList<>(Arrays.asList(json("{\"package_name\":\"p\",\"v\":1}"),
                json("{\"package_name\":\"q\"}"))));
        // The saved entry for p replaces the status's own p entry and is placed after q; with a
        // null list, the result holds just the saved entry.
        assertEquals("[{\"package_name\":\"q\"}, {\"package_name\":\"p\",\"v\":2}]",
                Utils.appendInfo(status).getAppEndList().toString());
        assertEquals(1, Utils.appendInfo(new Status(null)).getAppEndList().size());
    }

    @Test
    public void updateTodayBootAndClearData() {
        // No stored time and an unparsable one both give false, a time on another day gives false,
        // and the current time from getFormattedCurrentTime gives true.
        assertFalse(Utils.hasUpdateOccurredToday());
        Utils.setLastUpdateTime("not a date");
        assertFalse(Utils.hasUpdateOccurredToday());
        Utils.setLastUpdateTime("2001-02-03T10:00:00");
        assertFalse(Utils.hasUpdateOccurredToday());
        Utils.setLastUpdateTime(Utils.getFormattedCurrentTime());
        assertTrue(Utils.hasUpdateOccurredToday());

        // Boot duration is elapsedRealtime in whole seconds.
        assertEquals(SystemClock.elapsedRealtime() / 1000, Utils.getBootDurationInSecs());
        // The host has no pm: the command cannot run.
        assertEquals(-1, Utils.clearData("com.example.none"));
    }

    @Test
    public void foregroundNotificationsAndPlatformApi() {
        Notification n = Utils.createNotificationForForeground(context);
        // Building the foreground notification also leaves its device_control channel registered
        // on the NotificationManager.
        assertEquals("device_control", n.getChannelId());
        assertNotNull(Utils.getNotificationManager(context).getNotificationChannel("device_control"));

        CheckLockStatusWork work = TestWorkerBuilder.from(context, CheckLockStatusWork.class,
                Executors.newSingleThreadExecutor()).build();
        // 15 becomes the notification id; the notification uses the ADM channel, and the location
        // and microphone service types are declared together.
        ForegroundInfo info = work.createForegroundInfo(15);
        assertEquals(15, info.getNotificationId());
        assertEquals("ADM", info.getNotification().getChannelId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, info.getForegroundServiceType());
        assertNotNull(Utils.getNotificationManager(context).getNotificationChannel("ADM"));

        // useSDMC is false on this host, and getPlatformApiInstance returns the same instance on
        // each call.
        assertFalse(Utils.useSDMC());
        assertSame(Utils.getPlatformApiInstance(), Utils.getPlatformApiInstance());
    }

    private static File space(long usable) {
        // File whose usable space is fixed, so the space checks do not depend on the disk of the
        // machine running the test.
        return new File("/") {
            @Override public long getUsableSpace() { return usable; }
        };
    }

    private static AppData app(String name, String code) {
        AppData a = new AppData();
        a.setPackageName(name);
        a.setVersionCode(code);
        return a;
    }

    private static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }
}
