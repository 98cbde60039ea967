/*
 * Drives HardwareDeviceImpl on the Robolectric host through its lock status, HDMI sysfs reads,
 * resolution, CEC switches and power LED, checking each effect in settings and system properties.
 */
package com.android.devicecontrol.hardware;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HardwareDeviceImplTest {

    @Test
    public void boxStatusResolutionCecAndLed() {
        Context context = RuntimeEnvironment.getApplication();
        IHardwareDevice device = new HardwareDeviceImpl(context);
        // The device must build an OutputModeManager as its mDroidlogic helper.
        assertTrue(ReflectionHelpers.getField(device, "mDroidlogic") instanceof OutputModeManager);

        // A fresh box reports lock status 0 until a status is set.
        assertEquals(0, device.getBoxLockedStatus());
        device.setBoxLockedStatus(2);
        assertEquals(2, device.getBoxLockedStatus());

        // The host has no hpd_state or mpi_vendor node: unplugged, no vendor.
        assertFalse(device.isHdmiCablePlugged());
        assertNull(device.getMpiVendor());

        DisplayMetrics m = android.content.res.Resources.getSystem().getDisplayMetrics();
        // The resolution string is width, "x", then height, taken from the system display metrics.
        assertEquals(m.widthPixels + "x" + m.heightPixels, device.getCurrentResolution());

        assertTrue(device.getHdmiCecStatus());
        // The two controlHdmiCec calls differ only in their first and third arguments, and the CEC
        // status and the auto-language property follow those changes.
        device.controlHdmiCec(true, true, false, true);
        assertTrue(device.getHdmiCecStatus());
        assertEquals(1, Settings.Global.getInt(context.getContentResolver(),
                BaseOutputModeManager.HDMI_CONTROL_ONE_TOUCH_PLAY, -1));
        assertEquals("true", SystemProperties.get(BaseOutputModeManager.PROP_CEC_AUTO_LANGUAGE));
        device.controlHdmiCec(false, true, true, true);
        assertFalse(device.getHdmiCecStatus());
        assertEquals("false", SystemProperties.get(BaseOutputModeManager.PROP_CEC_AUTO_LANGUAGE));

        device.controlPowerLed(false);
        // Turning the LED off writes "off" to the power LED property.
        assertEquals("off", SystemProperties.get(BaseOutputModeManager.PROP_POWER_LED));
    }
}
