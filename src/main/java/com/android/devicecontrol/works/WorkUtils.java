/*
 * Wraps WorkManager for the application instance. Each public enqueue helper funnels into enqueue,
 * and they differ only in input data, initial delay and whether a connected network is required.
 * isEnqueued looks up a unique work name and blocks until WorkManager answers. cancelAll cancels
 * every work of the app, not only the work enqueued here.
 */
package com.android.devicecontrol.works;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.android.devicecontrol.DeviceControl;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * One-time works enqueued as unique work named by their tag (REPLACE, so a new request supersedes
 * a pending one of the same name), with or without a connected network.
 */
public class WorkUtils {

    private static WorkManager getWorkManager() {
        return WorkManager.getInstance(DeviceControl.getInstance());
    }

    public static void cancelAll() {
        getWorkManager().cancelAllWork();
    }

    public static void enqueueRequest(String tag, Class<? extends ListenableWorker> worker) {
        // A delay of 0 makes the request eligible at once, so the time unit has no effect here.
        enqueue(tag, worker, Data.EMPTY, true, 0, TimeUnit.SECONDS);
    }

    public static void enqueueRequestWithoutNetwork(String tag, Class<? extends ListenableWorker> worker) {
        enqueue(tag, worker, Data.EMPTY, false, 0, TimeUnit.SECONDS);
    }

    public static void enqueueRequestWithDataWithoutNetwork(String tag, Data data, Class<? extends ListenableWorker> worker) {
        enqueue(tag, worker, data, false, 0, TimeUnit.SECONDS);
    }

    public static void enqueueDelayedRequestWithDataWithoutNetwork(String tag, Data data, long delay, TimeUnit unit,
                                                                   Class<? extends ListenableWorker> worker) {
        enqueue(tag, worker, data, false, delay, unit);
    }

    /**
     * True while unique work of that name waits or runs.
     */
    public static boolean isEnqueued(String tag) throws ExecutionException, InterruptedException {
        // get() blocks the calling thread until WorkManager answers, and it throws if the lookup
        // fails or the wait is interrupted.
        List<WorkInfo> infos = getWorkManager().getWorkInfosForUniqueWork(tag).get();
        for (WorkInfo info : infos) {
            // BLOCKED work and finished states (SUCCEEDED, FAILED, CANCELLED) don't count, so an
            // empty list or only finished work gives false.
            if (info.getState() == WorkInfo.State.ENQUEUED || info.getState() == WorkInfo.State.RUNNING) {
                return true;
            }
        }
        return false;
    }

    private static void enqueue(String tag, Class<? extends ListenableWorker> worker, Data data, boolean needsNetwork,
                                long delay, TimeUnit unit) {
        // The tag serves both as a work tag and, in enqueueUniqueWork below, as the unique work
        // name.
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(worker)
                .addTag(tag)
                .setInputData(data)
                .setInitialDelay(delay, unit);
        // Without the constraint the work can run offline; with it, as in enqueueRequest, the work
        // waits until a network is connected.
        if (needsNetwork) {
            builder.setConstraints(new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build());
        }
        // REPLACE cancels any unfinished work under the same name, even running work, before
        // enqueuing this request; two lock requests in a row leave only the second.
        getWorkManager().enqueueUniqueWork(tag, ExistingWorkPolicy.REPLACE, builder.build());
    }
}
