/*
 * Tests RegisterPushServicesWork for Pushy, Firebase and an unrecognised platform name, and
 * CheckLockStatusWork, with WorkManager running work synchronously and RxJava io work on the
 * calling thread. setUp resets the worker's static backoff fields by reflection and starts a
 * thread that cuts the worker's Thread.sleep calls short; tearDown stops that thread and restores
 * RxJava and the default SSL factory. runPushWork releases an enqueued push request through the
 * test driver. Results are read from StandInBackend reports and from the unique work's WorkInfo.
 */
package com.android.devicecontrol.works;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.*;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.android.devicecontrol.StandInBackend;
import com.android.devicecontrol.services.RemoteAssistanceService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import me.pushy.sdk.Pushy;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.*;
import java.lang.reflect.Field;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Collections;

import javax.net.ssl.*;

/** Push registration (Pushy at its stand-in endpoint, Firebase, an unknown platform) and the lock status check. */
@RunWith(RobolectricTestRunner.class)
public class PushAndLockStatusWorksTest {
    /**
     * Port and directory given to stubs/pushy/server.js; startPushy reads cert.pem from that
     * directory.
     */
    private static final int PUSHY_PORT = 8097;
    private static final File PUSHY_DIR = new File(System.getProperty("java.io.tmpdir"), "devicecontrol-pushy");
    /**
     * Static, so the process starts once per JVM and a shutdown hook destroys it.
     */
    private static Process sPushy;
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Captured at construction so tearDown can undo startPushy's replacement of the process-wide
     * default.
     */
    private final SSLSocketFactory defaultSsl = HttpsURLConnection.getDefaultSSLSocketFactory();
    private Thread waker;

    @Before
    public void setUp() throws Exception {
        StandInBackend.start();
        StandInBackend.clear();
        // Trampoline runs io-scheduled work at once on the subscribing thread, so the worker's
        // network calls finish before control returns to the test.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Granted so the permission checks in the push and network code pass under Robolectric.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.RECEIVE_BOOT_COMPLETED);
        // A new process: the backoff starts again at 30 s.
        for (String name : new String[] {"count", "initialDelayInSecs"}) {
            // count and initialDelayInSecs are private statics that outlive a test within one JVM;
            // setting them to 0 and 30 makes the first retry wait 30 s, as the Firebase test
            // asserts.
            Field field = RegisterPushServicesWork.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setInt(null, name.equals("count") ? 0 : 30);
        }
        // Watches this test thread, which is where the synchronous executor runs the worker.
        waker = cutWorkerSleeps(Thread.currentThread());
    }

    @After
    public void tearDown() {
        waker.interrupt();
        RxJavaPlugins.reset();
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSsl);
    }

    /** The worker waits 30 s and 60 s in Thread.sleep: interrupts those sleeps, nothing else. */
    private static Thread cutWorkerSleeps(Thread target) {
        Thread thread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                // Every 50 ms it samples the target's stack and interrupts only when the frame
                // just above sleep belongs to RegisterPushServicesWork, so other sleeps, such as
                // the one in pushFailures, are left alone.
                StackTraceElement[] stack = target.getStackTrace();
                for (int i = 0; i + 1 < stack.length; i++) {
                    if (stack[i].getMethodName().equals("sleep")
                            && stack[i + 1].getClassName().equals(RegisterPushServicesWork.class.getName())) {
                        target.interrupt();
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // tearDown's interrupt ends the loop here or at the isInterrupted check.
                    return;
                }
            }
        });
        // Daemon, so a waker that is still running cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** Starts stubs/pushy (HTTPS) and makes this JVM trust its certificate. */
    private static void startPushy() throws Exception {
        if (sPushy == null) {
            sPushy = new ProcessBuilder("node", "stubs/pushy/server.js", "" + PUSHY_PORT, PUSHY_DIR.getPath())
                    .redirectErrorStream(true).redirectOutput(new File(PUSHY_DIR + ".log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(sPushy::destroy));
        }
        // Waits up to about 10 s for the port to accept a connection; if it never does, the loop
        // simply ends and the certificate load below still runs.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("localhost", PUSHY_PORT)) {
                break;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        // A key store holding only the server's certificate backs a TLS context that becomes
        // HttpsURLConnection's default, so HTTPS in this JVM trusts just that certificate until
        // tearDown restores the saved factory.
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        try (FileInputStream cert = new FileInputStream(new File(PUSHY_DIR, "cert.pem"))) {
            keyStore.setCertificateEntry("pushy", CertificateFactory.getInstance("X.509").generateCertificate(cert));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    /** The pending push work, else the last one. */
    private WorkInfo pushWork() throws Exception {
        WorkInfo last = null;
        // Returns the first unfinished request, such as the retry a failure enqueues, else the
        // last finished one so a succeeded run can still be inspected; null if none exists.
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork(RegisterPushServicesWork.TAG).get()) {
            if (!info.getState().isFinished()) return info;
            last = info;
        }
        return last;
    }

    /** Runs the push work now, as if its delay had passed on a connected network. */
    private void runPushWork() throws Exception {
        WorkInfo info = pushWork();
        // Releases the delay and the constraints; with the synchronous executor the work runs
        // within these calls.
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(info.getId());
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(info.getId());
    }

    private JsonArray pushFailures(int atLeast) throws Exception {
        // Polls up to 200 times at 100 ms, about 20 s, until at least atLeast push failures are
        // reported, and returns the list whether or not that count was reached.
        for (int i = 0; i < 200 && StandInBackend.reports().getAsJsonObject("failures").getAsJsonArray("push").size() < atLeast; i++) {
            shadowOf(Looper.getMainLooper()).idle(); // Firebase answers on the main thread
            Thread.sleep(100);
        }
        return StandInBackend.reports().getAsJsonObject("failures").getAsJsonArray("push");
    }

    @Test
    public void pushyRegistersAtItsEndpointAndReportsTheToken() throws Exception {
        startPushy();
        Pushy.setEnterpriseConfig("https://localhost:" + PUSHY_PORT, "ssl://localhost:" + PUSHY_PORT, app);
        RegisterPushServicesWork.enqueueRequest("pushy", null, 0);
        runPushWork();

        JsonObject reported = StandInBackend.reports().getAsJsonArray("push_tokens").get(0).getAsJsonObject();
        // The backend must hold the token the SDK stored as its credentials, under
        // notification_id.
        assertEquals(Pushy.getDeviceCredentials(app).token, reported.get("notification_id").getAsString());
        assertEquals(WorkInfo.State.SUCCEEDED, pushWork().getState());
    }

    @Test
    public void firebaseFailureIsReportedOpensTheSocketAndBacksOff() throws Exception {
        // Firebase's servers are not reached from here: its HTTPS goes to a closed local port
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", "9");
        RegisterPushServicesWork.enqueueRequest("Firebase", "old-token", 0);
        int failures = 0;
        try {
            // Each round runs the pending request, expects one more reported failure, and finds a
            // new enqueued retry whose delay doubles: 30 s, then 60 s, then 120 s.
            for (int delaySecs : new int[] {30, 60, 120}) {
                runPushWork();
                assertEquals(++failures, pushFailures(failures).size());
                WorkInfo retry = pushWork();
                assertEquals(WorkInfo.State.ENQUEUED, retry.getState());
                assertEquals(delaySecs * 1000L, retry.getInitialDelayMillis());
            }
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        // The first reported failure carries error code 2, and the failures also queued a start of
        // RemoteAssistanceService with ACTION_START_RA.
        assertEquals(2, pushFailures(3).get(0).getAsJsonObject().get("error_code").getAsInt());
        assertEquals(RemoteAssistanceService.ACTION_START_RA, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void unknownPlatformRegistersNothing() throws Exception {
        RegisterPushServicesWork.enqueueRequest("Huawei", null, 0);
        runPushWork();

        // The unrecognised platform name still ends the work as SUCCEEDED, with neither a token
        // nor a failure reported.
        assertEquals(WorkInfo.State.SUCCEEDED, pushWork().getState());
        JsonObject reports = StandInBackend.reports();
        assertEquals(0, reports.getAsJsonArray("push_tokens").size() + reports.getAsJsonObject("failures").getAsJsonArray("push").size());
    }

    @Test
    public void checkLockStatusStartsTheServiceOrBroadcastsWhileItRuns() throws Exception {
        WorkManager workManager = WorkManager.getInstance(app);
        // getResult().get() returns once the request is enqueued, and the synchronous executor has
        // run the work by then; with no service running, it starts one with action
        // CHANGE_LOCK_STATUS.
        workManager.enqueue(OneTimeWorkRequest.from(CheckLockStatusWork.class)).getResult().get();
        assertEquals("CHANGE_LOCK_STATUS", shadowOf(app).getNextStartedService().getAction());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, RemoteAssistanceService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        // Once the shadow lists the service as running, the same work starts nothing and
        // broadcasts CHANGE_LOCK_STATUS instead.
        workManager.enqueue(OneTimeWorkRequest.from(CheckLockStatusWork.class)).getResult().get();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "CHANGE_LOCK_STATUS".equals(i.getAction())));
    }
}
