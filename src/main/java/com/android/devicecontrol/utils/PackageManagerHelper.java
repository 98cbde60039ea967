package com.android.devicecontrol.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.text.TextUtils;

import com.android.devicecontrol.DeviceControl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Installs and uninstalls packages through PackageInstaller sessions. The result of each operation
 * comes back as the broadcast SESSION_API_PACKAGE_INSTALLED or SESSION_API_PACKAGE_UNINSTALLED,
 * carrying PackageInstaller.EXTRA_STATUS, EXTRA_PACKAGE_NAME and EXTRA_IS_COMMAND.
 */
public class PackageManagerHelper {
    private static final String TAG = "PackageManagerHelper";

    public static final String ACTION_PACKAGE_INSTALLED = "SESSION_API_PACKAGE_INSTALLED";
    public static final String ACTION_PACKAGE_UNINSTALLED = "SESSION_API_PACKAGE_UNINSTALLED";
    public static final String EXTRA_PACKAGE_NAME = "EXTRA_PACKAGE_NAME";
    public static final String EXTRA_IS_COMMAND = "EXTRA_IS_COMMAND";

    // Each status intent gets its own request code, so pending results don't share extras.
    private static final AtomicInteger sRequestCode = new AtomicInteger();

    private final Context mContext;
    private final PackageInstaller mPackageInstaller;

    public PackageManagerHelper() {
        mContext = DeviceControl.getInstance();
        mPackageInstaller = mContext.getPackageManager().getPackageInstaller();
    }

    /**
     * Writes the APK at {@code path} into a new install session and commits it.
     *
     * @param path        The APK file.
     * @param packageName The package name of the application, or null if unknown.
     * @param clearData   Whether the data of the installed package is cleared first.
     * @param isCommand   Whether the install answers a remote command.
     */
    public void installPackage(String path, String packageName, boolean clearData, boolean isCommand)
            throws IOException {
        File apkFile = new File(path);
        if (clearData && !TextUtils.isEmpty(packageName)) {
            Utils.clearData(packageName);
        }

        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        if (!TextUtils.isEmpty(packageName)) {
            params.setAppPackageName(packageName);
        }
        params.setSize(apkFile.length());

        int sessionId = mPackageInstaller.createSession(params);
        Log.d(TAG, "[installPackage] Session " + sessionId + " for " + path);
        PackageInstaller.Session session = mPackageInstaller.openSession(sessionId);
        try {
            try (InputStream in = new FileInputStream(apkFile);
                 OutputStream out = session.openWrite("base.apk", 0, apkFile.length())) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                session.fsync(out);
            }
            session.commit(createStatusReceiver(ACTION_PACKAGE_INSTALLED, packageName, isCommand));
        } catch (IOException | RuntimeException e) {
            session.abandon();
            throw e;
        } finally {
            session.close();
        }
    }

    /**
     * Asks the system to uninstall {@code packageName}.
     *
     * @param packageName The package to uninstall.
     * @param isCommand   Whether the uninstall answers a remote command.
     */
    public void deletePackage(String packageName, boolean isCommand) {
        Log.d(TAG, "[deletePackage] Uninstalling " + packageName);
        mPackageInstaller.uninstall(packageName,
                createStatusReceiver(ACTION_PACKAGE_UNINSTALLED, packageName, isCommand));
    }

    /**
     * Returns the package name declared by the APK at {@code path}, or null if it can't be read.
     */
    public static String getPackageNameFromApk(String path) {
        PackageInfo info = DeviceControl.getInstance().getPackageManager().getPackageArchiveInfo(path, 0);
        return info != null ? info.packageName : null;
    }

    private IntentSender createStatusReceiver(String action, String packageName, boolean isCommand) {
        Intent intent = new Intent(action);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
        intent.putExtra(EXTRA_IS_COMMAND, isCommand);
        // Mutable, so the installer can fill in EXTRA_STATUS.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, sRequestCode.incrementAndGet(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return pendingIntent.getIntentSender();
    }
}
