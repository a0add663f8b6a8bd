/*
 * Builds one TLS context whose only trust manager is this object, layering a single user-approved
 * certificate over the platform's default trust. checkServerTrusted asks the system manager first
 * and, only when it fails, compares the leaf certificate's signature hex with pref_key_trusted.
 * getSecuredHttpURLConnection installs that context on HTTPS connections and adds a hostname check
 * that falls back to test, which also needs the URL's host and port to match pref_key_url. Both
 * preferences are read on every check, so a changed setting applies to later handshakes without
 * rebuilding the object.
 */
package com.dallador.android.cameras;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the system trusts and, beside that, the certificate the user agreed to trust for the
 * configured server (its signature in hex under pref_key_trusted).
 */
public class TrustImpl implements X509TrustManager {
    private final Context context;
    private final SharedPreferences preferences;
    /**
     * The default X509 manager from a factory given a null KeyStore, which in JSSE means the
     * system's CA store; every check goes to it first.
     */
    private final X509TrustManager system;
    /**
     * Built once around this very object, so every socket it makes consults checkServerTrusted
     * below.
     */
    private final SSLContext sslContext;

    public TrustImpl(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            // Takes the first manager and casts it; a factory whose first manager is not an
            // X509TrustManager would throw ClassCastException here.
            system = (X509TrustManager) factory.getTrustManagers()[0];
            sslContext = SSLContext.getInstance("TLS");
            // system is assigned above, before this object is handed to the context.
            sslContext.init(null, new TrustManager[] {this}, null);
        } catch (GeneralSecurityException e) {
            // Setup failures become unchecked, so callers get no checked exception but the
            // constructor can still throw.
            throw new IllegalStateException(e);
        }
    }

    public static String byteArrayToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // & 0xff maps a signed byte into 0..255, so byte -1 prints as ff; each byte yields exactly
        // two lowercase digits, e.g. {0x0a, -1} gives "0aff".
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private boolean isTrusted(X509Certificate cert) {
        // Compares only the signature bytes, not the whole certificate; with nothing stored
        // getString gives null, equals(null) is false, and nothing extra is trusted.
        return byteArrayToHex(cert.getSignature()).equals(preferences.getString(context.getString(R.string.pref_key_trusted), null));
    }

    /** True when cert is the trusted one and url is on the configured server. */
    public boolean test(String url, X509Certificate cert) {
        Uri server = Uri.parse(preferences.getString(context.getString(R.string.pref_key_url), ""));
        Uri target = Uri.parse(url);
        return isTrusted(cert) && server.getHost() != null && server.getHost().equalsIgnoreCase(target.getHost()) &&
                server.getPort() == target.getPort();
    }

    /**
     * Returns the connection unconnected; a plain http URL comes back untouched, with none of
     * these trust rules.
     */
    public HttpURLConnection getSecuredHttpURLConnection(final String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) connection;
            https.setSSLSocketFactory(sslContext.getSocketFactory());
            https.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    // The default verifier is tried first; only when it refuses are the leaf
                    // certificate and the url this connection was opened with, not hostname, given
                    // to test.
                    try {
                        // A camera's own certificate rarely names its address.
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session) ||
                                test(url, (X509Certificate) session.getPeerCertificates()[0]);
                    } catch (SSLPeerUnverifiedException e) {
                        // A session with no verified peer has no certificate to compare, so the
                        // host is refused.
                        return false;
                    }
                }
            });
        }
        return connection;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Client certificates are judged by the system manager alone.
        system.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            // Only after the system rejects the chain is the leaf, chain[0], compared; the
            // system's own exception is rethrown, so callers see its reason.
            system.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            if (!isTrusted(chain[0])) throw e;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Lists only the system's issuers; the stored certificate is never advertised.
        return system.getAcceptedIssuers();
    }
}
