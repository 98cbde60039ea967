/*
 * Background work that asks the repository for self-update data and turns the response into a list
 * of APKs to install, which it hands to RemoteAssistanceService. doWork starts the request with
 * this object as the callback. onSuccess compares each offered version code with the installed one
 * and keeps only strictly newer packages. When Utils.isA12 is true, the list is sent as a
 * SELF_UPDATE service intent, even if empty, and only the Device Control entry is considered.
 * Otherwise the second package is also checked, and a non-empty list either starts the service or
 * is broadcast to the running one.
 */
package com.android.devicecontrol.works;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.R;
import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.services.RemoteAssistanceService;
import com.android.devicecontrol.utils.Utils;
import com.brimevia.services.newapiretrofit.models.AppData;
import com.brimevia.services.newapiretrofit.models.SelfUpdateData;
import com.brimevia.services.utils.Log;

import java.util.ArrayList;

public class SelfUpdateWork extends ParentWorker implements IRepositoryResponse {
    public static final String TAG = "SelfUpdateWork";

    public SelfUpdateWork(Context context, WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Passes this worker as the IRepositoryResponse, so the outcome arrives through onSuccess
        // or onError rather than through the Result returned here.
        Repository.getInstance().selfUpdate(this);
        // Foreground info is only requested on the Utils.isA12 path; the argument is passed to
        // ParentWorker.createForegroundInfo unchanged.
        if (Utils.isA12())
            setForegroundAsync(createForegroundInfo(14));
        // Success is reported unconditionally, so a failed update check never makes WorkManager
        // retry this work.
        return Result.success();
    }

    @Override
    public void onSuccess(Object data) {
        SelfUpdateData response = (SelfUpdateData) data;
        Log.i(TAG , "SelfUpdate onSuccess: " + response.toString());
        var dcApkInfo = response.getDeviceControl();
        var otaApkInfo = response.getOta();
        var appDataList = new ArrayList<AppData>();

        // The entry, its APK path, its version name and its version code must all be present
        // before a Device Control update is considered.
        if (dcApkInfo != null && dcApkInfo.getApkPath() != null && dcApkInfo.getVersionName() != null
        && dcApkInfo.getVersionCode() != null) {
            // Defaults to Integer.MAX_VALUE so that, if the installed package cannot be looked up,
            // every offered version compares as not newer and nothing is queued.
            var currentVersionCode = Integer.MAX_VALUE;
            try {
                currentVersionCode = DeviceControl.getInstance().getPackageManager()
                        .getPackageInfo(DeviceControl.getInstance().getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                Log.i(TAG , "Installed version not found: " + e.getMessage());
            }
            var updateVersionCode = dcApkInfo.getVersionCode();
            Log.i(TAG , "current version code: " + currentVersionCode + " update version code: " + updateVersionCode);
            // Version codes arrive as strings and are parsed here. Only a strictly higher code is
            // queued: with 40 installed, an offered "40" aborts and an offered "41" is added.
            if (Integer.parseInt(updateVersionCode) <= currentVersionCode) {
                Log.i(TAG , "New update is older or the same than current version, aborting installation...");
            }else {
                // The package name is set on the entry before queuing, so the receiving service
                // knows which package the APK replaces.
                dcApkInfo.setPackageName("com.kooli.devicecontrol");
                appDataList.add(dcApkInfo);
            }
        } else {
            Log.i(TAG , "No update available for Device Control app.");
        }

        if (Utils.isA12()) {
            var startIntent = new Intent(DeviceControl.getInstance(), RemoteAssistanceService.class);
            startIntent.setAction("SELF_UPDATE");
            // On this path the intent is sent even when appDataList is empty, and the OTA entry
            // from the response is never examined.
            startIntent.putParcelableArrayListExtra("EXTRA_APK_URL" , appDataList);
            DeviceControl.getInstance().startService(startIntent);
        } else {

            if (otaApkInfo != null && otaApkInfo.getVersionCode() != null
                    && otaApkInfo.getVersionName() != null && otaApkInfo.getApkPath() != null) {
                // Scans installed packages for the one named by R.string.update_app_package; if
                // that package is not installed, no OTA entry is queued.
                for (PackageInfo pi : DeviceControl.getInstance().getPackageManager()
                        .getInstalledPackages(PackageManager.GET_ACTIVITIES)) {

                    if(pi.packageName
                            .equals(DeviceControl.getInstance().getString(R.string.update_app_package))) {
                        var currentVersionCode = pi.versionCode;
                        var updateVersionCode = otaApkInfo.getVersionCode();

                        // Same strictly-newer rule as above: with 7 installed, an offered "8"
                        // queues the entry and an offered "7" does not.
                        if (currentVersionCode < Integer.parseInt(updateVersionCode)) {
                            Log.i(TAG , "Found update for ota update: current version: " + currentVersionCode + " update version code: " + updateVersionCode);
                            otaApkInfo.setPackageName(pi.packageName);
                            appDataList.add(otaApkInfo);
                            // Stops after the first match, since only one installed package can
                            // carry that name.
                            break;
                        }
                    }
                }
            } else {
                Log.i(TAG , "No update available for WeUpdate app.");
            }
            // Nothing is started or broadcast when no update qualified.
            if(!appDataList.isEmpty()) {
                // A service that is not running is started with the list; a running one receives
                // it as a SELF_UPDATE broadcast carrying the same EXTRA_APK_URL extra.
                if (!Utils.checkIsServiceRunning(DeviceControl.getInstance(), RemoteAssistanceService.class)) {
                    RemoteAssistanceService.startServiceSelfUpdate(
                            appDataList,
                            DeviceControl.getInstance()
                    );
                } else {
                    Log.i(TAG , "Performing auto updates...");
                    var startIntent = new Intent("SELF_UPDATE");
                    startIntent.putParcelableArrayListExtra("EXTRA_APK_URL" , appDataList);
                    Utils.sendBroadCast(DeviceControl.getInstance() , startIntent);
                }
            }
        }
    }

    @Override
    public void onError(com.brimevia.services.newapiretrofit.models.Error error) {

    }
}
