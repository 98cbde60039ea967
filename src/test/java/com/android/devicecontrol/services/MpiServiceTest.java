/*
 * Runs MpiService against the python process stubs/tv/tv.py on the link named by
 * R.string.mpi_device_path, reading each line the process prints about the frames it receives. A
 * shadow reports the "generic" MPI vendor, startConnected brings up the process and the service
 * and turns on polling until the binder reports a connection, and the tests then drive broadcasts
 * and binder calls and match the printed lines in order. The main looper is idled while waiting,
 * so posted work and broadcasts run, and tearDown sends a stop intent and closes the process.
 */
package com.android.devicecontrol.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.android.devicecontrol.IMpiService;
import com.android.devicecontrol.R;
import com.android.devicecontrol.hardware.HardwareDeviceImpl;
import com.android.devicecontrol.mpi.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** MpiService against the stand-in TV (stubs/tv/tv.py) on the link R.string.mpi_device_path names. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MpiServiceTest.ShadowBoxWithGenericTv.class)
public class MpiServiceTest {
    /**
     * Prefix of the app's MPI broadcast actions, joined with each action name.
     */
    private static final String ACTION = "com.android.devicecontrol.action.";

    /** The box's MPI_VENDOR_PATH read, reporting the vendor the stand-in TV speaks. */
    @Implements(HardwareDeviceImpl.class)
    public static class ShadowBoxWithGenericTv {
        @Implementation
        public String getMpiVendor() {
            // The service reads this vendor to pick how it talks to the TV, and "generic" is the
            // one the python process speaks.
            return "generic";
        }
    }

    private final Application app = ApplicationProvider.getApplicationContext();
    private ServiceController<MpiService> controller;
    private IMpiService binder;
    private Tv tv;

    /** Starts the TV without polling and the service; the TV then polls and MPI_CONNECTED syncs power on. */
    private void startConnected() throws Exception {
        // The TV process is started before the service, which needs the link to exist to run.
        tv = new Tv(app.getString(R.string.mpi_device_path));
        startService();
        waitFor(Utils::isMpiServiceRunning, 10000);
        // The process was started with --no-poll; polls only begin here, and the connection
        // follows them.
        tv.send("poll on");
        waitFor(binder::isConnected, 5000);
        // Connecting turns the TV on, so the first frame is power 1.
        tv.expect("power 1");
    }

    private void startService() throws Exception {
        controller = Robolectric.buildService(MpiService.class, MpiService.newIntent(app)).create().startCommand(0, 1);
        // Binding goes straight through onBind, so calls on binder reach the service in this
        // process.
        binder = IMpiService.Stub.asInterface(controller.get().onBind(new Intent()));
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // The second argument of newIntent makes a stop intent; the service must then stop
            // itself within 5 seconds.
            controller.withIntent(MpiService.newIntent(app, true)).startCommand(0, 9);
            waitFor(() -> shadowOf(controller.get()).isStoppedBySelf(), 5000);
        }
        if (tv != null) tv.close();
    }

    @Test
    public void startConnectsToTheTvAndAnswersItsPolls() throws Exception {
        startConnected();
        tv.expect("alive");
        assertTrue(Utils.isMpiServiceRunning());

        // destroy skips the stop intent, yet the running flag and the receivers must still be
        // cleared.
        controller.destroy(); // destroyed by the system: its threads, receivers and link end too
        assertFalse(Utils.isMpiServiceRunning());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ACTION + "MPI_TV_ON")).isEmpty());
        // Null keeps tearDown from sending a stop to a destroyed service.
        controller = null;
    }

    @Test
    public void broadcastsSendFramesToTheTv() throws Exception {
        startConnected();
        String[][] steps = {{ACTION + "MPI_TV_OFF", "power 0"}, {ACTION + "MPI_TV_ON", "power 1"},
                {ACTION + "MPI_TV_MUTE", "mute 1"}, {ACTION + "MPI_TV_VOLUME_UP", "volume 11"},
                {ACTION + "MPI_TV_VOLUME_DOWN", "volume 10"}, {Intent.ACTION_SCREEN_OFF, "power 0"},
                {ACTION + "MPI_CONNECTED", "power 1"}};
        // Each broadcast must produce exactly its line, in this order, before the next one is
        // sent.
        for (String[] step : steps) {
            app.sendBroadcast(new Intent(step[0]));
            tv.expect(step[1]);
        }
    }

    @Test
    public void binderSendsFramesToTheTvAndDropsHammering() throws Exception {
        startConnected();
        binder.controlPower(false);
        tv.expect("power 0");
        // The 150 ms pauses put each call outside the anti-hammer delay, so only the volumeUp
        // right after toggleMute is dropped.
        Thread.sleep(150);
        binder.toggleMute();
        binder.volumeUp(); // within the anti-hammer delay: dropped
        tv.expect("mute 1");
        Thread.sleep(150);
        binder.volumeUp();
        tv.expect("volume 11");
        Thread.sleep(150);
        binder.volumeDown();
        tv.expect("volume 10");
        // Checks that the dropped volumeUp did not arrive late.
        tv.expectNothing();
    }

    @Test
    public void notConnectedQueuesNothing() throws Exception {
        tv = new Tv(app.getString(R.string.mpi_device_path));
        startService();
        waitFor(Utils::isMpiServiceRunning, 10000);
        // Without "poll on" the link stays unconnected, and frames sent then must not be kept for
        // later.
        assertFalse(binder.isConnected());
        app.sendBroadcast(new Intent(ACTION + "MPI_TV_OFF"));
        binder.volumeUp();
        tv.expectNothing();
    }

    @Test
    public void watchdogDropsASilentTv() throws Exception {
        startConnected();
        tv.send("poll off");
        // With polls stopped, the watchdog must mark the TV gone within 20 seconds, after which
        // commands send nothing.
        waitFor(() -> !binder.isConnected(), 20000);
        binder.toggleMute();
        app.sendBroadcast(new Intent(ACTION + "MPI_TV_MUTE"));
        tv.expectNothing();
    }

    @Test
    public void withoutALinkItRetriesUntilTheTvAppears() throws Exception {
        startService();
        // With no TV process, the service must not report running after 3 seconds but keep
        // retrying.
        Thread.sleep(3000);
        assertFalse(Utils.isMpiServiceRunning());
        tv = new Tv(app.getString(R.string.mpi_device_path));
        // Once the process exists, a retry must connect within 5 seconds.
        waitFor(Utils::isMpiServiceRunning, 5000);
    }

    @Test
    public void stopDisconnectsAndRestartStartsAgain() throws Exception {
        startConnected();
        app.sendBroadcast(new Intent(ACTION + "RESTART_MPI_SERVICE"));
        waitFor(() -> shadowOf(controller.get()).isStoppedBySelf(), 5000);
        assertFalse(Utils.isMpiServiceRunning());
        // The restart broadcast stops the service and unregisters its receivers.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ACTION + "MPI_TV_ON")).isEmpty());
        shadowOf(app).clearStartedServices();
        controller.destroy();
        // Destroying after the restart broadcast starts MpiService again.
        assertEquals(MpiService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        startService(); // as the restart does; then a stop intent stops it
        waitFor(Utils::isMpiServiceRunning, 10000);
        controller.withIntent(MpiService.newIntent(app, true)).startCommand(0, 2);
        waitFor(() -> shadowOf(controller.get()).isStoppedBySelf(), 5000);
        assertFalse(Utils.isMpiServiceRunning());
        controller.destroy();
        // After a plain stop intent, destroying starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
        controller = null;
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /**
     * Polls every 50 ms, idling the main looper each round, and fails once timeoutMs has passed
     * with the check still false.
     */
    private static void waitFor(Check check, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The stand-in TV process; its lines tell the frames it got ("alive" answers are skipped unless expected). */
    private static class Tv {
        private final Process process;
        private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

        Tv(String link) throws Exception {
            // redirectErrorStream merges the process's errors into the lines, so an error line
            // fails expect.
            process = new ProcessBuilder("python3", "stubs/tv/tv.py", link, "--no-poll").redirectErrorStream(true).start();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line; (line = in.readLine()) != null; ) lines.add(line);
                } catch (Exception ignored) {
                }
            });
            // Daemon so the blocked reader cannot keep the JVM alive after the tests.
            reader.setDaemon(true);
            reader.start();
            String ready = lines.poll(10, TimeUnit.SECONDS);
            // The first line must begin with "ready" within 10 seconds, or the constructor fails
            // with what was read.
            assertTrue("TV: " + ready, ready != null && ready.startsWith("ready"));
        }

        void send(String command) throws Exception {
            process.getOutputStream().write((command + "\n").getBytes());
            process.getOutputStream().flush();
        }

        void expect(String want) throws Exception {
            // Gives each expected line up to 5 seconds; "alive" lines and empty polls are skipped,
            // and any other line fails at once.
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                String line = lines.poll(50, TimeUnit.MILLISECONDS);
                if (want.equals(line)) return;
                if (line != null && !line.equals("alive")) fail("TV got " + line + ", expected " + want);
            }
            fail("TV never got " + want);
        }

        void expectNothing() throws Exception {
            // Twenty 50 ms polls give about one second in which only "alive" lines may appear.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                String line = lines.poll(50, TimeUnit.MILLISECONDS);
                if (line != null && !line.equals("alive")) fail("TV got " + line);
            }
        }

        void close() throws Exception {
            // Closing stdin lets the process end on its own; it is killed if still alive after 3
            // seconds.
            process.getOutputStream().close();
            if (!process.waitFor(3, TimeUnit.SECONDS)) process.destroy();
        }
    }
}
