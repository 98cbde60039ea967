/*
 * Robolectric tests of the App add-on's install and uninstall paths against StandInBackend. setUp
 * writes the same bytes as a.apk and b.apk into the server's files directory and builds App from
 * the application context, and tearDown destroys it. Results are checked in three places: the
 * failures and socket events the backend recorded, the sessions of the host's PackageInstaller,
 * and the records in Repository. The add-on finishes work on other threads, so checks poll through
 * await.
 */
package com.android.devicecontrol.addons;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.android.devicecontrol.StandInBackend;
import com.android.devicecontrol.database.AppEntity;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.server.socketio.ISocketIoImpl;
import com.brimevia.services.newapiretrofit.models.AppData;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The server's file route; setUp writes a.apk and b.apk under it.
     */
    private static final String FILES = "http://localhost:8099/files/";
    /** An empty zip: the APK bytes the host's installer receives. */
    public static final byte[] APK = {'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private Context mContext;
    private App mApp;

    @Before
    public void setUp() throws Exception {
        StandInBackend.start();
        // Empties earlier reports so failure and event counts start at zero.
        StandInBackend.clear();
        mContext = RuntimeEnvironment.getApplication();
        Files.write(new File(StandInBackend.filesDir(), "a.apk").toPath(), APK);
        Files.write(new File(StandInBackend.filesDir(), "b.apk").toPath(), APK);
        mApp = (App) new App().init(mContext);
    }

    @After
    public void tearDown() {
        mApp.destroy();
    }

    @Test
    public void installOrUpdateInstallsTheAppsAndStoresTheirRecords() throws Exception {
        // One app has a null id and an empty URL and is expected to fail; the other two are served
        // by the backend.
        mApp.installOrUpdate(Arrays.asList(app(null, "com.example.empty", ""),
                app("1", "com.example.a", FILES + "a.apk"), app("2", "com.example.b", FILES + "b.apk")));

        // Waits until the repository holds exactly two records, one for each installed app.
        List<AppEntity> records = await(() -> Repository.getInstance().getAll().size() == 2 ? Repository.getInstance().getAll() : null);
        // Gives late reports a second to arrive, so any extra failure would still be counted.
        Thread.sleep(1000);
        // Only the empty URL is a failure, told with its own app's data.
        List<String> failures = installFailures();
        assertEquals(1, failures.size());
        // error_data starts with the id, printed as null, and then the package name; (?s) lets .*
        // cross line breaks.
        assertTrue(failures.get(0).matches("(?s)null com.example.empty .*Download url empty.*"));
        assertEquals(Arrays.asList("com.example.a", "com.example.b"), sessionPackages());
        // Ids are sorted so that repository order does not matter.
        assertEquals(Arrays.asList("1", "2"), records.stream().map(AppEntity::getId).sorted().collect(Collectors.toList()));
        assertNotNull(records.get(0).getInstallationDate());
    }

    @Test
    public void eachInstallErrorTakesItsOwnBranch() throws Exception {
        // Covers an ftp URL, a missing local path and a missing server file; the last argument is
        // the remote action id, and there is none here.
        mApp.install("ftp://localhost/a.apk", "com.example.ftp", 1000, null);
        mApp.install("/nonexistent/a.apk", "com.example.local", 1000, null);
        mApp.install(FILES + "missing.apk", "com.example.missing", 1000, null);

        // Lets the toast posted to the main looper appear.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("It wasn't possible to install the application.", ShadowToast.getTextOfLatestToast());
        // Waits for exactly two install failures, then checks that one names the ftp URL and one
        // the unreadable path.
        List<String> failures = await(() -> installFailures().size() == 2 ? installFailures() : null);
        for (String branch : new String[]{"ftp://localhost/a.apk is not valid", "does not exist or is not readable"}) {
            assertTrue(branch, failures.stream().anyMatch(f -> f.contains(branch)));
        }
        // None of the three installs may open an installer session.
        assertTrue(sessionPackages().isEmpty());
    }

    @Test
    public void remoteInstallAndUninstallAnswerTheirAction() throws Exception {
        // Connects so that the answers to ra-install and ra-uninstall reach the backend as socket
        // events.
        ISocketIoImpl.INSTANCE.connect();
        mApp.install(FILES + "a.apk", "com.example.a", 1000, "ra-install");
        assertEquals(200, await(() -> response("ra-install")).get("status_code").getAsInt());
        assertEquals(Arrays.asList("com.example.a"), sessionPackages());

        mApp.uninstall("com.example.a", "ra-uninstall");
        // The host answers that the uninstall failed.
        Intent status = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // Robolectric's installer keeps the status receiver of the last uninstall, and sending it
        // STATUS_FAILURE plays the host's answer.
        shadowOf(mContext.getPackageManager().getPackageInstaller())
                .getLastUninstalledStatusReceiver("com.example.a").sendIntent(mContext, 0, status, null, null);
        JsonObject answer = await(() -> response("ra-uninstall"));
        assertEquals(400, answer.get("status_code").getAsInt());
        // The trailing space is part of the expected message.
        assertEquals("Cannot uninstall application ", answer.get("error_message").getAsString());
        ISocketIoImpl.INSTANCE.disconnect();
    }

    /**
     * Sets only the id, package, URL and a size of 1000; all other AppData fields keep their
     * defaults.
     */
    private static AppData app(String id, String packageName, String url) {
        AppData app = new AppData();
        app.setId(id);
        app.setPackageName(packageName);
        app.setApkPath(url);
        app.setFileSize(1000);
        return app;
    }

    /**
     * Package names of every installer session, sorted so that creation order does not matter.
     */
    private List<String> sessionPackages() {
        return mContext.getPackageManager().getPackageInstaller().getAllSessions().stream()
                .map(PackageInstaller.SessionInfo::getAppPackageName).sorted().collect(Collectors.toList());
    }

    private static List<String> installFailures() throws Exception {
        List<String> failures = new ArrayList<>();
        for (JsonElement f : StandInBackend.reports().getAsJsonObject("failures").getAsJsonArray("install")) {
            failures.add(f.getAsJsonObject().get("error_data").getAsString());
        }
        return failures;
    }

    /**
     * Returns the first response event whose first argument carries this remote_action_id, or null
     * so that await keeps polling.
     */
    private static JsonObject response(String remoteActionId) throws Exception {
        for (JsonElement e : StandInBackend.reports().getAsJsonObject("socket").getAsJsonArray("events")) {
            if (!e.getAsJsonObject().get("event").getAsString().equals("response")) continue;
            JsonObject answer = e.getAsJsonObject().getAsJsonArray("args").get(0).getAsJsonObject();
            if (remoteActionId.equals(answer.get("remote_action_id").getAsString())) return answer;
        }
        return null;
    }

    /**
     * Calls check up to 150 times, 100 ms apart (about 15 seconds), and returns its first non-null
     * value; otherwise it fails with an AssertionError.
     */
    public static <T> T await(Callable<T> check) throws Exception {
        for (int i = 0; i < 150; i++) {
            T value = check.call();
            if (value != null) return value;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }
}
