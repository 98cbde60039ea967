package com.android.devicecontrol.mpi.vendors;

import android.content.Intent;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.mpi.connections.IMpiConnection;
import com.android.devicecontrol.utils.Log;

import java.io.ByteArrayOutputStream;

/**
 * The MPI vendor that the box reports as "generic".
 * <p>
 * Frame format (both ways): 4 bytes {@code 0xA5, command, argument, checksum}, where checksum is
 * {@code (command + argument) & 0xFF}.
 * <ul>
 * <li>Box to TV: 0x01 power (argument 1 on, 0 off), 0x02 toggle mute, 0x03 volume up,
 * 0x04 volume down (argument 0), 0x11 alive (argument 0, the answer to a poll).</li>
 * <li>TV to box: 0x10 poll (argument: the TV's power, 1 on, 0 off).</li>
 * </ul>
 * Any valid frame from the TV marks the link connected and updates the last message time; the
 * first one after being disconnected also sends MPI_CONNECTED. Bytes that don't start a valid
 * frame are dropped.
 */
public class GenericMpiVendor implements IMpiVendor {
    private static final String TAG = "GenericMpiVendor";

    public static final String VENDOR = "generic";
    public static final String ACTION_MPI_CONNECTED = "com.android.devicecontrol.action.MPI_CONNECTED";

    private static final byte START = (byte) 0xA5;
    private static final byte CMD_POWER = 0x01;
    private static final byte CMD_MUTE = 0x02;
    private static final byte CMD_VOLUME_UP = 0x03;
    private static final byte CMD_VOLUME_DOWN = 0x04;
    private static final byte CMD_POLL = 0x10;
    private static final byte CMD_ALIVE = 0x11;
    private static final int FRAME_LENGTH = 4;

    private volatile boolean mConnected;
    private volatile long mLastMessageTimestamp;
    private volatile IMpiConnection mMpiConnection;
    private volatile IMpiVendorCallback mCallback;
    private final ByteArrayOutputStream mPending = new ByteArrayOutputStream();

    private static byte[] frame(byte command, int argument) {
        return new byte[]{START, command, (byte) argument, (byte) ((command + argument) & 0xFF)};
    }

    @Override
    public byte[] controlPower(boolean turnOn) {
        return frame(CMD_POWER, turnOn ? 1 : 0);
    }

    @Override
    public byte[] toggleMute() {
        return frame(CMD_MUTE, 0);
    }

    @Override
    public byte[] volumeUp() {
        return frame(CMD_VOLUME_UP, 0);
    }

    @Override
    public byte[] volumeDown() {
        return frame(CMD_VOLUME_DOWN, 0);
    }

    @Override
    public boolean isConnected() {
        return mConnected;
    }

    @Override
    public void setConnected(boolean connected) {
        mConnected = connected;
    }

    @Override
    public long getLastMessageTimestamp() {
        return mLastMessageTimestamp;
    }

    @Override
    public void setMpiConnection(IMpiConnection mpiConnection) {
        mMpiConnection = mpiConnection;
    }

    @Override
    public void setCallback(IMpiVendorCallback callback) {
        mCallback = callback;
    }

    @Override
    public synchronized void onDataReceived(byte[] bytes) {
        mPending.write(bytes, 0, bytes.length);
        byte[] data = mPending.toByteArray();
        int i = 0;
        while (data.length - i >= FRAME_LENGTH) {
            if (data[i] == START && data[i + 3] == (byte) ((data[i + 1] + data[i + 2]) & 0xFF)) {
                onMessage(data[i + 1], data[i + 2]);
                i += FRAME_LENGTH;
            } else {
                i++;
            }
        }
        mPending.reset();
        mPending.write(data, i, data.length - i);
    }

    private void onMessage(byte command, byte argument) {
        mLastMessageTimestamp = System.currentTimeMillis();
        if (!mConnected) {
            mConnected = true;
            Log.d(TAG, "Connected to the TV");
            DeviceControl.getInstance().sendBroadcast(new Intent(ACTION_MPI_CONNECTED));
        }

        IMpiVendorCallback callback = mCallback;
        if (command == CMD_POLL && callback != null) {
            callback.onNewMessage(frame(CMD_ALIVE, 0));
        }
    }
}
