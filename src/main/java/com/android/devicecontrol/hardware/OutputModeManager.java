/*
 * Reads and writes the output mode as the text of a display sysfs node, and picks RGB or 4:4:4
 * 8-bit colour through the HDMI attribute node. Write failures are only logged, so callers get no
 * sign that a mode or colour space was not applied.
 */
package com.android.devicecontrol.hardware;

import android.content.Context;

import com.android.devicecontrol.utils.Log;
import com.android.devicecontrol.utils.Utils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Boxes on any SDK level but 30: the output mode and colour attribute are the display driver's
 * nodes.
 */
public class OutputModeManager extends BaseOutputModeManager {

    private static final String TAG = "OutputModeManager";

    private static final File DISPLAY_MODE_PATH = new File("/sys/class/display/mode");
    private static final File HDMI_ATTR_PATH = new File("/sys/class/amhdmitx/amhdmitx0/attr");
    private static final String DEFAULT_MODE = "1080p60hz";
    private static final String CHARSET = "UTF-8";

    public OutputModeManager(Context context) {
        super(context);
    }

    @Override
    public void setDefaultResolution() {
        // Goes through the same node write as setResolution, so a failure is likewise only logged.
        setResolution(DEFAULT_MODE);
    }

    @Override
    public String getCurrentResolution() {
        try {
            // trim drops surrounding whitespace such as a trailing newline, so the result matches
            // mode names like 1080p60hz. If the node can't be read, the answer comes from
            // Utils.getDisplayResolution instead.
            return FileUtils.readFileToString(DISPLAY_MODE_PATH, CHARSET).trim();
        } catch (IOException e) {
            return Utils.getDisplayResolution();
        }
    }

    @Override
    public void setResolution(String props) {
        write(DISPLAY_MODE_PATH, props);
    }

    @Override
    public void forceHdmiRgbColorspace(boolean enable) {
        write(HDMI_ATTR_PATH, enable ? "rgb,8bit" : "444,8bit");
    }

    private void write(File node, String value) {
        try {
            FileUtils.writeStringToFile(node, value, CHARSET);
        } catch (IOException e) {
            Log.w(TAG, "Cannot write " + node + ": " + e.getMessage());
        }
    }
}
