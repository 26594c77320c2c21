/*
 * Tests for SetActivity's form, its footer and its update download. Confirm saves SERVERIP and
 * READERID to PREF_DATA and finishes, but only when both fields are filled; cancel finishes
 * without saving. install() writes the private apkUrl field by reflection, taps InstallBtn and
 * then polls the main looper until the progress state leaves its downloading text. serveApk starts
 * a JDK HttpServer on loopback that returns the APK bytes, and stopServer shuts it after each
 * test.
 */
package com.evletor.floathead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;
import android.widget.TextView;

import com.fw.magicmirror.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SetActivityTest {
    /**
     * 10000 bytes, all zero until a test fills them; static, so a fill lasts for later tests too.
     */
    private static final byte[] APK = new byte[10000];
    private SetActivity set;
    private SharedPreferences prefs;
    private HttpServer server;

    @Before
    public void openSettings() {
        set = Robolectric.buildActivity(SetActivity.class).setup().get();
        prefs = set.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
    }

    @After
    public void stopServer() {
        // Only tests that called serveApk have a server to stop.
        if (server != null) {
            // Delay 0 stops at once without waiting for open exchanges.
            server.stop(0);
        }
    }

    private void fill(String url, String readerId) {
        ((TextView) set.findViewById(R.id.inputServerIP)).setText(url);
        ((TextView) set.findViewById(R.id.inputReaderID)).setText(readerId);
    }

    private String text(int id) {
        return ((TextView) set.findViewById(id)).getText().toString();
    }

    @Test
    public void emptyFieldIsRefused() {
        fill("", "A12");
        set.findViewById(R.id.ConfirmBtn).performClick();
        // The blank server field is checked first; the reader id is checked only once the server
        // field is filled.
        assertEquals("ServerIP 不可為空白", ShadowToast.getTextOfLatestToast());
        fill("http://127.0.0.1/page.php", "");
        set.findViewById(R.id.ConfirmBtn).performClick();
        assertEquals("住戶編號 不可為空白", ShadowToast.getTextOfLatestToast());
        assertFalse(set.isFinishing());
        // Nothing is saved while a field is refused.
        assertFalse(prefs.contains("SERVERIP"));
    }

    @Test
    public void confirmSavesAndCloses() {
        fill("http://127.0.0.1/page.php", "A12");
        set.findViewById(R.id.ConfirmBtn).performClick();
        assertEquals("http://127.0.0.1/page.php", prefs.getString("SERVERIP", null));
        assertEquals("A12", prefs.getString("READERID", null));
        assertTrue(set.isFinishing());
    }

    @Test
    public void cancelClosesWithoutSaving() {
        fill("http://127.0.0.1/page.php", "A12");
        set.findViewById(R.id.CancelBtn).performClick();
        assertTrue(set.isFinishing());
        assertFalse(prefs.contains("SERVERIP"));
    }

    @Test
    public void fiveQuickTapsOnFooterReturnHome() {
        for (int i = 0; i < 5; i++) {
            set.findViewById(R.id.footer).performClick();
        }
        // Five taps start MenuActivity and finish the settings screen.
        assertEquals(MenuActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
        assertTrue(set.isFinishing());
    }

    private void install(String url) throws Exception {
        Field apkUrl = SetActivity.class.getDeclaredField("apkUrl");
        // The field may not be public, so access is opened before writing the test URL.
        apkUrl.setAccessible(true);
        apkUrl.set(set, url);
        set.findViewById(R.id.InstallBtn).performClick();
        // Up to 200 rounds of 50 ms, about 10 s, while the state is empty or still the downloading
        // text; each idle applies the progress the download posted.
        for (int i = 0; i < 200 && (text(R.id.progressState).isEmpty() || text(R.id.progressState).equals("下載中")); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // One more pause and idle so that work posted with the final state, such as starting the
        // installer, runs too.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
    }

    private String serveApk() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app.apk", exchange -> {
            // The declared length equals the body, so the client can count up to 100%.
            exchange.sendResponseHeaders(200, APK.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(APK);
            }
        });
        server.start();
        // Port 0 was chosen by the system, so the real port is read back for the URL.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
    }

    @Test
    public void updateIsDownloadedThenInstalled() throws Exception {
        Arrays.fill(APK, (byte) 7);
        // Installing from unknown sources is allowed here, so the installer should start straight
        // after the download.
        shadowOf(set.getPackageManager()).setCanRequestPackageInstalls(true);
        install(serveApk());

        // The download lands in the app's external Downloads directory as my_app.apk and must
        // match the served bytes.
        File apk = new File(set.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "my_app.apk");
        assertTrue(Arrays.equals(APK, Files.readAllBytes(apk.toPath())));
        assertEquals("100%", text(R.id.progressText));
        assertEquals("下載完成", text(R.id.progressState));
        Intent installer = shadowOf(set).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        // The installer gets a content URI from the app's FileProvider authority.
        assertEquals("content", installer.getData().getScheme());
        assertEquals("com.fw.magicmirror.SetActivity.fileprovider", installer.getData().getAuthority());
    }

    @Test
    public void unknownSourcesNotAllowedOpensTheirSettings() throws Exception {
        // Without that permission the unknown-sources settings for this package open instead of
        // the installer.
        shadowOf(set.getPackageManager()).setCanRequestPackageInstalls(false);
        install(serveApk());
        Intent settings = shadowOf(set).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.fw.magicmirror", settings.getDataString());
    }

    @Test
    public void unreachableServerFails() throws Exception {
        // Nothing is expected to listen on loopback port 1, so the connection fails and no
        // installer starts.
        install("http://127.0.0.1:1/app.apk");
        assertEquals("下載失敗", text(R.id.progressState));
        assertNull(shadowOf(set).getNextStartedActivity());
    }

    @Test
    public void noNetworkIsSaid() throws Exception {
        // With no active network the state reports that before any download is tried.
        shadowOf((ConnectivityManager) set.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        install("http://127.0.0.1:1/app.apk");
        assertEquals("未連接到網路", text(R.id.progressState));
    }
}
