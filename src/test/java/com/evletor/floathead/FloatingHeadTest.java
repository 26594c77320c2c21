/*
 * Robolectric tests of the floating head and the services behind it. startApp runs Device.run so
 * the services started by the Application exist. appAtFront sends the same front/back broadcast
 * OutAppService listens for, then runs Device.run so the resulting FloatingWidgetService start or
 * stop actually happens. head finds the head among the views the shadow window manager has
 * recorded, by its root ID R.id.layout. headCommand sends a FLOAT_RECV command the way
 * PlayReceiver does. The tests cover foreground start, lifecycle tracking, head commands, volume
 * buttons, release, and crash handling.
 */
package com.evletor.floathead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.fw.magicmirror.R;
import com.evletor.floathead.Service.CoreService;
import com.evletor.floathead.Service.FloatingWidgetService;
import com.evletor.floathead.tool.VidActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FloatingHeadTest {
    private android.app.Application app;
    private WindowManager windowManager;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Taken from the application so that its shadow records the overlay views the head service
        // adds.
        windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        Device.run();
    }

    private void appAtFront(boolean atFront) throws Exception {
        // true means the app is at front, which stops the head; false starts it.
        app.sendBroadcast(new Intent(Application.BROADCAST_ACTION).putExtra(Application.EXTRA_BOOLEAN_DATA, atFront));
        Device.run();
    }

    private List<View> views() {
        // The views currently added through this window manager; removed views drop out of the
        // list.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    private View head() {
        for (View view : views()) {
            if (view.getId() == R.id.layout) {
                return view;
            }
        }
        // null means no head is shown, which the tests check with assertNull.
        return null;
    }

    @Test
    public void appStartRunsServicesInForeground() {
        OutAppService out = Device.service(OutAppService.class);
        // A recorded foreground notification shows that startForeground was called.
        assertNotNull(shadowOf(out).getLastForegroundNotification());
        assertNotNull(Device.service(CoreService.class));
    }

    @Test
    public void appGoingToBackgroundShowsHead() throws Exception {
        // The helper is one per process; under Robolectric it outlives the screens of earlier tests.
        Field started = ActivityLifecycleHelper.class.getDeclaredField("mResumeActivityCount");
        started.setAccessible(true);
        // Zeroes the counter, so only this test's screen decides whether the app is at front.
        started.setInt(ActivityLifecycleHelper.getInstance(), 0);
        ActivityController<TopActivity> screen = Robolectric.buildActivity(TopActivity.class).setup();
        // Setting up one screen puts the app at front, and pausing and stopping it puts the app in
        // the background.
        assertTrue(Application.atFront);
        screen.pause().stop();
        assertFalse(Application.atFront);
        // Delivers the front/back broadcast on the main looper, then performs the head service
        // start it causes.
        Device.run();
        assertNotNull(head());
        // Starting the screen again already counts as back at front, before any resume, and the
        // head is removed.
        screen.start();
        Device.run();
        assertNull(head());
    }

    @Test
    public void headShowsOnlyWhileAppIsInBackground() throws Exception {
        // The head appears only after going to the background and goes away on returning to front.
        appAtFront(false);
        assertNotNull(head());
        appAtFront(true);
        assertNull(head());
    }

    @Test
    public void currentActivityIsTheOneBackInFront() {
        ActivityController<TopActivity> first = Robolectric.buildActivity(TopActivity.class).setup();
        ActivityController<TopActivity> second = Robolectric.buildActivity(TopActivity.class).setup();
        first.pause().stop();
        second.pause().stop().destroy();
        first.start().resume();
        // After the second screen is destroyed in the background, the current activity is the
        // first one that returned, not the destroyed one.
        assertEquals(first.get(), ActivityLifecycleHelper.getInstance().getCurrentActivity());
    }

    private void headCommand(String command) {
        // setPackage makes the broadcast explicit to this app; idling the looper delivers it
        // before the test goes on.
        app.sendBroadcast(new Intent(FloatingWidgetService.FLOAT_RECV).setPackage(app.getPackageName())
                .putExtra("COMMAND", command));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void secondStartStillOpensVideoOnce() throws Exception {
        appAtFront(false);
        // A second start of the already running head service: Device reuses the same instance and
        // only delivers another onStartCommand.
        app.startService(new Intent(app, FloatingWidgetService.class).putExtra("activity_background", true));
        Device.run();
        shadowOf(app).clearNextStartedActivities(); // screens started before the command
        headCommand("play_hskay");
        // Exactly one VidActivity start may follow the command, even though the service was
        // started twice.
        assertEquals(VidActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void dismissRemovesHeadOnce() throws Exception {
        appAtFront(false);
        // Device.run afterwards destroys the head service if DISMISS made it stop itself.
        headCommand("DISMISS");
        Device.run();
        assertNull(head());
        appAtFront(true);
        appAtFront(false);
        // Dismissing is not lasting: the next trip to the background shows the head again.
        assertNotNull(head());
    }

    @Test
    public void setShowsVolumeButtonsThatChangeMusicVolume() throws Exception {
        appAtFront(false);
        View head = head();
        // set switches v_plus and v_minus between VISIBLE and GONE.
        head.findViewById(R.id.set).performClick();
        assertEquals(View.VISIBLE, head.findViewById(R.id.v_plus).getVisibility());
        assertEquals(View.VISIBLE, head.findViewById(R.id.v_minus).getVisibility());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starts at 5 with flags 0, so no volume UI shows; each button press moves the music
        // stream by one step: 5 + 1 = 6, then 6 - 2 = 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        head.findViewById(R.id.v_plus).performClick();
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        head.findViewById(R.id.v_minus).performClick();
        head.findViewById(R.id.v_minus).performClick();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        head.findViewById(R.id.set).performClick();
        assertEquals(View.GONE, head.findViewById(R.id.v_plus).getVisibility());
        assertEquals(View.GONE, head.findViewById(R.id.v_minus).getVisibility());
    }

    @Test
    public void releasingHeadClosesScreensAndReopensHome() throws Exception {
        // A panel is opened first, so there is a screen for the release to close.
        CtrActivity panel = Robolectric.buildActivity(CtrActivity.class).setup().get();
        appAtFront(false);
        View fab = head().findViewById(R.id.fabHead);
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart make a tap with no drag, which releases the
        // head.
        fab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        fab.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(panel.isFinishing());

        shadowOf(app).clearNextStartedActivities(); // screens started before the release
        // Advances the clock by 300 ms so the delayed home start posted on release runs.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // The release also puts the head back at x = 0.
        assertEquals(0, ((WindowManager.LayoutParams) head().getLayoutParams()).x);
    }

    @Test
    public void crashRestartsTheApp() throws Exception {
        // The default handler is global to the JVM, so it is saved and restored in finally to keep
        // the app's handler from reaching later tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            appAtFront(false);
            // Invokes the handler the app start installed; under Robolectric the process kill is
            // only recorded by ShadowProcess.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // The restart is an RTC alarm whose pending intent opens MenuActivity.
        ShadowAlarmManager.ScheduledAlarm restart =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, restart.getType());
        assertEquals(MenuActivity.class.getName(),
                shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void crashLogKeepsStackTraceAndHandsOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        RuntimeException crash = new RuntimeException("mirror crashed");
        try {
            // A recording handler stands first, so CrashHandler keeps it as the one it hands on
            // to.
            Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
            CrashHandler.getInstance().initCrashHandler(app);
            // The second call finds CrashHandler already installed and keeps the first previous
            // handler, so the crash is handed on once rather than back to CrashHandler itself.
            CrashHandler.getInstance().initCrashHandler(app);
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        File[] logs = new File(MenuActivity.filePath(app, "/SipAppLog") + "/log").listFiles();
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log.contains("java.lang.RuntimeException: mirror crashed"));
        // The trace includes this method's frame because the exception was created here.
        assertTrue(log.contains("at com.evletor.floathead.FloatingHeadTest.crashLogKeepsStackTraceAndHandsOn"));
        // The same exception object is handed on exactly once.
        assertEquals(List.of(crash), handedOn);
    }
}
