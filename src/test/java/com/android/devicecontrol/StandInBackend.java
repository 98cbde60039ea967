/*
 * Runs the Node server in stubs/server as a child process on port 8099 for tests, serving from a
 * JSON data file in a temp directory. start reuses any server already listening; otherwise it
 * launches one and polls until it accepts connections. setData rewrites the data file, reports
 * reads over HTTP what the device sent, and clear deletes that record.
 */
package com.android.devicecontrol;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Runs stubs/server, the stand-in backend, on the port the app's settings name. */
public final class StandInBackend {
    /**
     * The file URLs in AppTest use this same port.
     */
    private static final int PORT = 8099;
    private static final File DIR = new File(System.getProperty("java.io.tmpdir"), "devicecontrol-backend");
    private static final File DATA = new File(DIR, "data.json");
    private static Process sProcess;

    public static synchronized void start() throws Exception {
        // Any listener on the port counts, so a server left by an earlier JVM is reused along with
        // its data file.
        if (isUp()) return;
        new File(DIR, "files").mkdirs();
        // An empty object gives the server a file on first launch; an existing file is kept.
        if (!DATA.exists()) setData("{}");
        sProcess = new ProcessBuilder("node", "stubs/server/server.js", String.valueOf(PORT), DATA.getPath())
                .redirectErrorStream(true).redirectOutput(new File(DIR, "server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(sProcess::destroy));
        // Makes up to 100 checks 100 ms apart, about ten seconds in all.
        for (int i = 0; i < 100 && !isUp(); i++) Thread.sleep(100);
        if (!isUp()) throw new IllegalStateException("stand-in backend did not start, see " + DIR + "/server.log");
    }

    /** The data file the backend answers from; files_dir is set to filesDir(). */
    public static void setData(String json) throws IOException {
        // The input must be a JSON object, or getAsJsonObject throws.
        JsonObject data = JsonParser.parseString(json).getAsJsonObject();
        data.addProperty("files_dir", filesDir().getPath());
        DIR.mkdirs();
        Files.write(DATA.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static File filesDir() {
        return new File(DIR, "files");
    }

    /** What the device has sent so far. */
    public static JsonObject reports() throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + PORT + "/reports").openConnection();
        try (InputStreamReader r = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    public static void clear() throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + PORT + "/reports").openConnection();
        c.setRequestMethod("DELETE");
        // Reading the response code sends the request; the body is ignored.
        c.getResponseCode();
    }

    private static boolean isUp() {
        try (Socket ignored = new Socket("localhost", PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
