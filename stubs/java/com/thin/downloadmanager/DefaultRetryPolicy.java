/*
 * Stand-in for the thin-downloadmanager library (not served by Maven Central): only the members
 * this program calls, written for it.
 */
package com.thin.downloadmanager;

/**
 * Timeout and retries of a download: after each failed attempt the timeout grows by
 * backoffMultiplier times itself, until maxRetries retries were made.
 */
public class DefaultRetryPolicy {
    private int mCurrentTimeoutMs;
    private int mCurrentRetryCount;
    private final int mMaxRetries;
    private final float mBackoffMultiplier;

    public DefaultRetryPolicy(int initialTimeoutMs, int maxRetries, float backoffMultiplier) {
        mCurrentTimeoutMs = initialTimeoutMs;
        mMaxRetries = maxRetries;
        mBackoffMultiplier = backoffMultiplier;
    }

    int getCurrentTimeout() {
        return mCurrentTimeoutMs;
    }

    /**
     * Counts a failed attempt; returns whether another one may be made.
     */
    boolean retry() {
        mCurrentRetryCount++;
        mCurrentTimeoutMs += (int) (mCurrentTimeoutMs * mBackoffMultiplier);
        return mCurrentRetryCount <= mMaxRetries;
    }
}
