/*
 * Sets the system time zone through AlarmManager to the zone named in the broadcast's timezone
 * extra. The request is ignored when the callback or intent is null, the extra is empty, the name
 * exactly matches the current default ID, or no available ID matches it.
 */
package com.android.devicecontrol.receivers;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.android.devicecontrol.callbacks.DeviceControlServiceCallback;
import com.android.devicecontrol.utils.Log;

import java.util.TimeZone;

/**
 * Receiver implementation for a broadcast to change timezone
 */
public class SetTimezoneReceiver extends BaseReceiver {
  private static final String TAG = "SetTimezoneReceiver";

  private final BroadcastReceiver mReceiver =
          new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
              if (mCallback == null) {
                return;
              }
              Log.d(TAG, "Received set timezone request");
              if (intent == null) {
                Log.v(TAG, "Invalid intent");
                return;
              }
              String timezone = intent.getStringExtra("com.android.devicecontrol.extra.TIMEZONE");
              if (TextUtils.isEmpty(timezone)) {
                Log.v(TAG, "Invalid broadcast");
                return;
              }
              String currentTimezoneId =
                      TimeZone.getDefault().getID();
              // Only an exact match skips the change. A name that differs only in case still goes
              // through the search; for example, a current zone of Europe/London with a request
              // for europe/london sets Europe/London again.
              if (!currentTimezoneId.equals(timezone)) {
                // The name is compared case-insensitively with each known ID. The ID from the
                // list, not the raw extra, is passed to setTimeZone, so a request for "utc" sets
                // "UTC"; the search stops at the first match.
                for (String id : TimeZone.getAvailableIDs()) {
                  if (id.equalsIgnoreCase(timezone)) {
                    Log.d(TAG, "Setting timezone to " + timezone);
                    AlarmManager alarmManager =
                            (AlarmManager)
                                    context.getSystemService(Context.ALARM_SERVICE);
                    alarmManager.setTimeZone(id);
                    break;
                  }
                }
              }
            }
          };

  public SetTimezoneReceiver(DeviceControlServiceCallback callback, Handler handler) {
    super(callback, "com.android.devicecontrol.PRIVATE", handler,
            "com.android.devicecontrol.action.SET_TIMEZONE");
  }

  @Override
  protected BroadcastReceiver getBroadcastReceiver() {
    return mReceiver;
  }
}
