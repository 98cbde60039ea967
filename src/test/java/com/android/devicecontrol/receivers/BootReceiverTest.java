/*
 * Sends boot, setup-wizard and help broadcasts to the app and follows the work they start through
 * handshake, sync and device lock against StandInBackend. setUp loads a bootstrap with remote
 * enabled, clears the recorded reports, and makes Rx and WorkManager run on the calling thread, so
 * each broadcast or enqueue finishes before the asserts read preferences, the work list or the
 * backend reports. Tests that run the boot handshake must mark its network constraint met, and the
 * proxy change made by one test is undone in tearDown.
 */
package com.android.devicecontrol.receivers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.*;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.android.devicecontrol.R;
import com.android.devicecontrol.StandInBackend;
import com.android.devicecontrol.hardware.HardwareDeviceImpl;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.services.*;
import com.android.devicecontrol.ui.helpscreen.MainHelpAndSupportActivity;
import com.android.devicecontrol.utils.Preferences;
import com.android.devicecontrol.works.*;
import com.brimevia.services.utils.PreferenceUtils;
import com.google.gson.JsonObject;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.*;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** The boot broadcasts through handshake, sync and lock, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Kept so tearDown can restore it after noAnswerStillSchedulesTheSync replaces it.
     */
    private final ProxySelector defaultProxies = ProxySelector.getDefault();
    private WorkManager workManager;

    @Before
    public void setUp() throws Exception {
        StandInBackend.start();
        StandInBackend.setData("{\"bootstrap\":{\"device\":{\"debugging\":false},\"configs\":{\"remote\":{\"enabled\":true}}}}");
        StandInBackend.clear();
        ShadowBuild.setSerial("SN0001");
        // Backend answers arrive on the calling thread.
        RxJavaPlugins.setSingleSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // With a synchronous executor, a work whose constraints are met runs inside the enqueue or
        // driver call.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        workManager = WorkManager.getInstance(app);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        ProxySelector.setDefault(defaultProxies);
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        // Idling the main looper delivers the broadcast, so receivers have run when send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WorkInfo work(String name) throws Exception {
        List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork(name).get();
        // Null when no work of that unique name was ever enqueued, which backendErrorStopsTheChain
        // relies on.
        return infos.isEmpty() ? null : infos.get(0);
    }

    private void bootAndHandshake() throws Exception {
        send(Intent.ACTION_BOOT_COMPLETED);
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work(HandshakeWork.TAG).getId());
    }

    private void runWork(Class<? extends ListenableWorker> worker, Data data) throws Exception {
        // Waits for the enqueue result, so the work has run on the synchronous executor before
        // asserts.
        workManager.enqueue(new OneTimeWorkRequest.Builder(worker).setInputData(data).build()).getResult().get();
    }

    @Test
    public void bootResetsFlagsEnqueuesHandshakeAndRelocksALockedBox() throws Exception {
        PreferenceUtils.saveBoolean(app, "PREF_IS_HANDSHAKED", true);
        Preferences.saveBooleanPreference("sys.deviceLocked", true);
        // After the clock moves 90 seconds, the saved boot time must be at least 90.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(90));
        send(Intent.ACTION_BOOT_COMPLETED);

        assertTrue(PreferenceUtils.getLong(app, "PREF_BOOT_TIME") >= 90);
        assertFalse(Repository.getInstance().isHandshake());
        assertTrue(PreferenceUtils.getBoolean(app, "PREF_EXECUTE_FROM_BOOT"));
        WorkInfo handshake = work(HandshakeWork.TAG);
        assertEquals(WorkInfo.State.ENQUEUED, handshake.getState());
        assertEquals(NetworkType.CONNECTED, handshake.getConstraints().getRequiredNetworkType());
        // The box was saved as locked, so boot relocks it with status 1 but sends no lock report
        // to the backend.
        assertEquals(1, new HardwareDeviceImpl(app).getBoxLockedStatus()); // DeviceLockReason.DEFAULT
        assertEquals(0, StandInBackend.reports().getAsJsonArray("lock_reports").size());
    }

    @Test
    public void bootLeavesTheRelockWorkQueued() throws Exception {
        // Works wait unrun here, as they may on a box when the boot's own cancelling comes.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(r -> { }).build());
        workManager = WorkManager.getInstance(app);
        Preferences.saveBooleanPreference("sys.deviceLocked", true);
        send(Intent.ACTION_BOOT_COMPLETED);
        // The relock work must survive whatever the boot cancels.
        assertNotEquals(WorkInfo.State.CANCELLED, work("LockDeviceWork").getState());
    }

    @Test
    public void setupWizardCompleteStartsAppsJobAndTriggersOta() throws Exception {
        send("com.brimevia.action.SETUP_WIZARD_COMPLETE");

        assertTrue(Preferences.getBooleanPreference("START_APPS_JOB", false));
        // Passes only if an OTA trigger broadcast was sent with the periodic-verification extra
        // set to true.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.android.devicecontrol.TRIGGER_OTA_UPDATE"
                .equals(i.getAction()) && i.getBooleanExtra("EXTRA_SCHEDULE_PERIODIC_VERIFICATION", false)));
        assertEquals(WorkInfo.State.ENQUEUED, work(HandshakeWork.TAG).getState());
    }

    @Test
    public void launchActivityOpensHelpScreenWithSerialAndMac() {
        send("LAUNCH_ACTIVITY");

        Intent started = shadowOf(app).getNextStartedActivity();
        // The help screen is built from the very intent the receiver started, so its serial and
        // MAC extras reach the views.
        MainHelpAndSupportActivity screen = Robolectric.buildActivity(MainHelpAndSupportActivity.class, started).setup().get();
        assertEquals("Serial number: SN0001", ((TextView) screen.findViewById(R.id.serial_number)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.mac_address)).getText().toString().startsWith("MAC address: "));
    }

    @Test
    public void handshakeThenSyncStoresBootstrapAndOpensSocket() throws Exception {
        bootAndHandshake();

        JsonObject device = StandInBackend.reports().getAsJsonArray("devices").get(0).getAsJsonObject();
        assertEquals("SN0001", device.get("serial_number").getAsString());
        assertTrue(Repository.getInstance().isHandshake());
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(HelpOperationsService.class.getName(), sync.getComponent().getClassName());
        // Running onStartCommand performs the sync, which stores the bootstrap and stops the
        // service itself.
        HelpOperationsService service = Robolectric.buildService(HelpOperationsService.class, sync).create().startCommand(0, 1).get();
        assertTrue(Repository.getInstance().loadOfflineBootstrap().getConfigs().getRemote().getEnabled());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Remote enabled and first sync after boot: the socket is opened once.
        assertEquals(RemoteAssistanceService.ACTION_START_RA, shadowOf(app).getNextStartedService().getAction());
        // The sync clears the boot flag that the boot set, so a later sync does not open the
        // socket again.
        assertFalse(PreferenceUtils.getBoolean(app, "PREF_EXECUTE_FROM_BOOT"));
    }

    @Test
    public void handshakedDeviceSkipsToSyncUnlessAskedFromAidl() throws Exception {
        PreferenceUtils.saveBoolean(app, "PREF_IS_HANDSHAKED", true);
        // An already handshaked device goes straight to the sync work and reports no device to the
        // backend.
        runWork(HandshakeWork.class, Data.EMPTY);
        assertEquals(WorkInfo.State.SUCCEEDED, work("HelpSyncWork").getState());
        assertEquals(0, StandInBackend.reports().getAsJsonArray("devices").size());

        // The AIDL flag forces a new handshake, so one device report appears.
        runWork(HandshakeWork.class, new Data.Builder().putBoolean("EXTRA_IS_FROM_AIDL", true).build());
        assertEquals(1, StandInBackend.reports().getAsJsonArray("devices").size());
    }

    @Test
    public void backendErrorStopsTheChain() throws Exception {
        ShadowBuild.setSerial("unknown"); // the backend answers 400
        bootAndHandshake();
        assertFalse(Repository.getInstance().isHandshake());
        // No sync work is enqueued after the error.
        assertNull(work("HelpSyncWork"));
    }

    @Test
    public void noAnswerStillSchedulesTheSync() throws Exception {
        ProxySelector.setDefault(new ProxySelector() { // the backend is out of reach
            @Override public List<Proxy> select(URI uri) {
                // Every connection goes through a proxy at localhost port 1, so the handshake gets
                // no answer.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 1)));
            }
            @Override public void connectFailed(URI uri, SocketAddress address, java.io.IOException e) { }
        });
        bootAndHandshake();
        assertFalse(Repository.getInstance().isHandshake());
        // Without an answer the handshake is not stored, yet the sync work still runs.
        assertEquals(WorkInfo.State.SUCCEEDED, work("HelpSyncWork").getState());
    }

    @Test
    public void lockDeviceWorkSavesLockAndReportsItViaApi() throws Exception {
        // update_via_api makes the work also send its lock to the backend, with reason 3.
        runWork(LockDeviceWork.class, new Data.Builder().putBoolean("update_via_api", true).putInt("lock_reason", 3).build());

        assertTrue(Preferences.getBooleanPreference("sys.deviceLocked", false));
        assertEquals(3, new HardwareDeviceImpl(app).getBoxLockedStatus());
        JsonObject report = StandInBackend.reports().getAsJsonArray("lock_reports").get(0).getAsJsonObject();
        assertTrue(report.get("locked").getAsBoolean());
        assertEquals(3, report.get("lock_reason").getAsInt());
    }
}
