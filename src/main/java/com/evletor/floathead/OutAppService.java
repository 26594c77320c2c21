/*
 * Keeps the app's background services going and shows or hides the floating head as the app
 * changes between front and back. onCreate posts the foreground notification, starts CoreService,
 * and registers a receiver that is kept in a field until onDestroy unregisters it. The receiver
 * reads EXTRA_BOOLEAN_DATA from Application's broadcast: true stops FloatingWidgetService, and
 * false starts it with the activity_background flag. onStartCommand does no work and only asks to
 * be restarted after the process is killed.
 */
package com.evletor.floathead;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.fw.magicmirror.R;
import com.evletor.floathead.Service.CoreService;
import com.evletor.floathead.Service.FloatingWidgetService;

/**
 * Started in the foreground by Application.onCreate. Starts CoreService, and shows the floating
 * head while the app is in the background and removes it while the app is in front.
 */
public class OutAppService extends Service {
    /**
     * Used as both the channel ID and the channel name; on Android O and later the channel must
     * exist before the notification below is posted.
     */
    private static final String CHANNEL_ID = "FCM";
    /**
     * Held in a field so that onDestroy unregisters the same instance that onCreate registered.
     */
    private BroadcastReceiver frontReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("OutAppService", "onCreate");
        // A service started with startForegroundService must call startForeground at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel whose ID already exists adds no second channel, so a repeated
            // onCreate is harmless.
            notifyManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW));
        }
        // A foreground notification ID must be nonzero; 889 identifies this service's
        // notification.
        startForeground(889, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_background)
                .setContentTitle("MIRROR")
                .build());

        startService(new Intent(this, CoreService.class));

        frontReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intent head = new Intent(context, FloatingWidgetService.class);
                // A broadcast without the extra counts as "at front" because of the default true,
                // so it stops the head instead of showing it.
                if (intent.getBooleanExtra(Application.EXTRA_BOOLEAN_DATA, true)) {
                    stopService(head);
                } else {
                    head.putExtra("activity_background", true);
                    startService(head);
                }
            }
        };
        // NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(this, frontReceiver, new IntentFilter(Application.BROADCAST_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY may redeliver a null intent; that is harmless here because the intent is
        // never read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(frontReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
