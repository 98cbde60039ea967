/*
 * Process-wide flag telling whether the MPI service runs. It is volatile so every thread sees the
 * last write.
 */
package com.android.devicecontrol.mpi.utils;

public class Utils {
    private static volatile boolean sMpiServiceRunning;

    public static void setMpiServiceRunning(boolean running) {
        sMpiServiceRunning = running;
    }

    public static boolean isMpiServiceRunning() {
        return sMpiServiceRunning;
    }
}
