/*
 * Reads facts about a named network interface and the Wi-Fi link. Sysfs files under /sys/class/net
 * go through readSysFile, which trims the text and turns any IOException into null, and
 * readCounter parses such a file into a long. getMacAddress tries sysfs first and falls back to
 * java.net.NetworkInterface, which getLocalIpAddress uses directly. A missing interface or file
 * gives UNKNOWN, null or 0 rather than an exception.
 */
package com.brimevia.services.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.brimevia.services.model.NetworkStats;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Network interface information read from the system (sysfs and the network services).
 */
public class NetworkUtils {
    private static final String TAG = "NetworkUtils";

    /**
     * Ends in a slash so the interface name can be appended directly; for example, eth0 gives
     * /sys/class/net/eth0/address.
     */
    private static final String SYS_CLASS_NET = "/sys/class/net/";

    /**
     * The interface's MAC address as aa:bb:cc:dd:ee:ff, or "UNKNOWN" when it has none.
     */
    public static String getMacAddress(String iface) {
        final String address = readSysFile(new File(SYS_CLASS_NET + iface + "/address"));
        // An empty file counts as missing and falls through to NetworkInterface.
        if (address != null && !address.isEmpty()) {
            return address;
        }
        try {
            final NetworkInterface networkInterface = NetworkInterface.getByName(iface);
            // getByName returns null for an unknown name, and getHardwareAddress returns null when
            // the interface has no address.
            final byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
            if (mac != null && mac.length > 0) {
                final StringBuilder builder = new StringBuilder();
                for (byte b : mac) {
                    // A colon goes before each byte except the first, so six bytes give five
                    // colons.
                    if (builder.length() > 0) {
                        builder.append(':');
                    }
                    // Prints zero-padded lower-case hex: 10 prints as 0a, and a negative byte such
                    // as -1 prints as ff because %x formats a Byte as unsigned.
                    builder.append(String.format("%02x", b));
                }
                return builder.toString();
            }
        } catch (SocketException e) {
            Log.e(TAG, "MAC address of " + iface + " not readable: " + e.getMessage());
        }
        return "UNKNOWN";
    }

    /**
     * The RSSI of the current Wi-Fi connection (dBm) and its quality in percent
     * (-100 dBm or less is 0, -50 dBm or more is 100).
     */
    public static int[] getWifiSignalStrength(Context context) {
        final WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        final WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        // Without a manager or connection, the RSSI is WifiInfo.INVALID_RSSI, which is -127 and
        // far below -100, so quality becomes 0.
        final int rssi = info == null ? WifiInfo.INVALID_RSSI : info.getRssi();
        // Quality rises two points per dBm above -100: -70 gives 2*30 = 60, and -40 gives 120,
        // which is clamped to 100.
        final int quality = Math.max(0, Math.min(100, 2 * (rssi + 100)));
        return new int[]{rssi, quality};
    }

    /**
     * The first IPv4 address of the interface, or null when it has none.
     */
    public static String getLocalIpAddress(String iface) {
        try {
            final NetworkInterface networkInterface = NetworkInterface.getByName(iface);
            if (networkInterface != null) {
                // Takes the first IPv4 address in the enumeration's order and skips IPv6 entries.
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, "Addresses of " + iface + " not readable: " + e.getMessage());
        }
        // This is also the result for an unknown interface or for one with only IPv6 addresses.
        return null;
    }

    /**
     * True only when a Wi-Fi network info exists and reports connected; no manager or no Wi-Fi
     * network gives false.
     */
    public static boolean isWifiConnected(Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager == null ? null : manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /**
     * The interface's received and sent bytes and errors; an unreadable counter reads as 0.
     */
    public static NetworkStats getNetworkStats(String iface) {
        // Holds one file per counter, for example /sys/class/net/wlan0/statistics/rx_bytes.
        final String dir = SYS_CLASS_NET + iface + "/statistics/";
        final Map<String, Long> rxInfo = new HashMap<>();
        final Map<String, Long> txInfo = new HashMap<>();
        rxInfo.put("bytes", readCounter(dir + "rx_bytes"));
        rxInfo.put("errs", readCounter(dir + "rx_errors"));
        txInfo.put("bytes", readCounter(dir + "tx_bytes"));
        txInfo.put("errs", readCounter(dir + "tx_errors"));
        return new NetworkStats(rxInfo, txInfo);
    }

    /**
     * A missing file or non-numeric text reads as 0, so a failed read looks like a real zero.
     */
    private static long readCounter(String path) {
        final String value = readSysFile(new File(path));
        try {
            return value == null ? 0L : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static String readSysFile(File file) {
        try {
            // trim drops the newline that ends each sysfs value, which Long.parseLong would
            // reject.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return null;
        }
    }
}
