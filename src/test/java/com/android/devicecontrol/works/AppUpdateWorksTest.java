/*
 * Runs the app-update workers directly with TestWorkerBuilder against StandInBackend, whose
 * setData JSON is what they fetch. setUp registers installed packages with chosen version codes in
 * the package manager shadow. AppsUpdateWork and SelfUpdateWork compare the offered apps with
 * those packages and start RemoteAssistanceService with just the ones to install, read back from
 * the intent's EXTRA_APK_URL list. MaintenanceWork, given a window and an interval, is checked
 * through the states of the unique work it schedules, with the Joda clock fixed.
 */
package com.android.devicecontrol.works;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.android.devicecontrol.StandInBackend;
import com.android.devicecontrol.addons.AppTest;
import com.android.devicecontrol.database.AppEntity;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.services.RemoteAssistanceService;
import com.brimevia.services.newapiretrofit.models.AppData;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateWorksTest {
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        StandInBackend.start();
        mContext = RuntimeEnvironment.getApplication();
        // Chosen against the offers below: newer at 1 is behind its offered 2, same at 5 equals
        // its offer, old at 9 is ahead of its offered 3, and the OTA package at 3 is behind its
        // offered 4.
        String[][] installed = {{"com.example.newer", "1"}, {"com.example.same", "5"}, {"com.example.old", "9"},
                {"com.android.otaupdate", "3"}};
        for (String[] p : installed) {
            PackageInfo info = new PackageInfo();
            info.packageName = p[0];
            info.versionCode = Integer.parseInt(p[1]);
            shadowOf(mContext.getPackageManager()).installPackage(info);
        }
    }

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void appsUpdateWorkHandsNewAndNewerAppsToTheService() throws Exception {
        // Repository records: same was installed now, after the offered launch time, while stale
        // predates it and is not among the offered apps.
        record("same", DateTime.now().toString());
        record("stale", "2020-01-01T00:00:00Z");
        // Dropped: the same version already installed after its launch date, a downgrade, no version code.
        StandInBackend.setData(("{'apps':[" + app("new", "com.example.new", "'1'", "") + ","
                + app("up", "com.example.newer", "'2'", "") + "," + app("same", "com.example.same", "'5'", ",'replace_existing':true")
                + "," + app("down", "com.example.old", "'3'", "") + "," + app("x", "com.example.x", "null", "") + "]}").replace('\'', '"'));

        run(AppsUpdateWork.class, Data.EMPTY);

        Intent started = AppTest.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(RemoteAssistanceService.ACTION_INSTALL_OR_UPDATE_APPS, started.getAction());
        // Only the new app and the upgrade reach the service, in offer order; the repository then
        // holds only same, so the stale record is gone.
        assertEquals(Arrays.asList("com.example.new", "com.example.newer"), packages(started));
        assertEquals(Arrays.asList("same"), Repository.getInstance().getAll().stream().map(AppEntity::getId)
                .collect(Collectors.toList()));
    }

    @Test
    public void selfUpdateWorkHandsNewerDeviceControlAndOtaToTheService() throws Exception {
        // 1300 is above this build's version code and 4 is above the installed OTA's 3; the
        // service receives the device control package name and com.android.otaupdate instead of
        // the dc and ota names given here.
        StandInBackend.setData(("{'self_update':{'device_control':" + app("dc", "dc", "'1300'", "")
                + ",'ota':" + app("ota", "ota", "'4'", "") + "}}").replace('\'', '"'));

        run(SelfUpdateWork.class, Data.EMPTY);

        Intent started = AppTest.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(RemoteAssistanceService.ACTION_SELF_UPDATE, started.getAction());
        assertEquals(Arrays.asList("com.kooli.devicecontrol", "com.android.otaupdate"), packages(started));

        // This build (versionCode 1296) runs as 1400 now: only the OTA app is newer.
        shadowOf(mContext.getPackageManager()).getInternalMutablePackageInfo(mContext.getPackageName()).versionCode = 1400;
        run(SelfUpdateWork.class, Data.EMPTY);
        started = AppTest.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(Arrays.asList("com.android.otaupdate"), packages(started));
    }

    @Test
    public void maintenanceWorkEnqueuesUpdatesInsideItsWindowAndCancelsThemOutside() throws Exception {
        // PRESERVE_EXECUTORS keeps the configuration's own executors instead of the synchronous
        // ones the helper would put in place.
        WorkManagerTestInitHelper.initializeTestWorkManager(mContext, new Configuration.Builder().build(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        // Only the times of day matter: the window runs from 10:00 to 14:00, so 12:00 today falls
        // inside it and 20:00 falls outside.
        Data input = new Data.Builder().putString("EXTRA_M_START", "2024-01-01T10:00:00")
                .putString("EXTRA_M_END", "2024-01-01T14:00:00").putInt("EXTRA_INTERVAL", 6).build();

        DateTimeUtils.setCurrentMillisFixed(DateTime.now().withTime(12, 0, 0, 0).getMillis());
        run(MaintenanceWork.class, input);
        // Inside the window AppsUpdateWork is enqueued, and outside it that unique work is
        // cancelled; MaintenanceWork is enqueued again after both runs.
        assertEquals(WorkInfo.State.ENQUEUED, state(AppsUpdateWork.TAG));
        assertEquals(WorkInfo.State.ENQUEUED, state(MaintenanceWork.TAG));

        DateTimeUtils.setCurrentMillisFixed(DateTime.now().withTime(20, 0, 0, 0).getMillis());
        run(MaintenanceWork.class, input);
        assertEquals(WorkInfo.State.CANCELLED, state(AppsUpdateWork.TAG));
        assertEquals(WorkInfo.State.ENQUEUED, state(MaintenanceWork.TAG));
    }

    private void run(Class<? extends Worker> worker, Data input) {
        TestWorkerBuilder.from(mContext, worker, Executors.newSingleThreadExecutor()).setInputData(input).build().doWork();
    }

    private WorkInfo.State state(String uniqueName) throws Exception {
        // Takes the first WorkInfo of the unique work and throws if none was ever enqueued under
        // that name.
        return WorkManager.getInstance(mContext).getWorkInfosForUniqueWork(uniqueName).get().get(0).getState();
    }

    private static List<String> packages(Intent intent) {
        List<AppData> apps = intent.getParcelableArrayListExtra(RemoteAssistanceService.EXTRA_APK_URL);
        return apps.stream().map(AppData::getPackageName).collect(Collectors.toList());
    }

    /**
     * %1$s reuses the id as the apk file name. versionCode is inserted as raw JSON, so callers
     * pass '1' quoted or null. more is appended inside the object after the launch time.
     */
    private static String app(String id, String packageName, String versionCode, String more) {
        return String.format("{'id':'%s','package_name':'%s','version_code':%s,'version_name':'v','apk_path':"
                + "'http://localhost:8099/files/%1$s.apk','launch_date_time':'2024-01-01T00:00:00Z'%s}",
                id, packageName, versionCode, more);
    }

    /**
     * Stores an AppEntity in the Repository singleton, the record AppsUpdateWork checks against.
     */
    private static void record(String id, String installationDate) {
        AppEntity entity = new AppEntity();
        entity.setId(id);
        entity.setPackageName("com.example." + id);
        entity.setInstallationDate(installationDate);
        Repository.getInstance().insert(entity);
    }
}
