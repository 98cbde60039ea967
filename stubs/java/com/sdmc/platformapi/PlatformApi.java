/*
 * Stand-in for the box vendor's device API (com.sdmc.platformapi), which is not served: a plain
 * device stand-in with the members the app calls, backed by the Android APIs of the host.
 */
package com.sdmc.platformapi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.SystemProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.net.SocketException;

public class PlatformApi {

    public static final String ACTION_RESULT = "com.sdmc.platformapi.action.RESULT";

    private final Context mContext;

    public PlatformApi(Context context) {
        mContext = context;
    }

    public String getSerialNumber() {
        return SystemProperties.get("ro.serialno", "unknown");
    }

    /** MAC of eth0 as aa:bb:cc:dd:ee:ff, empty when there is none. */
    public String getMacAddress() {
        StringBuilder mac = new StringBuilder();
        try {
            NetworkInterface eth = NetworkInterface.getByName("eth0");
            byte[] address = eth != null ? eth.getHardwareAddress() : null;
            if (address != null) {
                for (byte b : address) {
                    mac.append(mac.length() > 0 ? ":" : "").append(String.format("%02x", b));
                }
            }
        } catch (SocketException ignored) {}
        return mac.toString();
    }

    /** Copies the APK into an install session and commits it; the file may be deleted after. */
    public void installAPP(String path, String packageName) throws IOException {
        PackageInstaller installer = mContext.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            File file = new File(path);
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = session.openWrite(packageName, 0, file.length())) {
                byte[] buffer = new byte[65536];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                session.fsync(out);
            }
            session.commit(resultIntent(sessionId).getIntentSender());
        }
    }

    public void removeAPP(String packageName) {
        mContext.getPackageManager().getPackageInstaller()
            .uninstall(packageName, resultIntent(0).getIntentSender());
    }

    private PendingIntent resultIntent(int requestCode) {
        Intent intent = new Intent(ACTION_RESULT).setPackage(mContext.getPackageName());
        return PendingIntent.getBroadcast(mContext, requestCode, intent,
            PendingIntent.FLAG_IMMUTABLE);
    }
}
