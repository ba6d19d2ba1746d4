package com.oblazo.android.inapp.callbacks;

import android.webkit.WebView;

/**
 * Reports what happens to an inApp drawn in a WebView or shown in a popup. code is the campaign
 * code (or the requested id when the campaign could not be fetched).
 */
public interface ShowInAppCallback {

    /**
     * The inApp was drawn. For a popup, webView is the popup's own WebView.
     */
    void onLoad(String code, WebView webView);

    /**
     * The inApp could not be fetched or drawn. webView is null for a popup that was never built.
     */
    void onFail(String code, WebView webView, String message);

    /**
     * The popup content was tapped and its action launched.
     */
    void didClicked();

    /**
     * The popup was closed with its close button.
     */
    void didClosed();

    /**
     * The popup was dismissed by a touch outside it.
     */
    void didDismissed();
}
