/*
 * Reacts to boot and setup broadcasts by resetting handshake state and queuing the handshake work.
 * On the setup-complete action it also enables the apps job and asks for OTA checks. Every
 * non-null action, including unknown ones, then turns off chatty logging, runs a fresh handshake
 * and, if the stored lock flag is set, queues a lock work. A null action only produces the first
 * log line.
 */
package com.android.devicecontrol.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.remoteassistance.model.command.DeviceLockReason;
import com.android.devicecontrol.ui.helpscreen.MainHelpAndSupportActivity;
import com.android.devicecontrol.utils.Log;
import com.android.devicecontrol.utils.Preferences;
import com.android.devicecontrol.utils.Utils;
import com.android.devicecontrol.works.HandshakeWork;
import com.android.devicecontrol.works.LockDeviceWork;
import com.android.devicecontrol.works.WorkUtils;
import com.brimevia.services.utils.PreferenceUtils;

public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "DeviceControlBoot";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Device boot Serial: " + Utils.getSerialNumber() + " mac address: " + Utils.getMacAddress());

        if (intent.getAction() != null) {
            Log.i(TAG, "Received action: " + intent.getAction());

            if (intent.getAction().equals("com.brimevia.action.SETUP_WIZARD_COMPLETE")) {
                Preferences.saveBooleanPreference("START_APPS_JOB", true);

                Intent appIntent = new Intent("com.android.devicecontrol.TRIGGER_OTA_UPDATE");
                appIntent.putExtra("EXTRA_SCHEDULE_PERIODIC_VERIFICATION", true);
                // The broadcast requires the same string as its permission; the extra asks the
                // receiver to schedule periodic verification.
                DeviceControl.getInstance().sendBroadcast(appIntent, "com.android.devicecontrol.TRIGGER_OTA_UPDATE");

                prepareHandshake();

            } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)
                    || intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {

                // Stores how long boot took, in seconds, under PREF_BOOT_TIME.
                PreferenceUtils.saveLong(context, "PREF_BOOT_TIME", Utils.getBootDurationInSecs());

                prepareHandshake();

            } else if (intent.getAction().equals("LAUNCH_ACTIVITY")) {
                Intent launchIntent = new Intent(context, MainHelpAndSupportActivity.class);
                // Needed because a receiver's Context is not an Activity.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            }

            Utils.turnOffChatty();//turn off chatty debug msgs

            // The handshake cancels all work first, so the lock work is queued after it.
            prepareHandshake();

            lockIfSTBisLocked();
        }

    }

    private void prepareHandshake() {
        // Dropping every queued work here is why any lock work must be queued after the last
        // handshake.
        WorkUtils.cancelAll(); /*cancel all works before restarting them*/

        // These flags mark the handshake as not yet done, PREF_EXECUTE_FROM_BOOT marks the run as
        // coming from boot, and -1 leaves the verification time unset.
        PreferenceUtils.saveBoolean(DeviceControl.getInstance(), "allow_bindings", false);
        PreferenceUtils.saveBoolean(DeviceControl.getInstance(), "PREF_IS_HANDSHAKED", false);
        Preferences.saveLongPreference("persister_verificated_time", -1L);
        PreferenceUtils.saveBoolean(DeviceControl.getInstance(), "PREF_EXECUTE_FROM_BOOT", true);
        WorkUtils.enqueueRequest("HandshakeWork", HandshakeWork.class);
    }

    private void lockIfSTBisLocked() {
        if (Preferences.getBooleanPreference("sys.deviceLocked", false)) {
            // Input for LockDeviceWork: update_via_api false and the DEFAULT reason; it is queued
            // through the without-network variant of WorkUtils.
            Data.Builder data = new Data.Builder();
            data.putBoolean("update_via_api", false);
            data.putInt("lock_reason", DeviceLockReason.DEFAULT.getValue());
            WorkUtils.enqueueRequestWithDataWithoutNetwork("LockDeviceWork", data.build(), LockDeviceWork.class);
        }
    }
}
