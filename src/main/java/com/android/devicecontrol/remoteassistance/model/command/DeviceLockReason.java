package com.android.devicecontrol.remoteassistance.model.command;

/**
 * Why a box is locked; the value is what the box locked status and the backend's lock_reason hold
 * (0 there means not locked).
 */
public enum DeviceLockReason {
    DEFAULT(1);

    private final int value;

    DeviceLockReason(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
