package com.android.devicecontrol.works;

import android.content.Context;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class FirebaseProbeScratch {
    @Test
    public void probe() throws Exception {
        ShadowLog.stream = System.out;
        Context ctx = RuntimeEnvironment.getApplication();
        System.out.println("== init: " + FirebaseApp.initializeApp(ctx));
        try {
            Task<String> t = FirebaseMessaging.getInstance().getToken();
            long start = System.currentTimeMillis();
            ExecutorService ex = Executors.newSingleThreadExecutor();
            Future<?> f = ex.submit(() -> { try { System.out.println("== token " + Tasks.await(t, 60, TimeUnit.SECONDS)); } catch (Exception e) { System.out.println("== await failed " + e); } });
            while (!f.isDone()) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(100); }
            System.out.println("== after ms " + (System.currentTimeMillis() - start) + " " + t.getException());
        } catch (Throwable e) {
            System.out.println("== threw " + e);
            e.printStackTrace(System.out);
        }
    }
}
