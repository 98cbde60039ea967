/*
 * Builds per-UID network usage totals for the installed applications. getNetworkUsageStats first
 * creates one NetworkUsageStat for each installed application's UID and records the package names.
 * Then, for each requested connection type, it opens a session on the system network stats
 * service, reads the per-UID summary for the time range and adds the received and transmitted
 * bytes to the matching entry. The package manager and the stats service proxy are each looked up
 * once and cached. init and destroy do nothing.
 */
package com.android.devicecontrol.addons;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkTemplate;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.SparseArray;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.callbacks.DeviceControlServiceCallback;
import com.android.devicecontrol.model.NetworkUsageStat;
import com.android.devicecontrol.utils.Log;

import java.util.List;
import java.util.Set;

/**
 * Network stats addon
 *
 * <p>Fetches data usage information for all installed packages
 */
public class NetworkStats extends Addon {
  private static final String TAG = "NetworkStats";

  private PackageManager mPackageManager;
  private INetworkStatsService mNetworkStatsService;

  /**
   * Fetches the package manager from the DeviceControl instance on the first call and caches it;
   * synchronized so two threads cannot both pass the null check.
   */
  private synchronized PackageManager getPackageManager() {
    if (mPackageManager == null) {
      mPackageManager = DeviceControl.getInstance().getPackageManager();
    }
    return mPackageManager;
  }

  /**
   * On the first call, looks up the binder registered under NETWORK_STATS_SERVICE and wraps it in
   * the service interface; later calls reuse that cached proxy.
   */
  private synchronized INetworkStatsService getNetworkStatsService() {
    if (mNetworkStatsService == null) {
      IBinder b = ServiceManager.getService(Context.NETWORK_STATS_SERVICE);

      mNetworkStatsService = INetworkStatsService.Stub.asInterface(b);
    }
    return mNetworkStatsService;
  }

  public NetworkStats(DeviceControlServiceCallback callback) {
    super(callback);
  }

  @Override
  public Addon init() {
    return this;
  }

  @Override
  public void destroy() {}

  /**
   * Adds each UID's bytes for one connection type into usageStats. Any type other than
   * TYPE_ETHERNET or TYPE_WIFI throws IllegalArgumentException, which is not caught here and
   * reaches the caller after the session is closed. A RemoteException is logged and ends the loop,
   * but bytes already added are kept.
   */
  private void getBytesForAllUid(
          SparseArray<NetworkUsageStat> usageStats,
          int networkType,
          long startTimestampMs,
          long endTimestampMs) {
    INetworkStatsSession networkStatsSession = null;
    try {
      networkStatsSession =
              getNetworkStatsService().openSession();
      NetworkTemplate networkTemplate;

      switch (networkType) {
        case ConnectivityManager.TYPE_ETHERNET:
          networkTemplate = NetworkTemplate.buildTemplateEthernet();
          break;
        case ConnectivityManager.TYPE_WIFI:
          networkTemplate = NetworkTemplate.buildTemplateWifiWildcard();
          break;
        default:
          throw new IllegalArgumentException(
                  "[getBytesForAllUid] Connection type must be one of TYPE_ETHERNET or TYPE_WIFI");
      }
      android.net.NetworkStats networkStats =
              networkStatsSession.getSummaryForAllUid(
                      networkTemplate,
                      startTimestampMs,
                      endTimestampMs,
                      false);
      // A null summary counts as zero entries, so nothing is added.
      int statsCount = networkStats != null ? networkStats.size() : 0;
      android.net.NetworkStats.Entry entry = null;
      for (int i = 0; i < statsCount; i++) {
        // The previous Entry is passed back in to be refilled, so one object is reused across the
        // loop.
        entry = networkStats.getValues(i, entry);
        // The overridden get creates a stat for a UID that has traffic but no installed package,
        // so this never yields null.
        NetworkUsageStat usageStat = usageStats.get(entry.uid);
        // Bytes are passed received first, then transmitted; for example, 500 rx and 20 tx bytes
        // become {500, 20} for this network type.
        usageStat.addBytes(networkType, new long[]{entry.rxBytes, entry.txBytes});
        Log.v(
                TAG,
                "[getBytesForAllUid] Added " +
                        entry.rxBytes +
                        " RX bytes and " +
                        entry.txBytes +
                        " TX bytes to UID " +
                        entry.uid +
                        " on interface " +
                        entry.iface);
      }
    } catch (RemoteException e) {
      Log.d(TAG, "[getBytesForAllUid] Exception:", e);
    } finally {
      // The session is closed whatever the outcome, the thrown IllegalArgumentException included.
      if (networkStatsSession != null) {
        try {
          networkStatsSession.close();
        } catch (RemoteException e) {
          Log.d(TAG, "[getBytesForAllUid] Exception:", e);
        }
      }
    }
  }

  /**
   * Interface to get NetworkUsageStats for all installed packages within a specified timestamp
   * range
   *
   * @param connectionTypes  The allowed connection types - e.g. WiFi, Ethernet etc.
   * @param startTimestampMs The start time stamp for counting the data usage
   * @param endTimestampMs   The end time stamp for counting the data usage
   * @return {@link SparseArray} - mapping the UID to an instance of {@link NetworkUsageStat} for
   * the UID
   */
  public SparseArray<NetworkUsageStat> getNetworkUsageStats(
          Set<Integer> connectionTypes, long startTimestampMs, long endTimestampMs) {
    // A lookup miss inserts a new NetworkUsageStat for that UID, so both loops below can use the
    // result without null checks.
    final SparseArray<NetworkUsageStat> usageStats =
            new SparseArray<NetworkUsageStat>() {
              @Override
              public NetworkUsageStat get(int key) {
                NetworkUsageStat usageStat = super.get(key);
                if (usageStat == null) {
                  usageStat = new NetworkUsageStat(key);
                  super.put(key, usageStat);
                }
                return usageStat;
              }
            };

    List<ApplicationInfo> packages =
            getPackageManager().getInstalledApplications(0);
    for (ApplicationInfo info : packages) {
      // Packages that share a UID land on one stat; for example, two packages with UID 1000 give a
      // single entry listing both names.
      NetworkUsageStat usageStat = usageStats.get(info.uid);
      usageStat.addPackage(info.packageName);
    }

    // Each type is a separate query whose bytes go into the same entries.
    for (Integer connectionType : connectionTypes) {
      getBytesForAllUid(usageStats, connectionType, startTimestampMs, endTimestampMs);
    }
    return usageStats;
  }
}
