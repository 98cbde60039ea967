/*
 * Gathers static helpers for the device-control app: device identity, network and radio checks,
 * time-window and date checks, root and debug detection, cache and APK cleanup, speed tests,
 * foreground notifications and remote-assistance socket control. Most helpers reach the
 * application through DeviceControl.getInstance() rather than a passed context. Two lazily created
 * singletons are shared: the PlatformApi instance and the NotificationManager. The
 * remote-assistance helpers start RemoteAssistanceService with an OpenSocket or CloseSocket
 * command only after checking whether that service is running and whether ISocketIoImpl reports a
 * connection. Update times round-trip through default SharedPreferences as strings in DATE_FORMAT.
 */
package com.android.devicecontrol.utils;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.agilecontent.speedtest.core.Speedtest;
import com.agilecontent.speedtest.core.config.SpeedtestConfig;
import com.agilecontent.speedtest.core.config.TelemetryConfig;
import com.agilecontent.speedtest.core.serverSelector.TestPoint;
import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.R;
import com.android.devicecontrol.model.RemotePushCommand;
import com.android.devicecontrol.remoteassistance.model.command.CommandActionType;
import com.android.devicecontrol.server.socketio.ISocketIoImpl;
import com.android.devicecontrol.services.RemoteAssistanceService;
import com.google.gson.JsonObject;
import com.sdmc.platformapi.PlatformApi;
import com.brimevia.services.newapiretrofit.models.AppData;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.newapiretrofit.models.Device;
import com.brimevia.services.newapiretrofit.models.Remote;
import com.brimevia.services.newapiretrofit.models.SpeedTest;
import com.brimevia.services.newapiretrofit.models.Status;
import com.brimevia.services.utils.GsonInstance;
import com.brimevia.services.utils.PreferenceUtils;
import com.brimevia.wbclibrary.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AbstractFileFilter;
import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.MutableDateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONObject;

public class Utils {

    private static final String TAG = "DeviceControlUtils";
    /**
     * Preference key read by getLastOtaUpdateTime and written by setLastUpdateTime, so both go
     * through the same stored value.
     */
    private static final String PREF_LAST_APP_UPDATE_TIME = "last_app_occurred_time";
    /**
     * Has no zone or offset, so stored times are read back as local device time.
     */
    public static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    public static String HOUR_FORMAT = "HH:mm";
    /**
     * Cached by getNotificationManager from the first context passed in; later contexts do not
     * replace it.
     */
    private static NotificationManager notificationManager;
    /**
     * Created on first use by getPlatformApiInstance and reused for every later identifier lookup.
     */
    private static PlatformApi platformSDMCApiInstance;

    /**
     * Builds the PlatformApi with the application instance on the first call and returns the same
     * object afterwards.
     */
    public static PlatformApi getPlatformApiInstance() {
        if (Utils.platformSDMCApiInstance == null) {
            Utils.platformSDMCApiInstance = new PlatformApi(DeviceControl.getInstance());
        }
        return Utils.platformSDMCApiInstance;
    }

    /**
     * Chooses between PlatformApi and the brimevia utilities for device identifiers.
     */
    public static boolean useSDMC() {
        // The resource is read on every call, so the serial number and MAC helpers decide per call
        // which source to use.
        return DeviceControl.getInstance().getResources().getBoolean(R.bool.use_sdmc);
    }

    /**
     * True only for API 31 through 33; API 34 and later falls to isA14 instead.
     */
    public static boolean isA12() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }

    public static boolean isA14() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }

    public static String getSerialNumber() {
        return useSDMC() ?
            getPlatformApiInstance().getSerialNumber() :
            com.brimevia.services.utils.Utils.getSerialNumber(DeviceControl.getInstance());
    }

    public static String getMacAddress() {

        // Colons are stripped on both paths, so "00:1A:2B:3C:4D:5E" becomes "001A2B3C4D5E". The
        // non-platform path always reads the "eth0" interface.
        return useSDMC() ?
            getPlatformApiInstance().getMacAddress().replace(":", "") :
            com.brimevia.services.utils.NetworkUtils.getMacAddress("eth0").replace(":", "");
    }

    public static boolean isNetworkAvailableAndConnected() {
        ConnectivityManager manager = (ConnectivityManager) DeviceControl.getInstance()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both give false rather than throwing.
        return manager != null && manager.getActiveNetworkInfo() != null &&
            manager.getActiveNetworkInfo().isConnected();
    }

    /**
     * Checks for the sysfs entry, so "wlan0" looks for /sys/class/net/wlan0. An empty or null name
     * gives false without touching the file system.
     */
    public static boolean hasNetworkInterface(String iface) {
        if (TextUtils.isEmpty(iface)) {
            return false;
        }

        String fname = String.format(Locale.US, "/sys/class/net/%s", iface);
        return new File(fname).exists();
    }

    public static boolean hasBluetooth() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    /**
     * Returns the adapter address lowercased, or null when there is no adapter or it reports an
     * empty address.
     */
    public static String getBluetoothMacAddress() {
        if (hasBluetooth()) {
            String address = BluetoothAdapter.getDefaultAdapter().getAddress();
            if (!TextUtils.isEmpty(address)) {
                return address.toLowerCase();
            }
        }

        return null;
    }

    public static String getLocalIpAddress() {
        Pattern interfaces = Pattern.compile(
            "(^10\\.)|(^172\\.1[6-9]\\.)|(^172\\.2[0-9]\\.)|(^172\\.3[0-1]\\.)|(^192\\.168\\.)");
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        if (interfaces
                            .matcher(inetAddress.getHostAddress()).find()) {
                            // The first matching address in interface enumeration order wins; no
                            // preference is given to any interface.
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            Log.d(TAG, "Cannot get local IP address", ex);
        }

        // Reached when no interface has a private IPv4 address or enumeration fails.
        return null;
    }

    /**
     * Overload choice matters: doSleep(5) binds to this int version and sleeps 5 seconds, while
     * doSleep(5L) binds to the long version and sleeps 5 ms. An interrupt is swallowed and simply
     * ends the sleep early.
     */
    public static void doSleep(int seconds) {
        try {
            Thread.sleep(TimeUnit.SECONDS.toMillis(seconds));
        } catch (InterruptedException ignored) {}
    }

    public static void doSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {}
    }

    /**
     * Produces local time in DATE_FORMAT, the same shape hasUpdateOccurredToday expects to parse
     * back.
     */
    public static String getFormattedCurrentTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT,
            Locale.getDefault());

        // Get Current time
        Calendar currentTime = Calendar.getInstance();

        return dateFormat.format(currentTime.getTime());
    }

    public static String getFormattedTime(Calendar calendar) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT,
            Locale.getDefault());
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Returns false when no time was stored or the stored string fails to parse. Otherwise it
     * compares year and day of year against today in the device's default zone.
     */
    public static boolean hasUpdateOccurredToday() {
        boolean hasUpdate;
        String lastOccurredTime = getLastOtaUpdateTime();
        if (lastOccurredTime != null) {
            android.util.Log.i(TAG, "Getting last app update time: " + lastOccurredTime);
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT,
                Locale.getDefault());

            // Date of the last update
            Calendar lastCalendar = Calendar.getInstance();
            try {
                lastCalendar.setTime(dateFormat.parse(lastOccurredTime));

                // The last update happened today when year and day of the year match.
                Calendar today = Calendar.getInstance();
                // Both fields are needed: matching day of year alone would also accept the same
                // calendar day in a previous year.
                hasUpdate = lastCalendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                    && lastCalendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
                android.util.Log.i(TAG, "Has app occurred today: " + hasUpdate);
                return hasUpdate;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static String getLastOtaUpdateTime() {
        SharedPreferences prefs = PreferenceManager
            .getDefaultSharedPreferences(DeviceControl.getInstance());
        return prefs.getString(PREF_LAST_APP_UPDATE_TIME, null);
    }

    /**
     * The value must follow DATE_FORMAT, or hasUpdateOccurredToday treats it as no update.
     */
    public static void setLastUpdateTime(String lastOccurredTime) {
        PreferenceManager.getDefaultSharedPreferences(DeviceControl.getInstance())
            .edit()
            .putString(PREF_LAST_APP_UPDATE_TIME, lastOccurredTime).apply();
    }

    /**
     * The buffer is sized from available() and filled by one read. The bytes are decoded with the
     * platform default charset, and the stream is closed. An IOException gives null.
     */
    public static String inputStreamToString(InputStream stream) {
        // Try-with-resources on the parameter closes the caller's stream on every exit path.
        try (stream) {
            int bytes = stream.available();
            byte[] buffer = new byte[bytes];
            stream.read(buffer, 0, bytes);
            return new String(buffer);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads system-wide display metrics, giving strings such as "1920x1080" (width first).
     */
    public static String getDisplayResolution() {
        return Resources.getSystem().getDisplayMetrics().widthPixels + "x"
            + Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Net rule: apps that are not installed, and apps with a higher version code than the installed
     * package of the same name, are returned; the same or a lower code is skipped. A non-numeric
     * version code makes Integer.parseInt throw NumberFormatException.
     */
    public static ArrayList<AppData> extractApkUrlsToInstall(List<AppData> apps, boolean isUpdate) {

        // The installed list is fetched once and scanned in full for every candidate app, so cost
        // grows with candidates times installed packages.
        List<PackageInfo> packs = DeviceControl.getInstance().getPackageManager()
            .getInstalledPackages(PackageManager.GET_ACTIVITIES);
        ArrayList<AppData> appsToInstall = new ArrayList<>();

        Log.i(TAG, "Apps returned: " + apps.size());
        // The label lets a match jump straight to the next candidate and skip the unconditional
        // add after the inner loop.
        appsToUpdate:
        for (AppData updateApp : apps) {
            for (PackageInfo pack : packs) {
                if (updateApp.getPackageName().equals(pack.packageName)) {
                    // When isUpdate is false, a higher version code matches neither branch. The
                    // inner loop then runs on and the app is added by the fallback add below.
                    if (Integer.parseInt(updateApp.getVersionCode()) > pack.versionCode && isUpdate) {
                        com.brimevia.services.utils.Log.i(TAG,
                            "Found update: " + pack.packageName + " version code: " + pack.versionCode
                                + " update to version: " + updateApp.getVersionCode());
                        appsToInstall.add(updateApp);
                        continue appsToUpdate;
                    } else if (Integer.parseInt(updateApp.getVersionCode()) <= pack.versionCode) {
                        com.brimevia.services.utils.Log.i(TAG, "Found app: " + pack.packageName + " same or newer version code: "
                            + pack.versionCode);
                        continue appsToUpdate;
                    }
                }
            }
            // Reached when no installed package has this name, or in the higher-version case with
            // isUpdate false.
            Log.i(TAG, "Adding: " + updateApp.getPackageName());
            appsToInstall.add(updateApp);
        }

        return appsToInstall;
    }

    /**
     * Precision drops as the value grows: 3.14159 gives "3.14", 42.567 gives "42.6" and 123.6
     * gives "124". String.format without a Locale uses the default locale, so the decimal
     * separator can be a comma.
     */
    public static String format(double value) {
        if (value < 10) {
            return String.format("%.2f", value);
        } else if (value < 100) {
            return String.format("%.1f", value);
        } else {
            return "" + Math.round(value);
        }
    }

    public static void checkLibreSpeedTest(SpeedTest config, Speedtest.SpeedtestHandler handler) {
        // The test config is built from an empty JSON object; only the telemetry config and server
        // come from bundled raw resources.
        SpeedtestConfig testConfig = new SpeedtestConfig(new JSONObject());
        String telemetryConfigJson = inputStreamToString(DeviceControl.getInstance().getResources()
            .openRawResource(R.raw.telemetry_config));
        TelemetryConfig telemetryConfig = GsonInstance.getInstance().getGson()
            .fromJson(telemetryConfigJson, TelemetryConfig.class);
        Speedtest speedtest = new Speedtest();
        speedtest.setSpeedtestConfig(testConfig);
        speedtest.setTelemetryConfig(telemetryConfig);

        String servers = inputStreamToString(DeviceControl.getInstance().getResources()
            .openRawResource(R.raw.server));

        TestPoint server = GsonInstance.getInstance().getGson().fromJson(servers, TestPoint.class);
        // A non-empty server from the caller overrides the bundled server URL and replaces its
        // display name; otherwise the bundled test point is used unchanged.
        if (!TextUtils.isEmpty(config.getServer())) {
            server.setServer(config.getServer());
            server.setName("Acme");
        }
        speedtest.setSelectedServer(server);
        // Results reach the caller only through the handler passed in.
        speedtest.start(handler);
    }

    /**
     * Keeps today's date, but takes the hour and minute from the parsed time. Seconds and
     * milliseconds come from the current moment.
     */
    public static MutableDateTime convertToTodayDate(String utcServerTime) {
        Log.i(TAG, "StrDate: " + utcServerTime);
        DateTime parsedDate = DateTime.parse(utcServerTime, ISODateTimeFormat.dateTimeParser());
        MutableDateTime mutableDateTime = MutableDateTime.now();
        mutableDateTime.set(DateTimeFieldType.hourOfDay(), parsedDate.getHourOfDay());
        // Setting minute of day fixes hour and minute together: for 08:30 it is 510, which leaves
        // the time at 08:30.
        mutableDateTime.set(DateTimeFieldType.minuteOfDay(), parsedDate.getMinuteOfDay());
        return mutableDateTime;
    }

    /**
     * Same derivation as convertToTodayDate, returning epoch milliseconds. It is an instance
     * method, so callers need a Utils object.
     */
    public long getMillisDate(final String utcServerTime) {
        Log.i(TAG, "StrDate: " + utcServerTime);
        DateTime parsedDate = DateTime.parse(utcServerTime, ISODateTimeFormat.dateTimeParser());
        MutableDateTime mutableDateTime = MutableDateTime.now();
        mutableDateTime.set(DateTimeFieldType.hourOfDay(), parsedDate.getHourOfDay());
        mutableDateTime.set(DateTimeFieldType.minuteOfDay(), parsedDate.getMinuteOfDay());
        long millis = mutableDateTime.getMillis();
        Log.i(TAG, "Mutable date: " + mutableDateTime.toString() + "  millis: " + millis);
        return millis;
    }

    /**
     * Both bounds are placed on today's date, so a time matches only if it falls strictly between
     * start and end. The end must be later in the day than the start; for example, 22:00 to 06:00
     * puts the end before the start, and no time satisfies both checks.
     */
    public static boolean isInTimeWindow(String startDate, String endDate) {
        DateTime parsedStartDate = DateTime.parse(startDate, ISODateTimeFormat.dateTimeParser());
        DateTime parsedEndDate = DateTime.parse(endDate, ISODateTimeFormat.dateTimeParser());

        MutableDateTime dmStart = MutableDateTime.now();
        dmStart.set(DateTimeFieldType.hourOfDay(), parsedStartDate.getHourOfDay());
        dmStart.set(DateTimeFieldType.minuteOfDay(), parsedStartDate.getMinuteOfDay());

        MutableDateTime dmEnd = MutableDateTime.now();
        dmEnd.set(DateTimeFieldType.hourOfDay(), parsedEndDate.getHourOfDay());
        dmEnd.set(DateTimeFieldType.minuteOfDay(), parsedEndDate.getMinuteOfDay());

        DateTime currentDateTime = DateTime.now();
        Log.i(TAG, "current: " + currentDateTime.toString() + " dmStart: " + dmStart.toString()
            + " dmEnd: " + dmEnd.toString());
        // Both comparisons are strict, so a current time equal to either bound is outside the
        // window.
        boolean result = currentDateTime.isAfter(dmStart) && currentDateTime.isBefore(dmEnd);
        Log.i(TAG, "Result: " + result);
        return result;
    }

    /**
     * Uses the caller's bounds as given, with the same strict exclusive comparison as the string
     * overload.
     */
    public static boolean isInTimeWindow(MutableDateTime startDate, MutableDateTime endDate) {
        DateTime currentDateTime = DateTime.now();
        Log.i(TAG, "current: " + currentDateTime.toString() + " dmStart: " + startDate.toString()
            + " dmEnd: " + endDate.toString());
        boolean result = currentDateTime.isAfter(startDate) && currentDateTime.isBefore(endDate);
        Log.i(TAG, "Result: " + result);
        return result;
    }

    /**
     * Sends OpenSocket when either the service is not running or the socket is down. It is a no-op
     * only when both are fine, so repeated calls do not restart a healthy connection.
     */
    public static void sendOpenSocketCommand(Context context) {
        if (!checkIsServiceRunning(DeviceControl.getInstance(), RemoteAssistanceService.class) ||
            !ISocketIoImpl.INSTANCE.isConnected()) {
            Log.i(TAG, "Restarting service opening socket...");
            RemotePushCommand remoteCommand = new RemotePushCommand();
            remoteCommand.setActionType(CommandActionType.OpenSocket.getValue());
            RemoteAssistanceService.startService(remoteCommand, context);
        }
    }

    /**
     * Acts only in the mirror case: the service is running and the socket is connected. Otherwise
     * there is nothing to close.
     */
    private static void closeSocketCommand(Context context) {
        if (checkIsServiceRunning(DeviceControl.getInstance(), RemoteAssistanceService.class)
            && ISocketIoImpl.INSTANCE.isConnected()) {
            Log.i(TAG, "closeSocketCommand...");
            RemotePushCommand remoteCommand = new RemotePushCommand();
            remoteCommand.setActionType(CommandActionType.CloseSocket.getValue());
            RemoteAssistanceService.startService(remoteCommand, context);
        }
    }

    /**
     * Matches the fully qualified class name against each running service's component class name.
     */
    public static boolean checkIsServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
            .getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void bringApplicationToFront(Context context, Class activity) {
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A locked keyguard returns without launching anything.
        if (myKM.isKeyguardLocked()) {
            // screen is locked
            return;
        } else {
            Intent intent = new Intent(context, activity);
            // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the activity, delivering
            // the intent to it rather than stacking a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent;
            // Together these cover API 31 and later, where a PendingIntent must declare a
            // mutability flag.
            if (isA12() || isA14()) {
                pendingIntent =
                    PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            }
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isAppOnForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the topmost task is fetched, and its top activity's package is compared with this
        // app's package.
        List<ActivityManager.RunningTaskInfo> appProcesses = am.getRunningTasks(1);
        return appProcesses.get(0).topActivity.getPackageName()
            .equals(context.getPackageName().toLowerCase());
    }

    /**
     * Remote assistance enabled opens the socket whenever the device is in debugging mode.
     * Otherwise it opens the socket only on the first run after boot, then clears the boot flag so
     * later calls do not reopen it. Remote assistance missing or disabled closes the socket.
     */
    public static void checkOpeningSocketConfigs(BootstrapData bootstrapData) {
        Device device = bootstrapData.getDevice();
        Remote remote = bootstrapData.getConfigs().getRemote();
        boolean isFromBoot =
            PreferenceUtils.getBoolean(DeviceControl.getInstance(), "PREF_EXECUTE_FROM_BOOT");
        com.brimevia.services.utils.Log.i(TAG, "Debug is " + device.isDebugging());
        try {
            if (remote != null && remote.getEnabled()) {
                com.brimevia.services.utils.Log
                    .i(TAG, "RA async is " + remote.isAsync() + " enabled: " + remote.getEnabled());
                if (device.isDebugging()) {
                    Log.i(TAG, "RA is sync, opening socket....");
                    Utils.sendOpenSocketCommand(DeviceControl.getInstance());
                } else if (isFromBoot) {
                    Log.i(TAG, "Activating RA for 5 minutes by default due to evetua push issues....");
                    Utils.sendOpenSocketCommand(DeviceControl.getInstance());
                    PreferenceUtils
                        .saveBoolean(DeviceControl.getInstance(), "PREF_EXECUTE_FROM_BOOT",
                            false);
                }
            } else {
                Log.i(TAG, "RA is disabled.");
                Utils.closeSocketCommand(DeviceControl.getInstance());
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "Error checkOpeningSocketConfigs: " + e.getMessage());
            Utils.sendOpenSocketCommand(DeviceControl.getInstance());
        }
    }

    public static boolean isDeveloperModeEnabled() {
        // A setting that is not present reads as the default 0, so it counts as disabled.
        return Settings.Secure.getInt(DeviceControl.getInstance().getContentResolver(),
            Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
    }

    public static boolean isUsbDebugEnabled() {
        return Settings.Secure.getInt(DeviceControl.getInstance().getContentResolver(),
            Settings.Global.ADB_ENABLED, 0) ==
            1;
    }

    /**
     * Reads the ro.boot.flash.locked system property through getprop. Only an exact "1" on the
     * first line counts as locked; empty output or an IOException gives false.
     */
    public static boolean isBootloaderLocked() {
        try {
            Process process = Runtime.getRuntime()
                .exec("getprop ro.boot.flash.locked");
            try (BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(process.getInputStream()))) {
                return "1".equals((bufferedReader.readLine()));
            } finally {
                // Runs after the read, so the child process is torn down whether or not readLine
                // succeeded.
                process.destroy();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isDeviceRooted() {
        // Short-circuit order puts the cheap file checks first. The su process is spawned only
        // when no su binary is found, and the build tags are checked last.
        return checkRootMethod1() || checkRootMethod2() || checkRootMethod3();
    }

    /**
     * Looks for an "su" file in each listed directory; any one found is enough.
     */
    private static boolean checkRootMethod1() {
        String paths[] = new String[] {
            "/system/bin/",
            "/system/xbin/",
            "/sbin/",
            "/system/sd/xbin/",
            "/system/bin/failsafe/",
            "/data/local/xbin/",
            "/data/local/bin/",
            "/data/local/"
        };

        for (int i = 0; i < paths.length; i++) {
            File destFile = new File(paths[i] + "su");
            if (destFile.exists()) {
                return true;
            }
        }
        return false;
    }

    private static boolean checkRootMethod2() {
        Process process = null;
        try {
            // Where no su binary exists, exec throws IOException and the method returns false.
            process = Runtime.getRuntime().exec("su");
            // An interactive shell waits for input: with none it ends, so the read below returns.
            process.getOutputStream().close();
            BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(process.getInputStream()));
            // Any output line at all counts as root.
            if (bufferedReader.readLine() != null) {
                return true;
            } else {
                process.destroy();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    private static boolean checkRootMethod3() {
        // Builds signed with test keys count as rooted.
        String buildTags = android.os.Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    public static int getBatteryPercentage(Context context) {
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        int batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        // A negative reading is reported as 100, so callers always get a value from 0 to 100.
        return batLevel < 0 ? 100 : batLevel;
    }

    /**
     * Returns the exit code of "pm clear", where 0 is success. It returns -1 when the process
     * cannot be started or the wait is interrupted. The call blocks until the command exits.
     */
    public static int clearData(String packageName) {
        String cmd = "pm clear " + packageName;
        Log.i(TAG, "[executeAdbCommand] Executing " + cmd);
        int value = -1;
        try {
            Process process = Runtime.getRuntime()
                .exec(cmd);
            value = process.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static long getBootDurationInSecs() {
        long currentTimeInMillis = System.currentTimeMillis();
        long bootTimeInMillis = currentTimeInMillis - SystemClock.elapsedRealtime();
        // The subtraction cancels out to elapsedRealtime, which counts deep sleep. For example,
        // 90000 ms since boot gives 90.
        return TimeUnit.MILLISECONDS.toSeconds(currentTimeInMillis - bootTimeInMillis);
    }

    /**
     * Parses the JSON stored under PREF_APPEND_3APPS into one object; a missing or empty
     * preference gives null.
     */
    private static JsonObject getInfoToAppendToStatus() {
        String extraAppsJson = PreferenceUtils
            .getString(DeviceControl.getInstance(), "PREF_APPEND_3APPS");
        if (!TextUtils.isEmpty(extraAppsJson)) {
            return GsonInstance.getInstance().getGson().fromJson(
                extraAppsJson,
                JsonObject.class);
        } else {
            return null;
        }
    }

    public static Status appendInfo(Status status) {
        // Append the stored extra app info to the status
        JsonObject extraAppStatus = Utils.getInfoToAppendToStatus();
        // Without stored extra info, the status is returned untouched.
        if (extraAppStatus != null) {
            List<JsonObject> appStatusList = status.getAppEndList();
            // Replace any existing entry for the same package with the stored one
            if (status.getAppEndList() != null) {
                Iterator<JsonObject> iterList = appStatusList.iterator();
                while (iterList.hasNext()) {
                    JsonObject obj = iterList.next();
                    if (obj.get(Helper.BUNDLE_PACKAGE_NAME)
                        .equals(extraAppStatus.get(Helper.BUNDLE_PACKAGE_NAME))) {
                        // Only the first entry with the same package name is removed. Breaking
                        // right after the removal keeps the iterator from advancing over a list it
                        // no longer tracks.
                        appStatusList.remove(obj);
                        break;
                    }
                }
            } else {
                appStatusList = new ArrayList<>();
            }
            // The stored entry ends up last in the list, whether it replaced an entry or was new.
            appStatusList.add(extraAppStatus);
            status.setAppEndList(appStatusList);
        }
        return status;
    }

    public static void sendBroadCast(Context context, Intent intent) {
        // Delivers the broadcast to the user the calling process runs as.
        context.sendBroadcastAsUser(intent, android.os.Process.myUserHandle());
    }

    public static void startService(Intent intent) {
        // Only API 31 through 33 takes the foreground-start path; API 34 and later, like below 31,
        // calls plain startService.
        if (isA12()) {
            DeviceControl.getInstance().startForegroundService(intent);
        } else {
            DeviceControl.getInstance().startService(intent);
        }
    }

    public static void startService(Context context, Intent intent) {
        if (isA12()) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Only direct children of each cache directory are deleted. File.delete removes only files and
     * empty directories, so non-empty subdirectories stay. Individual failures are ignored.
     */
    public static void deleteCacheFiles() {
        // Clear cache file from the internal memory
        try {
            File internalCacheDir = DeviceControl.getInstance().getCacheDir();
            if (internalCacheDir != null && internalCacheDir.isDirectory()) {
                Log.i(TAG, "Deleting cache files: " + internalCacheDir.getAbsolutePath());
                File[] files = internalCacheDir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        f.delete();
                    }
                }
            }

            // Clear external cache files
            File externalCacheDir = DeviceControl.getInstance().getExternalCacheDir();
            if (externalCacheDir != null && externalCacheDir.isDirectory()) {
                Log.i(TAG, "Deleting external cache files: " + externalCacheDir.getAbsolutePath());
                File[] files = externalCacheDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            }

            // Clear code cache files
            File codeCache = DeviceControl.getInstance().getCodeCacheDir();
            if (codeCache != null && codeCache.isDirectory()) {
                Log.i(TAG, "Deleting external cache files: " + codeCache.getAbsolutePath());
                File[] files = codeCache.listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deleteDownloadedFiles(File filepath) {
        try {
            Log.i(TAG, "Deleting files on: " + filepath.getAbsolutePath());
            // Names ending in "apk" are selected. The null directory filter keeps the search to
            // the top level of the given folder.
            Iterator<File> iterator = FileUtils.iterateFiles(filepath, new AbstractFileFilter() {
                @Override
                public boolean accept(final File dir, final String name) {
                    return name.endsWith("apk");
                }
            }, null);

            while (iterator.hasNext()) {
                // deleteQuietly reports failure as false instead of throwing, so one undeletable
                // file does not stop the loop.
                boolean hasBeenDeleted = FileUtils.deleteQuietly(iterator.next());
                Log.i(TAG, "Deleted file: " + iterator.toString() + " " + hasBeenDeleted);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The usable space is taken with a 2% margin, in double, so it is not capped at an int. After
     * the margin, the free space must exceed twice the file size. For example, 1000 MB usable
     * gives 980; a 400 MB file passes (580 > 400), but a 500 MB file fails (480 > 500 is false).
     */
    public static boolean checkSpaceForFile(File destinationFolder, int fileSizeInBytes)
        throws RemoteException {
        long usableSpace = Math.round(destinationFolder.getUsableSpace() * 0.98D);
        Log.i(TAG, "File size in bytes: " + fileSizeInBytes
            + " available space: " + usableSpace);
        return usableSpace - fileSizeInBytes > fileSizeInBytes;
    }

    public static void storeOfflineConfigs(BootstrapData bootstrapData) {
        // Saves the whole bootstrap under PREF_BOOTSTRAP for use when the server cannot be
        // reached.
        PreferenceUtils
            .saveInPreferences(DeviceControl.getInstance(), "PREF_BOOTSTRAP", bootstrapData);
    }

    public static NotificationManager getNotificationManager(Context context) {
        if (notificationManager == null) {
            notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * The channel is created on every call. Re-creating a channel with an existing ID does not
     * make a duplicate. The notification has empty title and text.
     */
    public static Notification createNotificationForForeground(Context context) {
        String NOTIFICATION_CHANNEL_ID = "device_control";
        String channelName = "ADM";
        NotificationChannel chan =
            new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName,
                NotificationManager.IMPORTANCE_DEFAULT);
        getNotificationManager(context).createNotificationChannel(chan);
        Notification notification =
            new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("")
                .setPriority(Notification.PRIORITY_HIGH)
                .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
                .setContentText("")
                .build();
        return notification;
    }

    public static void turnOffChatty() {
        // Set the logcat prune list for this process
        String[] stopCommand = {"logcat", "-P", String.valueOf(android.os.Process.myPid())};
        try {
            // waitFor blocks the caller until logcat exits. Both failures are rethrown unchecked,
            // so a failure here propagates instead of being logged and ignored.
            Runtime.getRuntime().exec(stopCommand).waitFor();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
