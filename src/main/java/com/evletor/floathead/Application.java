/*
 * Publishes the process-wide instance in App, subscribes to the helper's foreground and background
 * changes, and starts OutAppService on creation. Each change stores the new state in atFront and
 * broadcasts it under BROADCAST_ACTION with the boolean extra EXTRA_BOOLEAN_DATA.
 */
package com.evletor.floathead;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class Application extends android.app.Application {
    String TAG = "TAG Application";
    public static Application App;
    /**
     * Null until the first foreground or background change arrives.
     */
    public static Boolean atFront;
    private static final long INTERVAL = 60 * 1000;// 每分鐘
    // 廣播的 Action 與 EXTRA
    public static final String BROADCAST_ACTION = "com.fw.magicmirror.BROADCAST_ACTION";
    public static final String EXTRA_BOOLEAN_DATA = "extra_boolean_data";
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        // Must come before the registration below, since ActivityLifecycleHelper registers its
        // callback through App.
        App = this;
        registerActivityLifecycleCallbacks();
        Intent serviceIntent = new Intent(this, OutAppService.class);
        // From Android 8.0, startForegroundService is the call that may start a service while the
        // app is not in the foreground; the service must then call startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }
    private void registerActivityLifecycleCallbacks() {
        ActivityLifecycleHelper.getInstance().registerActivityLifecycleCallbacks(new ActivityLifecycleHelper.AppStateChangeListener() {
            @Override
            public void appTurnIntoForeground() {
                Log.i(TAG, "app 進入前台");
                atFront = true;
                sendBooleanToService(atFront);
            }

            @Override
            public void appTurnIntoBackGround() {
                Log.i(TAG, "app 退到後台");
                atFront = false;
                sendBooleanToService(atFront);
            }
        });
    }

    public void sendBooleanToService(boolean isFront) {
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra(EXTRA_BOOLEAN_DATA, isFront);
        sendBroadcast(intent);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.i(TAG, "onTerminate");
    }
}
