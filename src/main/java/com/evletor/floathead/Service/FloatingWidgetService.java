/*
 * Shows a small floating window at the bottom-left of the screen, holding a head icon, a settings
 * toggle and two volume buttons. Tapping the head calls AppTool.clearActivity, opens MenuActivity
 * 300 ms later, and snaps the window to the left or right edge using a width measured after the
 * first layout. A receiver for the FLOAT_RECV action stops the service on DISMISS and opens the
 * video activity on play_hskay. Each start command installs a default uncaught-exception handler
 * that schedules MenuActivity to open five seconds later and then kills the process.
 */
package com.evletor.floathead.Service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.fw.magicmirror.R;
import com.evletor.floathead.CrashHandler;
import com.evletor.floathead.MenuActivity;
import com.evletor.floathead.tool.AppTool;
import com.evletor.floathead.tool.VidActivity;

public class FloatingWidgetService extends Service {
    public static final String FLOAT_RECV = "FLOAT_RECV";
    private View mOverlayView;
    private WindowManager mWindowManager;
    boolean activity_background;
    ImageView fabHead;
    ImageView set, v_minus, v_plus;
    ImageView brightness_plus, brightness_minus;
    /**
     * The x offset that places the overlay's right edge at the screen's right edge. It stays 0
     * until the first layout, so a tap before then snaps the window to x = 0.
     */
    int mWidth;
    private BroadcastReceiver floatReceiver;
    Context context;

    float BackLightValue = 0.5f ;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("ServiceState", "onStartCommand");
        // A null intent leaves the previous value in place; otherwise a missing extra resets it to
        // false.
        if(intent != null){
            activity_background = intent.getBooleanExtra("activity_background",false);
        }
        // The overlay is built only once; later start commands skip straight to registering the
        // receiver.
        if (mOverlayView == null) {
            mOverlayView = LayoutInflater.from(this).inflate(R.layout.overlay_layout, null);

            int LAYOUT_FLAG;
            // Overlay windows use TYPE_APPLICATION_OVERLAY from Android O onward and
            // TYPE_SYSTEM_ALERT before it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
            // FLAG_NOT_FOCUSABLE sends key input to the windows behind, while touches on the
            // overlay still arrive. The touch listener later changes x on this same params object.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            // With BOTTOM|LEFT gravity, params.x is measured from the left edge and params.y from
            // the bottom.
            params.gravity = Gravity.BOTTOM| Gravity.LEFT;

            mWindowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
            mWindowManager.addView(mOverlayView, params);

            Display display = mWindowManager.getDefaultDisplay();
            final Point size = new Point();
            display.getSize(size);


            fabHead = mOverlayView.findViewById(R.id.fabHead);

            v_plus = mOverlayView.findViewById(R.id.v_plus);
            v_minus = mOverlayView.findViewById(R.id.v_minus);


            set = mOverlayView.findViewById(R.id.set);
            brightness_plus = mOverlayView.findViewById(R.id.brightness_plus);
            brightness_minus = mOverlayView.findViewById(R.id.brightness_minus);

            RelativeLayout layout = mOverlayView.findViewById(R.id.layout);
            ViewTreeObserver vto = layout.getViewTreeObserver();

            // The layout's width is unknown until it has been measured, so this waits for the
            // first global layout and removes itself so it runs once. Worked example: a 1080-pixel
            // display with a 200-pixel overlay gives mWidth = 880.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int width = layout.getMeasuredWidth();
                    mWidth =size.x - width;
                }
            });

            set.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows or hides both volume buttons together, based on v_plus alone. GONE
                    // removes them from the layout, but mWidth is not measured again.
                    if (v_plus.getVisibility() != View.VISIBLE) {
                        v_plus.setVisibility(View.VISIBLE);
                        v_minus.setVisibility(View.VISIBLE);
                    } else {
                        v_plus.setVisibility(View.GONE);
                        v_minus.setVisibility(View.GONE);
                    }
                }
            });



            v_plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // Raises the music stream by one step; flags 0 means no system volume panel is
                    // shown.
                    am.setStreamVolume(AudioManager.STREAM_MUSIC,am.getStreamVolume(AudioManager.STREAM_MUSIC)+1,0);
                }
            });




            v_minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // Lowers the music stream by one step, again without showing a volume panel.
                    am.setStreamVolume(AudioManager.STREAM_MUSIC,am.getStreamVolume(AudioManager.STREAM_MUSIC)-1,0);
                }
            });













            // ACTION_MOVE is consumed without changing params, so the window does not follow the
            // finger. Every UP counts as a tap, however far the finger has travelled.
            fabHead.setOnTouchListener(new View.OnTouchListener() {
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            Log.i("TOUCH-- ", "DOWN"  );
                            initialX = params.x;
                            initialY = params.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            // Returning true on DOWN is what lets this listener receive the later
                            // MOVE and UP events of the gesture.
                            return true;
                        case MotionEvent.ACTION_UP:
                            Log.i("TOUCH-- ", "UP"  );

                            AppTool.clearActivity();

                            // delay before opening the menu
                            Handler handler = new Handler() ;
                            // The Handler is created on the UI thread, where touch callbacks run,
                            // so MenuActivity starts 300 ms after the tap.
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    Intent i =new Intent(FloatingWidgetService.this,MenuActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i.addCategory(Intent.CATEGORY_HOME);
                                    startActivity(i);

                                    Log.i("START-- ", "MENU"  );
                                }
                            }, 300 );

                            // snap to the nearest side wall
                            int middle = mWidth / 2;
                            // Worked example: with mWidth 880, middle is 440, so x = 500 snaps to
                            // 880 and x = 300 snaps to 0.
                            params.x = params.x >= middle ? mWidth: 0;
                            mWindowManager.updateViewLayout(mOverlayView, params);
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            return true;
                    }
                    // Any other action, such as CANCEL, is left unhandled.
                    return false;
                }
            });

        }

// 接收廣播用
        IntentFilter intentFilter = new IntentFilter(FLOAT_RECV);
        // The previous receiver is unregistered first, so repeated start commands keep exactly one
        // receiver registered.
        if (floatReceiver != null) unregisterReceiver(floatReceiver);
        floatReceiver = new FloatingWidgetService.FloatReceiver ();
        ContextCompat.registerReceiver(this, floatReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // Replaces the process-wide default handler on each start command. From then on, an
        // uncaught exception on a thread without its own handler goes to restartApp.
        Thread.setDefaultUncaughtExceptionHandler(handler);

        // If the service is killed, the system restarts it and redelivers the last intent, so the
        // extra is read again.
        return Service.START_REDELIVER_INTENT;

    }
    private Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
        public void uncaughtException(Thread thread, Throwable ex) {
            restartApp();
        }
    };



    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("ServiceState", "onCreate");
        context = this;
        CrashHandler.getInstance().initCrashHandler(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The overlay is created only in onStartCommand, hence the null check before removing it.
        if (mOverlayView != null)
            mWindowManager.removeView(mOverlayView);


        unregisterReceiver(floatReceiver);

        Log.i("FLOAT_SERVICE-- ", "onDestroy**"  );
        Log.i("ServiceState", "onDestroy");
    }

    // FLOATING WINDOW  CLASS DATA SENT TO SERVICE ===================
    public class FloatReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A null or empty COMMAND is ignored.
            String command = intent.getStringExtra("COMMAND");
            if (command != null && command.length() > 0
                    && command != "" ) {
                Log.i("FLOAT_RECV--" , "CMD: " + command );

                if( command.equals("DISMISS")) {
                    // stopSelf leads to onDestroy, which removes the overlay and unregisters this
                    // receiver.
                    stopSelf();
                }

                if( command.equals("play_hskay")) {
                    Intent intent1 = new Intent(context, VidActivity.class);
                    // Starts the video activity in a new task cleared of earlier activities;
                    // NEW_TASK is required when starting from a receiver's context.
                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent1);

                    Log.i("FLOAT_RECV-- ", "IT's TIME"  );
                }
            }
        }
    }

    // ======================= function part ===================================

    // FLOATING WINDOW  CLASS DATA SENT TO SERVICE ==========================
    private void sendBroadcastMsg(String tag,  String flag, String token) {
        Intent intent = new Intent(tag);
        intent.putExtra(flag,token);

        this.sendBroadcast(intent);
    }

    private void storePrefs(String tag, String v) {
        SharedPreferences settings;
        settings = getSharedPreferences("PREF_DATA", MODE_PRIVATE);
        // commit writes synchronously and blocks until the value is stored.
        settings.edit().putString(tag, v).commit();
    }

    private String restorePrefs(String tag){
        String v = null;

        SharedPreferences settings = getSharedPreferences("PREF_DATA", MODE_PRIVATE);
        // Returns null for a key that is missing or stored as an empty string.
        if(!settings.getString(tag, "").equals("")) {
            v = settings.getString(tag, "");
        }

        return v; // return null while nothing
    }
    /** get current brightness value */
    public static int getScreenBrightness(Context context) {
        // Returns the system brightness setting, normally 0 to 255, or 0 if reading it throws; the
        // exception is printed, not rethrown.
        int screenBrightnessValue = 0;
        ContentResolver cr = context.getContentResolver();
        try {
            screenBrightnessValue = Settings.System.getInt(cr,Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenBrightnessValue;

    }

    /**
     * set screen brightness
     * @param window window
     */
    public static void setBrightness(WindowManager.LayoutParams window,int brightness,WindowManager mWindowManager,View mOverlayView,Context context) {
        // The brightness argument feeds only the toast, so 128 shows "128.0". The window is set to
        // full brightness (1f) while the overlay is visible.
        Toast.makeText(context,Float.valueOf(brightness)+"",Toast.LENGTH_SHORT).show();
        window.screenBrightness = 1f; //change to 1f

        mWindowManager.updateViewLayout(mOverlayView, window);
    }

    private void restartApp() {
        Log.i("ServiceState", "restartApp");
        // 利用alarmManger 重啟動
        Intent intent = new Intent(this, MenuActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        // FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent before this one is created.
        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(),
                0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device. A crash at time T schedules MenuActivity for about T + 5
        // s, after the kill below has ended the process.
        mgr.set(AlarmManager.RTC,  System.currentTimeMillis() + 5000, pendingIntent);

        android.os.Process.killProcess(android.os.Process.myPid());


    }

}
