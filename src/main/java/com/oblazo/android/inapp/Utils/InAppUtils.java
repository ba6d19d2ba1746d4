/*
 * Helper the inApp views share to render campaign content, either inline HTML or a URL, into a
 * WebView.
 */
package com.oblazo.android.inapp.Utils;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

public class InAppUtils {

    /**
     * Draws the content in the webView: an HTML document when isHtml is true, otherwise a URL to
     * load. Callers may be on any thread (the popup downloads its HTML on a worker thread), so
     * the WebView is always touched on the main thread.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void drawInApp (final WebView webView, final String content, final boolean isHtml){
        // post returns at once. The content loads later, after any work already queued on the main
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Campaign pages rely on JavaScript.
                webView.getSettings().setJavaScriptEnabled(true);
                if (isHtml){
                    // A null base URL makes the page's origin about:blank, so relative links and
                    // resources in the HTML do not resolve.
                    webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
                }
                else {
                    webView.loadUrl(content);
                }
            }
        });
    }
}
