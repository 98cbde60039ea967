package com.android.devicecontrol.mpi.connections;

/**
 * An open link to the TV. Bytes read from the link are handed to the vendor that opened it.
 */
public interface IMpiConnection {
    void write(byte[] bytes);

    void disconnect();
}
