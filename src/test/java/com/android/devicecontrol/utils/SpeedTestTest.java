/*
 * Runs Utils.checkLibreSpeedTest with a Result handler that records ping, download and upload
 * figures and releases a latch on end or on critical failure. run() waits up to 60 s on that
 * latch, so a run that never finishes fails the test. With no server it measures successfully once
 * StandInBackend is started. A server on localhost port 9 makes it fail with an error and no
 * download figure.
 */
package com.android.devicecontrol.utils;

import static org.junit.Assert.*;

import com.agilecontent.speedtest.core.Speedtest;
import com.android.devicecontrol.StandInBackend;
import com.brimevia.services.newapiretrofit.models.SpeedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestTest {

    static class Result extends Speedtest.SpeedtestHandler {
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * ping starts at -1 so that ping >= 0 proves an update arrived; dl and ul start at 0,
         * which the failing run keeps.
         */
        double ping = -1, dl, ul;
        String error;

        @Override public void onPingJitterUpdate(double p, double jitter, double progress) { ping = p; }
        @Override public void onDownloadUpdate(double mbps, double progress) { dl = mbps; }
        @Override public void onUploadUpdate(double mbps, double progress) { ul = mbps; }
        @Override public void onEnd() { done.countDown(); }
        @Override public void onCriticalFailure(String e) { error = e; done.countDown(); }
    }

    private static Result run(String server) throws Exception {
        Result result = new Result();
        Utils.checkLibreSpeedTest(new SpeedTest(server), result);
        assertTrue(result.done.await(60, TimeUnit.SECONDS));
        return result;
    }

    @Test
    public void measuresAgainstServer() throws Exception {
        StandInBackend.start();
        Result result = run(null);
        assertNull(result.error);
        assertTrue(result.ping >= 0 && result.dl > 0 && result.ul > 0);

        // A configured server replaces the one in res/raw/server.json.
        result = run("http://localhost:9/");
        assertNotNull(result.error);
        assertEquals(0, result.dl, 0);
    }
}
