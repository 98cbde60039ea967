package com.android.devicecontrol.model;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Data usage of one UID: the packages sharing it and its {rx, tx} bytes per network type.
 */
public class NetworkUsageStat {

    private final int mUid;
    private final List<String> mPackages = new ArrayList<>();
    private final SparseArray<long[]> mBytes = new SparseArray<>();

    public NetworkUsageStat(int uid) {
        mUid = uid;
    }

    public int getUid() {
        return mUid;
    }

    public void addPackage(String packageName) {
        mPackages.add(packageName);
    }

    public List<String> getPackages() {
        return mPackages;
    }

    /**
     * Adds rxTx[0] received and rxTx[1] sent bytes to the totals of the network type.
     */
    public void addBytes(int networkType, long[] rxTx) {
        long[] total = getBytes(networkType);
        total[0] += rxTx[0];
        total[1] += rxTx[1];
        mBytes.put(networkType, total);
    }

    /**
     * {rx, tx} for the network type, {0, 0} when none were added.
     */
    public long[] getBytes(int networkType) {
        long[] total = mBytes.get(networkType);
        return total != null ? total : new long[]{0, 0};
    }
}
