package com.android.devicecontrol.addons;

import android.text.TextUtils;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.callbacks.DeviceControlServiceCallback;
import com.android.devicecontrol.model.Event;
import com.android.devicecontrol.receivers.ServiceStartedReceiver;
import com.android.devicecontrol.room.PersistedEvent;
import com.android.devicecontrol.room.PersistedEventsDatabase;
import com.android.devicecontrol.utils.Log;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Events queue addon
 *
 * <ul>
 *   <li>Queues events to be sent through the service callback by a worker thread
 *   <li>Restores persisted events from a local database into the queue
 *   <li>Removes sent events from the local database
 * </ul>
 */
public class EventsQueue extends Addon {
  private static final String TAG = "EventsQueue";

  /**
   * Unbounded deque. The worker blocks on its head, and an event caught by an interrupt goes back
   * to the front, so the remaining events keep their order.
   */
  private final LinkedBlockingDeque<Event> mEventsQueue = new LinkedBlockingDeque<>();
  /**
   * A Thread can be started only once, so a second initDatabase() call throws
   * IllegalThreadStateException. This thread also assigns mDatabase.
   */
  private final Thread mInitDatabaseThread =
          new Thread(
                  new Runnable() {
                    @Override
                    public void run() {
                      Log.v(TAG, "[mInitDatabaseThread] Initializing events database");
                      mDatabase =
                              PersistedEventsDatabase.getDatabase(DeviceControl.getInstance());
                      List<PersistedEvent> persistedEvents =
                              mDatabase.eventModel().getAllPersistedEvents();

                      if (persistedEvents != null) {
                        for (PersistedEvent event : persistedEvents) {
                          Log.v(
                                  TAG,
                                  "[mInitDatabaseThread] Restoring persisted event type:"
                                          + event.getType());
                          // Restored events pass add=false because they already exist in the
                          // database. They are only queued again.
                          addEventInternal(event.toServicesSocketIoEvent(), false);
                        }
                      }
                    }
                  });

  private PersistedEventsDatabase mDatabase;
  private Thread mWorkerThread;
  private ServiceStartedReceiver mServiceStartedReceiver;
  private volatile boolean mStopWorkerThread;

  private final Runnable mWorkerThreadRunnable =
          new Runnable() {
            @Override
            public void run() {
              // With no callback the worker ends at once. A later startSending() can start a new
              // one because this thread is then no longer alive.
              if (mCallback == null) {
                return;
              }
              while (!mStopWorkerThread) {
                Event event = null;
                try {
                  // Blocks until an event arrives. The interrupt from stopSending() is how the
                  // worker leaves this wait.
                  event = mEventsQueue.takeFirst();
                  // A take can still return an event as stopSending() interrupts it; that event
                  // goes back to the front, unsent.
                  if (mStopWorkerThread) {
                    mEventsQueue.addFirst(event);
                    break;
                  }

                  // Events without a type or payload are dropped here and are not put back in the
                  // queue.
                  if (event == null
                          || TextUtils.isEmpty(event.getType())
                          || event.getJSONObject() == null) {
                    continue;
                  }
                  Log.v(TAG, "[mWorkerThreadRunnable] Sending event type: " + event.getType());
                  mCallback.sendEvent(event);

                  // Remove the sent event from the locally persisted events
                  PersistedEventsDatabase database =
                          PersistedEventsDatabase.getDatabase(DeviceControl.getInstance());
                  PersistedEvent persistedEvent =
                          database.eventModel().getById(event.getId());
                  if (persistedEvent != null) {
                    Log.v(
                            TAG,
                            "[mWorkerThreadRunnable] Removing event type: "
                                    + event.getType()
                                    + " from the database");
                    database.eventModel().deleteEvent(persistedEvent);
                  }
                } catch (InterruptedException e) {
                  Log.v(TAG, "[mWorkerThreadRunnable] Worker thread interrupted", e);
                  if (event != null) {
                    Log.v(
                            TAG,
                            "[mWorkerThreadRunnable] Adding event "
                                    + event.getType()
                                    + " on top of the queue");
                    mEventsQueue.addFirst(event);
                  }
                  break;
                }
              }
            }
          };

  public EventsQueue(DeviceControlServiceCallback callback) {
    super(callback);
  }

  @Override
  public Addon init() {
    mServiceStartedReceiver = (ServiceStartedReceiver) new ServiceStartedReceiver(this,
            mHandler).register();
    return this;
  }

  @Override
  public void destroy() {
    // Stops the restore first and then the sender, before the receiver that triggers sending is
    // unregistered.
    mInitDatabaseThread.interrupt();
    stopSending();
    mServiceStartedReceiver.unregister();
  }

  /**
   * Asynchronously restores the persisted events from the database into the queue
   */
  public void initDatabase() {
    mInitDatabaseThread.start();
  }

  /**
   * Starts the worker thread in order to start reading from the events queue
   */
  public void startSending() {
    startOrStopWorkerThread(true);
  }

  /**
   * Stops the worker thread from reading from the events queue
   */
  public void stopSending() {
    startOrStopWorkerThread(false);
  }

  private void startOrStopWorkerThread(boolean start) {
    if (start) {
      // A finished Thread cannot be restarted, so a new one is created. An alive worker is left
      // running, so repeated calls start only one; one that is stopping is waited for.
      if (mWorkerThread != null && mStopWorkerThread) {
        try {
          mWorkerThread.join();
        } catch (InterruptedException ignored) {
        }
      }
      if (mWorkerThread == null || !mWorkerThread.isAlive()) {
        Log.v(TAG, "[startOrStopWorkerThread] Restarting worker thread");
        mStopWorkerThread = false;
        mWorkerThread = new Thread(mWorkerThreadRunnable);
        mWorkerThread.start();
      }
    } else {
      if (mWorkerThread != null && mWorkerThread.isAlive()) {
        Log.v(TAG, "[startOrStopWorkerThread] Interrupting worker thread");
        // The flag is set before the interrupt, so the loop also ends if the interrupt lands
        // between two takes.
        mStopWorkerThread = true;
        mWorkerThread.interrupt();
      }
    }
  }

  private void addEventInternal(Event event, boolean add) {
    if (event == null) {
      return;
    }
    String id = event.getId();
    String type = event.getType();
    JSONObject json = event.getJSONObject();
    if (add && !TextUtils.isEmpty(id) && !TextUtils.isEmpty(type) && json != null) {
      Log.v(
              TAG,
              "[addEvent] Adding new event of type "
                      + event.getType()
                      + " to the database. JSON payload is "
                      + json.toString());
      PersistedEventsDatabase.getDatabase(DeviceControl.getInstance()).eventModel()
              .insert(new PersistedEvent(id, type, json.toString()));
    }
    Log.v(TAG, "[addEvent] Adding new event of type " + event.getType() + " to the queue.");
    try {
      // Any failure to queue is swallowed, so that event is dropped without a trace.
      mEventsQueue.addLast(event);
    } catch (IllegalStateException e) {
      // ignore
    } catch (NullPointerException e) {
      // ignore
    }
  }

  /**
   * Interface exposed to callers within the application in order to add events to the queue
   *
   * @param event The event to be sent to the server
   */
  public void addEvent(Event event) {
    // Events added while there is no server connection are discarded, not kept for later.
    if (mCallback != null && mCallback.hasServerConnection()) {
      addEventInternal(event, true);
    }
  }
}
