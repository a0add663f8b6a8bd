/*
 * Hosts a camera web interface in a WebView, loading the server address saved in preferences and
 * logging in with the stored user and password. Page events drive the rest: logout closes the
 * screen, clips can go to an external player, and play or live pages open in a second instance of
 * this activity that carries an "URL" extra. A long press on a clip link offers download or copy.
 * Each of these first follows server redirects via resolve with the WebView's cookies. Certificate
 * errors are checked by TrustImpl or put to the user, and settings changes restart the activity.
 */
package com.dallador.android.cameras;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.Locale;

public class MainActivity extends AppCompatActivity  {
    public static final String TAG = "Cameras";
    /**
     * Static, so every instance shares it; when onResume finds it set, the activity clears its
     * session and restarts itself.
     */
    protected static boolean restart = false;

    SharedPreferences preferences;

    SwipeRefreshLayout refresh;
    WebView webView;
    WebSettings webSettings;
    /**
     * Built in onCreate; it supplies the connections used by resolve and judges server
     * certificates in onReceivedSslError.
     */
    TrustImpl trust;

    LinearLayout progressContainer;
    FrameLayout progressBar, progressBarInverse;

    /**
     * Read once in onCreate; isConfiguredServer compares against it, and onResume compares it with
     * the current setting to spot a changed server.
     */
    String startURL;

    Handler handler = new Handler();

    /**
     * Holds the "URL" extra. A non-null value marks an instance opened for a single play or live
     * page: pull-to-refresh and the preferences item are off, play and live links are not
     * redirected again, and the activity finishes on pause.
     */
    protected String overrideHome = null;

    /**
     * Non-null only between a first back press and the end of the two-second window; onBackPressed
     * uses it to detect a second press.
     */
    Toast recentBack = null;

    /**
     * Posted 2000 ms after the first back press; it closes the window by cancelling the toast and
     * clearing recentBack, so the next press starts over.
     */
    Runnable delayedFinish = new Runnable() {
        @Override
        public void run() {
            if (recentBack != null) {
                recentBack.cancel();
                recentBack = null;
            }
        }
    };

    /**
     * The two bars split the container by weight, p for the filled part and 1 - p for the rest;
     * for example 0.3 gives weights 0.3 and 0.7. Values of zero or below hide the container, and
     * values above 1 are clamped to a full bar.
     */
    private void setPercentage(float p) {
        if (p <= 0) progressContainer.setVisibility(View.INVISIBLE);
        else {
            if (p > 1.f) p = 1.f;

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)progressBar.getLayoutParams();
            LinearLayout.LayoutParams lpi = (LinearLayout.LayoutParams)progressBarInverse.getLayoutParams();
            lp.weight = p;
            lpi.weight = 1.f - p;
            progressBar.setLayoutParams(lp);
            progressBarInverse.setLayoutParams(lpi);
            progressContainer.setVisibility(View.VISIBLE);
        }
    }

    private boolean isConfiguredServer(String url) {
        Uri configured = Uri.parse(startURL);
        Uri target = Uri.parse(url);
        return configured.getScheme() != null && configured.getScheme().equalsIgnoreCase(target.getScheme()) &&
                configured.getHost() != null && configured.getHost().equalsIgnoreCase(target.getHost()) &&
                configured.getPort() == target.getPort();
    }

    /**
     * Follows redirects by hand, at most 10 hops, sending the WebView's cookies for each address
     * so the logged-in session still applies. Stops at the first response without a Location
     * header, on an I/O or URI error, or after the tenth hop, and returns the last address
     * reached. It does network I/O and is called from background tasks only.
     */
    String resolve(String address) {
        String curr = address;
        for (int i = 0; i < 10; ++i) {
            try {
                HttpURLConnection ucon = trust.getSecuredHttpURLConnection(curr);
                String cookies = CookieManager.getInstance().getCookie(curr);
                if (cookies != null) ucon.setRequestProperty("Cookie", cookies);

                ucon.setInstanceFollowRedirects(false);
                ucon.connect();
                String newOne = ucon.getHeaderField("Location");
                ucon.disconnect();
                if (newOne != null) {
                    newOne = new URI(curr).resolve(newOne).toString();
                    Log.v(TAG, "Resolving " + curr + " into " + newOne);
                    curr = newOne;
                    continue;
                }
            } catch (IOException | URISyntaxException e) {
                e.printStackTrace();
            }
            break;
        }
        return curr;
    }

    /**
     * Resolves the address in the background, then acts on the UI thread. A what of 1 hands the
     * address to DownloadService, 2 copies it to the clipboard, and any other value resolves
     * without acting.
     */
    void longclickProcess(final String url, final int what) {
        new AsyncTask<Void, Void, Void>() {
            String resolved;
            @Override
            protected Void doInBackground(Void... params) {
                resolved = resolve(url);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (what == 1) {
                    Intent downloadIntent = new Intent(MainActivity.this, DownloadService.class);
                    downloadIntent.putExtra(DownloadService.DOWNLOAD_SERVICE_EXTRA_URL, resolved);
                    startService(downloadIntent);
                    Toast.makeText(MainActivity.this, getString(R.string.longclick_downloading), Toast.LENGTH_SHORT).show();
                } else if (what == 2) {
                    ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newPlainText(null, resolved));
                    Toast.makeText(MainActivity.this, getString(R.string.longclick_copied), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        changeLanguage(this, preferences.getString(getString(R.string.pref_key_language), null));

        trust = new TrustImpl(this);

        Bundle extras = getIntent().getExtras();
        overrideHome = extras == null ? null : extras.getString("URL");

        startURL = preferences.getString(getString(R.string.pref_key_url), "");

        progressBar = findViewById(R.id.main_progressbar);
        progressBarInverse = findViewById(R.id.main_progressbar_inv);
        progressContainer = findViewById(R.id.main_progressbar_container);
        refresh = findViewById(R.id.refresh_main);
        webView = findViewById(R.id.webview_main);

        // Stops setup if the layout lacks the refresh view or the WebView.
        if (refresh == null || webView == null) return;
        if (overrideHome != null) {
            refresh.setEnabled(false);
        }

        webSettings = webView.getSettings();
        webView.setLongClickable(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WebView.HitTestResult htr = webView.getHitTestResult();
                String initial = htr.getExtra();

                if (initial != null) {
                    final String url;
                    // Turns a thumbnail link into its clip address by cutting the image suffix.
                    // "clip.mp4.jpeg" loses five characters and "clip.mp4.jpg" loses four, both
                    // giving "clip.mp4". Other links return false so the WebView handles the press
                    // as usual.
                    if (initial.toLowerCase().endsWith(".mp4.jpeg")) url = initial.substring(0, initial.length() - 5);
                    else if (initial.toLowerCase().endsWith(".mp4.jpg")) url = initial.substring(0, initial.length() - 4);
                    else if (initial.toLowerCase().endsWith(".mp4")) url = initial;
                    else return false;

                    new AlertDialog.Builder(MainActivity.this).
                            setTitle(R.string.longclick_title).
                            setMessage(R.string.longclick_body).
                            setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    longclickProcess(url, 1);
                                }
                            }).
                            setNeutralButton(R.string.copy, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    longclickProcess(url, 2);
                                }
                            }).
                            setNegativeButton(R.string.cancel, null).
                            show();
                    return true;
                }
                return false;
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            // quit is set when the logout script loads, so the next finished page closes the
            // activity. toLogin allows one automatic login POST per visit to the login page.
            boolean quit = false;
            boolean toLogin = true;

            @Override
            public void onLoadResource(WebView view, String url) {
                if (url.endsWith("/logout.php")) {
                    quit = true;
                } else if (url.endsWith(".mp4") && !url.contains(".php") && preferences.getBoolean(getString(R.string.pref_key_ext_player), false)) {
                    webView.stopLoading();
                    new AsyncTask<Void, Void, Void>() {
                        ProgressDialog pd;
                        String resolved;

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            pd = new ProgressDialog(MainActivity.this);
                            pd.setTitle(R.string.ext_app_loading);
                            pd.setIndeterminate(true);
                            pd.show();
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            resolved = resolve(url);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            pd.dismiss();
                            Intent i= new Intent(Intent.ACTION_VIEW, Uri.parse(resolved));
                            startActivity(i);
                        }
                    }.execute();
                } else if (overrideHome == null && (url.contains("/play.php?") || url.contains("/live.php?"))) {
                    view.stopLoading();
                    Intent i = new Intent(MainActivity.this, MainActivity.class);
                    i.putExtra("URL", url);
                    startActivity(i);
                } else
                    super.onLoadResource(view, url);
            }

            // Escapes a value for use inside a single-quoted JavaScript string literal
            String escapeJs(String value) {
                // Backslashes are escaped first so the backslashes added for quotes and line
                // breaks are not doubled; "a'b" becomes "a\'b". String.valueOf turns a null value
                // into the text "null".
                return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'").
                        replace("\n", "\\n").replace("\r", "\\r");
            }

            void autoFillUserAndPassword(String user, String password) {
                String js = "document.getElementsByName('user').forEach(function(e) {e.value = '" + escapeJs(user) + "';});" +
                        "document.getElementsByName('pass').forEach(function(e) {e.value = '" + escapeJs(password) + "';});";
                // Runs the script in the loaded page, setting every field named user or pass.
                webView.loadUrl("javascript:" + js);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.v(TAG, "Page: " + url);
                if (quit) {
                    finish();
                } else if (url.endsWith("/login.php") && isConfiguredServer(url)) {
                    String user = preferences.getString(getString(R.string.pref_key_user), "");
                    String password = preferences.getString(getString(R.string.pref_key_pass), "");
                    if (toLogin) {
                        toLogin = false;
                        try {
                            webView.postUrl(url, ("user=" + URLEncoder.encode(user, "UTF-8") + "&pass=" + URLEncoder.encode(password, "UTF-8") + "&submit=submit").getBytes());
                        } catch (UnsupportedEncodingException x) {
                            x.printStackTrace();
                            autoFillUserAndPassword(user, password);
                        }
                    } else {
                        autoFillUserAndPassword(user, password);
                    }
                } else {
                    toLogin = true;
                }
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                SslCertificate cert = error.getCertificate();
                try {
                    // SslCertificate does not expose its X509Certificate here, so the private
                    // mX509Certificate field is read through reflection to obtain the signature
                    // and the certificate for TrustImpl.
                    Field f = cert.getClass().getDeclaredField("mX509Certificate");
                    f.setAccessible(true);
                    X509Certificate x509 = (X509Certificate)f.get(cert);
                    final String signature = TrustImpl.byteArrayToHex(x509.getSignature());

                    // A certificate accepted by trust.test lets the load continue. Otherwise a
                    // dialog shows subject, issuer, expiry and signature. Choosing yes stores the
                    // signature under the trusted-certificate preference and reloads the page.
                    if (trust.test(error.getUrl(), x509)) {
                        handler.proceed();
                        return;
                    } else {
                        String msg = getString(R.string.ssl_trust_body).
                                replace("%cn", cert.getIssuedTo().getCName()).
                                replace("%icn", cert.getIssuedBy().getCName()).
                                replace("%exp", cert.getValidNotAfterDate().toString()).
                                replace("%sig", signature);
                        new AlertDialog.Builder(MainActivity.this).
                            setTitle(R.string.ssl_trust_title).
                            setMessage(msg).
                            setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    preferences.edit().putString(getString(R.string.pref_key_trusted), signature).apply();
                                    webView.reload();
                                }
                            }).
                            setNegativeButton(R.string.no, null).
                            show();
                    }
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    e.printStackTrace();
                }
                // Reached when the certificate is not accepted or reflection fails; the current
                // load is cancelled even while the dialog is still open.
                handler.cancel();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Values 1 to 99 show the bar, so 45 gives weights 0.45 and 0.55. Zero and 100
                // hide it, and 100 also stops the swipe-refresh spinner.
                if (newProgress > 0 && newProgress < 100) {
                    setPercentage(newProgress / 100.f);
                } else {
                    if (newProgress == 100) {
                        refresh.setRefreshing(false);
                    }
                    setPercentage(0.f);
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("Cameras (WV)", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
                // Returning true marks the message as handled after it is logged under the
                // separate "Cameras (WV)" tag.
                return true;
            }
        });

        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });

        setPercentage(0.f);

        // Reads the same preference as startURL. When it is empty, the dialog offers the settings
        // screen instead of loading anything.
        String url = preferences.getString(getString(R.string.pref_key_url), "");
        if (url.length() == 0) {
            new AlertDialog.Builder(this).
                    setTitle(R.string.no_settings_title).
                    setMessage(R.string.no_settings_body).
                    setPositiveButton(R.string.pref_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                            startActivity(intent);
                        }
                    }).
                    setNegativeButton(R.string.ok, null).
                    show();
        } else {
            if (overrideHome == null) webView.loadUrl(url);
            else webView.loadUrl(overrideHome);
        }

        // Asks for external-storage write permission, used by downloads, on every start until
        // granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    @Override
    @SuppressLint("CommitPrefEdits")
    protected void onResume() {
        super.onResume();
        // Cookies and remembered SSL choices are cleared so the next session starts anew. The
        // stored trusted signature is dropped only when the server address changed. The activity
        // then finishes and starts a fresh instance, whose onCreate rereads all settings.
        if (restart) {
            restart = false;
            CookieManager.getInstance().removeAllCookie();
            webView.clearSslPreferences();
            String newURL = preferences.getString(getString(R.string.pref_key_url), "");
            if (!newURL.equals(startURL)) {
                preferences.edit().remove(getString(R.string.pref_key_trusted)).commit();
            }
            finish();
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A play or live instance blanks its page, stopping playback, and finishes, so leaving it
        // never resumes the old page.
        if (overrideHome != null) {
            webView.loadUrl("about:blank");
            webView.stopLoading();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        overrideHome = null;
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history. At its start, the main instance needs a second
        // press within two seconds to exit: the first press shows a toast and schedules
        // delayedFinish, and a press while recentBack is set blanks the page and exits. Play or
        // live instances exit on the first press.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            if (overrideHome == null) {
                if (recentBack == null) {
                    recentBack = Toast.makeText(this, R.string.quit_press_again, Toast.LENGTH_SHORT);
                    handler.removeCallbacks(delayedFinish);
                    handler.postDelayed(delayedFinish, 2000);
                    recentBack.show();
                } else {
                    handler.removeCallbacks(delayedFinish);
                    recentBack.cancel();
                    webView.loadUrl("about:blank");
                    webView.stopLoading();
                    super.onBackPressed();
                }
            } else super.onBackPressed();
        }
    }

    static void changeLanguage(Context context, String languageCode) {
        // A null code or "default" keeps the system locale. Any other code replaces the locale in
        // the shared resource configuration.
        if (languageCode != null && !languageCode.equals("default")) {
            Resources res = context.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = new Locale(languageCode);
            res.updateConfiguration(conf, dm);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actions, menu);
        // Play or live instances hide the preferences entry, so settings are changed only from the
        // main instance.
        if (overrideHome != null) {
            menu.findItem(R.id.menu_preferences).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                webView.reload();
                break;
            case R.id.menu_preferences: {
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            }
            // Unknown items go to the superclass; handled ones return true.
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
