/*
 * Displays a fetched InApp. showInApp writes its content into a caller's WebView and, when the
 * action yields an intent, makes a tap launch that intent and send a statistic. showPopUp reads
 * the content URL in an AsyncTask and builds an InAppPopUp in onPostExecute, which AsyncTask runs
 * on the main thread. Inline success is reported through onLoad with the schema code, and any
 * exception inside the try goes to onFail.
 */
package com.oblazo.android.inapp.models;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.annotation.Nullable;

import com.oblazo.android.commons.utils.Log;
import com.oblazo.android.inapp.Utils.InAppSendStatistics;
import com.oblazo.android.inapp.Utils.InAppUtils;
import com.oblazo.android.inapp.callbacks.ShowInAppCallback;

public class InAppNotification {

    private static final String TAG = "[IND]InAppNotification";
    private static Log log;

    /**
     * Call method to draw the inApp in the given webView
     * @param context
     * @param webView
     * @param inApp
     */
    public static void showInApp (Context context, WebView webView, InApp inApp, @Nullable ShowInAppCallback callback){
        log = new Log(TAG, context);
        String htmlContent = inApp.getProperties().getContentUrl();

        try {
            InAppUtils.drawInApp(webView, htmlContent, false);
            final InAppAction action = inApp.getProperties().getAction();
            final Intent intent = action.getIntent(context);
            if (intent!=null){
                // Returning true on ACTION_DOWN keeps the gesture coming to this listener, so
                // ACTION_UP arrives to launch the intent; other events return false and are
                // handled by the WebView.
                webView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
                            return false;
                        }
                        else if (event.getAction() == MotionEvent.ACTION_DOWN){
                            return true;
                        }
                        else if (event.getAction() == MotionEvent.ACTION_UP) {
                            try {
                                context.startActivity(intent);
                            } catch (Exception e) {
                                log.e("error deeplink no correcto: " +e.getLocalizedMessage()).writeLog();
                            }
                            // The statistic is sent even when starting the activity fails, because
                            // the catch only logs.
                            InAppSendStatistics.setIntent(action, "content", inApp, context);
                            return true;
                        }
                        return false;
                    }
                });
            }

            if (callback!=null){
                // A missing schema throws here, so onLoad is skipped and the catch reports onFail
                // with a null code.
                callback.onLoad(inApp.getSchema().getCode(), webView);
            }
        } catch (Exception e){
            if (callback!=null){
                callback.onFail(inApp.getSchema() != null ? inApp.getSchema().getCode() : null, webView, e.getMessage());
            }
        }
    }

    /**
     * Call method to draw the popup
     * @param context
     * @param sender
     * @param inApp
     * @param closeButton
     */
    public static void showPopUp (final Context context, final View sender, final InApp inApp, @Nullable final ImageButton closeButton, final boolean closeEnable, @Nullable final ShowInAppCallback callback){
        log = new Log(TAG, context);

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // Only the getter runs in the background; the popup itself is built in
                // onPostExecute.
                return inApp.getProperties().getContentUrl();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                new InAppPopUp(context, result, sender, inApp ,closeButton, closeEnable, callback);
            }
        }.execute();

    }
}
