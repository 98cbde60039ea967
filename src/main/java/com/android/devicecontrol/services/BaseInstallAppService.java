package com.android.devicecontrol.services;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.android.devicecontrol.utils.Log;
import com.android.devicecontrol.utils.PackageManagerHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base for services that install APK files. onHandleIntent runs on the worker thread of the
 * IntentService; runInstall starts the installs and enterLoop blocks that thread until exitLoop is
 * called, which subclasses do once onInstallApplicationsFinished reports that every result came
 * back.
 */
public abstract class BaseInstallAppService extends IntentService {
    private static final String TAG = "BaseInstallAppService";

    private static final String PERMISSION_APP_UPDATE = "com.android.devicecontrol.TRIGGER_APP_UPDATE";

    protected static boolean sIsRunning;

    private final Object mLoopLock = new Object();
    private boolean mLoopExited;

    private final Set<String> mPendingInstalls = new HashSet<>();
    private HandlerThread mResultThread;

    private final BroadcastReceiver mResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String packageName = intent.getStringExtra(PackageManagerHelper.EXTRA_PACKAGE_NAME);
            Log.d(TAG, "[onReceive] " + packageName + " status: "
                    + intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
            installFinished(packageName);
        }
    };

    public BaseInstallAppService(String name) {
        super(name);
    }

    protected abstract void onInstallApplicationsFinished();

    protected abstract void onUninstallApplicationsFinished();

    /**
     * Installs the given APK files. onInstallApplicationsFinished is called once a result came back
     * for each of them; files whose package can't be read are skipped.
     */
    protected void runInstall(List<String> apkPaths) {
        List<String> paths = new ArrayList<>();
        List<String> packageNames = new ArrayList<>();
        for (String path : apkPaths) {
            String packageName = PackageManagerHelper.getPackageNameFromApk(path);
            if (TextUtils.isEmpty(packageName)) {
                Log.w(TAG, "[runInstall] Cannot read the package of " + path + ", skipping");
            } else {
                paths.add(path);
                packageNames.add(packageName);
            }
        }

        synchronized (mPendingInstalls) {
            mPendingInstalls.addAll(packageNames);
        }
        if (packageNames.isEmpty()) {
            onInstallApplicationsFinished();
            return;
        }
        registerResultReceiver();

        PackageManagerHelper helper = new PackageManagerHelper();
        for (int i = 0; i < paths.size(); i++) {
            try {
                helper.installPackage(paths.get(i), packageNames.get(i), false, false);
            } catch (IOException e) {
                Log.e(TAG, "[runInstall] Cannot install " + paths.get(i), e);
                installFinished(packageNames.get(i));
            }
        }
    }

    /**
     * Blocks the calling thread until exitLoop is called. A call to exitLoop that came first lets
     * it return at once.
     */
    protected void enterLoop() {
        synchronized (mLoopLock) {
            while (!mLoopExited) {
                try {
                    mLoopLock.wait();
                } catch (InterruptedException e) {
                    Log.w(TAG, "[enterLoop] Interrupted");
                    break;
                }
            }
            mLoopExited = false;
        }
    }

    protected void exitLoop() {
        synchronized (mLoopLock) {
            mLoopExited = true;
            mLoopLock.notifyAll();
        }
    }

    @Override
    public void onDestroy() {
        if (mResultThread != null) {
            unregisterReceiver(mResultReceiver);
            mResultThread.quitSafely();
            mResultThread = null;
        }
        super.onDestroy();
    }

    private void installFinished(String packageName) {
        boolean finished;
        synchronized (mPendingInstalls) {
            finished = mPendingInstalls.remove(packageName) && mPendingInstalls.isEmpty();
        }
        if (finished) {
            onInstallApplicationsFinished();
        }
    }

    // Results arrive on their own thread, since the worker thread waits in enterLoop.
    private void registerResultReceiver() {
        if (mResultThread == null) {
            mResultThread = new HandlerThread(TAG);
            mResultThread.start();
            registerReceiver(mResultReceiver,
                    new IntentFilter(PackageManagerHelper.ACTION_PACKAGE_INSTALLED),
                    PERMISSION_APP_UPDATE, new Handler(mResultThread.getLooper()));
        }
    }
}
