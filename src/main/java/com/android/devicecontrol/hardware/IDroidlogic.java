/*
 * Display and HDMI control of the box: resolution strings such as 1080p60hz, and on/off switches
 * for CEC, colour space and power LED.
 */
package com.android.devicecontrol.hardware;

public interface IDroidlogic {

    void setDefaultResolution();

    String getCurrentResolution();

    void setResolution(String props);

    void forceHdmiRgbColorspace(boolean enable);

    boolean getHdmiCecStatus();

    void controlHdmiCec(boolean enable, boolean oneTouchPlay, boolean systemStandby,
                        boolean autoLanguage);

    void controlPowerLed(boolean enable);
}
