/*
 * Starts HelpOperationsService through Utils.startService on every run and reports success
 * immediately; HandshakeWork enqueues it once the device has been handshaked.
 */
package com.android.devicecontrol.works;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.services.HelpOperationsService;
import com.android.devicecontrol.utils.Utils;

public class HelpSyncWork extends Worker {

    public static final String TAG = "HelpSyncWork";

    public HelpSyncWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Utils.startService(new Intent(DeviceControl.getInstance(), HelpOperationsService.class));
        return Result.success();
    }
}
