package com.android.devicecontrol.utils;

/**
 * The app's logging: the services library's Log under the app's package.
 */
public class Log extends com.brimevia.services.utils.Log {
}
