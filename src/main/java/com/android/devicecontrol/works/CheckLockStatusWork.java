/*
 * Asks RemoteAssistanceService to re-check the device lock status. On A12 devices the worker
 * requests foreground with notification id 15 and starts the service with the "CHANGE_LOCK_STATUS"
 * action. On other devices it starts the service if it is not running, or else broadcasts that
 * action to the running instance.
 */
package com.android.devicecontrol.works;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.services.RemoteAssistanceService;
import com.android.devicecontrol.utils.Utils;

public class CheckLockStatusWork extends ParentWorker {

    public static final String TAG = "CheckLockStatusWork";

    public CheckLockStatusWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        if (Utils.isA12()) {
            setForegroundAsync(createForegroundInfo(15));
            Log.i(TAG, "Starting service to check lock status");
            Intent serviceIntent = new Intent(DeviceControl.getInstance(), RemoteAssistanceService.class);
            serviceIntent.setAction("CHANGE_LOCK_STATUS");
            Utils.startService(serviceIntent);
        } else {
            if (!Utils.checkIsServiceRunning(DeviceControl.getInstance(), RemoteAssistanceService.class)) {
                Log.i(TAG, "Service not running, staring...");
                // When the service is not running, a broadcast would have no receiver, so it is
                // started with the lock-status request instead.
                RemoteAssistanceService.startServiceChangeLockStatus(DeviceControl.getInstance());
            } else {
                Log.i(TAG, "Service running, sending broadcast...");
                Intent changeLockStatus = new Intent("CHANGE_LOCK_STATUS");
                Utils.sendBroadCast(DeviceControl.getInstance(), changeLockStatus);
            }
        }
        // Reports success at once; the service's own handling is not awaited.
        return Result.success();
    }
}
