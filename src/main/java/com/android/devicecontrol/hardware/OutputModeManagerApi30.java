/*
 * Output-mode helper used on SDK 30: it reports the current resolution from
 * Utils.getDisplayResolution, and resolution changes and the RGB colorspace switch do nothing.
 */
package com.android.devicecontrol.hardware;

import android.content.Context;

import com.android.devicecontrol.utils.Utils;

/** @noinspection FieldCanBeLocal*/
public class OutputModeManagerApi30 extends BaseOutputModeManager {

    private static final String TAG = "OutputModeManagerApi30";

    /**
     * All setup is done by the base class.
     */
    public OutputModeManagerApi30(Context context) {
        super(context);

    }

    @Override
    public String getCurrentResolution() {
        return Utils.getDisplayResolution();
    }

    @Override
    public void setDefaultResolution() {

    }

    @Override
    public void setResolution(String props) {

    }

    @Override
    public void forceHdmiRgbColorspace(boolean enable) {

    }
}
