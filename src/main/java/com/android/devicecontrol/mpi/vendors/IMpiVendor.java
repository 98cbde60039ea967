package com.android.devicecontrol.mpi.vendors;

import com.android.devicecontrol.mpi.connections.IMpiConnection;

/**
 * Speaks one TV maker's MPI protocol: builds the frames of each command and reads what the TV
 * sends on the link.
 */
public interface IMpiVendor {
    byte[] controlPower(boolean turnOn);

    byte[] toggleMute();

    byte[] volumeUp();

    byte[] volumeDown();

    boolean isConnected();

    void setConnected(boolean connected);

    long getLastMessageTimestamp();

    void setMpiConnection(IMpiConnection mpiConnection);

    void setCallback(IMpiVendorCallback callback);

    /**
     * Bytes the connection read from the link, in the order they came.
     */
    void onDataReceived(byte[] bytes);
}
