package com.brimevia.services.model;

import java.util.Map;

/**
 * Counters of a network interface: each map holds "bytes" and "errs".
 */
public class NetworkStats {
    private final Map<String, Long> mRxInfo;
    private final Map<String, Long> mTxInfo;

    public NetworkStats(Map<String, Long> rxInfo, Map<String, Long> txInfo) {
        mRxInfo = rxInfo;
        mTxInfo = txInfo;
    }

    public Map<String, Long> getRxInfo() {
        return mRxInfo;
    }

    public Map<String, Long> getTxInfo() {
        return mTxInfo;
    }
}
