/*
 * Implements the CEC and power-LED half of IDroidlogic for every box, while subclasses add the
 * resolution and colour-space calls. controlHdmiCec writes all four CEC switches on every call, so
 * each call replaces the whole previous CEC state. The context handed in is kept for the content
 * resolver.
 */
package com.android.devicecontrol.hardware;

import android.content.ContentResolver;
import android.content.Context;
import android.os.SystemProperties;
import android.provider.Settings;

import com.android.devicecontrol.utils.Log;

/**
 * HDMI-CEC goes through Android's HDMI-control settings; auto language and the power LED have no
 * Android setting, so they use the box properties named below.
 */
public abstract class BaseOutputModeManager implements IDroidlogic {

    private static final String TAG = "BaseOutputModeManager";

    static final String HDMI_CONTROL_ENABLED = "hdmi_control_enabled";
    static final String HDMI_CONTROL_ONE_TOUCH_PLAY = "hdmi_control_auto_wakeup_enabled";
    static final String HDMI_CONTROL_SYSTEM_STANDBY = "hdmi_control_auto_device_off_enabled";
    static final String PROP_CEC_AUTO_LANGUAGE = "persist.vendor.sys.cec.set_menu_language";
    static final String PROP_POWER_LED = "persist.vendor.sys.power.led";

    protected final Context mContext;

    public BaseOutputModeManager(Context context) {
        mContext = context;
    }

    @Override
    public boolean getHdmiCecStatus() {
        // A missing setting counts as 1, so CEC reads as enabled until something writes 0.
        return Settings.Global.getInt(mContext.getContentResolver(), HDMI_CONTROL_ENABLED, 1) == 1;
    }

    @Override
    public void controlHdmiCec(boolean enable, boolean oneTouchPlay, boolean systemStandby,
                               boolean autoLanguage) {
        ContentResolver resolver = mContext.getContentResolver();
        Settings.Global.putInt(resolver, HDMI_CONTROL_ENABLED, enable ? 1 : 0);
        // The sub-features can be on only together with CEC. For example, enable=false with
        // oneTouchPlay=true still writes 0 here.
        Settings.Global.putInt(resolver, HDMI_CONTROL_ONE_TOUCH_PLAY, enable && oneTouchPlay ? 1 : 0);
        Settings.Global.putInt(resolver, HDMI_CONTROL_SYSTEM_STANDBY, enable && systemStandby ? 1 : 0);
        // String.valueOf gives "true" or "false" as the property text.
        SystemProperties.set(PROP_CEC_AUTO_LANGUAGE, String.valueOf(enable && autoLanguage));
        Log.i(TAG, "HDMI-CEC enabled: " + enable);
    }

    @Override
    public void controlPowerLed(boolean enable) {
        // This property takes the words "on" or "off", not 1 or 0 as the settings above do.
        SystemProperties.set(PROP_POWER_LED, enable ? "on" : "off");
    }
}
