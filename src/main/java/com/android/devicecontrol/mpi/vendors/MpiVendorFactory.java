package com.android.devicecontrol.mpi.vendors;

import com.android.devicecontrol.hardware.IHardwareDevice;

public class MpiVendorFactory {
    /**
     * The vendor for the TV the box reports; null when the box reports none we speak.
     */
    public static IMpiVendor getMpiVendor(IHardwareDevice hardwareDevice) {
        String vendor = hardwareDevice.getMpiVendor();
        if (GenericMpiVendor.VENDOR.equalsIgnoreCase(vendor)) {
            return new GenericMpiVendor();
        }
        return null;
    }
}
