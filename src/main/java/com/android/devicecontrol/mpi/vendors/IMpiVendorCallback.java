package com.android.devicecontrol.mpi.vendors;

public interface IMpiVendorCallback {
    /**
     * The answer the vendor gives to a message from the TV: frames to write back on the link.
     */
    void onNewMessage(byte[] bytes);
}
