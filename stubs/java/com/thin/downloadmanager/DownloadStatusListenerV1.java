/*
 * Stand-in for the thin-downloadmanager library (not served by Maven Central): only the members
 * this program calls, written for it.
 */
package com.thin.downloadmanager;

/**
 * Receives the outcome of a {@link DownloadRequest}. Called on the download thread.
 */
public interface DownloadStatusListenerV1 {

    void onDownloadComplete(DownloadRequest downloadRequest);

    void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage);

    void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress);
}
