/*
 * An activity that fills two labels of its layout with values from Utils in onCreate; the values
 * are read once and aren't refreshed while the screen stays open.
 */
package com.android.devicecontrol.ui.helpscreen;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.android.devicecontrol.R;
import com.android.devicecontrol.utils.Utils;

/**
 * The help screen: shows the box's serial number and MAC address.
 */
public class MainHelpAndSupportActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_help_and_support);
        TextView serialNumber = findViewById(R.id.serial_number);
        TextView macAddress = findViewById(R.id.mac_address);
        // Each label string takes its value as a format argument, so the string resource sets the
        // wording around the value.
        serialNumber.setText(getString(R.string.serial_number_label, Utils.getSerialNumber()));
        macAddress.setText(getString(R.string.mac_address_label, Utils.getMacAddress()));
    }
}
