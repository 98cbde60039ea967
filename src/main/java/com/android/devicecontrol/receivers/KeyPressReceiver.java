/*
 * Receives the key press broadcast and reads its key code extra. When the callback is set and the
 * intent carries a key code, that code is logged.
 */
package com.android.devicecontrol.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.android.devicecontrol.callbacks.DeviceControlServiceCallback;
import com.android.devicecontrol.utils.Log;

/**
 * Receiver implementation for the key press broadcast
 */
public class KeyPressReceiver extends BaseReceiver {
  private static final String TAG = "KeyPressReceiver";

  private final BroadcastReceiver mReceiver =
          new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
              if (mCallback == null) {
                return;
              }
              Log.d(TAG, "Received key press request");
              if (intent == null) {
                Log.v(TAG, "Invalid intent");
                return;
              }

              // -1 is the default returned when the extra is absent, so it stands for a missing
              // key code.
              int keyCode = intent.getIntExtra("com.android.devicecontrol.extra.KEYCODE", -1);

              if (keyCode != -1) {
                Log.d(TAG, "Sending key code " + keyCode);
              }
            }
          };

  /**
   * Passes the callback, the handler and two fixed strings to BaseReceiver; onReceive returns
   * early while the callback is null.
   */
  public KeyPressReceiver(DeviceControlServiceCallback callback, Handler handler) {
    super(callback, "com.android.devicecontrol.PRIVATE", handler,
            "com.android.devicecontrol.action.SEND_KEY_PRESS");
  }

  @Override
  protected BroadcastReceiver getBroadcastReceiver() {
    return mReceiver;
  }
}
