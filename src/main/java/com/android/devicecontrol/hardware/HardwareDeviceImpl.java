/*
 * Implements the hardware interface for a set-top box by reading kernel sysfs files directly and
 * passing display, HDMI-CEC and power LED calls to an output-mode helper chosen once in the
 * constructor. The box locked status lives in app preferences, not in hardware. Each file read
 * catches IOException and returns a fallback: false for HDMI hotplug, null for the vendor string,
 * and NO_TUNER for the tuner type. The tuner-mode path combines a count of /dev frontends with the
 * packed per-tuner bits of the nimtype file to pick one mode constant.
 */
package com.android.devicecontrol.hardware;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.android.devicecontrol.utils.Preferences;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;

public class HardwareDeviceImpl implements IHardwareDevice {

    private static final String TAG = "AmlogicHardwareDevice";

    private static final File TUNER_TYPE_PATH = new File("/sys/class/stb/nimtype");
    private static final File HDMI_HOTPLUG_PATH = new File("/sys/class/amhdmitx/amhdmitx0/hpd_state");
    private static final File CPU_TEMPERATURE_PATH = new File("/sys/class/thermal/thermal_zone0/temp");
    private static final File MPI_VENDOR_PATH = new File("/sys/devices/aml_pm/mpi_vendor");
    /**
     * Probed once, at class load; if the aml_keys node is absent, the three key paths below use
     * the unifykeys nodes instead.
     */
    private static final boolean USES_AML_KEYS = new File("/sys/class/aml_keys/aml_keys").exists();
    private static final File KEY_NAME_PATH = USES_AML_KEYS ? new File("/sys/class/aml_keys/aml_keys/key_name") : new File("/sys/class/unifykeys/name");
    private static final File KEY_READ_PATH = USES_AML_KEYS ? new File("/sys/class/aml_keys/aml_keys/key_read") : new File("/sys/class/unifykeys/read");
    private static final File KEY_WRITE_PATH = USES_AML_KEYS ? new File("/sys/class/aml_keys/aml_keys/key_write") : new File("/sys/class/unifykeys/write");
    private static final String CHARSET = "UTF-8";

    /**
     * Mode values returned by getTunerMode; they are sequential numbers, unlike the single-bit
     * kernel flags below.
     */
    private static final int MODE_QPSK = 0x00;
    private static final int MODE_QAM = 0x01;
    private static final int MODE_OFDM = 0x02;
    private static final int MODE_ATSC = 0x03;
    private static final int MODE_ANALOG = 0x04;
    private static final int MODE_DTMB = 0x05;
    private static final int MODE_ISDBT = 0x06;

    /**
     * Single-bit flags as packed in the nimtype value, one byte per tuner; getTunerMode tests them
     * in a fixed priority order.
     */
    private static final int KERNEL_MODE_QPSK  = 0x01;
    private static final int KERNEL_MODE_QAM   = 0x02;
    private static final int KERNEL_MODE_OFDM  = 0x04;
    private static final int KERNEL_MODE_ATSC  = 0x08;
    private static final int KERNEL_MODE_ANALOG  = 0x10;
    private static final int KERNEL_MODE_DTMB  = 0x20;
    private static final int KERNEL_MODE_ISDBT  = 0x40;

    /**
     * TUNER_ONE and NO_TUNER share the value zero; they are told apart only by use, as a tuner
     * index versus a nimtype result.
     */
    private static final int TUNER_ONE = 0x00;
    private static final int TUNER_TWO = 0x01;
    private static final int NO_TUNER = 0x00;

    private static final int TUNER_TYPE_DVB_S = 0x01;
    private static final int TUNER_TYPE_DVB_T_C = 0x02;
    private static final int TUNER_TYPE_ATSC = 0x03;
    private static final int TUNER_TYPE_ISDB = 0x04;

    /**
     * The low byte holds tuner one's flags and the next byte holds tuner two's; for example
     * nimtype 0x0402 gives 0x02 (QAM) for tuner one and 0x04 (OFDM) for tuner two.
     */
    private static final int TUNER_1_BIT_MASK = 0x000000FF;
    private static final int TUNER_2_BIT_MASK = 0x0000FF00;
    private static final int TUNER_1_BIT_POSITION = 0;
    private static final int TUNER_2_BIT_POSITION = 8;

    /**
     * Preference key for the locked status; a missing entry reads as 0.
     */
    private static final String KEY_NAME = "locked";

    private IDroidlogic mDroidlogic;

    /**
     * Only the SDK level picks the output-mode helper; SDK 30 gets OutputModeManagerApi30 and every
     * other level gets OutputModeManager.
     */
    public HardwareDeviceImpl(Context context) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
            mDroidlogic = new OutputModeManagerApi30(context);
        } else {
            mDroidlogic = new OutputModeManager(context);
        }
    }

    @Override
    public int getBoxLockedStatus() {
        return Preferences.getIntPreference(KEY_NAME, 0);
    }

    @Override
    public void setBoxLockedStatus(int status) {
        Preferences.saveIntPreference(KEY_NAME, status);
        Log.i(TAG, "Box locked status set to: " + status);
    }

    @Override
    public boolean isHdmiCablePlugged() {
        // Reports plugged only when the node exists, is readable and its trimmed content is
        // exactly "1"; other content or a read error gives false.
        boolean plugged = false;
        try {
            if (HDMI_HOTPLUG_PATH.exists() && HDMI_HOTPLUG_PATH.canRead()) {
                String state = FileUtils.readFileToString(HDMI_HOTPLUG_PATH, CHARSET).trim();
                plugged = state.equals("1");
            }
        } catch (IOException ignored) {}
        return plugged;
    }

    @Override
    public void setDefaultResolution() {
        // On SDK 30 the helper's setDefaultResolution and setResolution bodies are empty, so these
        // calls change nothing there.
        mDroidlogic.setDefaultResolution();
    }

    @Override
    public String getCurrentResolution() {
        return mDroidlogic.getCurrentResolution();
    }

    @Override
    public void setResolution(String props) {
        mDroidlogic.setResolution(props);
    }

    @Override
    public boolean getHdmiCecStatus() {
        return mDroidlogic.getHdmiCecStatus();
    }

    @Override
    public void controlHdmiCec(boolean enable, boolean oneTouchPlay, boolean systemStandby,
                               boolean autoLanguage) {
        mDroidlogic.controlHdmiCec(enable, oneTouchPlay, systemStandby, autoLanguage);
    }

    @Override
    public void controlPowerLed(boolean enable) {
        mDroidlogic.controlPowerLed(enable);
    }

    @Override
    public String getMpiVendor() {
        try {
            // Returns the trimmed vendor text, or null when the file cannot be read, so callers
            // must handle null.
            return FileUtils.readFileToString(MPI_VENDOR_PATH, CHARSET).trim();
        } catch (IOException ignored) {
            return null;
        }
    }

    private boolean isDualTuner() {
        // The ? wildcard matches exactly one character, so names dvb0.frontend0 to dvb0.frontend9
        // count, and more than one match means two tuners; the null directory filter keeps the
        // search out of subdirectories.
        IOFileFilter filter = new WildcardFileFilter("dvb0.frontend?");
        Collection<File> files = FileUtils.listFiles(new File("/dev"), filter, null);
        return files.size() > 1;
    }

    private int getNimType() {
        // A read failure gives NO_TUNER, so callers fall back to QPSK.
        try {
            // The file holds a decimal integer, which is parsed from its trimmed text.
            return Integer.valueOf(FileUtils.readFileToString(TUNER_TYPE_PATH, CHARSET).trim());
        } catch (IOException ignored) {
            return NO_TUNER;
        }
    }

    private int getTunerMode(int tuner) {
        // Asking for the second tuner on a single-tuner box gives QPSK without reading nimtype.
        if (tuner == TUNER_TWO && !isDualTuner()) {
            return MODE_QPSK;
        }

        int nimType = getNimType();
        if (nimType == NO_TUNER) {
            return MODE_QPSK;
        }

        // Extract tuner bits from detected nimtype
        if (tuner == TUNER_ONE) {
            nimType = nimType & TUNER_1_BIT_MASK;
        } else if (tuner == TUNER_TWO) {
            nimType = (nimType & TUNER_2_BIT_MASK) >> TUNER_2_BIT_POSITION;
        }

        // Priority runs QPSK, QAM, OFDM, ATSC, ISDBT, so a byte with several flags yields the
        // first match; for example 0x06 gives QAM. A byte with none of these flags, such as 0x10
        // or 0x20, falls through to QPSK.
        if ((nimType & KERNEL_MODE_QPSK) != 0) {
            return MODE_QPSK;
        } else if ((nimType & KERNEL_MODE_QAM) != 0) {
            return MODE_QAM;
        } else if ((nimType & KERNEL_MODE_OFDM) != 0) {
            return MODE_OFDM;
        } else if ((nimType & KERNEL_MODE_ATSC) != 0) {
            return MODE_ATSC;
        } else if ((nimType & KERNEL_MODE_ISDBT) != 0) {
            return MODE_ISDBT;
        }
        return MODE_QPSK;
    }

}
