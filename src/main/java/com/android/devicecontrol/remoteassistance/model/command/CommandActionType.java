package com.android.devicecontrol.remoteassistance.model.command;

/**
 * Remote assistance commands; the value is the action type a RemotePushCommand carries.
 */
public enum CommandActionType {
    OpenSocket(1),
    CloseSocket(2);

    private final int value;

    CommandActionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
