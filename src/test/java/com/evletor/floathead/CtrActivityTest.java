/*
 * Robolectric tests of the control panel CtrActivity and the screens it opens. Before each test, a
 * loopback ServerSocket on a free port receives the panel's TCP commands, and CtrActivity's static
 * host and port are pointed at it before the panel is built. received accepts one connection and
 * reads until the client closes it, which matches CtrTask's single write and close. The tests
 * cover tap versus long press, the ItmActivity to websetview chain with its stored MODE_TYPE and
 * DEVICE, the home tile, the CTR_RECV commands, receiver cleanup, and a send with no server
 * listening.
 */
package com.evletor.floathead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.fw.magicmirror.R;
import com.evletor.floathead.tool.CtrTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CtrActivityTest {
    private ServerSocket controlServer;
    private CtrActivity panel;
    private SharedPreferences prefs;

    @Before
    public void openPanel() throws Exception {
        // Port 0 lets the system pick a free port; the backlog of 10 allows queued connections;
        // the loopback address keeps traffic on the machine.
        controlServer = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        CtrActivity.serverUrl = "127.0.0.1";
        // Both are set before setup, so the panel built below uses this test's port.
        CtrActivity.serverPort = controlServer.getLocalPort();
        panel = Robolectric.buildActivity(CtrActivity.class).setup().get();
        // The same preferences name and mode that the screens under test use, so assertions see
        // their writes.
        prefs = panel.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
    }

    @After
    public void closeServer() throws Exception {
        // Frees the port after each test; closing an already closed socket
        // (commandToNoServerEndsQuietly) is allowed.
        controlServer.close();
    }

    static String received(ServerSocket server, int timeoutMs) throws Exception {
        // If nothing connects within the timeout, accept throws SocketTimeoutException.
        server.setSoTimeout(timeoutMs);
        try (Socket client = server.accept(); InputStream in = client.getInputStream()) {
            // readAllBytes returns only once the client closes, so the whole command arrives even
            // if it is written in pieces.
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    @Test
    public void tapSendsTheModesCommand() throws Exception {
        panel.findViewById(R.id.mode03Btn).performClick();
        // Each tap opens its own connection, so the commands are accepted one after another:
        // mode03Btn sends #9024$ and mode08Btn sends #9027$.
        assertEquals("#9024$", received(controlServer, 5000));
        panel.findViewById(R.id.mode08Btn).performClick();
        assertEquals("#9027$", received(controlServer, 5000));
    }

    /**
     * Passes only if no connection arrives within 500 ms, so a long press must send no command.
     */
    @Test(expected = SocketTimeoutException.class)
    public void longPressSendsNothing() throws Exception {
        panel.findViewById(R.id.mode05Btn).performLongClick();
        received(controlServer, 500);
    }

    @Test
    public void longPressOpensTheModesItems() {
        panel.findViewById(R.id.mode05Btn).performLongClick();
        // The long press on mode05Btn stores "5" as the mode before the item screen opens.
        assertEquals("5", prefs.getString("MODE_TYPE", null));
        Intent items = shadowOf(panel).getNextStartedActivity();
        // Built from the intent the panel recorded, so ItmActivity sees exactly what the panel
        // sent.
        ItmActivity itm = Robolectric.buildActivity(ItmActivity.class, items).setup().get();
        assertEquals("居家-設定頁", ((TextView) itm.findViewById(R.id.mode_title)).getText().toString());

        itm.findViewById(R.id.date_set).performClick();
        assertEquals(AudioSetActivity.class.getName(), shadowOf(itm).getNextStartedActivity().getComponent().getClassName());
        // backMode leads to CtrActivity itself rather than only finishing.
        itm.findViewById(R.id.backMode).performClick();
        assertEquals(CtrActivity.class.getName(), shadowOf(itm).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void itemOpensItsWebSettingsPage() {
        // commit writes synchronously, so ItmActivity reads "5" when it is created.
        prefs.edit().putString("MODE_TYPE", "5").commit();
        // The static URL websetview loads; a loopback address keeps the test from reaching
        // outside.
        MenuActivity.info_url = "http://127.0.0.1/page.php";
        ActivityController<ItmActivity> items = Robolectric.buildActivity(ItmActivity.class).setup();
        ItmActivity itm = items.get();
        itm.findViewById(R.id.itm02Btn).performClick();
        assertEquals("2", prefs.getString("DEVICE", null));

        Intent page = shadowOf(itm).getNextStartedActivity();
        websetview web = Robolectric.buildActivity(websetview.class, page).setup().get();
        // websetview's WebView is the only child of the content frame, because setContentView was
        // given the WebView alone.
        WebView webview = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1/page.php", shadowOf(webview).getLastLoadedUrl());
        // Robolectric loads no real pages, so the page-finished callback is invoked by hand. The
        // stored values are inserted unquoted, so "5" and "2" give setDevice(5, 2).
        shadowOf(webview).getWebViewClient().onPageFinished(webview, "http://127.0.0.1/page.php");
        assertEquals("javascript:setDevice(5, 2)", shadowOf(webview).getLastLoadedUrl());

        // Back from the page, the item can be tapped again.
        items.pause().resume();
        // Checks the button after a pause and resume, the path a return from the page takes.
        assertTrue(itm.findViewById(R.id.itm02Btn).isEnabled());
    }

    @Test
    public void homeTileOpensPanel() {
        ShadowSettings.setCanDrawOverlays(true);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        shadowOf(menu).clearNextStartedActivities(); // the permission request of onCreate
        menu.findViewById(R.id.ctrFrame).performClick();
        // ctrFrame on the home screen opens the control panel.
        assertEquals(CtrActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onlyDismissClosesPanel() {
        // Registered receivers run on the main looper, so it is idled after each broadcast.
        // PLAY_VID must leave the panel open, and only DISMISS finishes it.
        panel.sendBroadcast(new Intent(CtrActivity.CTR_RECV).putExtra("COMMAND", "PLAY_VID"));
        ShadowLooper.idleMainLooper();
        assertFalse(panel.isFinishing());
        panel.sendBroadcast(new Intent(CtrActivity.CTR_RECV).putExtra("COMMAND", "DISMISS"));
        ShadowLooper.idleMainLooper();
        assertTrue(panel.isFinishing());
    }

    /**
     * Counts every CtrReceiver still registered with the application, including the one of the
     * panel from openPanel, so tests compare before and after rather than expecting an absolute
     * number.
     */
    private int panelReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper registered : shadowOf(panel.getApplication()).getRegisteredReceivers()) {
            count += registered.getBroadcastReceiver() instanceof CtrActivity.CtrReceiver ? 1 : 0;
        }
        return count;
    }

    @Test
    public void panelShownAgainLeavesNoReceiverOnceClosed() {
        int before = panelReceivers();
        ActivityController<CtrActivity> controller = Robolectric.buildActivity(CtrActivity.class).setup();
        // A pause and resume, as when the panel is shown again, must not leave a second
        // registration behind.
        controller.pause().resume();
        controller.pause().stop().destroy();
        // Back to the starting count means this panel's receivers are all gone after destroy.
        assertEquals(before, panelReceivers());
    }

    @Test
    public void commandToNoServerEndsQuietly() throws Exception {
        // Closing the server makes the connect fail at once with the port refused.
        int closedPort = controlServer.getLocalPort();
        controlServer.close();
        // get fails the test with TimeoutException if the task hangs, and returns normally because
        // CtrTask only logs the failure.
        new CtrTask("127.0.0.1", closedPort).execute("#9020$").get(10, TimeUnit.SECONDS);
    }
}
