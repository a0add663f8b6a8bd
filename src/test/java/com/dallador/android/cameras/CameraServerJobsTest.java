/*
 * Exercises the external player, long-press, download and certificate flows end to end against a
 * CameraServer on a free loopback port, serving one generated recording from a temporary folder.
 * startServer builds a fresh server and the same seeded recording before each test, and stopServer
 * shuts it down after. AsyncTasks run inline and the main looper is drained with idle, so results
 * can be asserted right after the call that triggers them. The helpers start, web, idle,
 * preferences and stubCertificate come from MainActivityTest through the static import.
 */
package com.dallador.android.cameras;

import static com.dallador.android.cameras.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import stubs.CameraServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class CameraServerJobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    CameraServer server;
    String base, recording;
    /**
     * 400,000 bytes; sendFile writes half of them (200,000) before waiting on hold, which the
     * cancel test relies on.
     */
    byte[] video = new byte[400000];
    /**
     * Where the download is expected to land: the public Downloads folder, named by the
     * recording's path with its slashes turned into spaces.
     */
    File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "2026 12 16 cam1.mp4");

    @Before
    public void startServer() throws Exception {
        File file = new File(folder.getRoot(), "2026/12/16/cam1.mp4");
        file.getParentFile().mkdirs();
        // Seed 1 makes the bytes reproducible, so a mismatch points at the download rather than
        // the data.
        new Random(1).nextBytes(video);
        Files.write(file.toPath(), video);
        server = new CameraServer(folder.getRoot(), "me", "secret");
        // Port 0 lets the server choose a free port, which start returns; the null keystore means
        // plain HTTP.
        base = "http://127.0.0.1:" + server.start(0, null, null) + "/";
        recording = base + "files/2026/12/16/cam1.mp4";
        // AsyncTask work then runs on the thread that starts it, so it has finished by the next
        // assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts MainActivity on the stub and logs in, with the session cookie where the WebView keeps it. */
    MainActivity loggedIn() throws IOException {
        MainActivity activity = start(base);
        HttpURLConnection login = (HttpURLConnection) new URL(base + "login.php").openConnection();
        // The 302 from a good login carries Set-Cookie; following it would read the headers of the
        // index page instead.
        login.setInstanceFollowRedirects(false);
        // setDoOutput makes HttpURLConnection send a POST, which login needs; a GET would only
        // return the form.
        login.setDoOutput(true);
        login.getOutputStream().write("user=me&pass=secret".getBytes());
        // Copies the session cookie into CookieManager under base, where the app's own requests
        // are expected to pick it up.
        CookieManager.getInstance().setCookie(base, login.getHeaderField("Set-Cookie"));
        return activity;
    }

    @Test
    public void externalPlayerGetsResolvedAddress() throws IOException {
        // With pref_key_ext_player on, a recording link is expected to go to another app rather
        // than stay in the WebView.
        preferences().edit().putBoolean("pref_key_ext_player", true).commit();
        MainActivity activity = loggedIn();
        // A .mp4 path outside /files/ makes the server answer 302 to /files/<path>; the assertion
        // expects the intent to carry that redirected address.
        web(activity).getWebViewClient().onLoadResource(activity.webView, base + "2026/12/16/cam1.mp4");
        idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(recording, view.getDataString());
    }

    @Test
    public void longPressOnRecordingDownloadsOrCopies() throws IOException {
        MainActivity activity = loggedIn();
        web(activity).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, base + "logo.jpg"));
        View.OnLongClickListener longPress = shadowOf(activity.webView).getOnLongClickListener();
        // An image that is not a recording thumbnail should leave the long press to the WebView by
        // returning false.
        assertFalse(longPress.onLongClick(activity.webView));
        // A thumbnail's name is the recording's plus .jpg, which the server serves directly.
        web(activity).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, base + "2026/12/16/cam1.mp4.jpg"));
        // Each pass opens a new dialog: the positive button is expected to start DownloadService,
        // the neutral one to copy the address.
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL}) {
            assertTrue(longPress.onLongClick(activity.webView));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            idle();
        }
        // The service gets the same redirected /files/ address the clipboard gets.
        assertEquals(recording, shadowOf(activity).getNextStartedService().getStringExtra(DownloadService.DOWNLOAD_SERVICE_EXTRA_URL));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(recording, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    static IntentServiceController<DownloadService> download(String url) {
        // create() runs only onCreate; handleIntent then runs the work on the test thread, so the
        // download is done when it returns.
        return Robolectric.buildIntentService(DownloadService.class, new Intent().putExtra(DownloadService.DOWNLOAD_SERVICE_EXTRA_URL, url)).create();
    }

    static Notification result() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the notification posted under ID 9912; null means none was posted.
        return shadowOf(manager).getNotification(9912);
    }

    @Test
    public void downloadSavesFileAndAnnouncesIt() throws IOException {
        saved.getParentFile().mkdirs();
        // A 500,000-byte file already sits at the target, larger than the 400,000-byte recording,
        // so the byte comparison fails unless the download replaces it whole rather than writing
        // over its start.
        Files.write(saved.toPath(), new byte[500000]);
        download(recording).handleIntent();
        assertArrayEquals(video, Files.readAllBytes(saved.toPath()));
        assertEquals("2026 12 16 cam1.mp4 downloaded", result().extras.getString(Notification.EXTRA_TITLE));
        // The first broadcast must be the media scan of the saved file's absolute path.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved.getAbsoluteFile()), scan.getData());
    }

    @Test
    public void failedOrEmptyDownloadLeavesNoFile() {
        download("").handleIntent();
        // An empty URL should post no notification at all.
        assertNull(result());
        // cam2.mp4 is not in the folder, so sendFile answers 404.
        String missing = base + "files/2026/12/16/cam2.mp4";
        download(missing).handleIntent();
        assertEquals("2026 12 16 cam2.mp4 not downloaded", result().extras.getString(Notification.EXTRA_TITLE));
        assertFalse(new File(saved.getParentFile(), "2026 12 16 cam2.mp4").exists());
        IntentServiceController<DownloadService> silent = download(recording);
        // Replacing the trust field after create() makes the connection fail with EOFException,
        // whose text the notification is expected to show.
        silent.get().trust = new TrustImpl(RuntimeEnvironment.getApplication()) {
            @Override
            public HttpURLConnection getSecuredHttpURLConnection(String url) throws IOException {
                throw new EOFException();
            }
        };
        silent.handleIntent();
        assertEquals("Error: java.io.EOFException", result().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void tappingProgressNotificationCancels() throws Exception {
        // With hold set, sendFile writes the first half of the body and then blocks until
        // countDown.
        server.hold = new CountDownLatch(1);
        IntentServiceController<DownloadService> controller = download(recording);
        DownloadService service = controller.get();
        // The download runs on its own thread because the server holds it; the test thread stays
        // free to send the notification's PendingIntent.
        Thread worker = new Thread(() -> service.onHandleIntent(controller.getIntent()));
        worker.start();
        // Polls up to 500 times, 10 ms apart (about 5 s), until the foreground progress
        // notification appears.
        for (int i = 0; i < 500 && shadowOf(service).getLastForegroundNotification() == null; i++) Thread.sleep(10);
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        idle();
        // The server is released only after the cancel, so the worker sees it mid-transfer.
        server.hold.countDown();
        // Waits up to 10 s for the worker; afterwards no file may remain and the result must say
        // the user cancelled.
        worker.join(10000);
        assertFalse(saved.exists());
        assertTrue(result().extras.getString(Notification.EXTRA_TEXT).contains("User has cancelled"));
    }

    @Test
    public void trustImplAcceptsStoredCertificateOnConfiguredServerOnly() throws Exception {
        CameraServer https = new CameraServer(folder.getRoot(), "me", "secret");
        // HTTPS with the self-signed keystore file; stubCertificate reads its certificate from the
        // same file.
        int port = https.start(0, new File("stubs/localhost.p12"), "cameras");
        String secure = "https://127.0.0.1:" + port + "/login.php";
        preferences().edit().putString("pref_key_url", "https://127.0.0.1:" + port + "/").commit();
        TrustImpl trust = new TrustImpl(RuntimeEnvironment.getApplication());
        X509Certificate cert = stubCertificate();
        try {
            // With nothing stored, test is false and the handshake fails, since the system does
            // not trust a self-signed certificate.
            assertFalse(trust.test(secure, cert));
            assertThrows(IOException.class, () -> trust.getSecuredHttpURLConnection(secure).getResponseCode());
            // Stores the signature hex that isTrusted compares against.
            preferences().edit().putString("pref_key_trusted", TrustImpl.byteArrayToHex(cert.getSignature())).commit();
            assertTrue(trust.test(secure, cert));
            // Same certificate and port, but the host is written as localhost, which does not
            // equal the configured host.
            assertFalse(trust.test("https://localhost:" + port + "/login.php", cert));
            // Now the handshake passes through isTrusted and the hostname check through test, so
            // the login form is read.
            HttpURLConnection page = trust.getSecuredHttpURLConnection(secure);
            assertTrue(new String(page.getInputStream().readAllBytes()).contains("name=\"pass\""));
            // The handshake would accept the certificate, but test refuses a host other than the
            // configured one, so the request is expected to fail.
            assertThrows(IOException.class, () -> trust.getSecuredHttpURLConnection("https://localhost:" + port + "/login.php").getResponseCode());
        } finally {
            // Stops the HTTPS server even when an assertion fails, so it does not outlive the
            // test.
            https.stop();
        }
    }
}
