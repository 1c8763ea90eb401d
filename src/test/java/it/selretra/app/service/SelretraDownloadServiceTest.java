/*
 * Exercises SelretraDownloadService against an HttpServer bound to the loopback address on a port
 * the system picks. Each test starts the service with a url and a target path in the cache
 * directory. It then inspects the notification with id 292, the file on disk and any activity the
 * app started. The server answers /app.apk with the full 5000-byte payload, and /cut.apk with 1024
 * bytes before the exchange fails. Any other path gets 204 with no body. The server is created
 * before and stopped after each test, so every test sees a new port.
 */
package it.selretra.app.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import it.selretra.app.db.UpdateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SelretraDownloadServiceTest {

    /**
     * Filled in serveApk with `(byte) i`, so the pattern repeats every 256 bytes; refilling it
     * before each test writes the same values.
     */
    private static final byte[] APK = new byte[5000];
    private HttpServer server;
    private Application app;

    @Before
    public void serveApk() throws Exception {
        for (int i = 0; i < APK.length; i++) {
            APK[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port, which download() reads back through
        // getAddress(); backlog 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                if (exchange.getRequestURI().getPath().equals("/cut.apk")) {
                    // the network drops after the first kilobyte
                    exchange.sendResponseHeaders(200, 0);
                    exchange.getResponseBody().write(APK, 0, 1024);
                    exchange.getResponseBody().flush();
                    throw new java.io.IOException("connection dropped");
                }
                boolean found = exchange.getRequestURI().getPath().equals("/app.apk");
                // anything but the APK answers 204 No Content: not an error to the stream, yet no file
                exchange.sendResponseHeaders(found ? 200 : 204, found ? APK.length : -1);
                OutputStream body = exchange.getResponseBody();
                if (found) {
                    body.write(APK);
                }
                body.close();
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private File download(String path) throws Exception {
        // Every test uses the same target name in the cache directory, so the file checks below
        // read whatever this run left.
        File target = new File(app.getCacheDir(), "update.apk");
        Intent intent = new Intent(app, SelretraDownloadService.class)
                .putExtra("url", "http://localhost:" + server.getAddress().getPort() + path)
                .putExtra("path", target.getAbsolutePath());
        // The file and notification appear after startCommand returns, so callers must poll for
        // them.
        Robolectric.buildService(SelretraDownloadService.class, intent).create().startCommand(0, 1);
        return target;
    }

    private Notification waitForCompleteNotification() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Up to 300 rounds of 10 ms, about 3 seconds. Each round idles the main looper so posted
        // notification updates and activity starts are processed.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification shown = shadowOf(manager).getNotification(292);
            // Both conditions must hold: the final notification has a tap intent and an activity
            // has been started. peek leaves that activity queued for getNextStartedActivity in the
            // test.
            if (shown != null && shown.contentIntent != null && shadowOf(app).peekNextStartedActivity() != null) {
                return shown;
            }
            Thread.sleep(10);
        }
        // Null tells the caller the completed state never appeared, which the 204 test expects.
        return null;
    }

    @Test
    public void downloadsTheApkWithProgressThenOffersTheInstall() throws Exception {
        File target = download("/app.apk");
        Notification done = waitForCompleteNotification();

        assertArrayEquals(APK, Files.readAllBytes(target.toPath()));
        assertEquals("Download complete. Tap to install.", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Auto-cancel makes a tap on "install" also dismiss the notification.
        assertTrue((done.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent must point at the downloaded file itself, by its absolute path.
        assertEquals(target.getAbsolutePath(), install.getData().getPath());

        // the next start after the install cleans the old APK up
        UpdateManager.cleanUpOldApk(app);
        assertFalse(target.exists());
    }

    @Test
    public void aDropMidwayEndsTheProgressAndLeavesNoPartFile() throws Exception {
        File target = download("/cut.apk");
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification 292 without FLAG_ONGOING_EVENT means the progress display has ended; 3
        // seconds are allowed.
        SvcTestSupport.waitFor("the progress to end", () -> {
            Notification shown = shadowOf(manager).getNotification(292);
            return shown != null && (shown.flags & Notification.FLAG_ONGOING_EVENT) == 0;
        }, 3000);
        // The 1024 bytes already received must not remain as a file at the target path.
        assertFalse(target.exists());
    }

    @Test
    public void answerOtherThanOkWritesNoFileAndOffersNoInstall() throws Exception {
        File target = download("/missing.apk");
        // The helper runs its whole 3 seconds here and returns null, since the service posts no
        // completed notification for a 204.
        assertEquals(null, waitForCompleteNotification());
        assertFalse(target.exists());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
