package com.android.devicecontrol;

import android.app.Application;

/**
 * The application; its instance is the context the rest of the program reaches through
 * getInstance().
 */
public class DeviceControl extends Application {
    private static DeviceControl sInstance;

    public static DeviceControl getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }
}
