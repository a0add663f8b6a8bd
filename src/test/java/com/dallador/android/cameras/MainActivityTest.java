/*
 * Drives MainActivity under Robolectric with its WebView shadowed, calling the WebViewClient and
 * WebChromeClient callbacks directly instead of loading pages. Each test writes pref_key_url and
 * any other preference first, builds the activity, then checks what the shadow recorded: last
 * loaded URL, reloads, back navigations and posts. Covered are start-up, the missing-server
 * dialog, settings changes, language, auto-login, logout, the player window, certificate prompts,
 * refresh, progress and back handling. The static helpers here are also used by
 * CameraServerJobsTest.
 */
package com.dallador.android.cameras;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PostingWebView.class)
public class MainActivityTest {
    /**
     * Nothing needs to listen on port 8080; the shadowed WebView only records the URLs it is
     * given.
     */
    static final String SERVER = "http://127.0.0.1:8080/";

    /** Records WebView.postUrl, which Robolectric's ShadowWebView does not. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * URL, a space, then the body of the last postUrl call; null until a post happens.
         */
        String posted;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            posted = url + " " + new String(data);
        }
    }

    static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static ActivityController<MainActivity> build(String url, Intent intent) {
        // commit() writes synchronously, so the value is in place before the activity is created.
        preferences().edit().putString("pref_key_url", url).commit();
        // Storage permission is granted before the activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup() runs create, start, postCreate, resume and visible, so the activity is on screen
        // when returned.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static MainActivity start(String url) {
        return build(url, null).get();
    }

    static PostingWebView web(MainActivity activity) {
        // Gives the PostingWebView shadow, because @Config on each test class installs it for
        // WebView.
        return Shadow.extract(activity.webView);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the certificate under alias camera from the PKCS12 file the HTTPS CameraServer also
     * uses, with a path relative to the working directory.
     */
    static X509Certificate stubCertificate() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/localhost.p12")) {
            keyStore.load(in, "cameras".toCharArray());
        }
        return (X509Certificate) keyStore.getCertificate("camera");
    }

    @Test
    public void startLoadsConfiguredServer() {
        MainActivity activity = start(SERVER);
        assertEquals(SERVER, web(activity).getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webView.getSettings().getDomStorageEnabled());
        assertTrue(activity.webView.getSettings().supportZoom());
    }

    @Test
    public void noServerDialogOpensSettings() {
        // An empty server URL is expected to bring up a dialog whose positive button opens
        // SettingsActivity.
        MainActivity activity = start("");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void settingsChangeRestartsAndForgetsCertificate() {
        // Stores a signature so the test can show that a settings change removes it.
        preferences().edit().putString("pref_key_trusted", "ab12").commit();
        ActivityController<MainActivity> controller = build(SERVER, null);
        shadowOf(controller.get()).clickMenuItem(R.id.menu_preferences);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup().get();
        // MainActivity is paused and stopped as if the settings screen covered it; the URL is then
        // changed through the preference, which reaches SettingsActivity's listener.
        controller.pause().stop();
        ((EditTextPreference) settings.findPreference("pref_key_url")).setText("http://127.0.0.1:9090/");
        // On coming back, the activity is expected to drop the stored signature, finish, and start
        // a new MainActivity.
        controller.restart().resume();
        assertFalse(preferences().contains("pref_key_trusted"));
        assertTrue(controller.get().isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void chosenLanguageIsApplied() {
        preferences().edit().putString("pref_key_language", "en").commit();
        MainActivity activity = start(SERVER);
        assertEquals(new Locale("en"), activity.getResources().getConfiguration().locale);
    }

    @Test
    public void autoLoginPostsOnceThenFillsForm() {
        // The password holds a quote and an ampersand, checked below in both encodings: %27 and
        // %26 in the form post, and a backslash before the quote in the fill script.
        preferences().edit().putString("pref_key_user", "me").putString("pref_key_pass", "p'w&").commit();
        MainActivity activity = start(SERVER);
        WebViewClient client = web(activity).getWebViewClient();
        // A login page on another host must not trigger the post.
        client.onPageFinished(activity.webView, "http://127.0.0.2:8080/login.php");
        assertNull(web(activity).posted);
        client.onPageFinished(activity.webView, SERVER + "login.php");
        assertEquals(SERVER + "login.php user=me&pass=p%27w%26&submit=submit", web(activity).posted);
        // A second finish on the login page is expected to fill the form by javascript rather than
        // post again.
        client.onPageFinished(activity.webView, SERVER + "login.php");
        assertTrue(web(activity).getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(web(activity).getLastLoadedUrl().contains("e.value = 'p\\'w&'"));
    }

    @Test
    public void logoutClosesWhenPageFinishes() {
        MainActivity activity = start(SERVER);
        WebViewClient client = web(activity).getWebViewClient();
        // Loading logout.php alone does not close the activity; the finish of that page does.
        client.onLoadResource(activity.webView, SERVER + "logout.php");
        assertFalse(activity.isFinishing());
        client.onPageFinished(activity.webView, SERVER + "logout.php");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playerLinkOpensPlayerWindow() {
        MainActivity activity = start(SERVER);
        String play = SERVER + "play.php?file=2026/12/16/cam1.mp4";
        web(activity).getWebViewClient().onLoadResource(activity.webView, play);
        // Builds a second activity from the intent the first one started, as the player window.
        ActivityController<MainActivity> controller = build(SERVER, shadowOf(activity).getNextStartedActivity());
        MainActivity player = controller.get();
        assertEquals(play, web(player).getLastLoadedUrl());
        // The player window has pull-to-refresh off, hides the settings item and finishes as soon
        // as it is paused.
        assertFalse(player.refresh.isEnabled());
        RoboMenu menu = new RoboMenu(player);
        player.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_preferences).isVisible());
        controller.pause();
        assertTrue(player.isFinishing());
    }

    static class RecordingHandler extends SslErrorHandler {
        /**
         * Holds whichever of proceed or cancel the activity chose last.
         */
        String outcome;

        @Override
        public void proceed() {
            outcome = "proceed";
        }

        @Override
        public void cancel() {
            outcome = "cancel";
        }
    }

    @Test
    public void selfSignedCertificateIsAskedThenTrusted() throws Exception {
        MainActivity activity = start("https://127.0.0.1:8443/");
        X509Certificate cert = stubCertificate();
        // Only the certificate and URL in the error matter; nothing is contacted.
        SslError error = new SslError(SslError.SSL_UNTRUSTED, cert, "https://127.0.0.1:8443/index.php");
        RecordingHandler first = new RecordingHandler();
        web(activity).getWebViewClient().onReceivedSslError(activity.webView, first, error);
        // The first error is cancelled at once and the choice moves to a dialog.
        assertEquals("cancel", first.outcome);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String signature = TrustImpl.byteArrayToHex(cert.getSignature());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The dialog must show the same signature hex that accepting later stores.
        assertTrue(message.contains("Camera") && message.contains(signature));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(signature, preferences().getString("pref_key_trusted", null));
        // Accepting stores the signature and reloads exactly once, so the page is retried.
        assertEquals(1, web(activity).getReloadInvocations());
        RecordingHandler second = new RecordingHandler();
        web(activity).getWebViewClient().onReceivedSslError(activity.webView, second, error);
        // With the signature stored, the next error proceeds without a new dialog: the latest
        // dialog is still the first.
        assertEquals("proceed", second.outcome);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void refreshReloadsAndProgressShows() throws Exception {
        MainActivity activity = start(SERVER);
        // SwipeRefreshLayout does not expose its listener, so it is read by reflection from
        // mListener to imitate a pull.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.refresh)).onRefresh();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // One reload from the pull, one from the menu item.
        assertEquals(2, web(activity).getReloadInvocations());
        web(activity).getWebChromeClient().onProgressChanged(activity.webView, 40);
        assertEquals(View.VISIBLE, activity.progressContainer.getVisibility());
        // At 40 percent the bar's layout weight should be 0.4, the progress divided by 100.
        assertEquals(0.4f, ((LinearLayout.LayoutParams) activity.progressBar.getLayoutParams()).weight, 1e-6);
        activity.refresh.setRefreshing(true);
        // At 100 the container hides and the refresh spinner set above stops.
        web(activity).getWebChromeClient().onProgressChanged(activity.webView, 100);
        assertEquals(View.INVISIBLE, activity.progressContainer.getVisibility());
        assertFalse(activity.refresh.isRefreshing());
    }

    @Test
    public void backGoesBackThenQuitsOnSecondPress() {
        MainActivity activity = start(SERVER);
        web(activity).setCanGoBack(true);
        // Back first moves through WebView history while it can go back.
        activity.onBackPressed();
        assertEquals(1, web(activity).getGoBackInvocations());
        web(activity).setCanGoBack(false);
        activity.onBackPressed();
        // Without history the first press only shows the toast.
        assertEquals(activity.getString(R.string.quit_press_again), ShadowToast.getTextOfLatestToast());
        // Advancing the clock 2 s lets the quit window pass, so the next press shows the toast
        // again instead of quitting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // A press right after that one finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
