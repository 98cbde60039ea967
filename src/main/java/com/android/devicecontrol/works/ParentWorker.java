/*
 * Base class for workers that may run as foreground work. createForegroundInfo builds a
 * ForegroundInfo whose notification uses the "ADM" channel, creating that channel if it is not
 * registered yet. The class's own doWork only returns success.
 */
package com.android.devicecontrol.works;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ServiceInfo;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.devicecontrol.R;
import com.android.devicecontrol.utils.Utils;

import java.util.List;

public abstract class ParentWorker extends Worker {

    /**
     * Kept so createForegroundInfo can reach the notification manager and build the notification.
     */
    Context context;

    public ParentWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    /**
     * The caller picks notificationId; the subclasses pass 12, 14 and 15, so each gets its own
     * notification.
     */
    public ForegroundInfo createForegroundInfo(int notificationId) {
        NotificationChannel channel = null;
        List<NotificationChannel> notificationChannelList = Utils.getNotificationManager(context)
                .getNotificationChannels();
        for (NotificationChannel c : notificationChannelList) {
            if (c.getId().equals("ADM")) {
                channel = c;
                break;
            }
        }
        // A new channel is made only when no "ADM" channel exists; calling
        // createNotificationChannel again with an existing id does not change that channel's
        // importance.
        if (channel == null) {
            channel = new NotificationChannel(
                    "ADM",
                    "ParentWorker",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
        }
        Utils.getNotificationManager(context).createNotificationChannel(channel);
        Notification notification = new NotificationCompat.Builder(context, "ADM")
                .setContentTitle("Test title")
                .setTicker("Test title")
                .setSmallIcon(R.mipmap.ic_dc_launcher2)
                .build();
        // The location and microphone foreground types are combined; Android only accepts them if
        // the manifest declares them for the WorkManager foreground service.
        return new ForegroundInfo(notificationId, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    }

    @NonNull
    @Override
    public Result doWork() {
        return Result.success();
    }
}
