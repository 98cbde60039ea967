/*
 * Process-wide singleton that builds and caches one Socket.IO client for the host in
 * R.string.socket_io_remote_services_url. It passes the device's MAC address, serial number and a
 * token as the connection query. It also fills Wireless objects with Wi-Fi status read from wlan0.
 * The first getInstance call fixes which BaseServices constructor, and so which identity, the
 * instance uses. The first getSocketClient call fixes the options of the socket that every later
 * call returns.
 */
package com.brimevia.services;

import android.content.Context;

import com.brimevia.services.model.NetworkStats;
import com.brimevia.services.newapiretrofit.models.Wireless;
import com.brimevia.services.utils.Log;
import com.brimevia.services.utils.NetworkUtils;
import com.brimevia.services.utils.Utils;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.client.SocketOptionBuilder;

import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

public class SocketIoServices extends BaseServices {
    private static final String TAG = "SocketIoServices";

    /**
     * Written only inside the synchronized getInstance methods, so at most one instance is ever
     * created.
     */
    private static volatile SocketIoServices sInstance;

    private Socket socketClient;
    /**
     * Converted to milliseconds for the connection timeout, so 10080 seconds becomes 10,080,000
     * ms; only the first buildOptions overload applies it.
     */
    private static int TIMEOUT_IN_SECS = 10080;

    /**
     * Singleton pattern.
     *
     * @param context Context
     * @return SocketIoServices
     */
    public static synchronized SocketIoServices getInstance(final Context context) {
        // Once the instance exists, later calls return it and ignore their arguments, including
        // those passed to the other overload.
        if (sInstance == null) {
            sInstance = new SocketIoServices(context);
        }
        return sInstance;
    }

    /**
     * Singleton pattern.
     *
     * @param context Context
     * @return SocketIoServices
     */
    public static synchronized SocketIoServices getInstance(Context context, String serialNumber, String macAddress) {
        if (sInstance == null) {
            sInstance = new SocketIoServices(context, serialNumber, macAddress);
        }
        return sInstance;
    }

    /**
     * Constructor of the class.
     *
     * @param context Context
     */
    private SocketIoServices(Context context) {
        super(context);
        mHost = context.getResources().getString(R.string.socket_io_remote_services_url);
    }

    /**
     * Constructor of the class.
     *
     * @param context Context
     */
    private SocketIoServices(final Context context, final String serialNumber,
                             final String macAddress) {
        super(context, serialNumber, macAddress);
        mHost = context.getResources().getString(R.string.socket_io_remote_services_url);
    }

    private IO.Options buildOptions(final String token) {
        final StringBuilder queryBuilder = new StringBuilder();
        final String serialNumber = getSerialNumber();
        final String macAddress = getMacAddress();

        // The mac_address parameter is left out when the MAC is the literal UNKNOWN, giving
        // serial_number=S&token=T instead of mac_address=M&serial_number=S&token=T.
        if (!macAddress.equals("UNKNOWN")) {
            queryBuilder.append("mac_address=").append(macAddress).append("&");
        }

        queryBuilder.append("serial_number=").append(serialNumber).append("&").append("token=").append(token);

        Log.e(TAG, "Options: ");
        Log.e(TAG, "serial_number=: " + serialNumber);
        Log.e(TAG, "mac_address=: " + macAddress);

        // Reconnection is off, so after a disconnect the caller has to connect again itself;
        // transports are listed with websocket first, then polling.
        final SocketOptionBuilder optionBuilder = IO.Options.builder()
                .setQuery(queryBuilder.toString())
                .setReconnection(false)
                .setTimeout(TimeUnit.SECONDS.toMillis(TIMEOUT_IN_SECS))
                .setTransports(new String[]{"websocket", "polling"});

        if (mHost.startsWith("https://")) {
            optionBuilder.setSecure(true);
        }

        return optionBuilder.build();
    }

    /**
     * Builds the same query as the other overload but from explicit identity values, and sets no
     * timeout on the builder.
     */
    private IO.Options buildOptions(final String token, final String serialNumber,
                                    final String macAddress) {
        final StringBuilder queryBuilder = new StringBuilder();

        if (!macAddress.equals("UNKNOWN")) {
            queryBuilder.append("mac_address=").append(macAddress).append("&");
        }

        queryBuilder.append("serial_number=").append(serialNumber).append("&").append("token=").append(token);

        Log.e(TAG, "Options: ");
        Log.e(TAG, "serial_number=: " + serialNumber);
        Log.e(TAG, "mac_address=: " + macAddress);

        final SocketOptionBuilder optionBuilder = IO.Options.builder()
                .setQuery(queryBuilder.toString())
                .setReconnection(false)
                .setTransports(new String[]{"websocket", "polling"});

        if (mHost.startsWith("https://")) {
            optionBuilder.setSecure(true);
        }

        return optionBuilder.build();
    }

    /**
     * Retrieves the socket io client
     *
     * @return Socket
     */
    public Socket getSocketClient(final String token) throws URISyntaxException {
        Log.e(TAG, "Host: " + mHost);
        // The socket is created once. Later calls return it unchanged even with a different token,
        // because the token is fixed in the query at creation.
        if (socketClient == null) {
            socketClient = IO.socket(mHost, buildOptions(token));
        }

        return socketClient;
    }

    /**
     * Builds socket client inner object
     *
     * @return Socket
     * @throws URISyntaxException
     */
    public Socket getSocketClient(final String token, final String serialNumber,
                                  final String macAddress) throws URISyntaxException {
        Log.e(TAG, "Host: " + mHost);
        // Shares socketClient with the other overload, so whichever overload runs first decides
        // the options.
        if (socketClient == null) {
            socketClient = IO.socket(mHost, buildOptions(token, serialNumber, macAddress));
        }

        return socketClient;
    }

    /*
     * Method to get the network information.
     */
    public Wireless getWirelessInfo(final Context context, final Wireless wireless) {
        // Retrieves the RSSI level.
        final int[] rssiLevelAndQuality = NetworkUtils.getWifiSignalStrength(context);
        // NetworkUtils.getWifiSignalStrength returns the RSSI level at index 0 and a quality value
        // at index 1.
        wireless.setRssiLevel(rssiLevelAndQuality[0]);
        wireless.setQuality(rssiLevelAndQuality[1]);

        final String ipAddress = NetworkUtils.getLocalIpAddress("wlan0");
        // Availability depends only on wlan0 having a local IP address, while status reflects
        // NetworkUtils.isWifiConnected, so the two can differ.
        wireless.setIsAvailable((ipAddress != null));
        wireless.setStatus(NetworkUtils.isWifiConnected(context) ? 1 : 0);
        final NetworkStats networkStats = NetworkUtils.getNetworkStats("wlan0");
        wireless.setMacAddress(NetworkUtils.getMacAddress("wlan0"));
        // Byte and error counters come from the rx and tx maps, under the keys bytes and errs.
        wireless.setRxBytes(networkStats.getRxInfo().get("bytes"));
        wireless.setTxBytes(networkStats.getTxInfo().get("bytes"));
        wireless.setRxPackageErrors(networkStats.getRxInfo().get("errs"));
        wireless.setTxPackageErrors(networkStats.getTxInfo().get("errs"));
        wireless.setIpAddress(ipAddress == null? "Not available" : ipAddress);
        // The passed object is modified in place and also returned.
        return wireless;
    }

    @Deprecated
    public SSLContext getSSLContext(final String protocol) {
        // Both deprecated overloads delegate to Utils.getSSLContext with the application context
        // held by BaseServices.
        return Utils.getSSLContext(mContext, protocol);
    }

    @Deprecated
    public SSLContext getSSLContext(final String ... protocols) {
        return Utils.getSSLContext(mContext, protocols);
    }
}
