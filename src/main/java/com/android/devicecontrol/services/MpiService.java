/*
 * Runs a long-lived background service that finds a supported MPI vendor, opens a connection to
 * it, and then sends TV commands (power, mute, volume) as byte arrays. mMainThread drives setup
 * and teardown: it polls for a vendor and then a connection, starts the queue and watchdog
 * threads, and registers the broadcast receivers. Commands from the receivers, the bound
 * IMpiService interface and the vendor callback all go through queue() into mQueue, which
 * mQueueThread drains one entry at a time to the connection. Shutdown is signalled through the
 * shared volatile mStopService flag, which each worker loop polls.
 */
package com.android.devicecontrol.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.devicecontrol.IMpiService;
import com.android.devicecontrol.hardware.HardwareDeviceImpl;
import com.android.devicecontrol.hardware.IHardwareDevice;
import com.android.devicecontrol.mpi.connections.IMpiConnection;
import com.android.devicecontrol.mpi.connections.MpiConnectionFactory;
import com.android.devicecontrol.mpi.utils.Utils;
import com.android.devicecontrol.mpi.vendors.IMpiVendor;
import com.android.devicecontrol.mpi.vendors.IMpiVendorCallback;
import com.android.devicecontrol.mpi.vendors.MpiVendorFactory;
import com.android.devicecontrol.utils.Log;

import java.util.concurrent.LinkedBlockingDeque;

public class MpiService extends Service {
    private static final boolean EXTENDED_DEBUG = false;

    private static final String TAG = "MpiService";

    private IHardwareDevice mHardwareDevice;
    /**
     * Set once by mMainThread; this stays null until the vendor search succeeds, which is why the
     * receivers and the binder check it for null before use.
     */
    private IMpiVendor mMpiVendor;
    private IMpiConnection mMpiConnection;

    /**
     * Written by onStartCommand, the restart receiver and onDestroy, and polled by all three
     * worker threads, so it is volatile; once true, each loop ends at its next check.
     */
    private volatile boolean mStopService;
    /**
     * Read only in onDestroy: when set, the service starts itself again after teardown, so a
     * restart is a full stop followed by a fresh start.
     */
    private volatile boolean mRestartService;

    private static final String EXTRA_STOP_SERVICE = "com.brimevia.services.mpi.extra.STOP_SERVICE";
    /**
     * Receivers registered with this permission only get broadcasts from senders that hold it.
     */
    private static final String PERMISSION_PRIVATE = "com.android.devicecontrol.PRIVATE";

    private final BroadcastReceiver mControlTvReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Requires a non-empty action and a vendor; mMpiVendor is null until the main thread
            // has found one.
            if (intent != null && !TextUtils.isEmpty(intent.getAction()) && mMpiVendor != null) {
                // Commands are dropped, not buffered, while the watchdog or teardown has marked
                // the vendor disconnected.
                if (!mMpiVendor.isConnected()) {
                    Log.d(TAG, "[mControlTvReceiver] Not connected to MPI");
                    return;
                }

                switch (intent.getAction()) {
                    case "com.android.devicecontrol.action.MPI_TV_ON":
                    // The TV follows the box screen: screen-on and the explicit TV-on action both
                    // send the same power-on command.
                    case Intent.ACTION_SCREEN_ON:
                        Log.d(TAG, "[mControlTvReceiver] Turning screen on");
                        queue(mMpiVendor.controlPower(true));
                        break;
                    case "com.android.devicecontrol.action.MPI_TV_OFF":
                    case Intent.ACTION_SCREEN_OFF:
                        Log.d(TAG, "[mControlTvReceiver] Turning screen off");
                        queue(mMpiVendor.controlPower(false));
                        break;
                    case "com.android.devicecontrol.action.MPI_TV_MUTE":
                        Log.d(TAG, "[mControlTvReceiver] Toggling mute");
                        queue(mMpiVendor.toggleMute());
                        break;
                    case "com.android.devicecontrol.action.MPI_TV_VOLUME_UP":
                        Log.d(TAG, "[mControlTvReceiver] Increasing volume");
                        queue(mMpiVendor.volumeUp());
                        break;
                    case "com.android.devicecontrol.action.MPI_TV_VOLUME_DOWN":
                        Log.d(TAG, "[mControlTvReceiver] Decreasing volume");
                        queue(mMpiVendor.volumeDown());
                        break;
                }
            }
        }
    };

    private final BroadcastReceiver mMpiConnectedReceiver = new BroadcastReceiver() {
        private PowerManager mPowerManager;

        // Looked up lazily on first use and cached; synchronized so concurrent first calls do not
        // both fetch it.
        private synchronized PowerManager getPowerManager() {
            if (mPowerManager == null) {
                mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
            }
            return mPowerManager;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            /* As soon as we receive a connected event, check if the screen is on or off and
             * synchronize the state of the TV. */
            if (mMpiVendor != null) {
                Log.d(TAG, "[mMpiConnectedReceiver] Synchronizing TV status with the status of the STB");
                // isInteractive is true when the screen is on, so a box with the screen on sends
                // power on and one with the screen off sends power off.
                queue(mMpiVendor.controlPower(getPowerManager().isInteractive()));
            }
        }
    };

    private final BroadcastReceiver mRestartServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "[mRestartServiceReceiver] Triggering restart of MPI service");
            // Both flags are needed: mStopService makes mMainThread tear down and call stopSelf,
            // and mRestartService makes onDestroy start the service again afterwards.
            mRestartService = true;
            mStopService = true;
        }
    };

    /**
     * Main thread that is responsible to manage the other threads as well,
     * starts them and kills them in the proper way.
     */
    private final Thread mMainThread = new Thread(new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "[mMainThread] Starting main thread");

            mHardwareDevice = new HardwareDeviceImpl(MpiService.this);

            /**
             * Enter a loop until we find a MPI vendor that support our system, or
             * until we are requested to stop the service.
             */
            while (mMpiVendor == null) {
                // Checked before each attempt so a stop request during setup ends the thread
                // without starting the workers or registering receivers.
                if (mStopService) {
                    stopSelf();
                    return;
                }

                // Polls about once per second; the sleep comes before the attempt, so even the
                // first try waits one second.
                doSleep(1000);
                mMpiVendor = MpiVendorFactory.getMpiVendor(mHardwareDevice);

                if (mMpiVendor == null) {
                    Log.d(TAG, "[mMainThread] MPI vendor not supported.");
                }
            }

            /**
             * Enter a loop until we find a MPI vendor connection, or
             * until we are requested to stop the service.
             */
            while (mMpiConnection == null) {
                if (mStopService) {
                    stopSelf();
                    return;
                }

                doSleep(1000);
                // Retries every second until the factory returns a connection for the vendor found
                // above.
                mMpiConnection = MpiConnectionFactory.connect(MpiService.this, mMpiVendor);
                if (mMpiConnection == null) {
                    Log.d(TAG, "[mMainThread] Cannot establish connection to MPI");
                }
            }

            Log.d(TAG, "[mMainThread] Connection to MPI established");
            // Hands the connection and callback to the vendor before any thread or receiver can
            // send commands through it.
            mMpiVendor.setMpiConnection(mMpiConnection);
            mMpiVendor.setCallback(mMpiVendorCallback);

            // Only now that we have a working connection, launch other threads
            mQueueThread.start();
            mConnectionWatchdogThread.start();

            Log.d(TAG, "[mMainThread] Registering receivers");
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction("com.android.devicecontrol.action.MPI_TV_OFF");
            intentFilter.addAction("com.android.devicecontrol.action.MPI_TV_ON");
            intentFilter.addAction("com.android.devicecontrol.action.MPI_TV_MUTE");
            intentFilter.addAction("com.android.devicecontrol.action.MPI_TV_VOLUME_UP");
            intentFilter.addAction("com.android.devicecontrol.action.MPI_TV_VOLUME_DOWN");
            // The permission argument limits these actions to senders holding PERMISSION_PRIVATE;
            // the screen on and off actions come from the system.
            registerReceiver(mControlTvReceiver, intentFilter, PERMISSION_PRIVATE, null);

            intentFilter = new IntentFilter("com.android.devicecontrol.action.MPI_CONNECTED");
            registerReceiver(mMpiConnectedReceiver, intentFilter, PERMISSION_PRIVATE, null);

            intentFilter = new IntentFilter("com.android.devicecontrol.action.RESTART_MPI_SERVICE");
            registerReceiver(mRestartServiceReceiver, intentFilter);

            // Publishes the running state through Utils; it is cleared again first thing during
            // teardown.
            Utils.setMpiServiceRunning(true);

            /**
             * We are now ready to operate, let's wait until we get a request to stop the service
             */
            while (!mStopService) {
                // Idle wait; a stop request is noticed within about one second.
                doSleep(1000);
            }

            Log.d(TAG, "[mMainThread] Disconnecting from MPI");
            Utils.setMpiServiceRunning(false);

            // Interrupting wakes mQueueThread from its blocking takeFirst and cuts the watchdog's
            // sleep short, so both reach their loop check and exit, since mStopService is already
            // true.
            mQueueThread.interrupt();
            mConnectionWatchdogThread.interrupt();
            mMpiConnection.disconnect();
            // The vendor is detached and marked disconnected so receivers or binder calls arriving
            // before unregistration skip their commands.
            mMpiVendor.setMpiConnection(null);
            mMpiVendor.setCallback(null);
            mMpiVendor.setConnected(false);

            Log.d(TAG, "[mMainThread] Unregistering receivers");
            unregisterReceiver(mControlTvReceiver);
            unregisterReceiver(mMpiConnectedReceiver);
            unregisterReceiver(mRestartServiceReceiver);

            // When teardown started from the stop flag rather than from onDestroy, stopSelf leads
            // the system to call onDestroy, which joins this thread and handles a pending restart.
            stopSelf();
        }
    });

    /**
     * Thread used to process the queue of commands that need to be send to the TV.
     */
    private final Thread mQueueThread = new Thread(new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "[mQueueThread] Starting queue thread");

            while (!mStopService) {
                try {
                    // Blocks until an entry is available; entries are sent in FIFO order because
                    // queue() appends at the tail.
                    byte[] bytes = mQueue.takeFirst();

                    // Null or empty entries are taken and discarded without the pause below.
                    if (bytes != null && mMpiConnection != null && bytes.length > 0) {
                        mMpiConnection.write(bytes);

                        /**
                         * Give some time to the device to process the received data
                         */
                        doSleep(200);
                    }
                } catch (InterruptedException e) {
                }
            }

            Log.d(TAG, "[mQueueThread] Shutting down queue thread");
        }
    });

    /**
     * Thread that control the connection with MPI, if no message has been
     * received for 10 seconds (based on mMpiVendor.getLastMessageTimestamp())
     * we set that channel to not connected.
     */
    private final Thread mConnectionWatchdogThread = new Thread(new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "[mConnectionWatchdogThread] Starting watchdog thread");

            while (!mStopService) {
                // A vendor is marked disconnected once 10,000 ms pass without a message; with the
                // 5,000 ms poll, silence is noticed between 10 and 15 seconds after the last
                // message, depending on where the check falls.
                if ((System.currentTimeMillis() - mMpiVendor.getLastMessageTimestamp()) >= 10000) {
                    mMpiVendor.setConnected(false);
                }

                doSleep(5000);
            }

            Log.d(TAG, "[mConnectionWatchdogThread] Shutting down watchdog thread");
        }
    });

    /**
     * Implementation of IMpiService that allows other applications to to control
     * the TV via MPI.
     */
    private final IMpiService.Stub mBinder = new IMpiService.Stub() {
        // Time of the last accepted binder command; starting at 0 means the first call is always
        // accepted.
        private long mTimestamp;
        private static final long ANTI_HAMMER_DELAY = 100L;

        private void queue(byte[] bytes) {
            long now = System.currentTimeMillis();
            // Commands closer than 100 ms to the last accepted one are dropped, not delayed: after
            // an accept at t=1000, a call at t=1050 is dropped (50 ≤ 100) and one at t=1101 is
            // accepted. The receivers call the outer queue() directly and bypass this.
            if (now - mTimestamp > ANTI_HAMMER_DELAY) {
                // Anti-hammer feature for the external APIs only
                mTimestamp = now;
                MpiService.this.queue(bytes);
            }
        }

        @Override
        public boolean isConnected() throws RemoteException {
            // Used as the gate for every command below, so calls before setup or after the
            // watchdog clears the flag do nothing.
            return mMpiVendor != null && mMpiVendor.isConnected();
        }

        @Override
        public void controlPower(boolean turnOn) throws RemoteException {
            if (isConnected()) {
                Log.d(TAG, "[mBinder] Turning screen " + (turnOn ? "on" : "off"));
                queue(mMpiVendor.controlPower(turnOn));
            }
        }

        @Override
        public void toggleMute() throws RemoteException {
            if (isConnected()) {
                Log.d(TAG, "[mBinder] Toggling mute");
                queue(mMpiVendor.toggleMute());
            }
        }

        @Override
        public void volumeUp() throws RemoteException {
            if (isConnected()) {
                Log.d(TAG, "[mBinder] Increasing volume");
                queue(mMpiVendor.volumeUp());
            }
        }

        @Override
        public void volumeDown() throws RemoteException {
            if (isConnected()) {
                Log.d(TAG, "[mBinder] Decreasing volume");
                queue(mMpiVendor.volumeDown());
            }
        }
    };

    /**
     * Callback from the MPI vendor class, when we receive a request from the TV
     * we trigger here the necessary response (if needed).
     */
    private final IMpiVendorCallback mMpiVendorCallback = new IMpiVendorCallback() {
        @Override
        public void onNewMessage(byte[] bytes) {
            // Queues the vendor's bytes only when no command is waiting, so these replies do not
            // pile up behind queued commands.
            if (bytes != null && bytes.length > 0 && mQueue.isEmpty()) {
                /**
                 * In case the TV request the current status, or in case the state of the TV
                 * has changed -> trigger the response only if the queue is empty
                 */
                queue(bytes);
            }
        }
    };

    /**
     * Unbounded deque shared by all producers; LinkedBlockingDeque is a concurrent collection, so
     * receiver, binder and callback threads can add while mQueueThread blocks in takeFirst.
     */
    private final LinkedBlockingDeque<byte[]> mQueue = new LinkedBlockingDeque<>();

    public static Intent newIntent(Context context) {
        return newIntent(context, false);
    }

    /**
     * The extra is always written, so an intent from newIntent(context) explicitly clears a
     * previous stop request in onStartCommand.
     */
    public static Intent newIntent(Context context, boolean stopService) {
        return new Intent(context, MpiService.class).putExtra(EXTRA_STOP_SERVICE, stopService);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A null intent, as in a sticky restart by the system, leaves the flag unchanged; an
            // intent without the extra resets it to false.
            mStopService = intent.getBooleanExtra(EXTRA_STOP_SERVICE, false);
        }

        if (!mStopService) {
            // Repeated start commands on a running instance are ignored; a stop intent is acted on
            // by mMainThread noticing the flag, not here.
            if (mMainThread.getState() == Thread.State.NEW) {
                Log.d(TAG, "[onStartCommand] Starting service");
                mMainThread.start();
            } else {
                Log.d(TAG, "[onStartCommand] The service is already running");
            }
        } else {
            Log.d(TAG, "[onStartCommand] Stopping service");
        }
        // START_STICKY asks the system to recreate the service after it is killed, which may
        // deliver a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The main thread stops the other threads, disconnects and unregisters the receivers.
        mStopService = true;
        // The interrupt only shortens the current doSleep; the thread still finishes its teardown,
        // and join holds onDestroy until it has.
        mMainThread.interrupt();
        try {
            mMainThread.join();
        } catch (InterruptedException ignored) {
        }

        // A restart request from mRestartServiceReceiver starts the service again once teardown
        // has completed.
        if (mRestartService) {
            startService(MpiService.newIntent(this));
        }
    }

    /**
     * Swallows interruption, so callers rely on rechecking mStopService rather than on the
     * interrupt to stop.
     */
    private void doSleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    private void queue(byte[] bytes) {
        // Appends at the tail without blocking, since the deque has no capacity limit.
        mQueue.addLast(bytes);
    }
}
