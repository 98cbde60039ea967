/*
 * Listens for app-update broadcasts and routes them. Install and self-update requests pass their
 * AppData list to the supplied install function. Package-session install or uninstall results go
 * to the App add-on. Filter, handler thread and registration come from BaseReceiver, which gets
 * these actions and the update-trigger permission from the constructor.
 */
package com.android.devicecontrol.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import com.android.devicecontrol.addons.App;
import com.brimevia.services.newapiretrofit.models.AppData;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class AppUpdatesReceiver extends BaseReceiver {

    private static final String TAG = "AppUpdatesReceiver";

    private static final String TRIGGER_APP_UPDATE = "com.android.devicecontrol.TRIGGER_APP_UPDATE";

    private App appAddon;

    private final Function1<List<AppData>, Unit> installAppsFunc;

    public AppUpdatesReceiver(App appAddon, Function1<List<AppData>, Unit> installAppsFunc) {
        // The first argument is the permission and the rest are actions, so TRIGGER_APP_UPDATE
        // serves as the permission and also as one of the five filtered actions.
        super(TRIGGER_APP_UPDATE, TRIGGER_APP_UPDATE, "SESSION_API_PACKAGE_INSTALLED", "SESSION_API_PACKAGE_UNINSTALLED", "INSTALL_OR_UPDATE_APPS", "SELF_UPDATE");
        this.appAddon = appAddon;
        this.installAppsFunc = installAppsFunc;
    }

    @Override
    protected BroadcastReceiver getBroadcastReceiver() {
        return receiver;
    }

    /**
     * Delivered on the handler BaseReceiver passes at registration, not on the main thread unless
     * that handler was supplied.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) {
                return;
            }

            Log.i(TAG, "received action: " + intent.getAction());

            switch (intent.getAction()) {
                case "INSTALL_OR_UPDATE_APPS":
                case "SELF_UPDATE": {
                    // The list arrives under the EXTRA_APK_URL key; a null or empty list, or a
                    // null install function, makes the broadcast a no-op.
                    List<AppData> collectionAppData = intent.getParcelableArrayListExtra("EXTRA_APK_URL");
                    if (collectionAppData != null && !collectionAppData.isEmpty() && installAppsFunc != null) {
                        installAppsFunc.invoke(collectionAppData);
                    }
                    break;
                }
                case "SESSION_API_PACKAGE_INSTALLED":
                case "SESSION_API_PACKAGE_UNINSTALLED": {
                    // A missing status reads as success.
                    final int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
                    final String packageName = intent.getStringExtra("EXTRA_PACKAGE_NAME");
                    Log.i(TAG, "Received extra: " + status + " " + packageName);

                    if ((intent.getAction().equals("SESSION_API_PACKAGE_INSTALLED") || intent.getAction().equals("SESSION_API_PACKAGE_UNINSTALLED")) && appAddon != null) {
                        // A true EXTRA_IS_COMMAND sends the outcome to showResult; otherwise
                        // processInstallationResult also gets the package name, which is null if
                        // that extra is absent.
                        boolean isUpdateCommand = intent.getBooleanExtra("EXTRA_IS_COMMAND", false);
                        if (isUpdateCommand) {
                            appAddon.showResult(intent.getAction(), status);
                        } else {
                            appAddon.processInstallationResult(intent.getAction(), status, packageName);
                        }
                    }
                    break;
                }
            }
        }
    };

}
