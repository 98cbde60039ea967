package com.android.devicecontrol.addons;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.devicecontrol.callbacks.DeviceControlServiceCallback;

/**
 * A part of the service with its own lifetime: created, initialised, then destroyed by its owner.
 * Addons that talk back to the service get its callback.
 */
public abstract class Addon {
    protected final DeviceControlServiceCallback mCallback;
    protected final Handler mHandler = new Handler(Looper.getMainLooper());

    public Addon() {
        this(null);
    }

    public Addon(DeviceControlServiceCallback callback) {
        mCallback = callback;
    }

    public Addon init(Context context) {
        return init();
    }

    public Addon init() {
        return this;
    }

    public abstract void destroy();
}
