/*
 * Base for server-facing services. It holds the device identity (serial number, MAC address and
 * tuner type) and builds the authentication token sent to the server. Both constructors store the
 * application context and read the token lifetime from resources; the identity either comes from
 * the caller or is read from the device. When Utils.acceptAllSslCertificates returns true, each
 * constructor also replaces the process-wide HttpsURLConnection defaults with a trust manager and
 * hostname verifier that accept everything. Subclasses set mHost, which getHostAddress returns.
 */
package com.brimevia.services;

import android.content.Context;
import android.util.Base64;

import com.brimevia.services.utils.Log;
import com.brimevia.services.utils.NetworkUtils;
import com.brimevia.services.utils.Utils;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * An abstract class to perform the authentication with the server.
 * This abstract class should be extended in order to retrieve data from the server.
 */
public abstract class BaseServices {
    private static final String TAG = "BaseServices";

    protected final Context mContext;
    protected final String mTunerType;

    private String mBuildNumber;

    // Expiration time in seconds
    private final int mExpirationTime;

    /**
     * Left null here; subclasses assign it, and getHostAddress returns null until they do.
     */
    protected String mHost;
    protected final String mSerialNumber;
    protected final String mMacAddress;

    /***
     * Constructor with the serial number and MAC address given explicitly.
     *
     * @param context Context
     */
    protected BaseServices(Context context, final String serialNumber,
                           final String macAddress) {
        // The application context is kept rather than the caller's, so a long-lived service does
        // not hold on to an activity.
        mContext = context.getApplicationContext();
        mTunerType = Utils.getTunerType();
        mMacAddress = macAddress;
        mSerialNumber = serialNumber;
        Log.i(TAG, "Serial number: " + serialNumber + "  mac address: " + macAddress);
        // Read in seconds and added to the current time when generateAuthToken builds its expiry
        // timestamp.
        mExpirationTime = mContext.getResources().getInteger(R.integer.expiration_time);

        // The block below changes static defaults, so it affects every HttpsURLConnection opened
        // afterwards anywhere in the process, not only this class's requests.
        if (Utils.acceptAllSslCertificates(mContext)) {
            Log.i(TAG, "!!! WARNING !!! Accepting all SSL certificates. This is not safe in a production environment");
            // Create a trust manager that does not validate certificate chains
            try {
                // If building the context throws, the catch below ignores the exception and the
                // existing defaults stay in place.
                final TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }

                    @Override
                    public void checkClientTrusted(
                            final X509Certificate[] certs, final String authType) {
                    }

                    @Override
                    public void checkServerTrusted(
                            final X509Certificate[] certs, final String authType) {
                    }
                }};

                final SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, trustAllCerts, new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
                // Returning true for any host turns off hostname matching as well as chain
                // validation for default connections.
                HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });
            } catch (final Exception e) {
            }
        }
    }

    /**
     * Constructor
     *
     * @param context Context
     */
    protected BaseServices(Context context) {
        mContext = context.getApplicationContext();
        mTunerType = Utils.getTunerType();
        // The MAC is read from the interface named in R.string.mac_network_interface and
        // normalised: aa:bb:cc:dd:ee:ff becomes AABBCCDDEEFF, the 12-character form that
        // generateAuthToken chunks.
        mMacAddress = NetworkUtils.getMacAddress(mContext.getString(R.string.mac_network_interface))
                .replace(":", "")
                .toUpperCase(Locale.getDefault());
        mSerialNumber = Utils.getSerialNumber(context.getApplicationContext());
        Log.i(TAG, "Serial number: " + mSerialNumber + "  mac address: " + mMacAddress);
        mExpirationTime = mContext.getResources().getInteger(R.integer.expiration_time);

        // Same certificate handling as the other constructor, also gated on
        // Utils.acceptAllSslCertificates.
        if (Utils.acceptAllSslCertificates(mContext)) {
            Log.i(TAG, "!!! WARNING !!! Accepting all SSL certificates. This is not safe in a production environment");
            // Create a trust manager that does not validate certificate chains
            try {
                final TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }

                    @Override
                    public void checkClientTrusted(
                            final X509Certificate[] certs, final String authType) {
                    }

                    @Override
                    public void checkServerTrusted(
                            final X509Certificate[] certs, final String authType) {
                    }
                }};

                final SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, trustAllCerts, new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
                HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });
            } catch (final Exception e) {
            }
        }
    }

    public String getHostAddress() {
        return mHost;
    }

    /**
     * Method to get the MAC address.
     *
     * @return String
     */
    public String getMacAddress() {
        return mMacAddress;
    }

    /**
     * Method to get the serial number.
     *
     * @return String
     */
    public String getSerialNumber() {
        return mSerialNumber;
    }

    /**
     * Interleaves chunks of a random string, the MAC address, the serial number and the
     * expiration timestamp (current time plus expiration time in seconds), appends the random
     * string and returns the Base64 encoding of the result as a hex string.
     *
     * @return String.
     */
    public String generateAuthToken() {
        // Eight random characters give four 2-character chunks; the whole random string is also
        // appended again at the end of the token.
        final String random = Utils.randomAlphaNumeric(8);
        final List<String> randomChunks = Utils.chunkString(random, 2);
        final List<String> serialNumberChunks = Utils.chunkString(mSerialNumber, 2);
        // The builder below reads MAC chunks 0 to 5 and serial chunks 0 to 3. With 2-character
        // chunks, it therefore needs at least a 12-character MAC and an 8-character serial; fewer
        // chunks make List.get throw IndexOutOfBoundsException.
        final List<String> macChunks = Utils.chunkString(mMacAddress, 2);

        final TimeZone timeZone = TimeZone.getTimeZone("UTC");
        final Calendar calendar = Calendar.getInstance(timeZone);

        // Moves the calendar forward by the configured lifetime, so the embedded timestamp is the
        // expiry moment rather than the creation moment.
        calendar.add(Calendar.SECOND, mExpirationTime);

        // Epoch seconds, which do not depend on the UTC zone chosen above.
        String currentTimestamp = String.valueOf(calendar.getTimeInMillis() / 1000);

        final StringBuilder endBuilder = new StringBuilder();
        // The timestamp is split after its sixth digit: a ten-digit value 1234567890 contributes
        // 123456 early and 7890 near the end. MAC chunks appear in the order 5, 0, 2, 4, 3, 1.
        endBuilder.append(randomChunks.get(0))
                .append(macChunks.get(5))
                .append(serialNumberChunks.get(0))
                .append(currentTimestamp.substring(0, 6))
                .append(macChunks.get(0))
                .append(serialNumberChunks.get(1))
                .append(randomChunks.get(1))
                .append(macChunks.get(2))
                .append(serialNumberChunks.get(2))
                .append(randomChunks.get(2))
                .append(macChunks.get(4))
                .append(macChunks.get(3))
                .append(serialNumberChunks.get(3))
                .append(randomChunks.get(3))
                .append(macChunks.get(1))
                .append(currentTimestamp.substring(6));

        // Serial chunks past the fourth are appended in order, so every character of a serial
        // longer than 8 characters is included.
        for (int i = 4; i < serialNumberChunks.size(); i++) {
            endBuilder.append(serialNumberChunks.get(i));
        }

        endBuilder.append(random);
        // Base64.DEFAULT wraps long output with line breaks and ends it with a newline, so those
        // bytes are also hex-encoded; getBytes uses the platform default charset.
        final byte[] toHexData = Base64.encode(endBuilder.toString().getBytes(), Base64.DEFAULT);

        // The token is the hex form of the Base64 text, two characters per byte: a Base64
        // character Q becomes 51.
        return convertToHexString(toHexData);
    }

    private String convertToHexString(byte[] bytes) {
        final StringBuilder sBuilder = new StringBuilder(2 * bytes.length);
        for (byte b : bytes) {
            // %02x keeps leading zeros, so each byte gives exactly two characters; Formatter
            // prints a negative byte as its unsigned value.
            sBuilder.append(String.format("%02x", b));
        }
        return sBuilder.toString();
    }
}
