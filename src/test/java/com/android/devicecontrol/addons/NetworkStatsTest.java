/*
 * Checks NetworkStats.getNetworkUsageStats against a network stats service built from dynamic
 * proxies, with packages installed under chosen uids. Every method of the service returns one
 * session, and every session method except close returns rows picked by the template's match rule.
 * The usage test then checks per-uid byte pairs and package lists and counts session closes, and
 * the second test rejects a network type other than Ethernet or Wi-Fi.
 */
package com.android.devicecontrol.addons;

import static android.net.ConnectivityManager.TYPE_ETHERNET;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkTemplate;
import android.util.SparseArray;

import com.android.devicecontrol.model.NetworkUsageStat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatsTest {

    /**
     * Counts close calls on the session; usageByUidAndType expects 2, one per network type it asks
     * for.
     */
    private int closed;

    /** The host's network stats service, answering with Ethernet and Wi-Fi rows made here. */
    @Before
    public void setUp() {
        // a[0] is taken as the NetworkTemplate of the query, so any session method other than
        // close must carry one as its first argument.
        INetworkStatsSession session = proxy(INetworkStatsSession.class, (p, m, a) -> {
            // Returns the count before the increment, boxed, and skips building rows.
            if (m.getName().equals("close")) return closed++;
            android.net.NetworkStats stats = new android.net.NetworkStats(0, 2);
            if (((NetworkTemplate) a[0]).getMatchRule() == NetworkTemplate.MATCH_ETHERNET) {
                stats.insertEntry("eth0", 10050, 0, 0, 100, 1, 40, 1, 0);
                stats.insertEntry("eth0", 10099, 0, 0, 5, 1, 1, 1, 0);
            } else {
                stats.insertEntry("wlan0", 10050, 0, 0, 7, 1, 3, 1, 0);
            }
            return stats;
        });
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class,
                proxy(INetworkStatsService.class, (p, m, a) -> session));
        install("com.example.a", 10050);
        install("com.example.b", 10050);
        install("com.example.c", 10051);
    }

    @Test
    public void usageByUidAndType() {
        SparseArray<NetworkUsageStat> usage = new NetworkStats(null).getNetworkUsageStats(
                new java.util.TreeSet<>(Arrays.asList(TYPE_ETHERNET, TYPE_WIFI)), 0, 1000);
        // Both packages share uid 10050 and are listed under that one entry.
        assertEquals(Arrays.asList("com.example.a", "com.example.b"), usage.get(10050).getPackages());
        assertArrayEquals(new long[]{100, 40}, usage.get(10050).getBytes(TYPE_ETHERNET));
        assertArrayEquals(new long[]{7, 3}, usage.get(10050).getBytes(TYPE_WIFI));
        assertArrayEquals(new long[]{0, 0}, usage.get(10051).getBytes(TYPE_ETHERNET));
        assertTrue(usage.get(10099).getPackages().isEmpty());
        assertArrayEquals(new long[]{5, 1}, usage.get(10099).getBytes(TYPE_ETHERNET));
        assertEquals(2, closed);
    }

    @Test(expected = IllegalArgumentException.class)
    public void otherNetworkTypeThrows() {
        // TYPE_MOBILE is neither of the two types the session answers for, so the call must throw.
        new NetworkStats(null).getNetworkUsageStats(
                Collections.singleton(ConnectivityManager.TYPE_MOBILE), 0, 1000);
    }

    private static void install(String name, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = uid;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler answer) {
        // Every call on the returned object goes to answer, so one lambda stands for the whole
        // interface.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, answer);
    }
}
