/*
 * Fetches in-app content by identifier and passes it to a display routine. The single-WebView
 * createInApp renders inline, the list form renders several WebViews from a background thread, and
 * createPopUp shows a popup window over a sender view. Each path builds an InAppCallback and goes
 * through inAppGet, which wraps the id in a CampaignInAppRequest and hands it to InAppClient. On
 * success the fetched InApp goes to InAppNotification. On failure the caller's ShowInAppCallback,
 * if given, gets onFail with the id. The static log field is reassigned on every call and shared
 * by all of them.
 */
package com.oblazo.android.inapp;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.annotation.Nullable;

import com.oblazo.android.commons.models.Error;
import com.oblazo.android.commons.utils.Log;
import com.oblazo.android.inapp.api.InAppClient;
import com.oblazo.android.inapp.api.request.CampaignInAppRequest;
import com.oblazo.android.inapp.callbacks.InAppCallback;
import com.oblazo.android.inapp.callbacks.ShowInAppCallback;
import com.oblazo.android.inapp.models.InApp;
import com.oblazo.android.inapp.models.InAppNotification;

import java.util.ArrayList;

public class InAppOblazo {

    private static final String TAG = "[IND]InAppOblazo";
    private static Log log;

    /**
     * Ids and WebViews are paired by index, so both lists must be the same length; the list form
     * of createInApp checks this before calling. Each pair is handed to createInApp in index order
     * on one new thread.
     */
    static void startInAppThread (final Context context, final ArrayList<String> inAppId, final ArrayList<WebView> webView, @Nullable final ShowInAppCallback callback) {
        new Thread() {
            public void run() {
                for (int i = 0; i < inAppId.size(); i++) {
                    createInApp(context, webView.get(i), inAppId.get(i), callback);
                }
            }
        }.start();
    }

    /**
     * Method to retrieve and draw an inApp
     * @param context
     * @param webView
     * @param inAppId
     */
    public static void createInApp(final Context context, final WebView webView,
                          final String inAppId, @Nullable final ShowInAppCallback callback) {
        log = new Log(TAG, context);
        InAppCallback inAppCallback = new InAppCallback(context){
            @Override
            public void onSuccess(InApp inApp) {
                InAppNotification.showInApp(context, webView, inApp, callback);
            }
            @Override
            public void onFail(Error error) {
                if (callback != null){
                    callback.onFail(inAppId, webView, error.getErrorMessage());
                }
            }
        };
        inAppGet(context, inAppId, inAppCallback);
    }

    public static void createInApp (Context context, final ArrayList<String> inAppId, final ArrayList<WebView> webView, @Nullable final ShowInAppCallback callback){
        log = new Log(TAG, context);
        // If either list is empty or the lengths differ, nothing is requested and the callback is
        // never called.
        if (inAppId.size() == webView.size() && inAppId.size()>0){
            startInAppThread(context, inAppId, webView, callback);
        }
    }

    /**
     * Método para crear y mostrar un popup
     * @param sender
     * @param context
     * @param inAppId
     * @param closeButton
     */
    public static void createPopUp(final View sender, final Context context, final String inAppId, @Nullable final ImageButton closeButton, final boolean closeEnabled, @Nullable final ShowInAppCallback callback){
        log = new Log(TAG, context);
        InAppCallback inAppCallback = new InAppCallback(context){
            @Override
            public void onSuccess(InApp inApp) {

                InAppNotification.showPopUp(context, sender, inApp, closeButton, closeEnabled, callback);
            }
            @Override
            public void onFail(Error error) {
                if (callback != null){
                    // A popup has no caller-supplied WebView, so null is reported in its place.
                    callback.onFail(inAppId, null, error.getErrorMessage());
                }
            }
        };
        inAppGet(context, inAppId, inAppCallback);
    }

    /**
     * Method to raise the client method
     * @param context
     * @param inAppId
     * @param callback
     */
    public static void inAppGet(final Context context, final String inAppId, final InAppCallback callback) {

        // The request carries the context, which InAppClient uses both to resolve the base URL and
        // to build the response handler.
        CampaignInAppRequest request = new CampaignInAppRequest(context);
        request.setInAppId(inAppId);
        InAppClient.getInAppCampaign(request, callback);
    }

}
