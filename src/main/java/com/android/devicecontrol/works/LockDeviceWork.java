/*
 * A WorkManager worker that reads update_via_api and lock_reason from its input data, sets the
 * locked flag in Preferences, and passes the reason to the hardware layer. When update_via_api is
 * true, it also reports the lock through Repository. RemoteAssistanceService enqueues it with
 * update_via_api false after the backend has reported a lock.
 */
package com.android.devicecontrol.works;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.devicecontrol.hardware.HardwareDeviceImpl;
import com.android.devicecontrol.hardware.IHardwareDevice;
import com.android.devicecontrol.remoteassistance.model.command.DeviceLockReason;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.utils.Log;
import com.android.devicecontrol.utils.Preferences;

/**
 * Locks the box: saves "sys.deviceLocked" and the box locked status (the lock reason); with
 * update_via_api the lock is also reported to the backend.
 */
public class LockDeviceWork extends Worker {

    public static final String TAG = "LockDeviceWork";

    public LockDeviceWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        boolean updateViaApi = getInputData().getBoolean("update_via_api", false);
        // A missing lock_reason falls back to the value of DeviceLockReason.DEFAULT.
        int lockReason = getInputData().getInt("lock_reason", DeviceLockReason.DEFAULT.getValue());
        Log.i(TAG, "Locking device, reason: " + lockReason + " update via api: " + updateViaApi);
        // RemoteAssistanceService clears this same key when the backend reports the box unlocked.
        Preferences.saveBooleanPreference("sys.deviceLocked", true);
        IHardwareDevice hardwareDevice = new HardwareDeviceImpl(getApplicationContext());
        hardwareDevice.setBoxLockedStatus(lockReason);
        if (updateViaApi) {
            // Its outcome doesn't affect the work's result, which is success on this path as on
            // every other.
            Repository.getInstance().updateLockStatus(true, lockReason);
        }
        return Result.success();
    }
}
