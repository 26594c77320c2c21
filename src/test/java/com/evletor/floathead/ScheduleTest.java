/*
 * Tests for the schedule screen AudioSetActivity, for CoreService's alarms and clock, and for the
 * video a due schedule opens. A schedule is kept as HOURnn and MINnn in PREF_DATA plus a MODEnn
 * file holding EnvironNums and weekday numbers under itm0, itm1 and so on; MODE_TYPE "5" makes the
 * screen use the 05 keys. freshProcess resets CoreService's static state and opens a loopback
 * ServerSocket whose port goes into CtrActivity's static serverUrl and serverPort, so control
 * commands arrive at the test. Tests call Device.run() before checking alarms, the clock or the
 * cache, then fire alarms, idle the main looper or wait in real seconds, since the clock follows
 * wall time.
 */
package com.evletor.floathead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.VideoView;

import com.fw.magicmirror.R;
import com.evletor.floathead.Service.CoreService;
import com.evletor.floathead.recv.PlayReceiver;
import com.evletor.floathead.tool.VidActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    private android.app.Application app;
    private SharedPreferences prefs;
    private ServerSocket controlServer;

    @Before
    public void freshProcess() throws Exception {
        // Under Robolectric the app's statics outlive a test; a new process starts without them.
        Field instance = CoreService.class.getDeclaredField("mInstance");
        // setAccessible lets the write through whatever access the field declares, so the next run
        // finds no instance.
        instance.setAccessible(true);
        instance.set(null, null);
        CoreService.isOpened = false;
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
        prefs.edit().putString("MODE_TYPE", "5").commit();
        // Port 0 lets the system pick a free port on the loopback address, with a backlog of 10.
        controlServer = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        CtrActivity.serverUrl = "127.0.0.1";
        CtrActivity.serverPort = controlServer.getLocalPort();
    }

    @After
    public void closeServer() throws Exception {
        // Each test opens its own socket, so each one must be closed to free the port.
        controlServer.close();
    }

    private AudioSetActivity openSchedule() {
        return Robolectric.buildActivity(AudioSetActivity.class).setup().get();
    }

    private static CheckBox box(AudioSetActivity schedule, int id) {
        return schedule.findViewById(id);
    }

    /**
     * Boxes 1 to 7 stand for Monday to Sunday, as the saved weekdays below show, and box 8 selects
     * every day.
     */
    private static final int[] DAYS = {R.id.checkBox1, R.id.checkBox2, R.id.checkBox3, R.id.checkBox4,
            R.id.checkBox5, R.id.checkBox6, R.id.checkBox7, R.id.checkBox8};

    @Test
    public void scheduleIsSavedAndShownAgain() {
        AudioSetActivity schedule = openSchedule();
        TimePicker picker = schedule.findViewById(R.id.timePicker1);
        picker.setHour(7);
        picker.setMinute(30);
        box(schedule, R.id.checkBox1).setChecked(true);
        box(schedule, R.id.checkBox7).setChecked(true);
        // Saving writes the ticked days to MODE05 and the time to PREF_DATA.
        schedule.findViewById(R.id.ckBtn).performClick();

        // Monday and Sunday, as Calendar numbers them.
        SharedPreferences mode = app.getSharedPreferences("MODE05", Context.MODE_PRIVATE);
        assertEquals(2, mode.getInt("EnvironNums", 0));
        // Days are stored in Calendar order, so Sunday (1) goes to itm0 before Monday (2), though
        // Monday's box comes first on screen.
        assertEquals(Calendar.SUNDAY, Integer.parseInt(mode.getString("itm0", null)));
        assertEquals(Calendar.MONDAY, Integer.parseInt(mode.getString("itm1", null)));
        // Hour and minute are stored as unpadded strings, e.g. "7" and not "07".
        assertEquals("7", prefs.getString("HOUR05", null));
        assertEquals("30", prefs.getString("MIN05", null));

        AudioSetActivity again = openSchedule();
        // A reopened screen reads the saved time back into both the label and the picker.
        assertEquals("7:30", ((TextView) again.findViewById(R.id.time)).getText().toString());
        assertEquals(7, ((TimePicker) again.findViewById(R.id.timePicker1)).getHour());
        for (int id : DAYS) {
            assertEquals(id == R.id.checkBox1 || id == R.id.checkBox7, box(again, id).isChecked());
        }
    }

    @Test
    public void selectAllThenResetClearsEveryDay() {
        AudioSetActivity schedule = openSchedule();
        // Ticking select-all ticks every box, itself included, yet only seven days are saved.
        box(schedule, R.id.checkBox8).setChecked(true);
        for (int id : DAYS) {
            assertTrue(box(schedule, id).isChecked());
        }
        schedule.findViewById(R.id.ckBtn).performClick();
        assertEquals(7, app.getSharedPreferences("MODE05", Context.MODE_PRIVATE).getInt("EnvironNums", 0));

        AudioSetActivity again = openSchedule();
        // With all seven days saved, the reopened screen ticks select-all as well.
        assertTrue(box(again, R.id.checkBox8).isChecked());
        again.findViewById(R.id.resetBtn).performClick();
        // Reset shows "00:00" and removes the stored hour.
        assertEquals("00:00", ((TextView) again.findViewById(R.id.time)).getText().toString());
        assertFalse(prefs.contains("HOUR05"));

        AudioSetActivity cleared = openSchedule();
        for (int id : DAYS) {
            assertFalse(box(cleared, id).isChecked());
        }
    }

    @Test
    public void dayUntickedAfterSelectAllIsNotSaved() {
        AudioSetActivity schedule = openSchedule();
        box(schedule, R.id.checkBox8).setChecked(true);
        // Unticking Wednesday after select-all leaves six saved days, none of them Wednesday (4).
        box(schedule, R.id.checkBox3).setChecked(false);
        schedule.findViewById(R.id.ckBtn).performClick();

        SharedPreferences mode = app.getSharedPreferences("MODE05", Context.MODE_PRIVATE);
        assertEquals(6, mode.getInt("EnvironNums", 0));
        for (int i = 0; i < 6; i++) {
            assertFalse(String.valueOf(Calendar.WEDNESDAY).equals(mode.getString("itm" + i, null)));
        }
    }

    @Test
    public void dismissClosesSchedule() {
        AudioSetActivity schedule = openSchedule();
        // A COMMAND of DISMISS sent to OBJ_RECV is expected to finish the screen.
        app.sendBroadcast(new Intent(AudioSetActivity.OBJ_RECV).putExtra("COMMAND", "DISMISS"));
        ShadowLooper.idleMainLooper();
        assertTrue(schedule.isFinishing());
    }

    @Test
    public void weeklyAlarmReachesHeadAndOpensVideo() throws Exception {
        Device.run();
        app.sendBroadcast(new Intent(Application.BROADCAST_ACTION).putExtra(Application.EXTRA_BOOLEAN_DATA, false));
        Device.run();
        Robolectric.buildActivity(TopActivity.class).setup();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // peek leaves the alarm scheduled so that it can still be fired below.
        ShadowAlarmManager.ScheduledAlarm weekly = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, weekly.type);
        assertEquals(AlarmManager.INTERVAL_DAY * 7, weekly.interval);
        assertTrue(weekly.triggerAtTime > System.currentTimeMillis());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(weekly.triggerAtTime);
        // Expected to repeat every seven days from Tuesday at 11:50, in the future, through
        // PlayReceiver.
        assertEquals(Calendar.TUESDAY, at.get(Calendar.DAY_OF_WEEK));
        assertEquals(11, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(50, at.get(Calendar.MINUTE));
        Intent fired = shadowOf(weekly.operation).getSavedIntent();
        assertEquals(PlayReceiver.class.getName(), fired.getComponent().getClassName());

        shadowOf(app).clearNextStartedActivities(); // screens started before the alarm
        // Firing sends the alarm's saved intent to PlayReceiver; after idling, the video screen is
        // expected to open.
        alarms.fireAlarm(weekly);
        ShadowLooper.idleMainLooper();
        assertEquals(VidActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void setAlarmSetsDailyAlarm() throws Exception {
        // Mode 1's time, read when SET_ALARM arrives through the SERV_RECV broadcast.
        prefs.edit().putString("HOUR01", "7").putString("MIN01", "30").commit();
        Device.run();
        app.sendBroadcast(new Intent(CoreService.SERV_RECV).putExtra("COMMAND", "SET_ALARM"));
        ShadowLooper.idleMainLooper();

        ShadowAlarmManager.ScheduledAlarm daily =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, daily.type);
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(daily.triggerAtTime);
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // The alarm's intent carries a msg extra naming what to play.
        assertEquals("play_hskay", shadowOf(daily.operation).getSavedIntent().getStringExtra("msg"));
    }

    @Test
    public void cacheIsEmptiedEachMinute() throws Exception {
        File cached = new File(app.getCacheDir(), "page.tmp");
        // Device.run is expected to empty the cache directory at once, this file included.
        assertTrue(cached.createNewFile());
        Device.run();
        assertFalse(cached.exists());
        // Recreates the directory in case the clearing removed it, then expects the next clearing
        // within 60 s of looper time.
        app.getCacheDir().mkdirs();
        assertTrue(cached.createNewFile());
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertFalse(cached.exists());
    }

    @Test
    public void clockTicksAtTheStartOfEachSecond() throws Exception {
        Device.run();
        // Sleeps until half a second past a whole second: at ms 200 it sleeps 1300 ms and wakes at
        // ms 500.
        Thread.sleep(1500 - System.currentTimeMillis() % 1000);
        // The next tick runs half a second late; the one after it is due on the whole second.
        shadowOf(Looper.getMainLooper()).runToNextTask();
        // Time left until the next tick, measured on the looper's clock.
        long delay = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        // Wall-clock millisecond within the second when that tick fires; within 100 ms of a whole
        // second counts as on time.
        long at = (System.currentTimeMillis() + delay) % 1000;
        assertTrue(String.valueOf(at), at < 100 || at > 900);
    }

    /** Saves a schedule for the coming minute on today's weekday. */
    private Calendar scheduleNextMinute(int mode) {
        // One minute ahead, with that minute's weekday, so a schedule made at 23:59 gets hour 0,
        // minute 0 and the next day.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 1);
        prefs.edit().putString("HOUR0" + mode, String.valueOf(at.get(Calendar.HOUR_OF_DAY)))
                .putString("MIN0" + mode, String.valueOf(at.get(Calendar.MINUTE))).commit();
        app.getSharedPreferences("MODE0" + mode, Context.MODE_PRIVATE).edit().putInt("EnvironNums", 1)
                .putString("itm0", String.valueOf(at.get(Calendar.DAY_OF_WEEK))).commit();
        return at;
    }

    /** Lets CoreService's clock tick once each real second until the video opens. */
    private Intent waitForVideo() throws Exception {
        // 125 s covers the next minute boundary and some more, enough for a schedule set one
        // minute ahead.
        long deadline = System.currentTimeMillis() + 125_000;
        while (System.currentTimeMillis() < deadline) {
            // Wakes 20 ms past each whole second, then lets one second of looper time run the tick
            // queued for it.
            Thread.sleep(1000 - System.currentTimeMillis() % 1000 + 20);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && VidActivity.class.getName().equals(started.getComponent().getClassName())) {
                // Exactly one video start is expected, with nothing started after it.
                assertTrue(shadowOf(app).getNextStartedActivity() == null);
                return started;
            }
        }
        return null;
    }

    @Test
    public void dueScheduleOpensVideoOnceAndSendsCommands() throws Exception {
        Device.run();
        scheduleNextMinute(1);
        // Two modes come due in the same minute; only one video is expected, yet commands for
        // both.
        scheduleNextMinute(3);
        Intent video = waitForVideo();
        assertNotNull(video);
        // Two reads from the control socket are joined, and both command codes must appear in
        // them.
        String commands = CtrActivityTest.received(controlServer, 5000) + CtrActivityTest.received(controlServer, 5000);
        assertTrue(commands, commands.contains("#9020$") && commands.contains("#9024$"));

        ActivityController<VidActivity> player = Robolectric.buildActivity(VidActivity.class, video).setup();
        // The player's content view holds the VideoView as its first child.
        VideoView view = (VideoView) ((android.view.ViewGroup) player.get().findViewById(android.R.id.content)).getChildAt(0);
        ShadowVideoView shadowView = shadowOf(view);
        // The video is a raw resource addressed by package and resource id.
        assertEquals("android.resource://com.fw.magicmirror/" + R.raw.hskay, shadowView.getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowView.getCurrentVideoState());
        // Completion of the video finishes the player.
        shadowView.getOnCompletionListener().onCompletion(null);
        assertTrue(player.get().isFinishing());
        player.pause().stop().destroy();

        // The next schedule that comes due opens it again.
        prefs.edit().remove("HOUR03").commit();
        scheduleNextMinute(1);
        assertNotNull(waitForVideo());
    }
}
