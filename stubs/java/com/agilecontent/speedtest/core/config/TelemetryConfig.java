/*
 * Stand-in for the speed test library (com.agilecontent.speedtest), which is not served: where
 * results are reported, read with Gson from res/raw/telemetry_config.json.
 */
package com.agilecontent.speedtest.core.config;

public class TelemetryConfig {

    public static final String LEVEL_DISABLED = "disabled";

    private String telemetryLevel = LEVEL_DISABLED;
    private String server;
    private String path;
    private String shareURL;

    public String getTelemetryLevel() {
        return telemetryLevel;
    }

    public String getServer() {
        return server;
    }

    public String getPath() {
        return path;
    }

    public String getShareURL() {
        return shareURL;
    }
}
