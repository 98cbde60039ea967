package com.android.devicecontrol.callbacks;

import com.android.devicecontrol.model.Event;

/**
 * What the service offers its addons and receivers: sending to the server and its connection state.
 */
public interface DeviceControlServiceCallback {
    void sendEvent(Event event);

    void sendText(String text);

    boolean hasServerConnection();
}
