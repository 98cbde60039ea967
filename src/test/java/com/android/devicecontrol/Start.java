/*
 * Prepares the backend from stubs/server/data.json, fixes the serial number and installs a
 * synchronous test WorkManager before broadcasting BOOT_COMPLETED. Up to four rounds then release
 * every enqueued job, wait, drain the main looper and create any services the app asked to start.
 * This way, work that enqueues more work or starts services is followed through. The run ends by
 * printing every job's state and the backend's record.
 */
package com.android.devicecontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The README's start: the app in its host from its entry point, BOOT_COMPLETED delivered to
 * BootReceiver, WorkManager running what it enqueues, and what happens printed. Not a test: it runs
 * only when named (-Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void boot() throws Exception {
        // Robolectric's log output, including the app's Log calls, goes to the console.
        ShadowLog.stream = System.out;
        StandInBackend.start();
        StandInBackend.setData(new String(Files.readAllBytes(Paths.get("stubs/server/data.json"))));
        // Drops reports from earlier runs, since start may reuse a running server.
        StandInBackend.clear();
        ShadowBuild.setSerial("STB0000001"); // the box's serial number
        Context context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        WorkManager workManager = WorkManager.getInstance(context);
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);

        System.out.println("== Sending " + Intent.ACTION_BOOT_COMPLETED);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the receiver and whatever it posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        for (int round = 1; round <= 4; round++) {
            List<WorkInfo> enqueued = workManager.getWorkInfos(
                    WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get();
            // Stops early once a round finds nothing enqueued.
            if (enqueued.isEmpty()) break;
            for (WorkInfo info : enqueued) {
                System.out.println("== Running enqueued work " + info.getTags());
                // Marking both releases a job whether it waits on constraints, an initial delay or
                // both.
                driver.setAllConstraintsMet(info.getId());
                driver.setInitialDelayMet(info.getId());
            }
            Thread.sleep(2000);
            shadowOf(Looper.getMainLooper()).idle();
            // The host starts the services that the app asked for
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                System.out.println("== Starting service " + intent.getComponent().getClassName());
                // Robolectric only records startService calls, so each recorded intent is built
                // into a service here and given one onStartCommand with start id 1.
                // getNextStartedService removes each intent it returns, which ends the loop.
                Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                        .create().startCommand(0, 1);
                Thread.sleep(2000);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // Lists jobs in every state, including finished and cancelled ones.
        for (WorkInfo info : workManager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.values())).get()) {
            System.out.println("== Work " + info.getTags() + ": " + info.getState());
        }
        System.out.println("== Backend saw: " + StandInBackend.reports());
    }
}
