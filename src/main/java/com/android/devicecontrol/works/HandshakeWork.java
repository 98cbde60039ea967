/*
 * Performs the device handshake through the repository, or skips it when one is already recorded,
 * and then schedules HelpSyncWork. Both the skip path and a successful handshake set the
 * "PREF_SCHEDULE_CONFIGS" preference to true before enqueuing HelpSyncWork.
 */
package com.android.devicecontrol.works;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.brimevia.services.utils.PreferenceUtils;

import io.reactivex.schedulers.Schedulers;

public class HandshakeWork extends Worker implements IRepositoryResponse {

    public static final String TAG = "HandshakeWork";

    public HandshakeWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Repository repository = Repository.getInstance();
        boolean isAidl = getInputData().getBoolean("EXTRA_IS_FROM_AIDL", false);
        // The "EXTRA_IS_FROM_AIDL" flag forces a new handshake even when one is already recorded.
        if (repository.isHandshake() && !isAidl) {
            Log.i(TAG, "doWork device is handshaked, scheduling get configs... Thread:" + Thread.currentThread().getName());
            PreferenceUtils.saveBoolean(DeviceControl.getInstance(), "PREF_SCHEDULE_CONFIGS", true);
            WorkUtils.enqueueRequestWithoutNetwork(HelpSyncWork.TAG, HelpSyncWork.class);
        } else {
            Log.i(TAG, "doWork Executing handshake... Thread: " + Thread.currentThread().getName());
            // Runs on the RxJava single scheduler; the result comes back through onSuccess or
            // onError.
            repository.handShake(this, Schedulers.single());
        }
        return Result.success();
    }

    @Override
    public void onSuccess(Object value) {
        // cancelAll is called before HelpSyncWork is enqueued, so the request queued below comes
        // after the cancellation.
        WorkUtils.cancelAll();
        PreferenceUtils.saveBoolean(DeviceControl.getInstance(), "PREF_SCHEDULE_CONFIGS", true);
        WorkUtils.enqueueRequestWithoutNetwork(HelpSyncWork.TAG, HelpSyncWork.class);
    }

    @Override
    public void onError(com.brimevia.services.newapiretrofit.models.Error error) {
        // Only a null error still schedules HelpSyncWork; a non-null error schedules nothing.
        if (error == null) {
            WorkUtils.enqueueRequestWithoutNetwork(HelpSyncWork.TAG, HelpSyncWork.class);
        }
    }
}
