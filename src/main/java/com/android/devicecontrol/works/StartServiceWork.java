/*
 * Worker that turns its input Data into an intent for RemoteAssistanceService and starts that
 * service in the foreground. The "action" input becomes the intent action. For the two known
 * actions, a JSON string from the input is parsed with Gson into the extra the service expects.
 * Any other action is forwarded with no extras.
 */
package com.android.devicecontrol.works;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.model.RemotePushCommand;
import com.android.devicecontrol.services.RemoteAssistanceService;
import com.android.devicecontrol.utils.Log;
import com.google.gson.reflect.TypeToken;
import com.brimevia.services.newapiretrofit.models.AppData;
import com.brimevia.services.utils.GsonInstance;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class StartServiceWork extends Worker {
    public static final String TAG = "StartServiceWork";
    /**
     * Kept so doWork can read the input Data passed at construction.
     */
    private WorkerParameters parameters;

    public StartServiceWork(Context context,
                            WorkerParameters workerParams) {
        super(context, workerParams);
        this.parameters = workerParams;
    }

    @NonNull
    @Override
    public Result doWork() {
        var action = parameters.getInputData().getString("action");
        Intent intent = new Intent(DeviceControl.getInstance(), RemoteAssistanceService.class );
        intent.setAction(action);

        switch (action) {
            case "INSTALL_OR_UPDATE_APPS": {
                var apkUrlJson = parameters.getInputData().getString("EXTRA_APK_URL");
                // A TypeToken is needed because the element type of ArrayList<AppData> is erased
                // at runtime, and Gson could not otherwise build AppData elements.
                Type listAppData = new TypeToken<ArrayList<AppData>>() {}.getType();
                ArrayList<AppData> appDataList = GsonInstance.getInstance().getGson().fromJson(apkUrlJson , listAppData);
                // The parsed list is attached as a parcelable list under the same key name it was
                // read from.
                intent.putParcelableArrayListExtra("EXTRA_APK_URL", appDataList);
                for (AppData appData : appDataList) {
                    Log.i(TAG , "appData= " + appData.toString());
                }
                break;
            }
            case "START_RA": {
                var receivedNotificationJson = parameters.getInputData().getString("EXTRA_RECEIVED_NOTIFICATION");
                // The notification JSON is rebuilt into a RemotePushCommand object and attached as
                // a typed extra, not as the raw string.
                RemotePushCommand remotePushCommand = GsonInstance.getInstance().getGson().fromJson(receivedNotificationJson, RemotePushCommand.class);
                intent.putExtra("EXTRA_RECEIVED_NOTIFICATION", remotePushCommand);
                Log.i(TAG , "Starting DC service : " + remotePushCommand.toString());
                break;
            }
        }

        // ContextCompat uses startForegroundService where the platform has it, so the started
        // service must promote itself to the foreground shortly after starting.
        ContextCompat.startForegroundService(DeviceControl.getInstance(), intent );

        return Result.success();

    }
}
