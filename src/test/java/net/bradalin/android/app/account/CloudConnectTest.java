/*
 * Tests the cloud-connect activity against a local HTTPS server that records the path,
 * Authorization and Cookie headers of each request it gets and answers with whatever status the
 * test has set. Setup points the app's server preference at that server and makes every
 * HttpsURLConnection trust its key. It then starts the browser, clicks through to the service row,
 * and builds the connect activity from the intent the browser started. Tests call the activity's
 * WebViewClient directly, then check the toast, whether the activity finishes and what the server
 * received. tearDown stops the server and puts the default socket factory back.
 */
package net.bradalin.android.app.account;

import static net.bradalin.android.app.Fixture.clickRow;
import static net.bradalin.android.app.Fixture.start;
import static net.bradalin.android.app.Fixture.waitFor;
import static net.bradalin.android.app.Fixture.waitForTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import net.bradalin.android.app.Fixture;
import net.bradalin.android.app.Preferences;
import net.bradalin.android.app.browser.BrowserActivity;

/** The service's connect callback is served by a local HTTPS server, with a key made for the run. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1000dp")
public class CloudConnectTest {
    /**
     * Built once by tls() and then shared by every test in the class, because each build runs an
     * external keytool process.
     */
    static SSLContext tls;

    HttpsServer server;
    /**
     * Captured when the test object is made, before setUp replaces the default, so tearDown can
     * restore it and later tests do not keep trusting only the generated key.
     */
    SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    /**
     * Read by the handler at request time, so a value a test sets after setUp still applies to the
     * next request.
     */
    int status;
    /**
     * Written by the server's thread with the latest request's values; a key stays absent, so get
     * returns null, until some request arrives.
     */
    final Map<String, String> received = new HashMap<>();
    Fixture fixture;
    CloudConnectActivity connect;

    /**
     * Generates a one-day RSA key pair for localhost in a temporary PKCS12 store and loads that
     * one store into both the key and trust managers, so the client trusts exactly the server's
     * own certificate. createTempFile leaves an empty file, which keytool would not accept as a
     * keystore, so it is deleted and only its unique name is kept. waitFor blocks until keytool
     * exits; its exit code is not checked, so a failed run shows up later at store.load.
     */
    static SSLContext tls() throws Exception {
        if (tls == null) {
            File keys = File.createTempFile("local", ".p12");
            keys.delete();
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "local",
                    "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "1",
                    "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "secret", "-keypass", "secret")
                    .inheritIO().start().waitFor();
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(new FileInputStream(keys), "secret".toCharArray());
            KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            km.init(store, "secret".toCharArray());
            TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tm.init(store);
            tls = SSLContext.getInstance("TLS");
            tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        }
        return tls;
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back from getAddress for
        // the server preference.
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        // One context for every path: the handler stores the request's values, then sends the
        // chosen status with no body (length -1).
        server.createContext("/", exchange -> {
            received.put("path", exchange.getRequestURI().toString());
            received.put("auth", exchange.getRequestHeaders().getFirst("Authorization"));
            received.put("cookie", exchange.getRequestHeaders().getFirst("Cookie"));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        // Installed as the process-wide default, so the app's own HTTPS calls to localhost
        // complete the handshake with the generated certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());

        // commit writes synchronously, so the server URL and the first-timer flag are already
        // stored when the Fixture is made and the browser starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(Preferences.SERVER, "https://localhost:" + server.getAddress().getPort())
                .putBoolean(Preferences.FIRST_TIMER, false).commit();
        fixture = new Fixture();

        BrowserActivity activity = start();
        clickRow(activity, "Connect more");
        clickRow(activity, "Dropbox");
        // The connect activity is built from the intent the browser started on the row click, the
        // way the system would launch it.
        connect = Robolectric.buildActivity(CloudConnectActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // setUp returns only after the WebView has loaded a page, so tests can read its URL and
        // extra headers.
        waitFor(() -> shadowOf(webView()).getLastLoadedUrl() != null);
    }

    @After
    public void tearDown() {
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
    }

    WebView webView() {
        return connect.webview;
    }

    /** The service's page sends the browser to its callback. */
    void callback() {
        // The cookie is set for the configured server so the test can check that the callback
        // request carries it.
        CookieManager.getInstance().setCookie(fixture.app.getServer(), "session=abc");
        // Called the way the WebView would call it on a redirect, with a callback URL on the
        // configured server.
        shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), fixture.app.getServer() + "/auth?code=42");
    }

    @Test
    public void connectPageLoadsWithTheTokenAndARedirectedCallbackConnects() {
        assertEquals(fixture.app.getServer() + "/places/dropbox/connect", shadowOf(webView()).getLastLoadedUrl());
        assertEquals("Bearer " + fixture.app.getAccessToken(), shadowOf(webView()).getLastAdditionalHttpHeaders().get("Authorization"));

        // A redirect status, which this test expects to count as a successful connect.
        status = 302;
        callback();

        waitFor(connect::isFinishing);
        assertEquals("Dropbox is connected", ShadowToast.getTextOfLatestToast());
        assertEquals("/auth?code=42", received.get("path"));
        assertEquals("Bearer " + fixture.app.getAccessToken(), received.get("auth"));
        assertTrue(received.get("cookie").contains("session=abc"));
    }

    @Test
    public void aCallbackOnAnotherPortOfTheServersHostGetsNoTokenNorCookies() {
        // Keeps the URL with the local server's port, then repoints the preference at the same
        // host with no port, so the callback below goes to another port on the configured server's
        // host.
        String otherPort = fixture.app.getServer();
        PreferenceManager.getDefaultSharedPreferences(fixture.app).edit().putString(Preferences.SERVER, "https://localhost").commit();
        CookieManager.getInstance().setCookie("https://localhost", "session=abc");

        shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), otherPort + "/auth?code=42");
        waitForTasks();

        // No request reached the server, so no path was recorded.
        assertNull(received.get("path"));
    }

    @Test
    public void aFailingCallbackFails() {
        status = 500;
        callback();

        waitFor(connect::isFinishing);
        assertEquals("Dropbox could not be connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnauthorizedPageAsksForSignInAgain() {
        String token = fixture.app.getAccessToken();

        // An authentication error makes the activity finish at once, as the assertion without
        // waiting shows; afterwards the stored token is expected to be replaced by a new token
        // that is not null.
        shadowOf(webView()).getWebViewClient().onReceivedError(webView(), WebViewClient.ERROR_AUTHENTICATION, "Unauthorized", fixture.app.getServer());

        assertTrue(connect.isFinishing());
        assertEquals("Please sign in again", ShadowToast.getTextOfLatestToast());
        waitFor(() -> !token.equals(fixture.app.prefs().getAccessToken()));
        assertNotEquals(null, fixture.app.prefs().getAccessToken());
    }
}
