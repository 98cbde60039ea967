/*
 * Stand-in for the speed test library (com.agilecontent.speedtest), which is not served: the
 * settings of one run, read from a JSON object with defaults for missing keys.
 */
package com.agilecontent.speedtest.core.config;

import org.json.JSONObject;

public class SpeedtestConfig {

    /** Download size in 64 KiB chunks. */
    private final int dlChunks;
    /** Upload size in KiB. */
    private final int ulKiB;
    private final int pingCount;

    public SpeedtestConfig(JSONObject json) {
        dlChunks = json.optInt("dl_ckSize", 16);
        ulKiB = json.optInt("ul_ckSize", 1024);
        pingCount = json.optInt("count_ping", 5);
    }

    public int getDlChunks() {
        return dlChunks;
    }

    public int getUlKiB() {
        return ulKiB;
    }

    public int getPingCount() {
        return pingCount;
    }
}
