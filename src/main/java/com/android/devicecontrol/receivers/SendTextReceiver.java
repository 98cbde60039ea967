/*
 * Receives the send text broadcast and forwards its text extra to the callback's sendText. Nothing
 * happens when the callback is null, the intent is null, or the text extra is missing or empty.
 */
package com.android.devicecontrol.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.android.devicecontrol.callbacks.DeviceControlServiceCallback;
import com.android.devicecontrol.utils.Log;

/** Receiver implementation for the send text broadcast */
public class SendTextReceiver extends BaseReceiver {
  private static final String TAG = "SendTextReceiver";

  /**
   * One receiver instance is held for the object's lifetime, and getBroadcastReceiver returns it
   * on every call.
   */
  private final BroadcastReceiver mReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          if (mCallback == null) {
            return;
          }
          Log.d(TAG, "Received send text request");
          if (intent == null) {
            Log.v(TAG, "Invalid intent");
            return;
          }
          String text = intent.getStringExtra("com.android.devicecontrol.extra.TEXT");
          // TextUtils.isEmpty treats a missing extra (null) and an empty string alike, so sendText
          // never receives either.
          if (!TextUtils.isEmpty(text)) {
            Log.d(TAG, "Sending text: " + text);
            mCallback.sendText(text);
          }
        }
      };

  public SendTextReceiver(DeviceControlServiceCallback callback, Handler handler) {
    super(callback, "com.android.devicecontrol.PRIVATE", handler,
        "com.android.devicecontrol.action.SEND_TEXT");
  }

  @Override
  protected BroadcastReceiver getBroadcastReceiver() {
    return mReceiver;
  }
}
