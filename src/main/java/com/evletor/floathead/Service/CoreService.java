/*
 * Runs as a started background service that, on its first start command, sets up two repeating
 * jobs on the main looper: a clock that ticks each second and checks stored weekly schedules, and
 * a cache wipe that repeats about once a minute. The clock reads up to eight schedule slots from
 * shared preferences. When a slot's weekday, hour and minute match the current time at second
 * zero, it may wake the screen and open the video activity, and it sends that slot's fixed command
 * string through a new CtrTask to the host and port held in CtrActivity. A receiver for the
 * SERV_RECV action can also register a daily repeating alarm from the first slot's stored time.
 * The static instance lets other code check readiness and reach the running service.
 */
package com.evletor.floathead.Service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.fw.magicmirror.R;
import com.evletor.floathead.CtrActivity;
import com.evletor.floathead.MenuActivity;
import com.evletor.floathead.recv.PlayReceiver;
import com.evletor.floathead.tool.CtrTask;
import com.evletor.floathead.tool.VidActivity;

import java.io.File;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class CoreService extends Service {
    public static AudioManager am;                   // 音量控制變數
    /**
     * Set by the first start command; while it is non-null, later start commands return early, so
     * the receiver, clock and cache loop are set up once.
     */
    private static CoreService mInstance;
    private Notification notification;
    public static final String SERV_RECV = "SERV_RECV";
    /**
     * Read by mRunnable on every tick; the tick reposts itself only while this is true.
     */
    private boolean mActive;
    private Context mContext;

    private Timer mTimer;
    /**
     * Created in onStartCommand, which runs on the main thread, so every tick of mRunnable runs on
     * the main looper.
     */
    private static Handler mHandler;
    /**
     * cleanRunnable reads this field each time it reposts, so after a repeated start command the
     * next post goes through the newest handler; each handler is bound to the main looper.
     */
    private Handler cleanHandler;
    private static String regisState;
    private static Boolean netChged = false;

    private static PowerManager.WakeLock call_wakeLock = null;
    private static final String START_LINPHONE_LOGS = " ==== Device information dump ====";
    private TimerTask lTask;
    private BroadcastReceiver servReceiver;

    /**
     * Both alarm fields are assigned only by ServReceiver when it handles SET_ALARM.
     */
    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;
    /**
     * cksAlarm checks this before waking the screen and sets it afterwards; while it stays true,
     * every later schedule match skips the wake and the launch but still sends its command.
     */
    public static Boolean isOpened = false;


    // ======自動清除快取 ==============================

    private void clearCache() {
        // The first post has no delay, so the first wipe runs on the next looper turn; each later
        // wipe runs 60 seconds after the one before.
        cleanHandler.post(cleanRunnable);
    }

    private final Runnable cleanRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs before the repost, and deleteCache catches every exception, so a failed wipe
            // cannot stop the loop.
            deleteCache(getApplicationContext());
            cleanHandler.postDelayed(cleanRunnable, 60000);
        }
    };

    private void startClock() {
        // Set before the first post so that the first run of mRunnable does not stop at its
        // mActive check.
        mActive = true;
        mHandler.post(mRunnable);
    }

    /**
     * Reposts itself for the start of the next second while mActive is true, so no second is
     * skipped. Setting mActive to false ends the loop because no further post is made. Each time
     * check needs sec == 0 at the moment of the tick, so a check can match at most once per minute.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if(mActive) {
                cksAlarm();
                // Read after cksAlarm returns. cksAlarm takes its own Calendar instances, so the
                // two checks can see slightly different times.
                Calendar cld = Calendar.getInstance();
                int hour = cld.get( Calendar.HOUR_OF_DAY );
                int min = cld.get( Calendar.MINUTE );
                int sec = cld.get( Calendar.SECOND );

                // Matches only at 12:30:00 local time, so the log directory is removed at most
                // once a day.
                if(hour== 12 && min==30 && sec==0) {
                    // remove the log directory once a day
                    Context context = getApplicationContext();
                    File root = MenuActivity.filePath(context, "/SipAppLog");
                    // The path is the root from MenuActivity.filePath with "/log" appended to its
                    // string form.
                    File filepath = new File ( root  + "/log");

                    MenuActivity.removeDirectory(filepath);

                }

                // Worked example: if currentTimeMillis ends in 237 ms, the delay is 1000 − 237 =
                // 763 ms, so the next tick lands close to the whole-second boundary.
                mHandler.postDelayed(mRunnable,1000 - System.currentTimeMillis() % 1000);
            }
        }
    };

    /**
     * Runs every slot from 1 to 8. Slot s keeps its weekday list in the preferences file
     * "MODE0"+s, with the count under "EnvironNums" and the entries under itm0 to itm(count−1).
     * Its time is kept in PREF_DATA under "HOUR0"+s and "MIN0"+s. If the same weekday is stored
     * twice in one slot, both entries match in the same tick and that slot's command is sent
     * twice.
     */
    private void cksAlarm() {
        for ( int s=1; s<9; s++) {
            SharedPreferences modeList = getSharedPreferences("MODE0"+ s, Context.MODE_PRIVATE);
            // The default of 0 means a slot with no stored count runs no inner iterations.
            int len = modeList.getInt("EnvironNums", 0);

            // Walks the entries from the last index down to 0; a missing key gives null and is
            // skipped.
            for(int i = len-1; i> -1; i--) {
                String key = "itm";
                key += i;
                String day = modeList.getString(key, null);
                if(day != null) {
                    // Integer.parseInt throws NumberFormatException on stored text that is not a
                    // number. Nothing here catches it, so it leaves cksAlarm and ends the current
                    // mRunnable run on the main thread.
                    int setDay = Integer.parseInt(day);
                    Calendar c = Calendar.getInstance();
                    // Calendar numbers the days from 1 for Sunday to 7 for Saturday, so stored
                    // weekdays must use the same numbering to match.
                    int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);

                    if(dayOfWeek == setDay) {
                        // restorePrefs returns null for a value that is missing or empty, so the
                        // next check skips a slot that has no saved time.
                        String h = restorePrefs("HOUR0"+s);
                        String m = restorePrefs("MIN0"+s);

                        if(h!=null && m!=null) {
                            int hour = Integer.parseInt(h);
                            int minute = Integer.parseInt(m);

                            int hrs = c.get(c.HOUR_OF_DAY);
                            int min = c.get(c.MINUTE);
                            int sec = c.get(c.SECOND);
                            // Worked example: slot 3 with itm0 = "2", HOUR03 = "7" and MIN03 = "5"
                            // matches on a Monday (day 2) at 07:05:00.
                            if(hrs == hour && min == minute && sec == 0) {

                                // wake the screen and start the video once
                                if(!isOpened) {
                                    PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                                    // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is
                                    // acquired. The lock is released right after, so it triggers
                                    // the wake-up without keeping the screen on.
                                    PowerManager.WakeLock wakeLock = manager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "blk:bright");
                                    wakeLock.acquire();
                                    if (wakeLock != null) wakeLock.release();

                                    Intent intent = new Intent(getApplicationContext(), VidActivity.class);
                                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from
                                    // the application context rather than from an activity.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getApplicationContext().startActivity(intent);

                                    Log.i("SERV_RECV-- ", "IT's TIME"  );
                                    isOpened= true;
                                }

                                // ======  01 ======
                                if(s==1) {
                                    // A new CtrTask is built for each send, using CtrActivity's
                                    // static host and port as they are at that moment. Unlike the
                                    // video launch above, this send does not depend on isOpened,
                                    // so it runs on every match.
                                    CtrTask mode01Task =
                                            new CtrTask(CtrActivity.serverUrl,
                                                    CtrActivity.serverPort);
                                    mode01Task.execute("#9020$");
                                    Log.i("MODE01_" , "9020");
                                }

                                // ======  02 ======
                                if(s==2) {
                                    // Slots 2 to 8 follow the same pattern, each with its own
                                    // command string. Only one block runs per pass of the outer
                                    // loop, because s has a single value in each pass.
                                    CtrTask mode02Task =
                                            new CtrTask(CtrActivity.serverUrl,
                                                    CtrActivity.serverPort);
                                    mode02Task.execute("#9022$");
                                    Log.i("MODE02_" , "9022");
                                }


                                // ======  03 ======
                                if(s==3) {
                                    CtrTask mode03Task =
                                            new CtrTask(CtrActivity.serverUrl,
                                                    CtrActivity.serverPort);
                                    mode03Task.execute("#9024$");
                                    Log.i("MODE03_" , "9024");
                                }


                                // ======  04 ======
                                if(s==4) {
                                    CtrTask mode04Task =
                                            new CtrTask(CtrActivity.serverUrl,
                                                    CtrActivity.serverPort);
                                    mode04Task.execute("#9026$");
                                    Log.i("MODE04_" , "9026");
                                }
                                // ======  05 ======
                                if(s==5) {
                                    CtrTask mode05Task =
                                            new CtrTask(CtrActivity.serverUrl,
                                                    CtrActivity.serverPort);
                                    mode05Task.execute("#9021$");
                                    Log.i("MODE05_" , "9021");
                                }

                                // ======  06 ======
                                if(s==6) {
                                    CtrTask mode06Task =
                                            new CtrTask(CtrActivity.serverUrl,
                                                    CtrActivity.serverPort);
                                    mode06Task.execute("#9023$");
                                    Log.i("MODE06_" , "9023");
                                }


                                // ======  07 ======
                                if(s==7) {
                                    CtrTask mode07Task =
                                            new CtrTask(CtrActivity.serverUrl,
                                                    CtrActivity.serverPort);
                                    mode07Task.execute("#9025$");
                                    Log.i("MODE07_" , "9025");
                                }

                                // ======  08 ======
                                if(s==8) {
                                    CtrTask mode08Task =
                                            new CtrTask(CtrActivity.serverUrl,
                                                    CtrActivity.serverPort);
                                    mode08Task.execute("#9027$");
                                    Log.i("MODE08_" , "9027");
                                }


                            }
                        }
                    }
                }
            } // load every mode data
        }
    }


    // ======  END 自動清除快取 ==============================

    public static void deleteCache(Context context) {
        // Any exception is caught and printed here; otherwise it would leave cleanRunnable before
        // its repost and end the minute loop.
        try {
            File dir = context.getCacheDir();
            // When it succeeds, deleteDir also deletes the cache directory itself, not only its
            // contents.
            deleteDir(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth-first in the order that list returns the children, and stops at the first
     * child that cannot be deleted. Worked example: for a directory holding a/x and b, it deletes
     * x, a, b and then the directory. If x cannot be deleted, it returns false and leaves b
     * untouched.
     */
    public static boolean deleteDir(File dir) { // 递归删除目录中的子目录及下面的文件

        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success)
                    return false;
            }
            // The directory is deleted only after all of its children, because File.delete fails
            // on a directory that is not empty.
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            // Reached for null and for a path that is neither a file nor a directory, such as one
            // that does not exist.
            return false;
        }

    }

    /**
     * Becomes true once the first start command has finished its one-time setup.
     */
    public static boolean isReady() {
        return mInstance != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.i("SERV--", "START COMMAND");
        // Assigned before the early return below, so every start command replaces the handler, but
        // only the first start command posts cleanRunnable.
        cleanHandler = new Handler();

        // START_STICKY asks the system to recreate the service after it has been killed. The
        // repeated setup is skipped while mInstance is still set.
        if (mInstance != null) {
            return START_STICKY;
        }

        mContext = this;
        mInstance = this;
        mHandler = new Handler();

        // BroadcastReceiver
        IntentFilter intentFilter = new IntentFilter(SERV_RECV);
        servReceiver = new ServReceiver ();
        // The receiver is registered as not exported, so only broadcasts sent from within the app
        // reach it.
        ContextCompat.registerReceiver(this, servReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // START TIMER THREAD
        startClock();

        // AUTO-CLEAR CACHE
        clearCache();

        return START_STICKY;
    }

    public void destroy() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service can only be started.
        return null;
    }

    // ============== RECEIVE CLASS ========================================
    public class ServReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null or empty COMMAND is ignored. PLAY_VID is accepted but has an empty body, and
            // SET_ALARM schedules the daily alarm.
            String command = intent.getStringExtra("COMMAND");

            if (command != null && command.length() > 0
                    && command != "" ) {

                // CALLBACK:: FROM BROADCAST

                if(command.equals("PLAY_VID")){
                }

                if(command.equals("SET_ALARM")){
                    // SET_ALARM always uses slot 1's time. If either value is unset, restorePrefs
                    // returns null and parseInt throws.
                    String h = restorePrefs("HOUR01");
                    String m = restorePrefs("MIN01");


                    int hour = Integer.parseInt(h);
                    int minute = Integer.parseInt(m);
                    Log.i("SERV_RECV-- ", "SET_ALARM** " + h + " : " + m);

                    alarmMgr = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                    Intent recvintent = new Intent(getApplicationContext(), PlayReceiver.class);
                    recvintent.putExtra("msg", "play_hskay");
                    // With request code 0 and the same receiver class, a later SET_ALARM produces
                    // a matching PendingIntent. AlarmManager then replaces the earlier alarm
                    // instead of adding a second one.
                    alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, recvintent, 0);


                    // Builds today's date at the stored hour and minute, with seconds set to zero
                    // and milliseconds taken from the current time. Worked example: at 14:20 with
                    // HOUR01 = 7 and MIN01 = 30, the trigger is 07:30 today, which is already
                    // past, so AlarmManager fires it at once and then every day after.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    calendar.set(Calendar.HOUR_OF_DAY, hour);

                    calendar.set(Calendar.MINUTE, minute);
                    calendar.set(Calendar.SECOND, 0);

                    // RTC_WAKEUP wakes the device at each trigger. INTERVAL_DAY repeats the
                    // broadcast to PlayReceiver every 24 hours, carrying the msg extra.
                    alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                            AlarmManager.INTERVAL_DAY, alarmIntent);
                }
            }
        }
    }

    /**
     * Builds a silent, low-importance notification and promotes the service to the foreground with
     * it; tapping it opens MenuActivity in a cleared new task. It uses the same channel id and
     * notification id 888 as sendNotification, so a call to either replaces whatever the other
     * showed.
     */
    private void netNotification() {
        Intent intentAlert = new Intent(this, MenuActivity.class);
        intentAlert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pd = PendingIntent.getActivity(this, 0
                , intentAlert, PendingIntent.FLAG_UPDATE_CURRENT);

        String cxt = "網路狀態改變。";
        String channel_id = "FCM";                                                                                                                                    // The user-visible name of the channel.
        NotificationManager notifyManager = null;
        int importance = NotificationManager.IMPORTANCE_LOW;

        notifyManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // From Android O, a notification needs a channel. Creating a channel that already exists
        // keeps the settings the user has chosen for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channel_id, channel_id, importance);
            channel.setDescription(channel_id);
            channel.setSound(null, null);
            channel.enableVibration(false);

            notifyManager.createNotificationChannel(channel);
            notification = new Notification.Builder(this, channel_id)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setSmallIcon(R.drawable.ic_launcher_background)
                    .setSound(null, null)
                    .setPriority(Notification.PRIORITY_LOW)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_background))
                    .setContentTitle("MIRROR")
                    .setContentText(cxt)
                    .setSound(null)
                    .setAutoCancel(true)
                    .setContentIntent(pd)
                    .build();
            // Clearing defaults removes the default sound, vibration and light flags from the
            // built notification.
            notification.defaults = 0;
        } else {
            // Before O, channels do not exist, so the compat builder is used without a channel id.
            notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher_background)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_background))
                    .setContentTitle("MIRROR")
                    .setPriority(Notification.PRIORITY_LOW)
                    .setSound(null)
                    .setContentText(cxt)
                    .setAutoCancel(true)
                    .setContentIntent(pd)
                    .build();
            notification.defaults = 0;
        }

        // startForeground both shows the notification and marks the service as foreground.
        startForeground(888, notification);
        Log.i("SERV_NOTIFY-- ", "sendNotification"  );
    }
    /**
     * Same as netNotification apart from its text: the fixed label followed by the value of sip,
     * which is empty here.
     */
    private void sendNotification() {
        Intent intentAlert = new Intent(this, MenuActivity.class);
        intentAlert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pd = PendingIntent.getActivity(this, 0
                , intentAlert, PendingIntent.FLAG_UPDATE_CURRENT);

        String sip = "";
        String cxt ="未註冊: " + sip;
        String channel_id = "FCM";                                                                                                                                    // The user-visible name of the channel.
        NotificationManager notifyManager = null;
        int importance = NotificationManager.IMPORTANCE_LOW;

        notifyManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channel_id, channel_id, importance);
            channel.setDescription(channel_id);
            channel.setSound(null, null);
            channel.enableVibration(false);

            notifyManager.createNotificationChannel(channel);
            notification = new Notification.Builder(this, channel_id)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setSmallIcon(R.drawable.ic_launcher_background)
                    .setSound(null, null)
                    .setPriority(Notification.PRIORITY_LOW)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_background))
                    .setContentTitle("MIRROR")
                    .setContentText(cxt)
                    .setSound(null)
                    .setAutoCancel(true)
                    .setContentIntent(pd)
                    .build();
            notification.defaults = 0;
        } else {
            notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher_background)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_background))
                    .setContentTitle("MIRROR")
                    .setPriority(Notification.PRIORITY_LOW)
                    .setSound(null)
                    .setContentText(cxt)
                    .setAutoCancel(true)
                    .setContentIntent(pd)
                    .build();
            notification.defaults = 0;
        }
        startForeground(888, notification);
        Log.i("SERV_NOTIFY-- ", "sendNotification"  );
    }

    // =========public instance CALL CLASS===========
    public static CoreService getInstance() {
        // Returns null until the first start command has run.
        return mInstance;
    }

    // EXTRACT LIST AND COMPARATOR DATE  =========================  ======

    public void getModeList() {

        // Reads only slot 1 and logs each non-null weekday entry. For an entry that matches today,
        // it computes the scheduled time a and the current time b in milliseconds for today; the
        // log line is its only visible output.
        SharedPreferences modeList = getApplicationContext().getSharedPreferences("MODE01", Context.MODE_PRIVATE);
        int len = modeList.getInt("EnvironNums", 0);

        for(int i = len-1; i> -1; i--) {
            String key = "itm";
            key += i;
            String day = modeList.getString(key, null);
            if(day != null) {
                int setDay = Integer.parseInt(day);

                Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int date = c.get(Calendar.DATE);
                int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);

                if(dayOfWeek == setDay) { // 設定時間，以及執行日期。
                    String h = restorePrefs("HOUR01");
                    String m = restorePrefs("MIN01");

                    // Throws if HOUR01 or MIN01 is unset, because restorePrefs then returns null.
                    int hour = Integer.parseInt(h);
                    int minute = Integer.parseInt(m);

                    // Starts from the current time and overwrites the date, hour, minute and
                    // second; the milliseconds from now remain.
                    Calendar cal = Calendar.getInstance() ;
                    cal.set(Calendar.YEAR,year);
                    cal.set(Calendar.MONTH,month);
                    cal.set(Calendar.DATE,date);
                    cal.set(Calendar.HOUR_OF_DAY ,hour);
                    cal.set(Calendar.MINUTE,minute) ;
                    cal.set(Calendar.SECOND,0) ;

                    long a = cal.getTimeInMillis();
                    long b = c.getTimeInMillis();
                }
                Log.i("MODE_Map" , key + ": " + modeList.getString(key, null) ) ;
            }
        }
    }

    // =========== UTILITY FUNCTION ===============

    private void sendMsg(String tag, String flag, String token) {

        // Sends a broadcast with the action tag, carrying one string extra stored under the name
        // flag.
        Intent intent = new Intent(tag);
        intent.putExtra(flag, token);
        sendBroadcast(intent);
    }


    private String restorePrefs(String tag){
        String v = null;

        // A missing key and an empty stored string are treated alike: both return null.
        SharedPreferences settings = getSharedPreferences("PREF_DATA", MODE_PRIVATE);
        if(!settings.getString(tag, "").equals("")) {
            v = settings.getString(tag, "");
        }
        return v; // return null while nothing
    }

    /**
     * param
     * tag: name of the variable
     * v: string type variable
     */
    private void storePrefs(String tag, String v) {
        SharedPreferences settings = getSharedPreferences("PREF_DATA", MODE_PRIVATE);
        // commit writes synchronously and blocks the caller until the write finishes.
        settings.edit().putString(tag, v).commit();
    }

}
