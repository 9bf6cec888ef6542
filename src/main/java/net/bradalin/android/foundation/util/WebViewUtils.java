/*
 * Appends the app's label and version name, as "label/version", to the user agent string that the
 * WebView already has.
 */
package net.bradalin.android.foundation.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.WebView;

public class WebViewUtils {
    /** The WebView's user agent names the app and its version after the system's own. */
    public static void fixUserAgent(WebView webView) {
        Context context = webView.getContext();
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // When the package can't be found the version is empty and the agent ends in "label/".
            version = "";
        }
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " "
                + context.getApplicationInfo().loadLabel(context.getPackageManager()) + "/" + version);
    }
}
