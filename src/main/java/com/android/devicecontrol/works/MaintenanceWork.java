/*
 * Checks, every 15 minutes, whether the current time falls inside a maintenance window given in
 * the input data. Inside the window it schedules AppsUpdateWork's periodic run; outside it cancels
 * that run. Each run re-enqueues itself with the same data, so the check loops.
 */
package com.android.devicecontrol.works;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.devicecontrol.utils.Log;
import com.android.devicecontrol.utils.Utils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class MaintenanceWork extends Worker{

    public static final String TAG = "MWork";

    String startTime;
    String endTime;
    int interval;
    boolean isUpdateOnly;

    public MaintenanceWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        startTime = data.getString("EXTRA_M_START");
        endTime = data.getString("EXTRA_M_END");
        // Defaults to 0 when absent and is passed on as hours; WorkManager raises periods below
        // its 15-minute minimum up to that minimum.
        interval = data.getInt("EXTRA_INTERVAL", 0);
        isUpdateOnly = data.getBoolean("EXTRA_IS_UPDATE_ONLY", false);

        Log.i(TAG, " doWork startTime: "+startTime+" endTime: "+endTime);

        // A missing start or end time counts as outside the window, which cancels the app updates.
        if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime) && Utils.isInTimeWindow(startTime, endTime)){
            try {
                //check if unique request scheduled
                if (!WorkUtils.isEnqueued(AppsUpdateWork.TAG)){
                    android.util.Log.i(TAG, "Enqueuing app updates request...");
                    AppsUpdateWork.enqueuePeriodicRequest(interval, isUpdateOnly);
                }
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        else{
            android.util.Log.i(TAG, "Canceling verification...");
            AppsUpdateWork.cancelRequest();
        }

        // Runs on both branches, so the loop keeps going whether the updates were scheduled or
        // cancelled.
        WorkUtils.enqueueDelayedRequestWithDataWithoutNetwork(TAG, data, 15, TimeUnit.MINUTES, MaintenanceWork.class);
        return Result.success();
    }
}
