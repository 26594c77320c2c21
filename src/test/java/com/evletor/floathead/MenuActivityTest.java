/*
 * Robolectric tests that drive MenuActivity through its lifecycle, its JavaScript bridge and its
 * views, and check what it shows, starts and keeps in its static lists. Each test starts from
 * openHomeScreen, which empties the static idxList, msgList and timeStamp lists, allows overlay
 * drawing and stores a server URL and reader id in PREF_DATA before the activity is built. The
 * tests reach the bridge through page(), which reads the object the static webview registered as
 * "Info". fromPage makes those calls on a thread of its own, and the test then idles the main
 * looper so that work posted to the main thread is applied. rows() forces a layout of the
 * RecyclerView so that its child count follows the lists.
 */
package com.evletor.floathead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fw.magicmirror.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    /**
     * Kept with its controller so that a test can pause and resume the same activity later.
     */
    private ActivityController<MenuActivity> home;
    private MenuActivity menu;

    @Before
    public void openHomeScreen() {
        // These lists are static and outlive an activity, so without clearing them the entries of
        // an earlier test would change row counts and index lookups.
        MenuActivity.idxList.clear();
        MenuActivity.msgList.clear();
        MenuActivity.timeStamp.clear();
        // Set before the activity is built, because onCreate checks it; with false it starts the
        // overlay permission request instead.
        ShadowSettings.setCanDrawOverlays(true);
        // commit writes synchronously, so both values are stored before onCreate reads them; the
        // page URL and reader id asserted later are exactly these.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE).edit()
                .putString("SERVERIP", "http://127.0.0.1/page.php").putString("READERID", "A12").commit();
        home = Robolectric.buildActivity(MenuActivity.class).setup();
        menu = home.get();
        // Runs the tasks onCreate posted, so views such as the clock are filled before any test
        // reads them.
        ShadowLooper.idleMainLooper();
        shadowOf(menu).clearNextStartedActivities(); // the permission request of onCreate
    }

    /** Installs another app's activity that answers the intent. */
    private void addActivity(Intent intent, String packageName, int priority) {
        // Both activityInfo and its applicationInfo carry the package name, so code that reads
        // either one sees the same fake app; the entry only answers an intent equal to the one
        // given, category and package included.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.priority = priority;
        shadowOf(menu.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void askedToBecomeDefaultHomeWhenAnotherIs() {
        // A second home activity at priority 100 means this app is not the only home screen, so
        // the activity built next is expected to ask for the home settings.
        addActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), "com.example.launcher", 100);
        // A new activity is needed because the check runs during setup, which for the one from
        // openHomeScreen happened before this entry existed.
        MenuActivity second = Robolectric.buildActivity(MenuActivity.class).setup().get();
        boolean asked = false;
        // onCreate can start more than one intent, so every started intent is drained and any one
        // with the home-settings action counts.
        for (Intent started = shadowOf(second).getNextStartedActivity(); started != null;
                started = shadowOf(second).getNextStartedActivity()) {
            asked |= Settings.ACTION_HOME_SETTINGS.equals(started.getAction());
        }
        assertTrue(asked);
    }

    @Test
    public void overlayPermissionIsAskedAndNeeded() {
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
        Intent asked = shadowOf(controller.get()).getNextStartedActivity();
        // Skips other started intents until the overlay request; if none was started, asked
        // becomes null and the test fails on getAction.
        while (!Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(asked.getAction())) {
            asked = shadowOf(controller.get()).getNextStartedActivity();
        }
        // Result code 0 is RESULT_CANCELED with no data, a return without a grant; as overlays are
        // still refused, the activity is expected to finish.
        shadowOf(controller.get()).receiveResult(asked, 0, null);
        assertTrue(controller.get().isFinishing());
    }

    private MenuActivity.WebAppInterface page() {
        // The cast gives direct access to the bridge methods the page would call.
        return (MenuActivity.WebAppInterface) shadowOf(MenuActivity.webview).getJavascriptInterface("Info");
    }

    /** Makes the page's calls where a WebView makes them: on a thread of its own. */
    private void fromPage(java.util.function.Consumer<MenuActivity.WebAppInterface> calls) throws InterruptedException {
        // The interface is fetched on the test thread; only the calls themselves run on the worker
        // thread.
        MenuActivity.WebAppInterface page = page();
        // A one-slot array lets the lambda hand back a failure, because an exception thrown on
        // another thread would not fail the test by itself.
        Throwable[] failure = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                calls.accept(page);
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        thread.start();
        // join makes sure every task the calls posted is queued before the caller idles the main
        // looper.
        thread.join();
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    private String text(int id) {
        return ((TextView) menu.findViewById(id)).getText().toString();
    }

    @Test
    public void clockShowsHoursAndMinutes() {
        // The clock is expected in 24-hour form, e.g. "09:05"; the two times can differ if the
        // minute turns between setup and this line.
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date()), text(R.id.timeTxt));
    }

    @Test
    public void pageGetsReaderIdOnceLoaded() {
        WebView webview = MenuActivity.webview;
        // onCreate loads the SERVERIP value stored in openHomeScreen.
        assertEquals("http://127.0.0.1/page.php", shadowOf(webview).getLastLoadedUrl());
        // Reporting the page as loaded makes the client pass the stored READERID, quoted, to the
        // page's setResId.
        shadowOf(webview).getWebViewClient().onPageFinished(webview, "http://127.0.0.1/page.php");
        assertEquals("javascript:setResId(\"A12\")", shadowOf(webview).getLastLoadedUrl());
    }

    @Test
    public void pageHandsWeatherAndAir() {
        // Each JSON carries start, desc and code; desc becomes the text and code picks the icon.
        page().wetterInfo("{\"start\":\"2026-12-17\",\"desc\":\"多雲時晴\",\"code\":\"4\"}");
        page().forcastInfo("{\"start\":\"2026-12-18\",\"desc\":\"短暫雨\",\"code\":\"8\"}");
        page().forcastMinT("{\"start\":\"2026-12-18\",\"desc\":\"15\"}");
        page().forcastMaxT("{\"start\":\"2026-12-18\",\"desc\":\"21\"}");
        page().getTemp("19");
        page().sendHchoInfo("0.02");
        page().sendCo2Info("612");
        page().sendPm25Info("9");
        // Bridge calls post their view updates even when made from the test thread, so they only
        // show after idling.
        ShadowLooper.idleMainLooper();

        // Hours 7 to 17 pick the "d_" icons and all others "n_"; e.g. at 18:00 hour is 18, which
        // is not below 18, so "n_" is used.
        int hour = Integer.parseInt(new SimpleDateFormat("HH").format(new Date()));
        String day = hour > 6 && hour < 18 ? "d_" : "n_";
        assertEquals("多雲時晴", text(R.id.heuteTxt));
        // Code "4" maps to the name ending "04", so codes are padded to two digits.
        assertIcon("ic_" + day + "04", R.id.heuteIcon);
        assertEquals("短暫雨", text(R.id.fcTxt));
        assertIcon("ic_" + day + "08", R.id.fcIcon);
        // Minimum and maximum from two separate calls are joined into one range text.
        assertEquals("15°C~21°C", text(R.id.fcTmp));
        assertEquals("19°C", text(R.id.tempTxt));
        assertEquals("0.02", text(R.id.hchoTxt));
        assertEquals("612", text(R.id.co2Txt));
        assertEquals("9", text(R.id.pm25Txt));

        // A JSON that lacks a field changes nothing.
        page().wetterInfo("{\"start\":\"2026-12-17\",\"desc\":\"晴\"}");
        // No desc in this JSON, so the range built above must stay.
        page().forcastMinT("{\"start\":\"2026-12-18\"}");
        ShadowLooper.idleMainLooper();
        assertEquals("多雲時晴", text(R.id.heuteTxt));
        assertEquals("15°C~21°C", text(R.id.fcTmp));
    }

    @Test
    public void forecastRangeWaitsForBothValues() {
        page().forcastMinT("{\"start\":\"2026-12-18\",\"desc\":\"15\"}");
        ShadowLooper.idleMainLooper();
        // With only the minimum known the range text stays empty.
        assertEquals("", text(R.id.fcTmp));
    }

    private void assertIcon(String name, int viewId) {
        // getIdentifier returns 0 when no drawable has that name, so this check tells a missing
        // icon from a wrong one.
        int expected = menu.getResources().getIdentifier(name, "drawable", menu.getPackageName());
        assertTrue(name, expected != 0);
        Drawable drawable = ((ImageView) menu.findViewById(viewId)).getDrawable();
        // The shadow reports which resource id the shown drawable was loaded from.
        assertEquals(expected, shadowOf(drawable).getCreatedFromResId());
    }

    @Test
    public void appTileOpensInstalledAppOnly() {
        menu.findViewById(R.id.itmFrame01).performClick();
        // No app answers the tile's launch intent yet, so the tap starts nothing.
        assertNull(shadowOf(menu).getNextStartedActivity());

        // A launcher intent restricted to that package, the query the tile is expected to make
        // before starting the app.
        addActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.google.android.youtube"), "com.google.android.youtube", 0);

        menu.findViewById(R.id.itmFrame01).performClick();
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals("com.google.android.youtube", started.getComponent().getPackageName());
    }

    private int rows() {
        RecyclerView list = menu.findViewById(R.id.rvList);
        // Exact 800 by 1200 specs make the RecyclerView create its rows; getChildCount then counts
        // only rows laid out within that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1200);
        return list.getChildCount();
    }

    /**
     * Three messages as parallel arrays, newest first: position i of listIdx, listCxt and listTime
     * describes one message.
     */
    private static final String THREE = "{\"listIdx\":[3,2,1],\"listCxt\":[\"c\",\"b\",\"a\"],"
            + "\"listTime\":[\"2026-12-17 10:03:00\",\"2026-12-17 10:02:00\",\"2026-12-17 10:01:00\"]}";

    @Test
    public void messagesFollowThePage() throws InterruptedException {
        fromPage(page -> page.notifyTest(THREE));
        // The shown lists change on the main thread, not on the page's.
        assertTrue(MenuActivity.idxList.isEmpty());
        ShadowLooper.idleMainLooper();
        assertEquals(3, rows());

        // The page resends the whole list with one new message at the head; it is expected once,
        // in front, with nothing repeated.
        fromPage(page -> page.notifyTest("{\"listIdx\":[4,3,2,1],\"listCxt\":[\"d\",\"c\",\"b\",\"a\"],\"listTime\":["
                + "\"2026-12-17 10:04:00\",\"2026-12-17 10:03:00\",\"2026-12-17 10:02:00\",\"2026-12-17 10:01:00\"]}"));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("d", "c", "b", "a"), MenuActivity.msgList);
        assertEquals(4, rows());

        // Index 2 is no longer in the page's list, so its entry is dropped from all three lists
        // and one row goes away.
        fromPage(page -> page.notifyTest("{\"listIdx\":[4,3,1],\"listCxt\":[\"d\",\"c\",\"a\"],\"listTime\":["
                + "\"2026-12-17 10:04:00\",\"2026-12-17 10:03:00\",\"2026-12-17 10:01:00\"]}"));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("4", "3", "1"), MenuActivity.idxList);
        assertEquals(Arrays.asList("d", "c", "a"), MenuActivity.msgList);
        assertEquals(3, rows());
    }

    @Test
    public void messageInTheMiddleComesInOnce() throws InterruptedException {
        // Both snapshots are sent before the main thread runs any of the posted work, so message
        // 4, which falls between 5 and 3, must end up in the lists once.
        fromPage(page -> {
            page.notifyTest("{\"listIdx\":[5,3,1],\"listCxt\":[\"e\",\"c\",\"a\"],\"listTime\":["
                    + "\"2026-12-17 10:05:00\",\"2026-12-17 10:03:00\",\"2026-12-17 10:01:00\"]}");
            page.notifyTest("{\"listIdx\":[5,4,3,1],\"listCxt\":[\"e\",\"d\",\"c\",\"a\"],\"listTime\":["
                    + "\"2026-12-17 10:05:00\",\"2026-12-17 10:04:00\",\"2026-12-17 10:03:00\",\"2026-12-17 10:01:00\"]}");
        });
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("5", "4", "3", "1"), MenuActivity.idxList);
    }

    @Test
    public void olderMessageAfterOneKeepsItsOwnText() throws InterruptedException {
        fromPage(page -> {
            page.notifyTest("{\"listIdx\":[5],\"listCxt\":[\"e\"],\"listTime\":[\"2026-12-17 10:05:00\"]}");
            page.notifyTest("{\"listIdx\":[5,3],\"listCxt\":[\"e\",\"c\"],"
                    + "\"listTime\":[\"2026-12-17 10:05:00\",\"2026-12-17 10:03:00\"]}");
        });
        ShadowLooper.idleMainLooper();
        // Looked up by index so the test holds wherever the older message is placed; its text and
        // time must sit at the same position.
        int three = MenuActivity.idxList.indexOf("3");
        assertEquals("c", MenuActivity.msgList.get(three));
        assertEquals("2026-12-17 10:03:00", MenuActivity.timeStamp.get(three));
    }

    @Test
    public void notifyMsgAddsOnlyNewerMessages() throws InterruptedException {
        fromPage(page -> {
            // notifyMsg adds one message given as no, head, content and time; it is shown as
            // "head: content time", newest first, and the message numbered 0 with the earliest
            // time is not added.
            page.notifyMsg("{\"no\":\"5\",\"head\":\"管理室\",\"content\":\"包裹\",\"time\":\"2026-12-17 11:35:00\"}");
            page.notifyMsg("{\"no\":\"6\",\"head\":\"管理室\",\"content\":\"午餐\",\"time\":\"2026-12-17 12:20:00\"}");
            page.notifyMsg("{\"no\":\"0\",\"head\":\"管理室\",\"content\":\"舊\",\"time\":\"2026-12-17 09:00:00\"}");
        });
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("管理室: 午餐 2026-12-17 12:20:00", "管理室: 包裹 2026-12-17 11:35:00"),
                MenuActivity.msgList);
        assertEquals(2, rows());
    }

    @Test
    public void clearListEmptiesTheList() throws InterruptedException {
        fromPage(page -> page.notifyTest(THREE));
        ShadowLooper.idleMainLooper();
        assertEquals(3, rows());
        // After clearing, the same three messages are accepted again and give three rows.
        fromPage(page -> page.clearList());
        ShadowLooper.idleMainLooper();
        assertTrue(MenuActivity.idxList.isEmpty());
        assertEquals(0, rows());

        fromPage(page -> page.notifyTest(THREE));
        ShadowLooper.idleMainLooper();
        assertEquals(3, rows());
    }

    @Test
    public void pauseAndResumeKeepOnePageView() {
        for (int i = 0; i < 2; i++) {
            // Two pause and resume rounds; a resume must not add another WebView to the root.
            home.pause().resume();
            ShadowLooper.idleMainLooper();
        }
        android.view.ViewGroup root = menu.findViewById(R.id.linear_root);
        int pageViews = 0;
        for (int i = 0; i < root.getChildCount(); i++) {
            pageViews += root.getChildAt(i) instanceof WebView ? 1 : 0;
        }
        assertEquals(1, pageViews);
        // The one WebView under the root is the static one the bridge is read from.
        assertEquals(MenuActivity.webview, root.findViewById(R.id.webview));
    }

    private void tapFooterFiveTimes() {
        // Five footer taps show the password entry.
        for (int i = 0; i < 5; i++) {
            menu.findViewById(R.id.footer).performClick();
        }
    }

    @Test
    public void passwordOpensSettings() {
        tapFooterFiveTimes();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.passwordlayout).getVisibility());
        ((TextView) menu.findViewById(R.id.password_txt)).setText("89793428");
        menu.findViewById(R.id.btn_goback).performClick();
        assertEquals(SetActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, menu.findViewById(R.id.passwordlayout).getVisibility());
    }

    @Test
    public void wrongPasswordClearsAndHides() {
        tapFooterFiveTimes();
        ((TextView) menu.findViewById(R.id.password_txt)).setText("1234");
        menu.findViewById(R.id.btn_goback).performClick();
        assertNull(shadowOf(menu).getNextStartedActivity());
        // A wrong entry is expected to be cleared and the password layout hidden.
        assertEquals("", text(R.id.password_txt));
        assertEquals(View.GONE, menu.findViewById(R.id.passwordlayout).getVisibility());
    }

    @Test
    public void swipeDeletesAndTellsThePage() throws InterruptedException {
        fromPage(page -> page.notifyTest(THREE));
        ShadowLooper.idleMainLooper();
        // Called for its layout, so the rows exist as views that can be touched.
        rows();
        RecyclerView list = menu.findViewById(R.id.rvList);
        // The second row, which holds the message with index 2.
        View row = list.getChildAt(1);
        float y = row.getTop() + row.getHeight() / 2f;
        long time = android.os.SystemClock.uptimeMillis();
        // DOWN at x 100, MOVE every 20 px from 120 to 700, UP at 700: a rightward swipe of 600 px
        // along the vertical middle of that row.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int x = 120; x <= 700; x += 20) {
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + x, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 720, android.view.MotionEvent.ACTION_UP, 700, y, 0));
        // Two seconds of looper time let the swipe's animation and the removal it triggers finish.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);

        assertEquals(Arrays.asList("3", "1"), MenuActivity.idxList);
        assertEquals(Arrays.asList("c", "a"), MenuActivity.msgList);
        assertEquals(Arrays.asList("2026-12-17 10:03:00", "2026-12-17 10:01:00"), MenuActivity.timeStamp);
        // The removed message's index, 2, is passed to the page's readNote.
        assertEquals("javascript:readNote(2)", shadowOf(MenuActivity.webview).getLastLoadedUrl());
    }
}
