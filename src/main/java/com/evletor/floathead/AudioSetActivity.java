/*
 * Lets the user pick a time and days of the week for the mode named by the saved MODE_TYPE
 * preference. The time is kept in PREF_DATA under "HOUR0" and "MIN0" plus MODE_TYPE. The days live
 * in a separate preferences file, "MODE0" plus MODE_TYPE, as a count EnvironNums and entries itm0
 * to itm(count-1), each a day number. onCreate restores both into the picker and the checkboxes,
 * ckBtn rewrites them from the screen through storeSet, and resetBtn removes them. While resumed,
 * the activity listens for OBJ_RECV broadcasts and closes on the command DISMISS.
 */
package com.evletor.floathead;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fw.magicmirror.R;
import com.evletor.floathead.recv.PlayReceiver;
import com.evletor.floathead.tool.AppTool;

import java.util.Calendar;
import java.util.TimeZone;

public class AudioSetActivity extends AppCompatActivity implements TimePickerDialog.OnTimeSetListener {
    public static final String OBJ_RECV = "OBJ_RECV";
    private TextView time;
    private TimePickerDialog picker;
    private TimePicker timePicker;
    private Button ckBtn;
    private Button resetBtn;
    CheckBox checkBox1;
    CheckBox checkBox2;
    CheckBox checkBox3;
    CheckBox checkBox4;
    CheckBox checkBox5;
    CheckBox checkBox6;
    CheckBox checkBox7;
    CheckBox checkBox8;
    /**
     * Index + 1 is the day number saved for a box: checkBox7 is saved as 1, checkBox1 to checkBox6
     * as 2 to 7, and index 7 holds checkBox8, the select-all box.
     */
    private CheckBox[] ckBox = new CheckBox[8];
    private Integer[] dateArs = new Integer[8];
    private Integer hourV;
    /**
     * Sets both minV and hourV to 0; field initializers run in order, and hourV has none of its
     * own.
     */
    private Integer minV = hourV = 0;
    /**
     * Static, so it is shared by every instance; if no MODE_TYPE was saved it is null, and the
     * keys built from it end in the text null.
     */
    private static String MODE_TYPE;
    private String setH = "";
    private String setM = "";
    private Calendar calendarObj = Calendar.getInstance();
    private static MediaPlayer sound_;
    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;
    private BroadcastReceiver objReceiver;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_set);

        timePicker = findViewById(R.id.timePicker1);
        timePicker.setIs24HourView(true);

        AppTool.addActivity(this);

        calendarObj = Calendar.getInstance();
        calendarObj.setTimeInMillis(System.currentTimeMillis());
        calendarObj.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        int year = Calendar.getInstance().get(Calendar.YEAR);

        int month = Calendar.getInstance().get(Calendar.MONTH);

        int day = Calendar.getInstance().get(Calendar.DATE);

        MODE_TYPE = restorePrefs("MODE_TYPE");
        time = findViewById(R.id.time);
        ckBtn = findViewById(R.id.ckBtn);
        resetBtn = findViewById(R.id.resetBtn);
        setH = restorePrefs("HOUR0" + MODE_TYPE);
        setM = restorePrefs("MIN0" + MODE_TYPE);
        // restorePrefs gives null for a missing or empty value, so the time is restored only when
        // both hour and minute were saved.
        if (setH != null && setM != null) {
            hourV = Integer.valueOf(setH);
            minV = Integer.valueOf(setM);
            String setV = setH + ":" + setM;
            time.setText(setV);

            // setHour and setMinute exist from API 23; below that the picker keeps its default
            // while the text shows the saved time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                timePicker.setHour(hourV);
                timePicker.setMinute(minV);
            }
        }
        checkBox1 = findViewById(R.id.checkBox1);
        checkBox2 = findViewById(R.id.checkBox2);
        checkBox3 = findViewById(R.id.checkBox3);
        checkBox4 = findViewById(R.id.checkBox4);
        checkBox5 = findViewById(R.id.checkBox5);
        checkBox6 = findViewById(R.id.checkBox6);
        checkBox7 = findViewById(R.id.checkBox7);
        checkBox8 = findViewById(R.id.checkBox8);
        ckBox[0] = checkBox7;
        ckBox[1] = checkBox1;
        ckBox[2] = checkBox2;
        ckBox[3] = checkBox3;
        ckBox[4] = checkBox4;
        ckBox[5] = checkBox5;
        ckBox[6] = checkBox6;
        ckBox[7] = checkBox8;
        // Listeners are attached before getModeList, so restored ticks also fire them, including
        // the select-all cascade.
        for (int i = 0; i < ckBox.length; i++) {
            ckBox[i].setOnCheckedChangeListener(checkBoxOnCheckedChange);
        }
        getModeList();


        resetBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                SharedPreferences modeList;
                modeList = getSharedPreferences("MODE0" + MODE_TYPE, MODE_PRIVATE);
                // The day count is read before anything is deleted, because the loop below needs
                // it to name each itm key.
                int len = modeList.getInt("EnvironNums", 0);

                SharedPreferences settings = getSharedPreferences("PREF_DATA", MODE_PRIVATE);
                settings.edit().remove("HOUR0" + MODE_TYPE).
                        remove("MIN0" + MODE_TYPE).commit();
                time.setText("00:00");
                // Removes itm(len-1) down to itm0 and their count. Each setChecked(false) below
                // also runs the checkbox listener.
                for (int i = len - 1; i > -1; i--) {
                    String key = "itm" + i;
                    modeList.edit().remove(key).remove("EnvironNums").commit();
                }
                for (int s = 0; s < ckBox.length; s++) {
                    // Unticking index 7, the select-all box, makes its listener untick every box
                    // again; by then the other boxes are already unticked.
                    ckBox[s].setChecked(false);
                }
            }
        });


        ckBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // clear followed by apply changes the in-memory preferences at once, so storeSet
                // below reads an EnvironNums of 0 and numbering starts again at itm0.
                SharedPreferences.Editor edtTime = getApplicationContext().getSharedPreferences("MODE0" + MODE_TYPE, MODE_PRIVATE).edit();
                edtTime.clear();
                edtTime.apply();

                // getHour and getMinute need API 23; older versions use the deprecated
                // getCurrentHour and getCurrentMinute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    hourV = timePicker.getHour();
                    minV = timePicker.getMinute();
                    Log.i("TIME_SET-- ", String.valueOf(hourV) + " : " + String.valueOf(minV));
                }else {
                    hourV = timePicker.getCurrentHour();
                    minV = timePicker.getCurrentMinute();
                    Log.i("TIME_SET-- ", String.valueOf(hourV) + " : " + String.valueOf(minV));
                }

                // With select-all, the ticked days of 1 to 7 are stored and not the value 8, and
                // seven entries make getModeList tick select-all later.
                if (checkBox8.isChecked()) {//全選時
                    // Example: ticking select-all ticks all eight boxes, so this saves itm0 to
                    // itm6 with values 1 to 7 and an EnvironNums of 7.
                    for (int i = 0; i < 7; i++) {
                        if (!ckBox[i].isChecked()) continue; // a day unticked after select-all
                        int dayP = (i + 1);
                        storeSet(dayP, hourV, minV);
                        Toast.makeText(getApplicationContext(), " TIME_ " + String.valueOf(hourV) + " : " + String.valueOf(minV) + "時間設定成功。", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Here checkBox8 is unticked, so index 7 never saves; ticking checkBox1 and
                    // checkBox3 saves itm0 = 2 and itm1 = 4.
                    for (int i = 0; i < ckBox.length; i++) {
                        if (ckBox[i].isChecked()) {
                            int dayP = (i + 1);
                            storeSet(dayP, hourV, minV);
                            Toast.makeText(getApplicationContext(), " TIME_ " + String.valueOf(hourV) + " : " + String.valueOf(minV) + "時間設定成功。", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                // Shows the numbers without padding, so 9:05 appears as 9:5.
                String setV = String.valueOf(hourV) + ":" + String.valueOf(minV);
                time.setText(setV);
            }
        });
    }

    /**
     * Sets hourV and minV from a TimePickerDialog and shows them as "h : m"; ckBtn replaces both
     * from timePicker before saving.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Calendar t = Calendar.getInstance();
        hourV = hourOfDay;
        minV = minute;
        t.set(Calendar.HOUR_OF_DAY, hourOfDay);
        t.set(Calendar.MINUTE, minute);
        time.setText(hourOfDay + " : " + minute);
    }

    /**
     * Appends one day. With EnvironNums n, it writes itm n as the day and EnvironNums n + 1, so
     * calls with 2 then 4 leave itm0 = "2", itm1 = "4" and a count of 2. Each call also rewrites
     * the shared hour and minute, and repeated days are not checked.
     */
    public void storeSet(int dayOfWeek, int hour, int minute) {
        SharedPreferences modeList = getApplicationContext().getSharedPreferences("MODE0" + MODE_TYPE, MODE_PRIVATE);
        storePrefs("HOUR0" + MODE_TYPE, String.valueOf(hour));
        storePrefs("MIN0" + MODE_TYPE, String.valueOf(minute));
        if (modeList != null) {
            SharedPreferences.Editor edtTime = getApplicationContext().getSharedPreferences("MODE0" + MODE_TYPE, MODE_PRIVATE).edit();
            int num = modeList.getInt("EnvironNums", 0);
            Log.i("LEN: ", "num--" + num);
            num += 1;
            edtTime.putInt("EnvironNums", num);
            edtTime.putString("itm" + String.valueOf(num - 1), String.valueOf(dayOfWeek));
            edtTime.commit();
        }
    }

    /**
     * Ticks boxes from the saved entries. Seven or more entries first tick select-all, whose
     * listener ticks every box; otherwise only the listed days are ticked, so values 2, 4 and 5
     * tick ckBox[1], ckBox[3] and ckBox[4].
     */
    public void getModeList() {
        SharedPreferences modeList;
        modeList = getSharedPreferences("MODE0" + MODE_TYPE, MODE_PRIVATE);
        int len = modeList.getInt("EnvironNums", 0);
        if (len > 6) ckBox[7].setChecked(true);//長度7 顯示為選全
        for (int i = len - 1; i > -1; i--) {
            String key = "itm" + i;
            String day = modeList.getString(key, null);
            if (day != null) {
                int setDay = Integer.parseInt(day);
                // Turns the 1-based day number into an index, so every stored value must be 1 to
                // 8.
                ckBox[--setDay].setChecked(true);
            }
        }
    }

    /**
     * Ticking or unticking select-all sets every box, itself included, to the same state.
     * setChecked only notifies when the state changes, so the cascade stops after one pass.
     * Unticking a single day leaves select-all ticked.
     */
    private CompoundButton.OnCheckedChangeListener checkBoxOnCheckedChange = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (isChecked) {
                if (buttonView.getId() == R.id.checkBox8) {
                    for (int i = 0; i < ckBox.length; i++) {
                        ckBox[i].setChecked(true);
                    }
                }
                Toast.makeText(getApplicationContext(), buttonView.getText() + " 被選取", Toast.LENGTH_LONG).show();
            } else {
                if (buttonView.getId() == R.id.checkBox8) {
                    for (int i = 0; i < ckBox.length; i++) {
                        ckBox[i].setChecked(false);
                    }
                }
                Toast.makeText(getApplicationContext(), buttonView.getText() + " 被取消", Toast.LENGTH_LONG).show();
            }
        }
    };

    private void sendBroadcastMsg(String tag,String flag, String msg) {
        Intent intent = new Intent(tag);
        intent.putExtra(flag, msg);
        sendBroadcast(intent);
    }

    /**
     * Schedules a broadcast to PlayReceiver every 7 days from Monday 17:41 of the current week, or
     * of next week if that time has passed; dayOfWeek is only logged. Request code 0 matches
     * setEveryDayAlarm, so both build equal PendingIntents, and setting one replaces the alarm of
     * the other.
     */
    public void setAlarm(int dayOfWeek) {//setting alarm
        Log.i("SET_ALARM-- ", String.valueOf(dayOfWeek));
        alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, PlayReceiver.class);
        intent.putExtra("msg", "play_hskay");
        alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        calendar.set(Calendar.HOUR_OF_DAY, 17);
        calendar.set(Calendar.MINUTE, 41);
        calendar.set(Calendar.SECOND, 0);
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) calendar.add(Calendar.WEEK_OF_YEAR, 1);
        // 每個星期 7 天 24小時 60分鐘 60秒 1000毫秒
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY * 7, alarmIntent);
        storePrefs("HOUR0" + MODE_TYPE, String.valueOf(hourV));
        storePrefs("MIN0" + MODE_TYPE, String.valueOf(minV));
    }

    public void setMediaAlarm(int dayOfWeek) {//setting alarm
        alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, PlayReceiver.class);
        intent.putExtra("msg", "play_hskay");
        // The request code is the day number, so each day gets its own PendingIntent and alarm,
        // and setting a day again replaces only that day's alarm.
        alarmIntent = PendingIntent.getBroadcast(this, dayOfWeek, intent, 0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) and stays within the current week, so
        // a time already past moves to next week. INTERVAL_DAY * 7 = 604800000 ms, one week.
        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        // Uses the current hourV and minV fields for the time of day.
        calendar.set(Calendar.HOUR_OF_DAY, hourV);
        calendar.set(Calendar.MINUTE, minV);
        calendar.set(Calendar.SECOND, 0);
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) calendar.add(Calendar.WEEK_OF_YEAR, 1);
        // 每個星期 7 天 24小時 60分鐘 60秒 1000毫秒
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY * 7, alarmIntent);
    }

    /**
     * Same schedule as setAlarm but at Monday 17:32, repeating every 7 days, with the same request
     * code 0.
     */
    private void setEveryDayAlarm() {
        alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, PlayReceiver.class);
        intent.putExtra("msg", "play_hskay");
        alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        calendar.set(Calendar.HOUR_OF_DAY, 17);
        calendar.set(Calendar.MINUTE, 32);
        calendar.set(Calendar.SECOND, 0);
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) calendar.add(Calendar.WEEK_OF_YEAR, 1);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY * 7, alarmIntent);
        storePrefs("HOUR0" + MODE_TYPE, String.valueOf(hourV));
        storePrefs("MIN0" + MODE_TYPE, String.valueOf(minV));
    }

    /**
     * commit writes before returning, so the value is stored before the next step runs.
     */
    private void storePrefs(String tag, String v){
        SharedPreferences settings = getSharedPreferences("PREF_DATA", MODE_PRIVATE);
        settings.edit().putString(tag, v).commit();
    }
    /**
     * Returns null for a missing or empty value, never an empty string.
     */
    private String restorePrefs(String tag){
        SharedPreferences settings;
        String v = null;
        settings = getSharedPreferences("PREF_DATA", MODE_PRIVATE);
        if (!settings.getString(tag,"").equals("")) {
            v = settings.getString(tag, "");
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // RECV holds OBJ_RECV only between onResume and onPause, while the receiver below is
        // registered.
        storePrefs("RECV",OBJ_RECV);

        IntentFilter intentFilter = new IntentFilter(OBJ_RECV);
        //註冊接收器
        objReceiver = new ObjReceiver();
        registerReceiver(objReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        storePrefs("RECV","EMP");

        // Unregisters the receiver made in onResume; the two calls must stay paired, because each
        // resume makes a new receiver.
        unregisterReceiver(objReceiver);
    }

    /**
     * Closes the screen when an OBJ_RECV broadcast carries a COMMAND equal to DISMISS; other
     * commands are only logged.
     */
    public class ObjReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("COMMAND");
            //若有資料:
            if (command != null && command.length() > 0 && command != "") {
                Log.i("OBJ_RECV--","CMD: "+command);
                if("DISMISS".equals(command)) finish();
            }
        }
    }
}
