/*
 * Base for the app's broadcast receivers. It builds an IntentFilter from the given actions and
 * owns a Handler on which broadcasts are delivered. It registers and unregisters the subclass's
 * receiver through the DeviceControl singleton. An isRegistered flag keeps register and unregister
 * from repeating. Unregister also quits the handler thread, so call register before unregister and
 * treat unregister as final.
 */
package com.android.devicecontrol.receivers;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.callbacks.DeviceControlServiceCallback;
import com.android.devicecontrol.utils.Log;

public abstract class BaseReceiver {
    private static final String TAG = "DeviceControlBaseRcvr";
    /**
     * Each instance owns a thread named after the concrete subclass. Unless a handler is given, it
     * starts in the constructor, even if the receiver is never registered.
     */
    private final HandlerThread mHandlerThread = new HandlerThread(getClass().getSimpleName());
    private final Handler mHandler;
    protected final IntentFilter mFilter = new IntentFilter();

    protected final DeviceControlServiceCallback mCallback;

    private final String mPermission;
    private boolean isRegistered;

    /**
     * Subclasses using this leave mCallback null and get their own started thread.
     */
    BaseReceiver(String permission, String... actions) {
        this(null, permission, null, actions);
    }

    BaseReceiver(DeviceControlServiceCallback callback, String permission, Handler handler, String... actions) {
        mCallback = callback;
        mPermission = permission;
        if (handler == null) {
            mHandlerThread.start();
            handler = new Handler(mHandlerThread.getLooper());
        }
        mHandler = handler;

        for (String action : actions) {
            // Null or empty actions are skipped; a receiver left with no actions is never
            // registered.
            if (!TextUtils.isEmpty(action)) {
                mFilter.addAction(action);
            }
        }
    }

    protected abstract BroadcastReceiver getBroadcastReceiver();

    public BaseReceiver register() {
        // With no actions, or when already registered, nothing happens, but this is still returned
        // for chaining.
        if (mFilter.countActions() > 0 && !isRegistered) {
            Log.d(TAG, "Registering " + mFilter.countActions() + " actions");
            for (int i = 0; i < mFilter.countActions(); i++){
                Log.d(TAG, "Action " + mFilter.getAction(i) + " registered");
            }
            DeviceControl.getInstance().registerReceiver(getBroadcastReceiver(), mFilter, mPermission, mHandler);
            isRegistered = true;
        }

        return this;
    }

    public void unregister() {
        if (mFilter.countActions() > 0 && isRegistered) {
            DeviceControl.getInstance().unregisterReceiver(getBroadcastReceiver());
            isRegistered = false;
        }

        // Runs even when nothing was registered and clears pending messages; when a handler was
        // passed in, the own thread never started and quitSafely has no effect on it.
        mHandler.removeCallbacksAndMessages(null);
        mHandlerThread.quitSafely();
    }
}
