/*
 * A foreground service that owns the remote assistance parts for as long as it lives. onCreate
 * builds the App addon and the events queue with its database and registers four receivers.
 * onDestroy releases them and closes the socket. The static helpers put an action and its extras
 * on an intent for Utils.startService. onStartCommand dispatches by action to app installs, the
 * lock status check or the socket commands. As the DeviceControlServiceCallback it passes events
 * and text on to ISocketIoImpl and reports the socket's connection state.
 */
package com.android.devicecontrol.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.work.Data;

import com.android.devicecontrol.addons.App;
import com.android.devicecontrol.addons.EventsQueue;
import com.android.devicecontrol.callbacks.DeviceControlServiceCallback;
import com.android.devicecontrol.hardware.HardwareDeviceImpl;
import com.android.devicecontrol.model.Event;
import com.android.devicecontrol.model.RemotePushCommand;
import com.android.devicecontrol.receivers.KeyPressReceiver;
import com.android.devicecontrol.receivers.SendTextReceiver;
import com.android.devicecontrol.receivers.SetTimezoneReceiver;
import com.android.devicecontrol.remoteassistance.model.command.CommandActionType;
import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.server.socketio.ISocketIoImpl;
import com.android.devicecontrol.utils.Log;
import com.android.devicecontrol.utils.Preferences;
import com.android.devicecontrol.utils.Utils;
import com.android.devicecontrol.works.LockDeviceWork;
import com.android.devicecontrol.works.WorkUtils;
import com.brimevia.services.newapiretrofit.models.AppData;
import com.brimevia.services.newapiretrofit.models.Device;
import com.brimevia.services.newapiretrofit.models.Error;

import java.util.ArrayList;
import java.util.List;

/**
 * The remote assistance service: holds the socket to the backend, the app installer and the
 * events queue, and acts on the commands it is started with or sent as broadcasts.
 */
public class RemoteAssistanceService extends Service implements DeviceControlServiceCallback {
    private static final String TAG = "RemoteAssistanceService";
    /**
     * Differs from HelpOperationsService's 16, so the two foreground notifications don't replace
     * each other.
     */
    private static final int FOREGROUND_ID = 17;

    public static final String ACTION_START_RA = "START_RA";
    public static final String ACTION_INSTALL_OR_UPDATE_APPS = "INSTALL_OR_UPDATE_APPS";
    public static final String ACTION_SELF_UPDATE = "SELF_UPDATE";
    public static final String ACTION_CHANGE_LOCK_STATUS = "CHANGE_LOCK_STATUS";
    /**
     * Sent at the end of onCreate and limited to this app's package, so listeners learn that the
     * receivers and the queue are ready.
     */
    public static final String ACTION_STARTED = "com.android.devicecontrol.action.STARTED";
    public static final String EXTRA_RECEIVED_NOTIFICATION = "EXTRA_RECEIVED_NOTIFICATION";
    /**
     * Carries an ArrayList of AppData, not a URL string, for both app actions.
     */
    public static final String EXTRA_APK_URL = "EXTRA_APK_URL";

    /**
     * Main-thread handler given to the three receivers built in onCreate.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private App mAppAddon;
    private EventsQueue mEventsQueue;
    private SendTextReceiver mSendTextReceiver;
    private KeyPressReceiver mKeyPressReceiver;
    private SetTimezoneReceiver mSetTimezoneReceiver;

    /** CHANGE_LOCK_STATUS sent as a broadcast while the service runs. */
    private final BroadcastReceiver mLockStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            changeLockStatus();
        }
    };

    /**
     * The command travels as a serializable extra and is read back under ACTION_START_RA in
     * onStartCommand.
     */
    public static void startService(RemotePushCommand command, Context context) {
        Intent intent = new Intent(context, RemoteAssistanceService.class);
        intent.setAction(ACTION_START_RA);
        intent.putExtra(EXTRA_RECEIVED_NOTIFICATION, command);
        Utils.startService(context, intent);
    }

    public static void startServiceInstallOrUpdateApp(ArrayList<AppData> appsData, Context context) {
        startWithApps(ACTION_INSTALL_OR_UPDATE_APPS, appsData, context);
    }

    public static void startServiceSelfUpdate(ArrayList<AppData> appsData, Context context) {
        startWithApps(ACTION_SELF_UPDATE, appsData, context);
    }

    public static void startServiceChangeLockStatus(Context context) {
        Intent intent = new Intent(context, RemoteAssistanceService.class);
        intent.setAction(ACTION_CHANGE_LOCK_STATUS);
        Utils.startService(context, intent);
    }

    /**
     * Both app actions build their intent here, and onStartCommand handles them in the same case.
     */
    private static void startWithApps(String action, ArrayList<AppData> appsData, Context context) {
        Intent intent = new Intent(context, RemoteAssistanceService.class);
        intent.setAction(action);
        intent.putParcelableArrayListExtra(EXTRA_APK_URL, appsData);
        Utils.startService(context, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started in the foreground by StartServiceWork and, on A12, by Utils.startService.
        startForeground(FOREGROUND_ID, Utils.createNotificationForForeground(this));
        // The casts assume that init and register return the object they were called on.
        mAppAddon = (App) new App().init(this);
        mEventsQueue = (EventsQueue) new EventsQueue(this).init();
        // The queue's database is opened right after init; onDestroy releases the queue with
        // destroy.
        mEventsQueue.initDatabase();
        mSendTextReceiver = (SendTextReceiver) new SendTextReceiver(this, mHandler).register();
        mKeyPressReceiver = (KeyPressReceiver) new KeyPressReceiver(this, mHandler).register();
        mSetTimezoneReceiver = (SetTimezoneReceiver) new SetTimezoneReceiver(this, mHandler).register();
        // Paired with the unregisterReceiver call at the start of onDestroy.
        registerReceiver(mLockStatusReceiver, new IntentFilter(ACTION_CHANGE_LOCK_STATUS));
        sendBroadcast(new Intent(ACTION_STARTED).setPackage(getPackageName()));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts a sticky service with a null intent after its process is killed;
        // nothing is dispatched then, and the service stays sticky.
        String action = intent == null ? null : intent.getAction();
        Log.i(TAG, "Received action: " + action);
        if (action == null) {
            return START_STICKY;
        }
        switch (action) {
            case ACTION_INSTALL_OR_UPDATE_APPS:
            case ACTION_SELF_UPDATE: {
                // A missing or empty list is ignored rather than handed to the installer.
                List<AppData> appsData = intent.getParcelableArrayListExtra(EXTRA_APK_URL);
                if (appsData != null && !appsData.isEmpty()) {
                    mAppAddon.installOrUpdate(appsData);
                }
                break;
            }
            case ACTION_CHANGE_LOCK_STATUS:
                changeLockStatus();
                break;
            case ACTION_START_RA:
                // A missing extra reads as null, which onRemoteCommand logs and ignores.
                onRemoteCommand((RemotePushCommand) intent.getSerializableExtra(EXTRA_RECEIVED_NOTIFICATION));
                break;
        }
        // START_STICKY lets the system recreate the service after it is killed, so onCreate runs
        // again and the receivers are registered anew.
        return START_STICKY;
    }

    /**
     * Only OpenSocket and CloseSocket are acted on, matched by their numeric values: a command
     * whose action type equals OpenSocket's value connects, and a value equal to neither is logged
     * and dropped.
     */
    private void onRemoteCommand(RemotePushCommand command) {
        if (command == null) {
            Log.w(TAG, "No command received");
        } else if (command.getActionType() == CommandActionType.OpenSocket.getValue()) {
            ISocketIoImpl.INSTANCE.connect();
        } else if (command.getActionType() == CommandActionType.CloseSocket.getValue()) {
            ISocketIoImpl.INSTANCE.disconnect();
        } else {
            Log.w(TAG, "Unknown command: " + command);
        }
    }

    /**
     * Asks the backend whether the box is locked, then locks it (LockDeviceWork) or unlocks it.
     */
    private void changeLockStatus() {
        // The answer arrives later through this callback, not as a return value, so neither branch
        // has run when changeLockStatus returns.
        Repository.getInstance().getLockStatus(new IRepositoryResponse() {
            @Override
            public void onSuccess(Object value) {
                Device device = (Device) value;
                Log.i(TAG, "Lock status: " + device.isLocked() + " reason: " + device.getLockReason());
                // A lock goes through LockDeviceWork, while an unlock is applied here directly.
                if (device.isLocked()) {
                    Data.Builder data = new Data.Builder();
                    // False keeps LockDeviceWork from reporting the lock back to the backend,
                    // which has just supplied it.
                    data.putBoolean("update_via_api", false);
                    data.putInt("lock_reason", device.getLockReason());
                    // Enqueued as unique work named LockDeviceWork with REPLACE and no network
                    // constraint, so a newer lock status replaces one still waiting.
                    WorkUtils.enqueueRequestWithDataWithoutNetwork("LockDeviceWork", data.build(), LockDeviceWork.class);
                } else {
                    // Clears the same key that LockDeviceWork sets to true; the unlock passes 0 as
                    // the box status where a lock passes its lock reason.
                    Preferences.saveBooleanPreference("sys.deviceLocked", false);
                    new HardwareDeviceImpl(RemoteAssistanceService.this).setBoxLockedStatus(0);
                }
            }

            @Override
            public void onError(Error error) {
                Log.e(TAG, "Cannot get the lock status: " + error);
            }
        });
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mLockStatusReceiver);
        mSendTextReceiver.unregister();
        mKeyPressReceiver.unregister();
        mSetTimezoneReceiver.unregister();
        mEventsQueue.destroy();
        mAppAddon.destroy();
        // ISocketIoImpl is a process-wide singleton, so its socket stays open after the service
        // ends unless it is disconnected here.
        ISocketIoImpl.INSTANCE.disconnect();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void sendEvent(Event event) {
        // If the socket can't be created, the event is dropped, because ISocketIoImpl's emit does
        // nothing when socket() returns null.
        ISocketIoImpl.INSTANCE.sendEvent(event);
    }

    @Override
    public void sendText(String text) {
        ISocketIoImpl.INSTANCE.sendText(text);
    }

    @Override
    public boolean hasServerConnection() {
        // False until a socket exists and has connected.
        return ISocketIoImpl.INSTANCE.isConnected();
    }
}
