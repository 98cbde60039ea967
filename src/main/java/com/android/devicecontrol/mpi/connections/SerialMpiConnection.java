package com.android.devicecontrol.mpi.connections;

import com.android.devicecontrol.mpi.vendors.IMpiVendor;
import com.android.devicecontrol.utils.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

/**
 * The TV link on a serial character device (e.g. /dev/ttyS1). A thread of its own reads the
 * device and hands every chunk read to the vendor; writes go out on a second descriptor, so a
 * blocked read never holds them up. Closing the channels wakes the reader, which then ends.
 */
public class SerialMpiConnection implements IMpiConnection {
    private static final String TAG = "SerialMpiConnection";

    private final FileChannel mInput;
    private final FileChannel mOutput;
    private final IMpiVendor mMpiVendor;
    private final Thread mReadThread;

    public SerialMpiConnection(String path, IMpiVendor mpiVendor) throws IOException {
        Path device = Paths.get(path);
        mInput = FileChannel.open(device, StandardOpenOption.READ);
        try {
            mOutput = FileChannel.open(device, StandardOpenOption.WRITE);
        } catch (IOException e) {
            mInput.close();
            throw e;
        }
        mMpiVendor = mpiVendor;
        mReadThread = new Thread(this::read, "MpiRead");
        mReadThread.start();
    }

    private void read() {
        ByteBuffer buffer = ByteBuffer.allocate(256);
        try {
            int count;
            while ((count = mInput.read(buffer)) >= 0) {
                if (count > 0) {
                    mMpiVendor.onDataReceived(Arrays.copyOf(buffer.array(), count));
                }
                buffer.clear();
            }
        } catch (ClosedChannelException e) {
            // disconnect() closed the link
        } catch (IOException e) {
            Log.w(TAG, "Reading the MPI link failed: " + e);
        }
    }

    @Override
    public synchronized void write(byte[] bytes) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            while (buffer.hasRemaining()) {
                mOutput.write(buffer);
            }
        } catch (IOException e) {
            Log.w(TAG, "Writing to the MPI link failed: " + e);
        }
    }

    @Override
    public void disconnect() {
        try {
            mInput.close();
            mOutput.close();
        } catch (IOException e) {
            Log.w(TAG, "Closing the MPI link failed: " + e);
        }
    }
}
