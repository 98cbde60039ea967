/*
 * Calls startSending on the EventsQueue it was built with when the STARTED broadcast arrives.
 */
package com.android.devicecontrol.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.android.devicecontrol.addons.EventsQueue;

/**
 * Receiver implementation for the service started broadcast
 */
public class ServiceStartedReceiver extends BaseReceiver {
  private static final String TAG = "ServiceStartedReceiver";

  private EventsQueue mEventsQueueCallback;

  private final BroadcastReceiver mReceiver =
          new BroadcastReceiver() {
            // The STARTED broadcast starts sending the queued events.
            @Override
            public void onReceive(Context context, Intent intent) {
              mEventsQueueCallback.startSending();
            }
          };

  public ServiceStartedReceiver(EventsQueue callback, Handler handler) {
    // No service callback is passed to BaseReceiver. The EventsQueue is stored right after the
    // super call, before EventsQueue.init registers the receiver. Repeated broadcasts are harmless
    // because startSending keeps an alive worker rather than starting a second one.
    super(null, "com.android.devicecontrol.PRIVATE", handler,
            "com.android.devicecontrol.action.STARTED");
    mEventsQueueCallback = callback;
  }

  @Override
  protected BroadcastReceiver getBroadcastReceiver() {
    return mReceiver;
  }
}
