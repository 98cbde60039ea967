package com.android.devicecontrol.hardware;

public interface IHardwareDevice {

    int getBoxLockedStatus();

    void setBoxLockedStatus(int status);

    boolean isHdmiCablePlugged();

    void setDefaultResolution();

    String getCurrentResolution();

    void setResolution(String props);

    boolean getHdmiCecStatus();

    void controlHdmiCec(boolean enable, boolean oneTouchPlay, boolean systemStandby,
                        boolean autoLanguage);

    void controlPowerLed(boolean enable);

    /**
     * The MPI vendor name the box reports, trimmed; null when it can't be read.
     */
    String getMpiVendor();
}
