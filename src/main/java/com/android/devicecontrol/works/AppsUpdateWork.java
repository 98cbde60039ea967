/*
 * Periodically asks the repository which apps the device should have and decides, for each one,
 * whether to pass it on for install or update. doWork reads the update-only flag into a static
 * field and starts the repository check with this worker as the callback. onSuccess compares each
 * entry's version code with the matching installed package. For same-version or downgrade entries
 * it first prunes stored install records that are a year old or more, then consults them. The
 * collected list goes to RemoteAssistanceService, either by broadcast or by starting the service.
 */
package com.android.devicecontrol.works;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.database.AppEntity;
import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.services.RemoteAssistanceService;
import com.android.devicecontrol.utils.Utils;
import com.brimevia.services.newapiretrofit.models.AppData;
import com.brimevia.services.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.ISODateTimeFormat;

public class AppsUpdateWork extends ParentWorker implements IRepositoryResponse {

    public static final String TAG = "AppsUpdateWork";

    /**
     * Static so that onSuccess, which runs as the repository callback, sees the value the last
     * doWork read; when true, packages that are not installed are never added.
     */
    private static boolean isUpdateOnly;

    public AppsUpdateWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Repeats every timeInHours hours, only while a network is connected. The unique name TAG with
     * REPLACE means this schedule replaces any earlier one under TAG, including one made by
     * enqueueRequest.
     */
    public static void enqueuePeriodicRequest(int timeInHours, boolean isUpdateOnly) {
        Data data = new Data.Builder()
                .putBoolean("IS_UPDATE", isUpdateOnly)
                .build();
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(AppsUpdateWork.class, timeInHours, TimeUnit.HOURS)
                .setInputData(data)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(DeviceControl.getInstance())
                .enqueueUniquePeriodicWork(TAG, ExistingPeriodicWorkPolicy.REPLACE, periodicWorkRequest);
    }

    /**
     * Same schedule as enqueuePeriodicRequest, but the start and end times are also put in the
     * input data; doWork itself reads only the "IS_UPDATE" key.
     */
    public static void enqueueRequest(int timeInHours, boolean isUpdateOnly, String startTime, String endTime) {
        Data data = new Data.Builder()
                .putString("EXTRA_START_TIME", startTime)
                .putString("EXTRA_START_END_TIME", endTime)
                .putBoolean("IS_UPDATE", isUpdateOnly)
                .build();
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(AppsUpdateWork.class, timeInHours, TimeUnit.HOURS)
                .setInputData(data)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(DeviceControl.getInstance())
                .enqueueUniquePeriodicWork(TAG, ExistingPeriodicWorkPolicy.REPLACE, periodicWorkRequest);
    }

    /**
     * Cancels whichever schedule either enqueue method registered under TAG.
     */
    public static void cancelRequest(){
        WorkManager.getInstance(DeviceControl.getInstance())
                .cancelUniqueWork(TAG);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Set before the repository call so the filtering in onSuccess uses this run's flag.
        isUpdateOnly = getInputData().getBoolean("IS_UPDATE", false);
        Log.i(TAG, "doWork isUpdateOnly: "+isUpdateOnly);
        // This worker is passed as the callback, so the app list arrives in onSuccess and errors
        // in onError.
        Repository.getInstance().checkAppsToInstallOrUpdate(this);
        if (Utils.isA12()){
            // Notification id 14 keeps this worker's foreground notification apart from the ids 12
            // and 15 used by the other workers.
            setForegroundAsync(createForegroundInfo(14));
        }
        // Reports success whatever the repository later answers, so the periodic schedule simply
        // continues.
        return Result.success();
    }

    @Override
    public void onSuccess(Object value) {
        // Unchecked cast: the repository is expected to deliver a List of AppData here.
        List<AppData> apkUrls = (List<AppData>) value;
        PackageManager packageManager = DeviceControl.getInstance().getPackageManager();
        // Installed packages are read once, then scanned linearly for every entry in the list.
        List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES);
        // A null or empty list sends nothing and logs nothing.
        if (apkUrls != null && !apkUrls.isEmpty()) {
            ArrayList<AppData> appDataList = new ArrayList<>();
            for (AppData appData : apkUrls) {
                // continue if package name or version code is null
                if (appData.getPackageName() == null ||
                        appData.getVersionCode() == null) {
                    continue;
                }
                // Set once a matching installed package is found, so the new-install step below
                // never adds that entry, whichever version branch it took.
                boolean skip = false;
                for (PackageInfo pi : packages) {
                    if (appData.getPackageName().equals(pi.packageName)) {
                        Log.i(TAG, "Found installed app: " + pi.packageName+" version code: " + pi.versionCode +" update app version code: " + appData.getVersionCode());
                        // Integer.parseInt throws NumberFormatException on a non-numeric version
                        // code. Example: a server value of "42" against an installed 41 queues the
                        // entry as an update.
                        if (Integer.parseInt(appData.getVersionCode()) > pi.versionCode) {
                            Log.i(TAG, "Found update: " + pi.packageName+" version code: " + pi.versionCode + " update to version: " + appData.getVersionCode());
                            //add to list to install
                            appDataList.add(appData);
                        } else if (Integer.parseInt(appData.getVersionCode()) == pi.versionCode) {
                            Log.i(TAG, "Found app: " + pi.packageName+" same version code: " + pi.versionCode);
                            // Equal versions are reinstalled only when replaceExisting passes the
                            // record check, or when allowTestPackage is set; otherwise the entry
                            // is dropped.
                            if (appData.isReplaceExisting()) {
                                // Pruning first means a record a year old or more no longer blocks
                                // the reinstall, and the entry then goes through the no-record
                                // branch.
                                eraseRecordsMoreThanAYear();
                                //check for more records
                                checkRecordsOfInstalledApps(appData, appDataList);
                            } else if (appData.isAllowTestPackage()) {
                                appData.setUninstallPrevious(false);
                                appDataList.add(appData);
                            }
                        } else if (Integer.parseInt(appData.getVersionCode()) < pi.versionCode) {
                            // A lower version is considered only when downgrade is allowed, and it
                            // then follows the same record check as a replacement.
                            if (appData.isAllowDowngrade()) {
                                Log.i(TAG, "Found app: " + pi.packageName+" version code: " + pi.versionCode + " downgrade to version: " + appData.getVersionCode());
                                eraseRecordsMoreThanAYear();
                                //check for more records
                                checkRecordsOfInstalledApps(appData, appDataList);
                            }
                        }
                        // break loop
                        skip = true;
                        break;
                    }
                }
                // No matching installed package means a fresh install, which is added only when
                // not in update-only mode.
                if (!skip && !isUpdateOnly) {
                    Log.i(TAG, "Adding: "+appData.getPackageName());
                    appDataList.add(appData);
                }
            }
            //send data to RemoteAssistanceService
            if (!appDataList.isEmpty()) {
                // Before A12, a running service receives the list by broadcast; on A12, or when
                // the service is stopped, the service is started with the list.
                if (!Utils.isA12() && Utils.checkIsServiceRunning(DeviceControl.getInstance(), RemoteAssistanceService.class)) {
                    Log.i(TAG, "Service is running, sending broadcast");
                    Intent intent = new Intent("INSTALL_OR_UPDATE_APPS");
                    intent.putParcelableArrayListExtra("EXTRA_APK_URL", appDataList);
                    Utils.sendBroadCast(DeviceControl.getInstance(), intent);
                } else {
                    Log.i(TAG, "Service not running, starting it...");
                    RemoteAssistanceService.startServiceInstallOrUpdateApp(appDataList, DeviceControl.getInstance());
                }
            }
            else{
                Log.i(TAG, "Empty list, no apps to install or update.");
            }
        }
    }

    /**
     * Decides whether a same-version or downgrade entry is reinstalled, by comparing its launch
     * time with the installation time stored for its id. Every adding path clears
     * uninstallPrevious first.
     */
    private void checkRecordsOfInstalledApps(AppData appData, List<AppData> appDataList){
        // Without an id no record can be looked up, so the entry is added straight away.
        if (TextUtils.isEmpty(appData.getId())) {
            Log.i(TAG, "There is no previous id, adding...");
            appData.setUninstallPrevious(false);
            appDataList.add(appData);
        } else {
            AppEntity appEntity = Repository.getInstance().getById(appData.getId());
            // A missing record and a missing launch time both lead to the add branch below.
            if (appEntity != null && appData.getLaunchDateTime() != null) {
                Log.i(TAG, "Checking launch date: " + appData.getLaunchDateTime() + " last installation date= " + appEntity.getInstallationDate());
                // parsing
                DateTime launchDateTime = DateTime.parse(appData.getLaunchDateTime(), ISODateTimeFormat.dateTimeParser());
                // parsing installation date time
                DateTime installationDateTime = DateTime.parse(appEntity.getInstallationDate(), ISODateTimeFormat.dateTimeParser());
                // An installation recorded before the launch time means the entry is a newer
                // release, so it is added; an equal or later installation time skips it.
                if (installationDateTime.isBefore(launchDateTime)) {
                    Log.i(TAG, "Installing a younger version...");
                    appData.setUninstallPrevious(false);
                    appDataList.add(appData);
                } else {
                    Log.i(TAG, "Launch date and installation date are the same, skipping...");
                }
            } else {
                Log.i(TAG, "No record of the app, adding for installation...");
                appData.setUninstallPrevious(false);
                appDataList.add(appData);
            }
        }
    }

    /**
     * Deletes stored app records whose installation day is 365 or more calendar days before today.
     */
    private void eraseRecordsMoreThanAYear(){
        List<AppEntity> appEntities = Repository.getInstance().getAll();
        // Stays null until a record qualifies, so the delete call is made only when there is
        // something to delete.
        List<String> idsToDelete = null;
        for(AppEntity entity: appEntities){
            Log.i(TAG, "Entity: "+entity.toString());
            DateTime installationDateTime = DateTime.parse(entity.getInstallationDate(), ISODateTimeFormat.dateTimeParser());
            DateTime now = DateTime.now();
            // Both times are cut to the start of their day, so the count is in whole calendar
            // days; an install late on a day 100 days ago counts as 100, whatever the hour.
            int day = Days.daysBetween(installationDateTime.withTimeAtStartOfDay(), now.withTimeAtStartOfDay()).getDays();
            Log.i(TAG, "Days has passed: "+day);
            //if it is more than a year
            if (day >= 365){
                if (idsToDelete == null){
                    idsToDelete = new ArrayList<>();
                }
                idsToDelete.add(entity.getId());
            }
        }
        if (idsToDelete != null){
            Log.i(TAG, "Deleting ids from database...");
            Repository.getInstance().deleteAppEntityIds(idsToDelete);
        }
    }


    /**
     * Errors are ignored; nothing is sent, and the next periodic run asks again.
     */
    @Override
    public void onError(com.brimevia.services.newapiretrofit.models.Error error) {

    }
}
