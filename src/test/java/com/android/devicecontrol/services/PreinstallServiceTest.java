/*
 * Checks that PreinstallService installs each .apk in its preinstall folder once for a given
 * preinstall date. The test fills a temporary folder, sets a preinstall date newer than the stored
 * one, attaches the service to a context whose preinstall_path resource points at that folder, and
 * runs it by hand through onCreate and onStartCommand. It then waits for the stored date to catch
 * up, reads the package names of the installer sessions, and runs the service a second time to
 * check that nothing more is installed.
 */
package com.android.devicecontrol.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.res.Resources;
import android.provider.Settings;

import com.android.devicecontrol.R;
import com.android.devicecontrol.addons.AppTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PreinstallServiceTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void installsTheApksOfThePreinstallFolderOncePerPreinstallDate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = mTemp.newFolder("preinstall");
        apk(new File(dir, "guide.apk"), "com.example.guide");
        // The upper-case extension must still count as an APK, while readme.txt must be skipped,
        // so exactly two packages are expected.
        apk(new File(dir, "player.APK"), "com.example.player");
        new File(dir, "readme.txt").createNewFile();
        ShadowSystemProperties.override("ro.build.preinstall_date", "1700000000");
        // The stored date is older than the property, so the install runs.
        Settings.Global.putLong(app.getContentResolver(), "last_preinstall_date", 1600000000L);

        PreinstallService service = new PreinstallService();
        // The service is built directly, so its base context is attached by reflection before
        // onCreate.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, service, "attachBaseContext",
                ClassParameter.from(Context.class, withPreinstallPath(app, dir)));
        service.onCreate();
        service.onStartCommand(new Intent(), 0, 1);

        // The lambda yields 1 once the stored date equals the property value and null before that.
        AppTest.await(() -> Settings.Global.getLong(app.getContentResolver(), "last_preinstall_date", 0) == 1700000000L ? 1 : null);
        assertEquals(Arrays.asList("com.example.guide", "com.example.player"), sessionPackages(app));

        // The same preinstall date again installs nothing.
        service.onHandleIntent(new Intent());
        // With the stored date now equal to the property, a second run adds no session, so the
        // count stays at 2.
        assertEquals(2, sessionPackages(app).size());
        service.onDestroy();
    }

    /** The box's preinstall folder, made by the test in a temporary folder. */
    private static Context withPreinstallPath(Application app, File dir) {
        Resources base = app.getResources();
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                // Only the preinstall_path string is redirected; every other string comes from the
                // app's resources.
                return id == R.string.preinstall_path ? dir.getPath() : super.getString(id);
            }
        };
        return new ContextWrapper(app.getBaseContext()) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    private static void apk(File file, String packageName) throws Exception {
        // The file gets AppTest.APK bytes, and the shadow package manager is told which package
        // name that archive path has.
        Files.write(file.toPath(), AppTest.APK);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(file.getPath(), info);
    }

    private static List<String> sessionPackages(Application app) {
        // Sorted, so the check does not depend on the order the sessions were made in.
        return app.getPackageManager().getPackageInstaller().getAllSessions().stream()
                .map(PackageInstaller.SessionInfo::getAppPackageName).sorted().collect(Collectors.toList());
    }
}
