/*
 * Opens a server-side connect page for one place in a full-screen WebView and, when that page
 * navigates to the server's auth callback, completes the link with a direct HTTPS request. start
 * builds a path relative to the server. onCreate prefixes the server address, clears cookies,
 * configures the WebView and its client, then runs InitializeTask, which builds a bearer-token
 * header map and loads the page with it. When the client intercepts a server URL containing
 * "/auth?", ConnectCloudTask calls finishConnection, which replays that URL with the token and the
 * WebView's server cookies. The outcome is toasted, and the activity finishes on every success or
 * error path of both tasks and the client.
 */
package net.bradalin.android.app.account;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.android.foundation.util.WebViewUtils;
import net.bradalin.app.R;

public class CloudConnectActivity extends BradalinActivity<BradalinApp> {

    private static final String TAG = CloudConnectActivity.class.getName();

    /**
     * Intent extra keys, prefixed with the class name; ARG_URL carries a path relative to the
     * server, not a full URL.
     */
    public static final String ARG_URL = TAG + ".ARG_URL";
    public static final String ARG_CLOUD_NAME  = TAG + ".ARG_CLOUD_NAME";

    protected String connectUrl;
    protected String cloudName;
    protected WebView webview;

    /**
     * Example: placeId "42" gives ARG_URL "/places/42/connect", which onCreate turns into the
     * server address followed by that path.
     */
    public static void start(Context context, String cloudName, String placeId) {
        Intent intent = new Intent(context, CloudConnectActivity.class);
        intent.putExtra(ARG_CLOUD_NAME, cloudName);
        intent.putExtra(ARG_URL, "/places/" + placeId + "/connect");

        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        this.connectUrl = app().getServer() + intent.getStringExtra(ARG_URL);
        this.cloudName = intent.getStringExtra(ARG_CLOUD_NAME);

        // Must run before setContentView below, since Android rejects window features requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.webview = new WebView(this);

        // Clearing every WebView cookie starts the flow without an earlier session; cookies the
        // server sets during this flow are what finishConnection later forwards.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        WebViewUtils.fixUserAgent(webview);

        webview.setWebViewClient(new WebViewClient() {

            // Held by the single client made per onCreate, so the direct reload below happens at
            // most once per activity instance.
            private boolean isFirstOutboundRequest = true;

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling instead of proceeding means a page with a certificate problem is
                // never shown.
                Log.w(TAG, "Cloud Connect SSL error: " + error.getPrimaryError());

                handler.cancel();
            }

            @Override public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                Log.w(TAG, "Cloud Connect error: " + errorCode + ", " + description +
                    ", " + failingUrl);

                super.onReceivedError(view, errorCode, description, failingUrl);

                // Only a failed authentication on the server sends the user to re-authenticate;
                // every other error ends with the generic connect-failure message. The activity
                // always finishes.
                if (errorCode == ERROR_AUTHENTICATION) {
                    app().toast(CloudConnectActivity.this, getResources().getString(R.string.error_authentication_failed));
                    app().authRequestAsync(CloudConnectActivity.this);
                } else {
                    app().toast(CloudConnectActivity.this, getResources().getString(R.string.external_cloud_connect_fail, cloudName));
                }

                finish();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                // The first navigation leaving the server is reloaded directly in this WebView,
                // once only; later off-server URLs fall through to default handling. A URL is on
                // the server only when the server's address ends where its path begins, so a host
                // whose name merely starts with the server's is another host.
                if (isFirstOutboundRequest && !url.startsWith(app.getServer() + "/")) {
                    isFirstOutboundRequest = false;

                    CloudConnectActivity.this.webview.loadUrl(url);

                    return true;
                }

                // The server's auth callback is not loaded in the page; its URL is handed to
                // ConnectCloudTask, and returning true stops the WebView from loading it too.
                if (url.indexOf("/auth?") != -1 && url.startsWith(app().getServer() + "/")) {
                    tasks().add(new ConnectCloudTask(CloudConnectActivity.this)).execute(url);

                    return true;
                }

                // Any other URL is left to the WebView to load normally.
                return false;
            }
        });

        setContentView(webview);

        // The page is loaded only from InitializeTask.onSuccess, so the WebView stays empty until
        // the header map exists.
        tasks.add(new InitializeTask(this)).execute();
    }

    /*
     * Connect Cloud
     */

    protected static class ConnectCloudTask extends
        BradalinContextTask<CloudConnectActivity, String, Boolean> {
        public ConnectCloudTask(CloudConnectActivity context) {
            super(context, context);
        }

        @Override
        protected Boolean doWork(String... params) throws Exception {
            // params[0] is the intercepted auth URL; an exception thrown here goes to onError, a
            // true or false result to onSuccess.
            return contextEx().finishConnection(params[0]);
        }

        @Override
        protected void onSuccess(Boolean result) {
            CloudConnectActivity activity = contextEx();

            if (result) {
                activity.app().toast(activity, activity.getResources().getString(R.string.external_cloud_connect_ok, activity.cloudName));
            } else {
                activity.app().toast(activity, activity.getResources().getString(R.string.external_cloud_connect_fail, activity.cloudName));
            }

            activity.finish();
        }

        @Override
        protected void onError(Exception e) {
            Log.w(TAG, "Connecting external cloud failed.", e);

            CloudConnectActivity activity = contextEx();

            // A sign-in failure starts re-authentication; any other exception shows the generic
            // connect-failure message with the cloud name.
            if (ApiErrors.cause(e) == ApiErrors.SIGN_IN_NEEDED) {
                activity.app().toast(activity, R.string.error_authentication_failed);
                activity.app().authRequestAsync(activity);
            } else {
                activity.app().toast(activity, activity.getResources().getString(R.string.external_cloud_connect_fail, activity.cloudName));
            }

            activity.finish();
        }
    }

    /**
     * Blocks on the network, so it is called from ConnectCloudTask.doWork rather than from a UI
     * callback; an exception from URL parsing, the cast to HttpsURLConnection or the request
     * propagates after the connection is closed.
     */
    protected boolean finishConnection(String url) throws Exception {
        HttpsURLConnection connection = null;
        boolean result;

        try {

            URL urlUnwrapped = new URL(url);
            connection = (HttpsURLConnection)urlUnwrapped.openConnection();
            // With redirects not followed, a 3xx answer is judged itself instead of the status of
            // wherever it points.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Authorization", "Bearer " + app().getAccessToken());
            connection.setUseCaches(false);
            // Sends the WebView's cookies for the server, so this request carries the same session
            // as the page that reached the callback.
            connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(app().getServer()));

            int response = connection.getResponseCode();

            // Integer division keeps the status class: 200 or 204 give 2 and 302 gives 3, all
            // true; 401 gives 4 and 500 gives 5, both false.
            result = (response / 100 == 2 || response / 100 == 3);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }

    /*
     * Initialize
     */

    protected static class InitializeTask extends
    BradalinContextTask<CloudConnectActivity, Void, Map<String, String>> {
        public InitializeTask(CloudConnectActivity context) {
            super(context, context);
        }

        @Override
        protected Map<String, String> doWork(Void... params) throws Exception {
            Map<String, String> headers = new HashMap<String, String>();

            // The map is passed to loadUrl, so the bearer header goes with the first request of
            // the connect page.
            headers.put("Authorization", "Bearer " + contextEx().app().getAccessToken());

            return headers;
        }

        @Override
        protected void onSuccess(Map<String, String> headers) {
            CloudConnectActivity activity = contextEx();

            activity.webview.loadUrl(activity.connectUrl, headers);
        }

        @Override
        protected void onError(Exception e) {
            CloudConnectActivity activity = contextEx();

            // Only a sign-in failure is reported and starts re-authentication; any other error
            // finishes the activity without a message.
            if (ApiErrors.cause(e) == ApiErrors.SIGN_IN_NEEDED) {
                activity.app().toast(activity, R.string.error_authentication_failed);
                activity.app().authRequestAsync(activity);
            }

            activity.finish();
        }
    }
}
