/*
 * Downloads APKs over HTTP(S) or takes absolute local paths, installs or uninstalls them through
 * PackageManagerHelper or, when Utils.useSDMC() is true, the platform API, and reports outcomes
 * over the socket connection and the Repository. A batch arrives from AppUpdatesReceiver into
 * installOrUpdate, which runs one CompletableSource per app on RxJava's single scheduler; each
 * source optionally clears data or uninstalls, then calls install, which blocks on this object's
 * monitor until the download listener signals. Installation results come back later through
 * processInstallationResult, which records per-package statuses in mapProcessedApps and summarises
 * the batch once every app is counted; with a remote action id, showResult answers that one action
 * instead. Fields such as appData, appAdditionalInfo, receivedRemoteActionId and packageName hold
 * the context of the app being handled and are read by the error paths and by the global RxJava
 * error handler.
 */
package com.android.devicecontrol.addons;

import android.content.Context;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.database.AppEntity;
import com.android.devicecontrol.model.RemoteResponse;
import com.android.devicecontrol.receivers.AppUpdatesReceiver;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.server.socketio.ISocketIoImpl;
import com.android.devicecontrol.utils.Log;
import com.android.devicecontrol.utils.PackageManagerHelper;
import com.android.devicecontrol.utils.Utils;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;
import com.brimevia.services.SocketIoServices;
import com.brimevia.services.newapiretrofit.models.AppData;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.newapiretrofit.models.ErrorFailure;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

/**
 * This class provides the methods to install and uninstall APKs from url or filesystem paths
 */
public class App extends Addon {
    private static final String TAG = "AppAddon";
    /**
     * Error codes sent through sendInfoFailure: ERROR_DOWNLOADING for an empty or invalid URL or
     * no space, ERROR_INSTALLING for failures once a file is handed to the installer.
     */
    public static final int ERROR_DOWNLOADING = 0;
    public static final int ERROR_INSTALLING = 1;

    /**
     * Download states stored in mDownloadStatus; install waits only while the value is
     * DOWNLOADING, and the listener callbacks move it to COMPLETE or FAILED.
     */
    private static final int DOWNLOAD_STATUS_NONE = -2;
    private static final int DOWNLOAD_STATUS_DOWNLOADING = -1;
    private static final int DOWNLOAD_STATUS_DOWNLOAD_COMPLETE = 0;
    private static final int DOWNLOAD_STATUS_DOWNLOAD_FAILED = 1;

    private ThinDownloadManager mThinDownloadManager;
    private PackageManagerHelper mPackageManagerHelper;
    private AppUpdatesReceiver mCheckAppUpdatesReceiver;
    private Handler mainHandler;
    private Function0<Unit> sendDeviceStatusFunc;
    /**
     * Written by the download listener's thread and read under the App monitor in install; it
     * stays NONE until the first download starts.
     */
    private int mDownloadStatus = DOWNLOAD_STATUS_NONE;
    /**
     * Holds the batch subscription made in installOrUpdate; destroy clears it.
     */
    protected final CompositeDisposable mDisposables = new CompositeDisposable();
    /**
     * Built fresh for each batch; updateEntities persists the entries of packages that succeeded,
     * and showBatchResult drops the list afterwards.
     */
    private List<AppEntity> appEntities;
    private String packageName;
    private AppData appData;
    /**
     * Package name to last reported status; a second status for the same package replaces the
     * first and does not grow the size compared with appsToInstallCount.
     */
    private Map<String, Integer> mapProcessedApps;
    /**
     * Size of the current batch; the summary runs when mapProcessedApps reaches this size.
     */
    private int appsToInstallCount = 0;
    /**
     * Null for batch installs and set for remote actions; this choice decides whether results go
     * to the batch summary or to showResult.
     */
    private String receivedRemoteActionId;
    /**
     * Last file handed to the installer, deleted by showResult after a remote install result.
     */
    private File filePath;
    /**
     * Prefix put in front of error messages, built by getAppAdditionalInfo for the app being
     * processed; empty when appData is null.
     */
    private String appAdditionalInfo;
    /**
     * Deleted by the global error handler when it is set.
     */
    File downloadedFile;
    /**
     * Gates the toasts in showBatchResult and showResult.
     */
    boolean showToasts;


    @Override
    public Addon init(Context context) {
        // The receiver hands each list of apps it receives to installOrUpdate; register() returns
        // the receiver, which is kept so destroy can unregister it.
        mCheckAppUpdatesReceiver = (AppUpdatesReceiver) new AppUpdatesReceiver(this,
                appsData -> {
                    installOrUpdate(appsData);
                    return Unit.INSTANCE;
                }).register();
        return this;
    }

    @Override
    public void destroy() {
        // Disposing the batch first stops queued work, then the receiver, downloads and pending
        // toast posts are released in turn, so nothing new starts during teardown.
        mDisposables.clear();
        if (mCheckAppUpdatesReceiver != null) {
            mCheckAppUpdatesReceiver.unregister();
            mCheckAppUpdatesReceiver = null;
        }

        if (mThinDownloadManager != null) {
            mThinDownloadManager.cancelAll();
            mThinDownloadManager.release();
            mThinDownloadManager = null;
        }

        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler = null;
        }

        // Reset RxJavaPlugins error handler
        RxJavaPlugins.setErrorHandler(null);
        // Drops the callback so showResult no longer reaches the owner after teardown.
        sendDeviceStatusFunc = null;
    }

    public void setSendDeviceStatusFunc(Function0<Unit> sendDeviceStatusFunc) {
        this.sendDeviceStatusFunc = sendDeviceStatusFunc;
    }

    private void getShowToastsConfig() {
        // Reads the remote configs from the offline bootstrap only when the bootstrap and its
        // configs exist.
        BootstrapData data = Repository.getInstance().loadOfflineBootstrap();
        if(data != null && data.getConfigs() != null) {
            data.getConfigs().getRemote();
        }
    }

    /**
     * Counts results handled by showResult for remote actions; installOrUpdate resets it to zero.
     */
    int count;

    public App() {
        // The handler is process-wide, so it replaces any handler set elsewhere until destroy
        // resets it to null; it acts only on UndeliverableException, the wrapper RxJava uses for
        // errors it cannot deliver to a subscriber.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                if (throwable instanceof UndeliverableException) {
                    String errorMessage = throwable.getCause().getMessage();
                    errorMessage = appAdditionalInfo + errorMessage;
                    Log.e(TAG, "Reported error: " + errorMessage);
                    // The failure is recorded under the packageName field, which is set only by
                    // uninstall on the PackageManagerHelper path, then the downloaded file is
                    // removed and both a 400 response and an ERROR_INSTALLING report are sent.
                    addToProcessedApps(packageName, PackageInstaller.STATUS_FAILURE);
                    if (downloadedFile != null)
                        FileUtils.deleteQuietly(downloadedFile);
                    sendResponse(errorMessage, HttpURLConnection.HTTP_BAD_REQUEST, receivedRemoteActionId);
                    sendInfoFailure(ERROR_INSTALLING, errorMessage);
                }
            }
        });
    }

    /**
     * Copies id, package name and version code; updateEntities later stores the entity only when
     * its id is not empty.
     */
    private AppEntity buildAppEntity(AppData appData) {
        AppEntity appEntity = new AppEntity();
        if (appData.getId() != null)
            appEntity.setId(appData.getId());
        else
            appEntity.setVersionCode(appData.getVersionCode());
        appEntity.setId(appData.getId());
        appEntity.setPackageName(appData.getPackageName());
        appEntity.setVersionCode(appData.getVersionCode());
        return appEntity;
    }

    /**
     * Expects a non-null list; an empty list creates no sources, sets appsToInstallCount to 0 and
     * the merge completes at once. With three apps, three sources are built and the batch summary
     * waits for three package statuses.
     */
    public void installOrUpdate(final List<AppData> apkUrls) {
        count = 0;
        getShowToastsConfig();
        // Removes files from the external cache before the new batch starts downloading.
        Utils.deleteDownloadedFiles(DeviceControl.getInstance().getExternalCacheDir());
        CompletableSource[] complObservables = new CompletableSource[apkUrls.size()];
        appEntities = new ArrayList<>();
        appsToInstallCount = apkUrls.size();
        Log.i(TAG, "Nr of Apps to install: " + appsToInstallCount);
        for (int i = 0; i < apkUrls.size(); i++) {
            AppData apkData = apkUrls.get(i);
            Log.i(TAG, "url: " + apkData.toString());
            appEntities.add(buildAppEntity(apkData));
            // Each source does all its work inside subscribe; since every subscribe returns only
            // after install returns, the merge runs the apps one after another on the single
            // scheduler thread, which keeps appData and appAdditionalInfo pointing at the current
            // app.
            complObservables[i] = new CompletableSource() {
                @Override
                public void subscribe(CompletableObserver observer) {
                    // onSubscribe must come before onComplete by the Completable protocol; the
                    // empty disposable means a started app cannot be cancelled midway.
                    observer.onSubscribe(Disposables.empty());
                    appData = apkData;
                    appAdditionalInfo = getAppAdditionalInfo();
                    Log.i(TAG, " clear data: " + apkData.isClearData() + " " + apkData.getPackageName());
                    // Clear-data runs only when uninstall-previous is off; with uninstall-previous
                    // on, uninstall runs instead.
                    if (apkData.isClearData() && !apkData.isUninstallPrevious())
                        clearData(apkData.getPackageName());
                    else if (apkData.isUninstallPrevious()) {
                        uninstall(apkData.getPackageName(), null);
                    }
                    // A null remote action id sends the result through the batch path; onComplete
                    // follows once install returns, which for a URL is after the download ends and
                    // installation is requested, not after the package result arrives.
                    install(apkData.getApkPath(), apkData.getPackageName(), apkData.getFileSize(), null);
                    observer.onComplete();
                }
            };
        }

        // Errors from the sources are held until all of them finish; subscribeOn moves the
        // blocking work off the caller's thread onto the single scheduler.
        mDisposables.add(
                Completable.mergeArrayDelayError(complObservables)
                        .observeOn(Schedulers.single())
                        .subscribeOn(Schedulers.single())
                        .subscribe());
    }


    public void sendInfoFailure(int errorCode, String errorMessage) {
        // Wraps the code and message in an ErrorFailure and hands it to the Repository for
        // reporting.
        ErrorFailure errorFailure = new ErrorFailure();
        errorFailure.setErrorData(errorMessage);
        errorFailure.setErrorCode(errorCode);
        Repository.getInstance().sendInstallFailure(errorFailure);
    }

    private void sendResponse(String errorMessage, int statusCode, String remoteActionId) {
        // The action id may be null for batch items; the status code and message go to the socket
        // layer unchanged.
        RemoteResponse response = new RemoteResponse(statusCode, remoteActionId);
        response.setErrorMessage(errorMessage);
        ISocketIoImpl.INSTANCE.sendResponse(response);
    }


    /**
     * Downloads and Installs the application described by {@code appData}.
     *
     * @param appData The application data.
     */
    public void install(AppData appData) {
        // Setting appData lets installFromLocalFile read its clear-data flag.
        this.appData = appData;
        install(appData.getApkPath(), appData.getPackageName(), appData.getFileSize(), null);
    }


    private String getAppAdditionalInfo() {
        // For id 42, package com.example.app, version code 7 and version name 1.2 the result is
        // "42 com.example.app 7 1.2 \nError: ".
        StringBuilder sb = new StringBuilder("");
        if (appData != null) {
            sb.append(appData.getId()).append(" ")
                    .append(appData.getPackageName()).append(" ")
                    .append(appData.getVersionCode()).append(" ")
                    .append(appData.getVersionName())
                    .append(" \nError: ");
        } else {
            Log.i(TAG, "App data is null");
            return "";
        }
        return sb.toString();
    }

    /**
     * Downloads and Installs an application from the given {@code downloadUrl}.
     *
     * @param downloadUrl    The application download (apk) URL.
     * @param packageName    The package name of the application.
     * @param fileSize       The expected file size, or -1 if unknown.
     * @param remoteActionId The id of the remote action, or null.
     */
    public void install(String downloadUrl, String packageName, int fileSize, String remoteActionId) {
        // Stored for installFromLocalFile and showResult, which treat a non-null id as a single
        // remote action.
        receivedRemoteActionId = remoteActionId;
        String errorMessage;
        // Three routes follow: a path starting with "/" is installed in place, an http or https
        // URL is downloaded first, and anything else is rejected with 500 and ERROR_DOWNLOADING.
        if (TextUtils.isEmpty(downloadUrl)) {
            errorMessage = appAdditionalInfo + "Download url empty, aborting installation.";
            Log.i(TAG, "[install] Download URL empty, aborting...");
            addToProcessedApps(packageName, HttpURLConnection.HTTP_INTERNAL_ERROR);
            sendResponse(errorMessage, HttpURLConnection.HTTP_INTERNAL_ERROR, remoteActionId);
            sendInfoFailure(ERROR_DOWNLOADING, errorMessage);
        } else {

            if (downloadUrl.startsWith("/")) {
                installFromLocalFile(new File(downloadUrl), packageName);
            } else if (downloadUrl.startsWith("http://") || downloadUrl.startsWith("https://")) {
                boolean hasSpaceForDownload = true;
                try {
                    // A size of -1 skips the space check; a RemoteException leaves
                    // hasSpaceForDownload true, so the download still proceeds.
                    if (fileSize != -1)
                        hasSpaceForDownload = Utils.checkSpaceForFile(DeviceControl.getInstance().getExternalCacheDir(), fileSize);
                } catch (RemoteException re) {
                    re.printStackTrace();
                }
                if (!hasSpaceForDownload) {
                    addToProcessedApps(packageName, HttpURLConnection.HTTP_INTERNAL_ERROR);
                    errorMessage = appAdditionalInfo + " Not enough space for download.";
                    Log.i(TAG, "[install]: " + errorMessage);
                    sendResponse(errorMessage, HttpURLConnection.HTTP_INTERNAL_ERROR, remoteActionId);
                    sendInfoFailure(ERROR_DOWNLOADING, errorMessage);
                } else {
                    Log.i(TAG, "[install] Downloading application from " + downloadUrl);
                    String destinationFolder;
                    // nextInt excludes the upper bound, so names run from 1.apk to 1023.apk; a
                    // draw of 517 gives 517.apk.
                    int randomName = ThreadLocalRandom.current().nextInt(1, 1024);
                    // Utils.isA12() selects the shared Download folder; otherwise the app's
                    // internal cache directory is used.
                    if (Utils.isA12())
                        destinationFolder = "/storage/emulated/0/Download/";
                    else
                        destinationFolder = DeviceControl.getInstance().getCacheDir().getAbsolutePath();
                    Log.i(TAG, "Downloading to: " + destinationFolder);
                    File apkFile = new File(destinationFolder, randomName + ".apk");
                    Log.i(TAG, "Download destination: " + apkFile.getAbsolutePath());

                    // Add request to the download queue
                    DownloadRequest request = new DownloadRequest(Uri.parse(downloadUrl))
                            .addCustomHeader("uid", SocketIoServices.getInstance(DeviceControl.getInstance()).getMacAddress())
                            .setRetryPolicy(new DefaultRetryPolicy(10000, 5, 1f))
                            .setDestinationURI(Uri.parse(apkFile.getAbsolutePath()))
                            .setStatusListener(new DownloadStatusListenerV1() {
                                @Override
                                public void onDownloadComplete(DownloadRequest downloadRequest) {
                                    // The status is written before notify so the woken waiter
                                    // reads the final value; notify requires holding the monitor.
                                    mDownloadStatus = DOWNLOAD_STATUS_DOWNLOAD_COMPLETE;
                                    synchronized (App.this) {
                                        App.this.notify();
                                    }
                                    Log.i(TAG, "[install] Download completed");
                                }

                                @Override
                                public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {
                                    // Failure wakes the waiter the same way, with the FAILED state
                                    // set first.
                                    mDownloadStatus = DOWNLOAD_STATUS_DOWNLOAD_FAILED;
                                    synchronized (App.this) {
                                        App.this.notify();
                                    }
                                    Log.i(TAG, "[install] Download failed error code: " + errorCode + " " + errorMessage);
                                }

                                @Override
                                public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {
                                }
                            });

                    // Set before the request is queued, so a fast completion callback cannot be
                    // overwritten by this assignment and leave the waiter blocked.
                    mDownloadStatus = DOWNLOAD_STATUS_DOWNLOADING;
                    getThinDownloadManager().add(request);

                    // Block until the download listener reports completion or failure
                    int downloadStatus;
                    synchronized (App.this) {
                        // The loop re-reads the status under the lock, so a spurious wakeup or a
                        // notify that arrived before wait still ends correctly.
                        while ((downloadStatus = mDownloadStatus) == DOWNLOAD_STATUS_DOWNLOADING) {
                            try {
                                App.this.wait();
                            } catch (InterruptedException ie) {
                                // Disposed or destroyed: the download is given up
                                return;
                            }
                        }
                    }

                    // On success the file goes to installFromLocalFile; on failure a toast is
                    // shown regardless of showToasts and a 400 response is sent, with no
                    // sendInfoFailure report.
                    if (downloadStatus == DOWNLOAD_STATUS_DOWNLOAD_COMPLETE) {
                        Log.i(TAG, "[install] APK downloaded, installing...");
                        installFromLocalFile(apkFile, packageName);
                    } else if (downloadStatus == DOWNLOAD_STATUS_DOWNLOAD_FAILED) {
                        showToastInfo("It wasn't possible to install the application.");
                        addToProcessedApps(packageName, HttpURLConnection.HTTP_BAD_REQUEST);
                        sendResponse(appAdditionalInfo + ": Download failed.", HttpURLConnection.HTTP_BAD_REQUEST, remoteActionId);
                    }
                }
            } else {
                // Reached for inputs such as a relative path or an ftp URL; reported as 500 with
                // ERROR_DOWNLOADING.
                Log.d(TAG, "[install] URL " + downloadUrl + " is not valid");
                addToProcessedApps(packageName, HttpURLConnection.HTTP_INTERNAL_ERROR);
                String message = appAdditionalInfo + "URL" + downloadUrl + " is not valid";
                sendResponse(message, HttpURLConnection.HTTP_INTERNAL_ERROR, remoteActionId);
                sendInfoFailure(ERROR_DOWNLOADING, message);
            }
        }
    }


    /**
     * Installs an APK from the local filesystem.
     *
     * @param file           The APK file.
     * @param packageName    The package name of the application.
     */
    private void installFromLocalFile(File file, String packageName) {
        // Only an existing, readable file is installed; otherwise STATUS_FAILURE is recorded and
        // ERROR_INSTALLING is reported.
        if (file.exists() && file.canRead()) {
            Log.d(TAG, "[installFromLocalFile] Installing application from " + file.getAbsolutePath());
            // Remembered so showResult can delete the file once a remote install result arrives.
            filePath = file;

            // Ask the system to install/update application
            try {
                // Clear-data defaults to false when no AppData is set, as with direct remote
                // installs.
                boolean clearData = false;
                if (appData != null)
                    clearData = appData.isClearData();
                PackageManagerHelper pmh = getPackageManagerHelper();
                // On the platform API path an empty package name is read from the APK itself, and
                // the file is deleted right after installAPP returns.
                if (Utils.useSDMC()) {
                    if (TextUtils.isEmpty(packageName))
                        packageName = PackageManagerHelper.getPackageNameFromApk(filePath.getPath());
                    Log.i(TAG, "Installing using sdmc library...package: " + packageName);
                    Utils.getPlatformApiInstance().installAPP(file.getAbsolutePath(), packageName);
                    FileUtils.deleteQuietly(file);
                } else
                    pmh.installPackage(file.getAbsolutePath(), packageName, clearData,
                            receivedRemoteActionId != null);
            } catch (IOException e) {
                // An IOException deletes the file, records STATUS_FAILURE and reports
                // ERROR_INSTALLING; no socket response is sent on this path.
                e.printStackTrace();
                FileUtils.deleteQuietly(file);
                addToProcessedApps(packageName, PackageInstaller.STATUS_FAILURE);
                sendInfoFailure(ERROR_INSTALLING, appAdditionalInfo + e.getMessage());
            }
        } else {
            Log.i(TAG, "[installFromLocalFile] File " + file.getAbsolutePath() + " does not exist or is not readable");
            addToProcessedApps(packageName, PackageInstaller.STATUS_FAILURE);
            sendInfoFailure(ERROR_INSTALLING, appAdditionalInfo + "File" + file.getAbsolutePath() + " does not exist or is not readable");
        }
    }

    private void showToastInfo(final String message) {
        // Toasts must be shown from a thread with a Looper, so messages are posted to a lazily
        // created main-looper handler; destroy removes pending posts.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DeviceControl.getInstance(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uninstalls an application.
     *
     * @param packageName    The app package name to uninstall.
     */
    public void uninstall(String packageName, String remoteActionId) {
        // Storing the id here routes the later result to showResult.
        receivedRemoteActionId = remoteActionId;
        getShowToastsConfig();
        // An empty package name is rejected only for remote actions; a batch call with an empty
        // name still proceeds.
        if (TextUtils.isEmpty(packageName) && remoteActionId != null) {
            Log.d(TAG, "[uninstall] Invalid package name");
            sendResponse(appAdditionalInfo + " Invalid package name", HttpURLConnection.HTTP_BAD_REQUEST, remoteActionId);
            return;
        }
        if (Utils.useSDMC())
            Utils.getPlatformApiInstance().removeAPP(packageName);
        else {
            PackageManagerHelper pmh = getPackageManagerHelper();
            // Stored for the global error handler, which records failures under this name.
            this.packageName = packageName;
            pmh.deletePackage(packageName, remoteActionId != null);
        }
    }

    private void addToProcessedApps(String pkgName, int status) {
        // Empty names are ignored; the map is created on first use and a repeated package replaces
        // its earlier status.
        if (!TextUtils.isEmpty(pkgName)) {
            if (mapProcessedApps == null)
                mapProcessedApps = new HashMap<>();
            Log.i(TAG, "Adding package: " + pkgName);
            mapProcessedApps.put(pkgName, status);
        }
    }

    public void processInstallationResult(String action, int result, String packageName) {
        // Only SESSION_API_PACKAGE_INSTALLED is handled; other actions are ignored here.
        if (action.equals("SESSION_API_PACKAGE_INSTALLED")) {
            addToProcessedApps(packageName, result);
            if(receivedRemoteActionId == null) {
                Log.i(TAG, "status= " + result +
                        " nr of apps to install: " + appsToInstallCount + " processed: " + mapProcessedApps.size());
                // Failures recorded earlier by install also count, so with three apps the summary
                // runs when the third distinct package gets a status.
                if (appsToInstallCount == mapProcessedApps.size()) {
                    Log.i(TAG, "appsToInstallCount= " + appsToInstallCount + " size processed: " + mapProcessedApps.size());
                    showBatchResult();
                }
            } else
                showResult(action, result);
        }
    }

    /**
     * Maps PackageInstaller failure codes to short labels; any other value, including
     * STATUS_SUCCESS and the HTTP codes stored by install, gives an empty string, which
     * showBatchResult counts as success.
     */
    private String getFailureReason(int result) {
        String res = "";
        switch (result) {
            case PackageInstaller.STATUS_FAILURE:
                res = "failure";
                break;
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                res = "blocked";
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                res = "aborted";
                break;
            case PackageInstaller.STATUS_FAILURE_INVALID:
                res = "invalid";
                break;
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                res = "conflict";
                break;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                res = "storage failed";
                break;
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                res = "incompatible";
                break;
        }
        return res;
    }

    private void showBatchResult() {
        StringBuilder success = new StringBuilder();
        StringBuilder failed = new StringBuilder();

        // HashMap order is unspecified. With a succeeded and b failing with STATUS_FAILURE, the
        // result is "Success: a,  Failed: b reason: failure, ".
        for (Map.Entry<String, Integer> entry : mapProcessedApps.entrySet()) {
            String res = getFailureReason(entry.getValue());
            if (TextUtils.isEmpty(res)) {
                success.append(entry.getKey()).append(", ");
                // Runs before appEntities is dropped below, as it needs the batch's entities.
                updateEntities(entry.getKey());
            } else
                failed.append(entry.getKey()).append(" reason: ").append(res).append(", ");
        }
        // Both collections are reset so the next batch starts counting from zero.
        if (appEntities != null) {
            appEntities.clear();
            appEntities = null;
        }
        if (success.length() > 0)
            success.insert(0, "Success: ");
        if (failed.length() > 0)
            failed.insert(0, " Failed: ");
        String result = success.append(failed.toString()).toString();
        Log.i(TAG, result);
        if (showToasts)
            showToastInfo(result);
        if (mapProcessedApps != null)
            mapProcessedApps.clear();
        Utils.deleteDownloadedFiles(DeviceControl.getInstance().getExternalCacheDir());
        // The prefix inserted above does not change this check, since the builder was only
        // prefixed when it already held a failure.
        if (failed.length() > 0)
            sendInfoFailure(ERROR_INSTALLING, appAdditionalInfo + " " + result);
    }

    /**
     * Each entity with a matching package and a non-empty id gets the current time as an ISO
     * date-time and is inserted into the Repository.
     */
    private void updateEntities(String packageName) {
        Log.i(TAG, "Insert entity in db: " + packageName);
        if (appEntities != null) {
            for (AppEntity appEntity : appEntities) {
                if (appEntity.getPackageName().equals(packageName) &&
                        !TextUtils.isEmpty(appEntity.getId())) {
                    appEntity.setInstallationDate(DateTime.now().toString(ISODateTimeFormat.dateTime()));
                    Repository.getInstance().insert(appEntity);
                }
            }
        }
    }

    /**
     * Maps the status to a label; for a remote action it reports one result over the socket,
     * otherwise it only asks the owner to send the device status.
     */
    public void showResult(String action, int result) {
        String status = "";
        boolean success = false;
        switch (result) {
            case PackageInstaller.STATUS_SUCCESS:
                success = true;
                break;
            case PackageInstaller.STATUS_FAILURE:
                status = "failure";
                break;
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                status = "blocked";
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                status = "aborted";
                break;
            case PackageInstaller.STATUS_FAILURE_INVALID:
                status = "invalid";
                break;
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                status = "conflict";
                break;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                status = "storage failed";
                break;
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                status = "incompatible";
                break;
        }
        String message = "";
        // With a pending remote action each call increments count; an action other than install or
        // uninstall leaves the message empty.
        if (receivedRemoteActionId != null) {
            count++;
            if (action.equals("SESSION_API_PACKAGE_INSTALLED")) {
                if (success)
                    message = "Application  successfully installed.";
                else {
                    sendInfoFailure(ERROR_INSTALLING, "Cannot install application installation status: " + status);
                    message = "Cannot install application";
                }
                // A remote install result, successful or not, updates the last update time and
                // removes the installed file.
                setUpdateTime(Calendar.getInstance().getTime());
                if (filePath != null)
                    FileUtils.deleteQuietly(filePath);
            } else if (action.equals("SESSION_API_PACKAGE_UNINSTALLED")) {
                if (success)
                    message = "Application  successfully uninstalled.";
                else
                    message = "Cannot uninstall application ";
            }
            if (showToasts)
                showToastInfo(message);
            if (success) {
                // Success is answered through sendResponseWithImage; failure sends the message
                // with status 400.
                ISocketIoImpl.INSTANCE.sendResponseWithImage(receivedRemoteActionId);
            } else
                sendResponse(message, HttpURLConnection.HTTP_BAD_REQUEST, receivedRemoteActionId);

        } else {
            if (sendDeviceStatusFunc != null)
                sendDeviceStatusFunc.invoke();
        }
    }


    private int clearData(String app) {
        // Runs "pm clear" for the package as a separate process and waits; it returns the exit
        // code, or -1 when the process cannot start or the wait is interrupted.
        final String adbCommand = "pm clear " + app;
        Log.i(TAG, "[executeAdbCommand] Executing " + adbCommand);
        try {
            Process process = Runtime.getRuntime().exec(adbCommand);
            return process.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Synchronized lazy creation gives all callers one instance; after destroy nulls it, the next
     * call creates a new one.
     */
    private synchronized ThinDownloadManager getThinDownloadManager() {
        if (mThinDownloadManager == null) {
            mThinDownloadManager = new ThinDownloadManager();
        }

        return mThinDownloadManager;
    }

    private synchronized PackageManagerHelper getPackageManagerHelper() {
        // Created once on first use and reused for every install and uninstall.
        if (mPackageManagerHelper == null) {
            mPackageManagerHelper = new PackageManagerHelper();
        }

        return mPackageManagerHelper;
    }

    public static void setUpdateTime(Date date) {
        // Formats the date with Utils.DATE_FORMAT in the default locale and stores the string
        // through Utils.setLastUpdateTime.
        SimpleDateFormat dateFormat = new SimpleDateFormat(Utils.DATE_FORMAT, Locale.getDefault());
        String currentDateTimeString = dateFormat.format(date);
        android.util.Log.i(TAG, "Setting last time update verification: " + currentDateTimeString);
        Utils.setLastUpdateTime(currentDateTimeString);
    }

}
