/*
 * A Gson payload for one wireless interface, filled through setters and written under the
 * snake_case names; it has no getters.
 */
package com.brimevia.services.newapiretrofit.models;

import com.google.gson.annotations.SerializedName;

/**
 * Wireless interface information sent to the backend.
 */
public class Wireless {
    /**
     * NetworkUtils.getWifiSignalStrength yields an RSSI in dBm and a 0 to 100 quality, in that
     * order.
     */
    @SerializedName("rssi_level")
    private int rssiLevel;
    @SerializedName("quality")
    private int quality;
    @SerializedName("is_available")
    private boolean isAvailable;
    @SerializedName("status")
    private int status;
    /**
     * NetworkUtils.getMacAddress gives this as colon-separated lower-case hex, or UNKNOWN.
     */
    @SerializedName("mac_address")
    private String macAddress;
    @SerializedName("ip_address")
    private String ipAddress;
    /**
     * These are long because byte totals pass the int range after about 2 GB.
     */
    @SerializedName("rx_bytes")
    private long rxBytes;
    @SerializedName("tx_bytes")
    private long txBytes;
    /**
     * Sysfs names these counters rx_errors and tx_errors, and NetworkUtils.getNetworkStats stores
     * them under errs.
     */
    @SerializedName("rx_package_errors")
    private long rxPackageErrors;
    @SerializedName("tx_package_errors")
    private long txPackageErrors;

    public void setRssiLevel(int rssiLevel) {
        this.rssiLevel = rssiLevel;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    /**
     * Gson reads the field itself, so this setter's name matters only to callers.
     */
    public void setIsAvailable(boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setRxBytes(long rxBytes) {
        this.rxBytes = rxBytes;
    }

    public void setTxBytes(long txBytes) {
        this.txBytes = txBytes;
    }

    public void setRxPackageErrors(long rxPackageErrors) {
        this.rxPackageErrors = rxPackageErrors;
    }

    public void setTxPackageErrors(long txPackageErrors) {
        this.txPackageErrors = txPackageErrors;
    }
}
