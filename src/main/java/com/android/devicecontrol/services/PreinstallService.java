/*
 * Installs the readable APK files found in a configured folder, once for each value of the
 * ro.build.preinstall_date system property. onHandleIntent checks the platform level, the
 * property, a Settings.Global record of the last installed date and the folder contents, returning
 * early on any failed check. Otherwise it holds a partial wake lock, passes the APK paths to
 * runInstall, enters a loop that onInstallApplicationsFinished ends through exitLoop, and then
 * stores the property value so the same batch is not installed again. sIsRunning is shared with
 * runService to avoid starting a second run while one is underway.
 */
package com.android.devicecontrol.services;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;

import com.android.devicecontrol.R;
import com.android.devicecontrol.utils.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class PreinstallService extends BaseInstallAppService {
    private static final String TAG = "PreinstallService";

    /**
     * Sentinel for a missing value; as the smallest long, any defined preinstall date compares
     * greater than a missing stored date.
     */
    private static final long DATE_NOT_DEFINED = Long.MIN_VALUE;

    private static final String PROP_PREINSTALL_DATE = "ro.build.preinstall_date";
    private static final String PREF_LAST_PREINSTALL_DATE = "last_preinstall_date";

    public static void runService(Context context) {
        // sIsRunning is set only once an install is actually underway, so a call during the early
        // checks can still queue another start.
        if (!sIsRunning) {
            Log.v(TAG, "Starting service");
            context.startService(new Intent(context, PreinstallService.class));
        }
    }

    public PreinstallService() {
        super(TAG);
    }

    @Override
    protected void onInstallApplicationsFinished() {
        exitLoop();
    }

    @Override
    protected void onUninstallApplicationsFinished() {
        // Not used
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            Log.d(TAG, "This service is available only starting from Nougat");
            return;
        }

        long preinstallDate = SystemProperties.getLong(PROP_PREINSTALL_DATE, DATE_NOT_DEFINED);
        if (preinstallDate == DATE_NOT_DEFINED) {
            Log.d(TAG, "The property " + PROP_PREINSTALL_DATE + " is not defined, aborting");
            return;
        }

        long lastPreinstallDate =
                Settings.Global.getLong(getContentResolver(), PREF_LAST_PREINSTALL_DATE, DATE_NOT_DEFINED);
        // Installs only when the build date is newer: stored 5 and property 5 skips, stored 4 and
        // property 5 installs, and no stored value always installs.
        if (lastPreinstallDate >= preinstallDate) {
            Log.d(TAG, "The latest applications are already installed on this device");
            return;
        }

        File preinstallPath = new File(getResources().getString(R.string.preinstall_path));
        if (!preinstallPath.exists()) {
            Log.d(TAG, "Cannot find the preinstall path, aborting");
            return;
        }

        // listFiles returns null when the path is not a readable directory, which the check below
        // treats like an empty folder.
        File[] files = preinstallPath.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // The suffix match is case-insensitive, so Foo.APK is accepted; directories and
                // unreadable files are skipped.
                return !file.isDirectory()
                        && file.canRead()
                        && file.getName().toLowerCase().endsWith("apk");
            }
        });

        if (files == null || files.length == 0) {
            Log.d(TAG, "Cannot find any APK file in " + preinstallPath);
            return;
        }

        sIsRunning = true;

        // The partial wake lock keeps the CPU running for the length of the install even if the
        // screen turns off.
        PowerManager.WakeLock wakeLock =
                ((PowerManager) getSystemService(POWER_SERVICE)).
                        newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wakeLock.acquire();

        List<String> installFiles = new ArrayList<>();

        for (File file : files) {
            Log.d(TAG, "Adding " + file.getAbsolutePath() + " to the list of the APK files to install");
            installFiles.add(file.getAbsolutePath());
        }

        runInstall(installFiles);

        // Paired with exitLoop in onInstallApplicationsFinished; the date below is written only
        // once enterLoop returns.
        enterLoop();

        Settings.Global.putLong(getContentResolver(), PREF_LAST_PREINSTALL_DATE, preinstallDate);
        Log.d(TAG, "APK files installed");

        // Cleared before the wake lock is released so runService can start a later run.
        sIsRunning = false;

        wakeLock.release();
    }
}
