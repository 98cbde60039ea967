package com.brimevia.services.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.brimevia.services.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Device identity, random strings and SSL helpers of the services library.
 */
public class Utils {
    private static final String TAG = "Utils";

    private static final File TUNER_TYPE_PATH = new File("/sys/class/stb/nimtype");
    private static final String ALPHA_NUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The device serial number (the app is privileged, so it may read it); Build.UNKNOWN when
     * the permission is missing.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getSerialNumber(Context context) {
        try {
            return Build.getSerial();
        } catch (SecurityException e) {
            Log.e(TAG, "Serial number not readable: " + e.getMessage());
            return Build.UNKNOWN;
        }
    }

    /**
     * The box's tuner type as the kernel reports it; empty when the box has none.
     */
    public static String getTunerType() {
        try {
            return new String(Files.readAllBytes(TUNER_TYPE_PATH.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "";
        }
    }

    public static String randomAlphaNumeric(int count) {
        final StringBuilder builder = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            builder.append(ALPHA_NUMERIC.charAt(RANDOM.nextInt(ALPHA_NUMERIC.length())));
        }
        return builder.toString();
    }

    /**
     * Splits text into chunks of size characters; the last chunk may be shorter.
     */
    public static List<String> chunkString(String text, int size) {
        final List<String> chunks = new ArrayList<>();
        for (int i = 0; i < text.length(); i += size) {
            chunks.add(text.substring(i, Math.min(text.length(), i + size)));
        }
        return chunks;
    }

    /**
     * An SSL context for the first of the protocols this runtime supports, or null when it
     * supports none. It trusts every certificate when acceptAllSslCertificates allows it.
     */
    public static SSLContext getSSLContext(Context context, String... protocols) {
        TrustManager[] trustManagers = null;
        if (acceptAllSslCertificates(context)) {
            trustManagers = new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }};
        }
        for (String protocol : protocols) {
            try {
                final SSLContext sslContext = SSLContext.getInstance(protocol);
                sslContext.init(null, trustManagers, RANDOM);
                return sslContext;
            } catch (GeneralSecurityException e) {
                Log.w(TAG, "Protocol " + protocol + " not available: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * R.bool.accept_all_ssl_certificates, honoured only by a debuggable build: a release build
     * always checks certificates and host names.
     */
    public static boolean acceptAllSslCertificates(Context context) {
        return context.getResources().getBoolean(R.bool.accept_all_ssl_certificates)
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
