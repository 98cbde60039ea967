/*
 * Stand-in for the thin-downloadmanager library (not served by Maven Central): only the members
 * this program calls, written for it.
 */
package com.thin.downloadmanager;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One file to download from a URI to a destination path.
 */
public class DownloadRequest {
    private final Uri mUri;
    private Uri mDestinationUri;
    private DefaultRetryPolicy mRetryPolicy;
    private DownloadStatusListenerV1 mStatusListener;
    private final Map<String, String> mCustomHeaders = new LinkedHashMap<>();
    private volatile boolean mCancelled;

    public DownloadRequest(Uri uri) {
        mUri = uri;
    }

    public DownloadRequest addCustomHeader(String key, String value) {
        mCustomHeaders.put(key, value);
        return this;
    }

    public DownloadRequest setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        mRetryPolicy = retryPolicy;
        return this;
    }

    public DownloadRequest setDestinationURI(Uri destinationUri) {
        mDestinationUri = destinationUri;
        return this;
    }

    public DownloadRequest setStatusListener(DownloadStatusListenerV1 statusListener) {
        mStatusListener = statusListener;
        return this;
    }

    Uri getUri() {
        return mUri;
    }

    Uri getDestinationURI() {
        return mDestinationUri;
    }

    DefaultRetryPolicy getRetryPolicy() {
        return mRetryPolicy;
    }

    DownloadStatusListenerV1 getStatusListener() {
        return mStatusListener;
    }

    Map<String, String> getCustomHeaders() {
        return mCustomHeaders;
    }

    boolean isCancelled() {
        return mCancelled;
    }

    void cancel() {
        mCancelled = true;
    }
}
