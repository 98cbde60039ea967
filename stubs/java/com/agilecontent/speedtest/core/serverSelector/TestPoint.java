/*
 * Stand-in for the speed test library (com.agilecontent.speedtest), which is not served: one test
 * server and its endpoints, read with Gson from res/raw/server.json.
 */
package com.agilecontent.speedtest.core.serverSelector;

public class TestPoint {

    private String name;
    private String server;
    private String dlURL;
    private String ulURL;
    private String pingURL;
    private String getIpURL;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getDlURL() {
        return dlURL;
    }

    public String getUlURL() {
        return ulURL;
    }

    public String getPingURL() {
        return pingURL;
    }

    public String getGetIpURL() {
        return getIpURL;
    }
}
