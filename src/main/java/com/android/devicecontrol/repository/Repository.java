/*
 * Single entry point for backend calls and the installed-app table. Each asynchronous call goes
 * through request, which subscribes on a scheduler and splits the backend envelope into data or
 * error. errorOf recovers the envelope's error from an HTTP error body. Preferences hold the
 * handshake flag, the offline bootstrap and the last connection state. getInstance needs
 * DeviceControl.onCreate to have run first, since the constructor reads strings from that context.
 */
package com.android.devicecontrol.repository;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.R;
import com.android.devicecontrol.database.AppDatabase;
import com.android.devicecontrol.database.AppEntity;
import com.android.devicecontrol.database.AppEntityDao;
import com.android.devicecontrol.utils.Log;
import com.android.devicecontrol.utils.Preferences;
import com.android.devicecontrol.utils.Utils;
import com.brimevia.services.api.BoxApiService;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.newapiretrofit.models.Device;
import com.brimevia.services.newapiretrofit.models.Error;
import com.brimevia.services.newapiretrofit.models.ErrorFailure;
import com.brimevia.services.newapiretrofit.models.PushyData;
import com.brimevia.services.newapiretrofit.responses.NewResponse;
import com.brimevia.services.utils.GsonInstance;
import com.brimevia.services.utils.PreferenceUtils;

import androidx.room.Room;

import java.util.List;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The box services backend (R.string.box_services_url2) and the app's local records. Backend
 * answers reach IRepositoryResponse: onSuccess with the envelope's data, onError with its error,
 * or onError(null) when no answer came.
 */
public class Repository {

    private static final String TAG = "Repository";
    private static final String PREF_IS_HANDSHAKED = "PREF_IS_HANDSHAKED";
    private static final String PREF_BOOTSTRAP = "PREF_BOOTSTRAP";
    private static final String PREF_CONNECTION_STATUS = "PREF_CONNECTION_STATUS";
    private static final String PREF_CONNECTION_CODE = "PREF_CONNECTION_CODE";
    private static final String DATABASE_NAME = "device_control.db";

    private static Repository sInstance;

    private final DeviceControl mContext;
    private final BoxApiService mBoxApiService;
    private final RepositoryApi mApi;
    private final AppEntityDao mAppEntityDao;

    /**
     * One per application instance.
     */
    public static synchronized Repository getInstance() {
        // The instance is rebuilt when the application object differs from the one it was built
        // with, so an old context, Retrofit client and database are not reused. With no
        // application yet, the constructor fails on the null context.
        if (sInstance == null || sInstance.mContext != DeviceControl.getInstance()) {
            sInstance = new Repository(DeviceControl.getInstance());
        }
        return sInstance;
    }

    private Repository(DeviceControl context) {
        mContext = context;
        // Both service interfaces share one Retrofit client, with the same base URL, the RxJava2
        // adapter that returns Single, and the app's Gson for the envelopes.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.box_services_url2))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(GsonInstance.getInstance().getGson()))
                .build();
        mBoxApiService = retrofit.create(BoxApiService.class);
        mApi = retrofit.create(RepositoryApi.class);
        // Callers read and write the records synchronously.
        mAppEntityDao = Room.databaseBuilder(context, AppDatabase.class, DATABASE_NAME)
                .allowMainThreadQueries()
                .build()
                .appEntityDao();
    }

    /**
     * Sends the box's serial and MAC; a successful answer marks the device as handshaked.
     */
    public void handShake(IRepositoryResponse callback, Scheduler scheduler) {
        // Serial and MAC are read at call time. The handshake flag is saved before the callback's
        // onSuccess runs, so isHandshake already returns true inside it.
        request(mBoxApiService.handshake(Utils.getSerialNumber(), Utils.getMacAddress()), scheduler,
                callback, data -> PreferenceUtils.saveBoolean(mContext, PREF_IS_HANDSHAKED, true));
    }

    public boolean isHandshake() {
        // Reads the flag that handShake saves; nothing in this class clears it.
        return PreferenceUtils.getBoolean(mContext, PREF_IS_HANDSHAKED);
    }

    public void checkAppsToInstallOrUpdate(IRepositoryResponse callback) {
        // No observeOn is applied, so the callback gets the app list on an io thread, not the main
        // thread.
        request(mApi.getApps(), Schedulers.io(), callback, null);
    }

    public void selfUpdate(IRepositoryResponse callback) {
        request(mApi.getSelfUpdate(), Schedulers.io(), callback, null);
    }

    public void getBootstrap(IRepositoryResponse callback) {
        request(mApi.getBootstrap(), Schedulers.io(), callback, null);
    }

    public void getLockStatus(IRepositoryResponse callback) {
        request(mApi.getLockStatus(), Schedulers.io(), callback, null);
    }

    public void updateLockStatus(boolean locked, int lockReason) {
        Device device = new Device();
        device.setLocked(locked);
        device.setLockReason(lockReason);
        // The body is a new Device with only the two lock fields set here. A lockReason of 0 means
        // not locked.
        request(mApi.putLockStatus(device), Schedulers.io(), new LogResponse("updateLockStatus"), null);
    }

    /**
     * Reports the push token and waits for the answer.
     */
    public void putPushySync(PushyData pushyData) {
        try {
            // blockingGet runs the call on the caller's thread and blocks until the answer, so it
            // can't run on the main thread. An error inside the envelope is only logged.
            NewResponse<PushyData> response = mApi.putPushToken(pushyData).blockingGet();
            Log.i(TAG, "putPushySync: " + response);
        } catch (RuntimeException e) {
            // blockingGet wraps checked exceptions in RuntimeException, so an IOException reaches
            // errorOf wrapped and logs a null error. An HttpException passes through unwrapped.
            Log.e(TAG, "putPushySync failed: " + errorOf(e), e);
        }
    }

    public void putPushyData(PushyData pushyData, IRepositoryResponse callback) {
        request(mApi.putPushToken(pushyData), Schedulers.io(), callback, null);
    }

    public void sendPushFailure(ErrorFailure errorFailure) {
        request(mApi.postPushFailure(errorFailure), Schedulers.io(), new LogResponse("sendPushFailure"), null);
    }

    public void sendInstallFailure(ErrorFailure errorFailure) {
        request(mApi.postInstallFailure(errorFailure), Schedulers.io(), new LogResponse("sendInstallFailure"), null);
    }

    /**
     * Keeps the last connection state: a status and a code (-1 when there is none).
     */
    public void saveConnection(int status, int code) {
        Preferences.saveIntPreference(PREF_CONNECTION_STATUS, status);
        Preferences.saveIntPreference(PREF_CONNECTION_CODE, code);
    }

    /**
     * The bootstrap configuration Utils.storeOfflineConfigs saved; null when none was saved.
     */
    public BootstrapData loadOfflineBootstrap() {
        return PreferenceUtils.getFromPreferences(mContext, PREF_BOOTSTRAP, BootstrapData.class);
    }

    public AppEntity getById(String id) {
        // Room returns null when no row has the id.
        return mAppEntityDao.getById(id);
    }

    public List<AppEntity> getAll() {
        return mAppEntityDao.getAll();
    }

    public void insert(AppEntity appEntity) {
        mAppEntityDao.insert(appEntity);
    }

    public void deleteAppEntityIds(List<String> ids) {
        // Ids without a row are ignored, and an empty list deletes nothing.
        mAppEntityDao.deleteByIds(ids);
    }

    /**
     * Side effect that runs with the data before the callback, such as handShake's flag save.
     */
    private interface OnData<T> {
        void accept(T data);
    }

    /**
     * An envelope with a non-null error goes to onError even if it carries data, and onData is
     * skipped. Otherwise onData runs first, then onSuccess gets the data, which may be null.
     * Transport and HTTP failures take the throwable branch.
     */
    private <T> void request(Single<NewResponse<T>> call, Scheduler scheduler, IRepositoryResponse callback,
                             OnData<T> onData) {
        // The adapter's Single performs the HTTP call synchronously when subscribed. subscribeOn
        // therefore picks the thread for the network work and for both callback paths.
        call.subscribeOn(scheduler).subscribe(response -> {
            if (response.getError() != null) {
                callback.onError(response.getError());
                return;
            }
            if (onData != null) {
                onData.accept(response.getData());
            }
            callback.onSuccess(response.getData());
        }, throwable -> {
            Log.e(TAG, "Request failed: " + throwable.getMessage());
            callback.onError(errorOf(throwable));
        });
    }

    /**
     * The backend's error from an error answer; null when no answer came.
     */
    private static Error errorOf(Throwable throwable) {
        // Network failures and other non-HTTP throwables carry no backend answer, so they map to
        // null.
        if (!(throwable instanceof HttpException)) {
            return null;
        }
        HttpException httpException = (HttpException) throwable;
        Error error = null;
        // response() is nullable on HttpException and errorBody() can be absent, so both are
        // checked before reading.
        ResponseBody body = httpException.response() == null ? null : httpException.response().errorBody();
        if (body != null) {
            try {
                // body.string() reads and closes the body. The envelope is parsed as a raw
                // NewResponse and only its error is kept.
                NewResponse<?> response = GsonInstance.getInstance().getGson().fromJson(body.string(), NewResponse.class);
                error = response == null ? null : response.getError();
            } catch (Exception e) {
                Log.e(TAG, "Error answer not readable: " + e.getMessage());
            }
        }
        // Fallback built from the HTTP status. For example, a 503 with an HTML body gives an Error
        // of 503 and the response's status message.
        return error != null ? error : new Error(httpException.code(), httpException.message());
    }

    /**
     * For reports whose answer nobody waits for.
     */
    private static class LogResponse implements IRepositoryResponse {
        private final String mCall;

        LogResponse(String call) {
            mCall = call;
        }

        @Override
        public void onSuccess(Object value) {
            Log.i(TAG, mCall + " done: " + value);
        }

        @Override
        public void onError(Error error) {
            Log.e(TAG, mCall + " failed: " + error);
        }
    }
}
