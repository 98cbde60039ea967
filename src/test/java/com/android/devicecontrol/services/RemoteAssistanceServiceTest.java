/*
 * Drives RemoteAssistanceService under Robolectric against StandInBackend, whose reports() JSON
 * records what the service's socket emitted and which installs failed. setUp starts and clears the
 * backend, installs a WorkManager that runs work synchronously, fixes the SocketIoServices
 * identity and creates the service. Each test then hands the start intents that starters queued on
 * the application to the service through deliverStartedService. It polls with waitFor until the
 * backend, the preferences or the socket show the result. tearDown destroys the service and waits
 * until the shared ISocketIoImpl.INSTANCE socket is disconnected, so the next test begins with a
 * closed socket.
 */
package com.android.devicecontrol.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.android.devicecontrol.StandInBackend;
import com.android.devicecontrol.addons.EventsQueue;
import com.android.devicecontrol.callbacks.DeviceControlServiceCallback;
import com.android.devicecontrol.hardware.HardwareDeviceImpl;
import com.android.devicecontrol.model.Event;
import com.android.devicecontrol.model.RemotePushCommand;
import com.android.devicecontrol.model.RemoteResponse;
import com.android.devicecontrol.room.PersistedEventsDatabase;
import com.android.devicecontrol.server.socketio.ISocketIoImpl;
import com.android.devicecontrol.utils.Preferences;
import com.android.devicecontrol.utils.Utils;
import com.android.devicecontrol.works.StartServiceWork;
import com.brimevia.services.SocketIoServices;
import com.brimevia.services.newapiretrofit.models.AppData;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.utils.GsonInstance;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/** RemoteAssistanceService, its socket, events queue and receivers against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class RemoteAssistanceServiceTest {
    /**
     * Prefix of the broadcast actions the service's receivers take; the tests append STARTED,
     * SEND_TEXT, SEND_KEY_PRESS and SET_TIMEZONE to it.
     */
    private static final String ACTION = "com.android.devicecontrol.action.";
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Created in setUp and destroyed in tearDown; deliverStartedService pushes start commands into
     * it, and the events-queue test uses the service it holds as the queue's callback.
     */
    private ServiceController<RemoteAssistanceService> controller;

    @Before
    public void setUp() throws Exception {
        StandInBackend.start();
        // Called before every test, so the exact counts asserted later, such as one install
        // failure per package, are taken from this test's reports alone.
        StandInBackend.clear();
        // SynchronousExecutor runs enqueued work on the calling thread, so its effects are visible
        // as soon as the enqueueing call returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // The box the socket presents (first use in this JVM fixes it).
        SocketIoServices.getInstance(app, "SN20240001", "0A1B2C3D4E5F");
        // create() only runs onCreate; each start command arrives later, one intent at a time,
        // through deliverStartedService.
        controller = Robolectric.buildService(RemoteAssistanceService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        // The socket is shared by every test, so it must be down before the next test's openSocket
        // waits for a fresh connection; waitFor fails this test if it stays connected for about
        // ten seconds.
        waitFor(() -> !ISocketIoImpl.INSTANCE.isConnected());
    }

    /** Delivers the intent a starter gave to the running service. */
    private void deliverStartedService() {
        // Removes and returns the oldest intent passed to startService on the application, so each
        // call consumes exactly one start; if nothing was started, intent is null and the next
        // line throws.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(RemoteAssistanceService.class.getName(), intent.getComponent().getClassName());
        // Feeds the intent to onStartCommand with flags 0 and start id 1, which is how a starter's
        // intent reaches the created service here.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void openSocket() throws Exception {
        // Only queues a start intent; the socket connects after the service handles it, hence the
        // delivery and the wait that follow.
        Utils.sendOpenSocketCommand(app);
        deliverStartedService();
        waitFor(() -> ISocketIoImpl.INSTANCE.isConnected());
    }

    /**
     * Polls up to 100 times, each time draining the main looper so posted callbacks and broadcasts
     * run, then sleeping 100 ms, about ten seconds in all. The final assertTrue checks once more,
     * so a timeout fails the test instead of returning quietly.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    /** Args of the socket events the backend recorded under that name, as JSON text. */
    private static List<String> socketEvents(String name) throws Exception {
        List<String> args = new ArrayList<>();
        // Each recorded event is an object with an event name and an args array; args are returned
        // through toString, so callers compare compact JSON text such as ["hello"].
        for (JsonElement e : StandInBackend.reports().getAsJsonObject("socket").getAsJsonArray("events")) {
            if (name.equals(e.getAsJsonObject().get("event").getAsString())) {
                args.add(e.getAsJsonObject().get("args").toString());
            }
        }
        return args;
    }

    /** Install failures the backend recorded that mention the text. */
    private static long installFailures(String text) throws Exception {
        JsonArray failures = StandInBackend.reports().getAsJsonObject("failures").getAsJsonArray("install");
        // Matches by substring over each whole failure object, so the text can hit a package name
        // or an error message alike.
        return failures.asList().stream().filter(f -> f.toString().contains(text)).count();
    }

    private static AppData app(String packageName, String apkPath) {
        AppData appData = new AppData();
        appData.setPackageName(packageName);
        appData.setApkPath(apkPath);
        return appData;
    }

    @Test
    public void startersInstallAndChangeLockStatus() throws Exception {
        // ra.self.one has an empty apk path and ra.self.two an ftp URL, so each install fails for
        // a different reason, and each reason is expected exactly once.
        ArrayList<AppData> apps = new ArrayList<>();
        apps.add(app("ra.self.one", ""));
        apps.add(app("ra.self.two", "ftp://localhost/two.apk"));
        RemoteAssistanceService.startServiceSelfUpdate(apps, app);
        deliverStartedService();
        waitFor(() -> installFailures("ra.self.one") == 1 && installFailures("ra.self.two") == 1);
        assertEquals(1, installFailures("Download url empty"));
        assertEquals(1, installFailures("URLftp://localhost/two.apk is not valid"));

        // What the backend answers next: after the lock-status start is handled, locked true with
        // reason 1 shows up as box locked status 1 and the sys.deviceLocked preference set to
        // true.
        StandInBackend.setData("{\"lock_status\":{\"locked\":true,\"lock_reason\":1}}");
        RemoteAssistanceService.startServiceChangeLockStatus(app);
        deliverStartedService();
        waitFor(() -> new HardwareDeviceImpl(app).getBoxLockedStatus() == 1);
        assertTrue(Preferences.getBooleanPreference("sys.deviceLocked", false));

        // While running it takes the broadcast CheckLockStatusWork sends.
        StandInBackend.setData("{\"lock_status\":{\"locked\":false,\"lock_reason\":0}}");
        Utils.sendBroadCast(app, new Intent("CHANGE_LOCK_STATUS"));
        // No start intent is delivered this time; the status and the preference returning to 0 and
        // false come from the broadcast alone.
        waitFor(() -> new HardwareDeviceImpl(app).getBoxLockedStatus() == 0);
        assertFalse(Preferences.getBooleanPreference("sys.deviceLocked", true));
    }

    @Test
    public void socketConnectsEmitsAndCloses() throws Exception {
        openSocket();
        String serial = SocketIoServices.getInstance(app).getSerialNumber();
        // The backend logs each socket connection with the serial number and token it presented;
        // the serial must match the identity fixed in setUp and the token must not be empty.
        assertTrue(StandInBackend.reports().getAsJsonObject("socket").getAsJsonArray("connections").asList()
                .stream().map(JsonElement::getAsJsonObject).anyMatch(c -> serial.equals(c.get("serial_number").getAsString())
                        && !c.get("token").getAsString().isEmpty()));

        // A 400 response is emitted with its error message, while sendResponseWithImage emits
        // status 200 with only the action id; the wait is on ra-image, the second one sent, before
        // both are checked.
        RemoteResponse failed = new RemoteResponse(400, "ra-failed");
        failed.setErrorMessage("Cannot install application");
        ISocketIoImpl.INSTANCE.sendResponse(failed);
        ISocketIoImpl.INSTANCE.sendResponseWithImage("ra-image");
        waitFor(() -> socketEvents("response").toString().contains("ra-image"));
        assertTrue(socketEvents("response").contains(
                "[{\"status_code\":400,\"remote_action_id\":\"ra-failed\",\"error_message\":\"Cannot install application\"}]"));
        assertTrue(socketEvents("response").contains("[{\"status_code\":200,\"remote_action_id\":\"ra-image\"}]"));

        // A disabled remote closes the socket of the running service.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, RemoteAssistanceService.class);
        // The ActivityManager shadow now lists the service as running. With remote enabled false,
        // checkOpeningSocketConfigs then queues a start of the service, which
        // deliverStartedService asserts, and handling that start disconnects the socket.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(running));
        Utils.checkOpeningSocketConfigs(GsonInstance.getInstance().getGson().fromJson(
                "{\"device\":{},\"configs\":{\"remote\":{\"enabled\":false}}}", BootstrapData.class));
        deliverStartedService();
        waitFor(() -> !ISocketIoImpl.INSTANCE.isConnected());
    }

    @Test
    public void startServiceWorkPassesItsInput() throws Exception {
        // StartServiceWork turns string input into a service start: the action string becomes the
        // intent action, and the JSON list under EXTRA_APK_URL arrives as a parcelable AppData
        // list in the same order, so index 1 is ra.work.two.
        Data install = new Data.Builder().putString("action", "INSTALL_OR_UPDATE_APPS")
                .putString("EXTRA_APK_URL", "[{\"package_name\":\"ra.work.one\",\"apk_path\":\"\"},"
                        + "{\"package_name\":\"ra.work.two\",\"apk_path\":\"\"}]").build();
        TestWorkerBuilder.from(app, StartServiceWork.class, Executors.newSingleThreadExecutor())
                .setInputData(install).build().doWork();
        // peek leaves the intent queued, so deliverStartedService below still takes and delivers
        // this same one.
        Intent intent = shadowOf(app).peekNextStartedService();
        assertEquals("INSTALL_OR_UPDATE_APPS", intent.getAction());
        List<AppData> apps = intent.getParcelableArrayListExtra("EXTRA_APK_URL");
        assertEquals("ra.work.two", apps.get(1).getPackageName());
        deliverStartedService();
        // Both entries have empty apk paths, so one failure per package shows the whole list
        // reached the service.
        waitFor(() -> installFailures("ra.work.one") == 1 && installFailures("ra.work.two") == 1);

        // START_RA with a notification of action_type 1 ends with the socket connected once the
        // start is handled.
        Data startRa = new Data.Builder().putString("action", "START_RA")
                .putString("EXTRA_RECEIVED_NOTIFICATION", "{\"action_type\":1}").build();
        TestWorkerBuilder.from(app, StartServiceWork.class, Executors.newSingleThreadExecutor())
                .setInputData(startRa).build().doWork();
        deliverStartedService();
        waitFor(() -> ISocketIoImpl.INSTANCE.isConnected());
    }

    @Test
    public void eventsQueueStoresSendsAndRestores() throws Exception {
        openSocket();
        // init() is cast back to EventsQueue; the running service is the callback, so events go
        // out on the socket openSocket connected.
        EventsQueue queue = (EventsQueue) new EventsQueue(controller.get()).init();
        queue.addEvent(new Event("wifi", new JSONObject("{\"rssi\":-40}")));
        queue.addEvent(new Event("hdmi", new JSONObject("{\"plugged\":true}")));
        // The event with a null type is not stored: three adds leave two persisted rows.
        queue.addEvent(new Event(null, new JSONObject("{\"lost\":1}")));
        PersistedEventsDatabase db = PersistedEventsDatabase.getDatabase(app);
        assertEquals(2, db.eventModel().getAllPersistedEvents().size());
        // The two rows stay in the shared Room database and are restored by the next queue.
        queue.destroy();

        // After a restart the stored events are restored, and STARTED sends them.
        EventsQueue restarted = (EventsQueue) new EventsQueue(controller.get()).init();
        // initDatabase loads the persisted rows into the new queue. After STARTED, each row goes
        // out as event:<type> with its JSON payload as the only arg and is then removed from the
        // database. No event:null is emitted, because the null-type event was never stored.
        restarted.initDatabase();
        app.sendBroadcast(new Intent(ACTION + "STARTED"));
        waitFor(() -> socketEvents("event:hdmi").size() == 1);
        assertEquals("[{\"rssi\":-40}]", socketEvents("event:wifi").get(0));
        waitFor(() -> db.eventModel().getAllPersistedEvents().isEmpty());
        assertTrue(socketEvents("event:null").isEmpty());

        // Without initDatabase it keeps sending; a stop and start while it sends leaves it sending;
        // after stopSending it sends no more (the service's own queue shares the database).
        List<String> sent = new CopyOnWriteArrayList<>();
        EventsQueue stopped = (EventsQueue) new EventsQueue(new DeviceControlServiceCallback() {
            @Override public void sendEvent(Event event) {
                sent.add(event.getType());
                // Busy-waits half a second inside sendEvent for the slow event only, keeping the
                // queue mid-send while stopSending and startSending are called.
                for (long end = System.nanoTime() + 500_000_000L; event.getType().equals("slow") && System.nanoTime() < end; ) { }
            }
            @Override public void sendText(String text) { }
            // Always reports a connection, so only the start and stop calls decide whether events
            // are sent.
            @Override public boolean hasServerConnection() { return true; }
        }).init();
        stopped.startSending();
        stopped.addEvent(new Event("early", new JSONObject("{}")));
        stopped.addEvent(new Event("slow", new JSONObject("{}")));
        waitFor(() -> sent.contains("slow"));
        stopped.stopSending();
        stopped.startSending();
        stopped.addEvent(new Event("again", new JSONObject("{}")));
        waitFor(() -> sent.contains("again"));
        stopped.stopSending();
        stopped.addEvent(new Event("late", new JSONObject("{}")));
        // Half a second in which late could have been sent; its absence from sent is what the
        // assertion checks.
        Thread.sleep(500);
        assertFalse(sent.contains("late"));
        stopped.destroy();
        restarted.destroy();
    }

    @Test
    public void receiversReachTheirResults() throws Exception {
        openSocket();
        // Clearing the log makes the key-press check below see only entries written after this
        // point.
        ShadowLog.clear();
        // Three texts are sent in order; the wait is on world, the last one, before hello is
        // checked, and the empty text is never emitted.
        app.sendBroadcast(new Intent(ACTION + "SEND_TEXT").putExtra("com.android.devicecontrol.extra.TEXT", "hello"));
        app.sendBroadcast(new Intent(ACTION + "SEND_TEXT").putExtra("com.android.devicecontrol.extra.TEXT", ""));
        app.sendBroadcast(new Intent(ACTION + "SEND_TEXT").putExtra("com.android.devicecontrol.extra.TEXT", "world"));
        waitFor(() -> socketEvents("text").contains("[\"world\"]"));
        assertTrue(socketEvents("text").contains("[\"hello\"]"));
        assertFalse(socketEvents("text").contains("[\"\"]"));

        // The check reads the KeyPressReceiver log line for code 23 instead of observing a key
        // event.
        app.sendBroadcast(new Intent(ACTION + "SEND_KEY_PRESS").putExtra("com.android.devicecontrol.extra.KEYCODE", 23));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("KeyPressReceiver").stream()
                .anyMatch(l -> l.msg.equals("Sending key code 23")));

        // Starting from UTC makes the change visible. The lower-case asia/tokyo is accepted and
        // set under the canonical ID Asia/Tokyo, while Mars/Olympus, which is not a known zone,
        // leaves the default unchanged.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        app.sendBroadcast(new Intent(ACTION + "SET_TIMEZONE").putExtra("com.android.devicecontrol.extra.TIMEZONE", "asia/tokyo"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
        app.sendBroadcast(new Intent(ACTION + "SET_TIMEZONE").putExtra("com.android.devicecontrol.extra.TIMEZONE", "Mars/Olympus"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
    }
}
