/*
 * A service that makes one bootstrap fetch through Repository and is its own callback. On
 * onSuccess it hands the BootstrapData to Utils to store and to check the socket settings. On
 * onError it only logs. Each path ends with stopSelf, so the service lives only for the length of
 * that one request.
 */
package com.android.devicecontrol.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.utils.Log;
import com.android.devicecontrol.utils.Utils;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.newapiretrofit.models.Error;

/**
 * The sync HelpSyncWork starts: fetches the bootstrap configuration, stores it for offline use,
 * applies its remote assistance settings, then stops.
 */
public class HelpOperationsService extends Service implements IRepositoryResponse {

    private static final String TAG = "HelpOperationsService";
    private static final int FOREGROUND_ID = 16;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Utils.startService starts it in the foreground on A12.
        if (Utils.isA12()) {
            // Android requires startForeground soon after a foreground start, so this must come
            // before the fetch begins.
            startForeground(FOREGROUND_ID, Utils.createNotificationForForeground(this));
        }
        Log.i(TAG, "Fetching bootstrap configuration...");
        Repository.getInstance().getBootstrap(this);
        // NOT_STICKY: if the process dies during the fetch, the system doesn't recreate the
        // service with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onSuccess(Object value) {
        // The cast assumes the repository passes BootstrapData to this callback; any other type
        // would throw ClassCastException.
        BootstrapData bootstrapData = (BootstrapData) value;
        Utils.storeOfflineConfigs(bootstrapData);
        Utils.checkOpeningSocketConfigs(bootstrapData);
        // Stopping here and in onError ends the service as soon as its single request is answered,
        // whichever way.
        stopSelf();
    }

    @Override
    public void onError(Error error) {
        Log.e(TAG, "Bootstrap sync failed: " + error);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
