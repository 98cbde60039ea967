/*
 * Registers the device with a push platform named in the input data, either Pushy or Firebase, and
 * sends the token through Repository. Any failure goes through processErrorResponse, which records
 * and reports the failure, sends an open-socket command and re-enqueues this work. The retry delay
 * doubles from the second failure in a row. The static count and initialDelayInSecs hold this
 * backoff state across worker instances in the process, and onSuccess resets them. On the Firebase
 * path the token arrives later in a completion listener, and the repository answers through
 * onSuccess or onError.
 */
package com.android.devicecontrol.works;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.utils.Utils;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.brimevia.services.newapiretrofit.models.ErrorFailure;
import com.brimevia.services.newapiretrofit.models.PushyData;
import com.brimevia.services.utils.Log;

import java.util.concurrent.TimeUnit;

import me.pushy.sdk.Pushy;
import me.pushy.sdk.model.PushyDeviceCredentials;
import me.pushy.sdk.util.exceptions.PushyException;

public class RegisterPushServicesWork extends ParentWorker implements IRepositoryResponse {

    public static final String TAG = "RegisterPushServicesWork";
    /**
     * Retry delay in seconds, starting at 30, shared by all instances and reset by onSuccess.
     */
    private static int initialDelayInSecs = 30;
    private static final int TOKEN_REGISTER_SERVICE_FAILED = 2;
    private static final String EXTRA_PLATFORM_NAME = "extra_platform_name";
    private static final String EXTRA_REGISTERED_NOTIFICATION_ID = "extra_registered_notification_id";
    /**
     * Number of failures since the last success; the first one does not double the delay.
     */
    private static int count;
    private String platform;
    private String registeredNotificationId;

    public RegisterPushServicesWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * A one-time run that needs a network. Under the unique name TAG with REPLACE, a pending
     * registration is replaced by this one.
     */
    public static void enqueueRequest(String platform, String registeredNotificationId, int initialDelay) {
        Data data = new Data.Builder()
                .putString(EXTRA_PLATFORM_NAME, platform)
                .putString(EXTRA_REGISTERED_NOTIFICATION_ID, registeredNotificationId)
                .build();
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(RegisterPushServicesWork.class)
                .setConstraints(constraints)
                .setInputData(data)
                .setInitialDelay(initialDelay, TimeUnit.SECONDS)
                .build();
        WorkManager.getInstance(DeviceControl.getInstance())
                .enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, oneTimeWorkRequest);
    }

    @NonNull
    @Override
    public Result doWork() {
        platform = getInputData().getString(EXTRA_PLATFORM_NAME);
        registeredNotificationId = getInputData().getString(EXTRA_REGISTERED_NOTIFICATION_ID);
        Log.i(TAG, "Platform: " + platform);
        // platform must be present in the input data; a name other than pushy or Firebase, in any
        // letter case, registers nothing.
        if (platform.equalsIgnoreCase("pushy")) {
            registerPushy();
        } else if (platform.equalsIgnoreCase("Firebase")) {
            setupFirebase();
        }
        // Before A12 the worker thread is held for 60 seconds before returning; on A12 it requests
        // foreground with id 12 instead.
        if (!Utils.isA12()){
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (Utils.isA12()){
            setForegroundAsync(createForegroundInfo(12));
        }

        return Result.success();
    }

    private void processErrorResponse(String err, String platform, int code) {
        Log.e(TAG, err);
        ErrorFailure errorFailure = new ErrorFailure();
        errorFailure.setErrorCode(code);
        errorFailure.setErrorData(err);
        // Saves the connection state as failed before the failure is reported.
        Repository.getInstance().saveConnection(TOKEN_REGISTER_SERVICE_FAILED, -1);
        Repository.getInstance().sendPushFailure(errorFailure);
        Log.i(TAG, "Sending open socket command...");
        Utils.sendOpenSocketCommand(DeviceControl.getInstance());
        // back off: double the delay after each repeated failure
        if (count > 0) {
            // Example: the first failure retries after 30 s, the second after 60 s and the third
            // after 120 s, doubling again each time until onSuccess resets the delay.
            initialDelayInSecs *= 2;
        }
        count++;
        Log.i(TAG, "Enqueuing request after " + initialDelayInSecs);
        // The registered id read in this run is reused, so the retry carries the same input data.
        enqueueRequest(platform, registeredNotificationId, initialDelayInSecs);
    }

    /**
     * True only when a non-empty stored id equals the platform's current token. Pushy must already
     * be registered. Firebase counts only if its getToken task has already completed successfully
     * when checked, since the task is not waited on.
     */
    private boolean isPreviousNotificationIdValid() {
        boolean isValid = false;
        if (!TextUtils.isEmpty(registeredNotificationId)) {
            if (platform.equalsIgnoreCase("pushy") && Pushy.isRegistered(getApplicationContext())) {
                PushyDeviceCredentials credentials = Pushy.getDeviceCredentials(DeviceControl.getInstance());
                Log.i(TAG, "Previous registered notification id: " + registeredNotificationId + " pushy device token: " + credentials.token);
                isValid = credentials.token.equals(registeredNotificationId);
            } else if (platform.equalsIgnoreCase("Firebase")) {
                // Get token
                Task<String> task = FirebaseMessaging.getInstance().getToken();
                if (task.isSuccessful()) {
                    String token = task.getResult();
                    Log.i(TAG, "Previous registered notification id: " + registeredNotificationId + " firebase device token: " + token);
                    if (token != null) {
                        isValid = token.equals(registeredNotificationId);
                    }
                }

            }
        }
        return isValid;
    }

    private void registerPushy() {
        // Any existing registration is removed first, so register issues a fresh token.
        if (Pushy.isRegistered(getApplicationContext())) {
            Log.i(TAG, "Unregistering device for potential invalid tokens...");
            Pushy.unregister(getApplicationContext());
        }
        try {
            // Pushy.register is a blocking network call and throws PushyException on failure,
            // which is caught below.
            String deviceToken = Pushy.register(getApplicationContext());
            com.android.devicecontrol.utils.Log.i(TAG, "Pushy token: " + deviceToken);
            // Heartbeat set to 300 seconds, which is 5 minutes.
            Pushy.setHeartbeatInterval((int) TimeUnit.MINUTES.toSeconds(5), getApplicationContext());
            Pushy.listen(getApplicationContext());
            PushyData pushyData = new PushyData();
            pushyData.setNotificationId(deviceToken);
            if (!Utils.isA12()){
                try {
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // No callback is passed here, so this path does not go through onSuccess or onError.
            Repository.getInstance().putPushySync(pushyData);
        } catch (PushyException e) {
            // A registration failure starts the retry cycle with the current platform.
            processErrorResponse("Error in registering pushy: " + e.getMessage(), platform, TOKEN_REGISTER_SERVICE_FAILED);
        }
    }

    private void setupFirebase() {
        // Firebase is initialised before FirebaseMessaging.getInstance is used.
        FirebaseApp.initializeApp(DeviceControl.getInstance());
        // Get token
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    // This listener may run after doWork has already returned. A failure goes
                    // through processErrorResponse and its delayed retry, once.
                    if (!task.isSuccessful()) {
                        processErrorResponse("Fetching FCM registration token failed" + task.getException(), platform, TOKEN_REGISTER_SERVICE_FAILED);
                        return;
                    }

                    // Get new FCM registration token
                    String token = task.getResult();
                    Log.i(TAG, "Firebase token: " + token);
                    PushyData pushyData = new PushyData();
                    pushyData.setNotificationId(token);
                    //send data to push service
                    Repository.getInstance().putPushyData(pushyData, this);
                });
    }

    @Override
    public void onSuccess(Object value) {
        // Resets the backoff, so the next failure retries after 30 s again.
        count = 0;
        initialDelayInSecs = 30;
    }

    @Override
    public void onError(com.brimevia.services.newapiretrofit.models.Error error) {
        // A null error gets a generic message; in both cases processErrorResponse schedules a
        // retry.
        String errMsg = null;
        if (error != null) {
            errMsg = "Error in getting token from service: " + error.toString();
        } else {
            errMsg = "Error in push API";
        }
        processErrorResponse(errMsg, platform, TOKEN_REGISTER_SERVICE_FAILED);
    }
}
