/*
 * Stand-in for the speed test library (com.agilecontent.speedtest), which is not served: measures
 * ping/jitter, download and upload over HTTP against the selected server, on its own thread.
 */
package com.agilecontent.speedtest.core;

import com.agilecontent.speedtest.core.config.SpeedtestConfig;
import com.agilecontent.speedtest.core.config.TelemetryConfig;
import com.agilecontent.speedtest.core.serverSelector.TestPoint;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;

public class Speedtest {

    public abstract static class SpeedtestHandler {
        public abstract void onPingJitterUpdate(double ping, double jitter, double progress);

        public abstract void onDownloadUpdate(double mbps, double progress);

        public abstract void onUploadUpdate(double mbps, double progress);

        public abstract void onEnd();

        public abstract void onCriticalFailure(String error);
    }

    private SpeedtestConfig config = new SpeedtestConfig(new JSONObject());
    private TelemetryConfig telemetry = new TelemetryConfig();
    private TestPoint server;

    public void setSpeedtestConfig(SpeedtestConfig config) {
        this.config = config;
    }

    public void setTelemetryConfig(TelemetryConfig telemetry) {
        this.telemetry = telemetry;
    }

    public void setSelectedServer(TestPoint server) {
        this.server = server;
    }

    public void start(final SpeedtestHandler handler) {
        new Thread(() -> {
            try {
                if (server == null || server.getServer() == null) {
                    throw new IOException("No server selected");
                }
                run(handler);
                handler.onEnd();
            } catch (IOException e) {
                handler.onCriticalFailure(e.toString());
            }
        }, "Speedtest").start();
    }

    private void run(SpeedtestHandler handler) throws IOException {
        int count = config.getPingCount();
        double sum = 0, jitter = 0, last = -1;
        for (int i = 1; i <= count; i++) {
            long t0 = System.nanoTime();
            request("GET", server.getServer() + server.getPingURL(), null);
            double ms = (System.nanoTime() - t0) / 1e6;
            if (last >= 0) {
                jitter += Math.abs(ms - last);
            }
            last = ms;
            sum += ms;
            handler.onPingJitterUpdate(sum / i, i > 1 ? jitter / (i - 1) : 0, (double) i / count);
        }

        long t0 = System.nanoTime();
        long bytes = request("GET",
            server.getServer() + server.getDlURL() + "?ckSize=" + config.getDlChunks(), null);
        double dl = mbps(bytes, t0);
        handler.onDownloadUpdate(dl, 1);

        byte[] body = new byte[config.getUlKiB() * 1024];
        new Random().nextBytes(body);
        t0 = System.nanoTime();
        request("POST", server.getServer() + server.getUlURL(), body);
        double ul = mbps(body.length, t0);
        handler.onUploadUpdate(ul, 1);

        if (!TelemetryConfig.LEVEL_DISABLED.equals(telemetry.getTelemetryLevel())
            && telemetry.getServer() != null && !telemetry.getServer().isEmpty()) {
            String result = "dl=" + dl + "&ul=" + ul + "&ping=" + sum / count + "&jitter="
                + (count > 1 ? jitter / (count - 1) : 0);
            request("POST", telemetry.getServer() + telemetry.getPath(),
                result.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static double mbps(long bytes, long startNanos) {
        double seconds = Math.max(System.nanoTime() - startNanos, 1) / 1e9;
        return bytes * 8 / seconds / 1e6;
    }

    /** Sends the body if any and reads the whole answer; returns the bytes read. */
    private static long request(String method, String url, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod(method);
        connection.setUseCaches(false);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(method + " " + url + ": HTTP " + connection.getResponseCode());
            }
            long total = 0;
            byte[] buffer = new byte[65536];
            try (InputStream in = connection.getInputStream()) {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    total += n;
                }
            }
            return total;
        } finally {
            connection.disconnect();
        }
    }
}
