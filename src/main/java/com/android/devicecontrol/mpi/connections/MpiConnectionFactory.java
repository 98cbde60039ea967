/*
 * The vendor passed in receives every chunk the link reads, through the reader thread that
 * SerialMpiConnection starts in its constructor.
 */
package com.android.devicecontrol.mpi.connections;

import android.content.Context;

import com.android.devicecontrol.R;
import com.android.devicecontrol.mpi.vendors.IMpiVendor;
import com.android.devicecontrol.utils.Log;

import java.io.IOException;

public class MpiConnectionFactory {
    private static final String TAG = "MpiConnectionFactory";

    /**
     * Opens the TV link named by R.string.mpi_device_path; null when it can't be opened.
     */
    public static IMpiConnection connect(Context context, IMpiVendor mpiVendor) {
        String path = context.getString(R.string.mpi_device_path);
        try {
            return new SerialMpiConnection(path, mpiVendor);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot open MPI link " + path + ": " + e);
            return null;
        }
    }
}
