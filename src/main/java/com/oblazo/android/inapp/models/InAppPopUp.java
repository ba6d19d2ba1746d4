/*
 * A PopupWindow that shows an InApp's HTML over a sender view. The constructor calls draw, which
 * wires a close button, sizes the window from the schema scaled to the screen, and downloads the
 * content URL into the WebView on a background thread. draw then sets touch handling for outside
 * taps and the action intent, shows the window dimmed and reports onLoad. A nonzero showTime then
 * starts a timer that dismisses the popup. The callback hears didClosed, didDismissed, didClicked,
 * onLoad and onFail as these occur.
 */
package com.oblazo.android.inapp.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.oblazo.android.commons.utils.Log;
import com.oblazo.android.inapp.R;
import com.oblazo.android.inapp.Utils.InAppSendStatistics;
import com.oblazo.android.inapp.Utils.InAppUtils;
import com.oblazo.android.inapp.Utils.PopUpUtils;
import com.oblazo.android.inapp.callbacks.ShowInAppCallback;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public class InAppPopUp extends PopupWindow{

    private static final String TAG = "[IND]InAppPopUp";
    private static Log log;


    /**
     * Constructor of the popUp, in case that we want that the popUp disappear after an amount
     * of time, it will brings the timeFunction to co-operate
     * @param context
     * @param sender
     * @param inApp
     * @param closeButton
     */
    public InAppPopUp(final Context context, final String contentUrl, final View sender,
                      final InApp inApp, @Nullable final ImageButton closeButton, final boolean closeEnable, @Nullable final ShowInAppCallback callback){

        super(context);
        // showTime is in seconds, and 0 means no timer. For example, 5 gives a 5000 ms countdown
        // whose 1000 ms ticks do nothing, then dismiss.
        int showTime = inApp.getProperties().getShowTime();
        // draw runs first, so the countdown starts only after draw has returned.
        draw (context, contentUrl, sender, inApp, closeButton, closeEnable, callback);
        if (showTime != 0){
            (new CountDownTimer(showTime*1000, 1000){
                public void onTick (long millisUntilFinished){
                }

                public void onFinish (){
                    dismiss();
                }
            }).start();
        }

    }

    /**
     * Shows the popup centered over the sender and dims the background
     * @param context
     * @param sender
     */
    private void showDimmed(Context context, View sender) {
        // Without a sender nothing is shown, yet draw still goes on to report onLoad.
        if (sender != null) {
            showAtLocation(sender, Gravity.CENTER, 0, 0);

            // The top-level window view is two parents above the content view above API 22 and one
            // parent above it otherwise. Its layout params are then edited to add the dim.
            View container = (View) ((Build.VERSION.SDK_INT > 22) ? getContentView().getParent().getParent() : getContentView().getParent());
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();

            p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            p.dimAmount = 0.5f;

            // updateViewLayout applies the new flags to a window that is already added, which is
            // why this step comes after showAtLocation.
            wm.updateViewLayout(container, p);
        }
    }


    /**
     * Method to draw the popUp
     * @param context
     * @param sender
     * @param inApp
     * @param closeButton
     */
    @SuppressLint("ClickableViewAccessibility")
    public void draw(final Context context, final String contentUrl, View sender,
                     final InApp inApp, ImageButton closeButton, boolean closeEnable, @Nullable final ShowInAppCallback callback) {

        log = new Log(TAG, context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popUpView = inflater.inflate(R.layout.webview_popup, null, false);
        final WebView webView = popUpView.findViewById(R.id.inAppPopUp);

        ImageButton iButton = popUpView.findViewById(R.id.imageView);

        try {

            // A close button is wired only when closeEnable is false. When it is true, the popup
            // closes only through outside touches, the action tap or the timer.
            if (!closeEnable) {
                // Following code is used for using the defined closeButton or the internal closeButton if there's
                //none defined by the user
                if (closeButton != null) {

                    final RelativeLayout layout = popUpView.findViewById(R.id.layoutWebView);
                    // The caller's button must already carry RelativeLayout params, because they
                    // are cast and reused. Other params, null params, or a button that already has
                    // a parent throw, and the catch reports onFail.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.addRule(RelativeLayout.ALIGN_RIGHT);
                    closeButton.setLayoutParams(params);
                    layout.addView(closeButton);

                } else {
                    iButton.setVisibility(View.VISIBLE);
                    closeButton = iButton;
                }

                // Following code is for btn click listener, when it is clicked, the popUp disappear
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback!=null){
                            callback.didClosed();
                        }
                        dismiss();
                    }
                });
            }


            // Calculation of width and height of pop up, bounded to the screen size
            double ratio = PopUpUtils.scalePopUp(inApp.getSchema().getWidth(),
                    inApp.getSchema().getHeight());

            // Example: a 1200x800 schema on a 1080x1920 screen gives a ratio of 0.9 * 0.9 = 0.81,
            // so the window is 972x648.
            int width = (int) (inApp.getSchema().getWidth() * ratio);
            int height = (int) (inApp.getSchema().getHeight() * ratio);

            // Following code is to set w and h of popUp
            this.setWidth(width);
            this.setHeight(height);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    String result = "";
                    // The page downloads on its own thread, so the popup can show before its
                    // content arrives. Lines are joined with no separator.
                    try (BufferedReader input = new BufferedReader(new InputStreamReader(new URL(contentUrl).openStream()))) {

                        String thisLine;
                        while ((thisLine = input.readLine()) != null) {
                            result = result.concat(thisLine);
                        }
                        // The schema's fixed pixel size inside the HTML becomes 100%, so the page
                        // fills the scaled window. A schema of 300x250 matches only the exact text
                        // "width:300px;height:250px", and any other spacing is left unchanged.
                        String tag = "width:" + inApp.getSchema().getWidth() + "px;height:" + inApp.getSchema().getHeight() + "px";
                        String newHtml = result.replace(tag, "width:100%;height:100%");
                        newHtml = newHtml.replace("<!DOCTYPE html>", "");
                        InAppUtils.drawInApp(webView, newHtml, true);
                    } catch (Exception e) {
                        // Failures on this thread are only printed and never reach the callback.
                        e.printStackTrace();
                    }
                }
            }).start();

            this.setContentView(popUpView);
            this.setFocusable(true);
            this.setOutsideTouchable(true);
            // Any touch outside the window's width and height counts as a dismissal: didDismissed
            // is called, then dismiss.
            this.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getX() < 0 || event.getX()>getWidth() || event.getY()<0 || event.getY()>getHeight()){
                        if (callback!=null){
                            callback.didDismissed();
                        }
                        dismiss(); // Dismiss when the user touches outside the popup
                        return true;
                    }
                    return false;
                }
            });

            // A null action throws here and reaches the catch, so showDimmed is never reached.
            final InAppAction action = inApp.getProperties().getAction();
            final Intent intent = action.getIntent(context);
            if (intent!=null){
                webView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // ACTION_UP launches the intent, sends the statistic and reports
                        // didClicked. ACTION_OUTSIDE reports didDismissed. Both then fall through
                        // to dismiss below. ACTION_DOWN returns true so the gesture continues to
                        // ACTION_UP, and any other event is left to the WebView.
                        switch (event.getAction()){
                            case MotionEvent.ACTION_UP:
                                try {
                                    context.startActivity(intent);
                                } catch (Exception e) {
                                    log.e("error deeplink no correcto: " +e.getLocalizedMessage()).writeLog();
                                }
                                InAppSendStatistics.setIntent(action, "content", inApp, context);
                                if (callback!=null){
                                    callback.didClicked();
                                }
                                break;
                            case MotionEvent.ACTION_DOWN:
                                return true;
                            case MotionEvent.ACTION_OUTSIDE:
                                if (callback!=null){
                                    callback.didDismissed();
                                }
                                break;
                            default:
                                return false;
                        }
                        dismiss();
                        return true;
                    }
                });
            }

            showDimmed(context, sender);

            if (callback!=null){
                callback.onLoad(inApp.getSchema().getCode(), webView);
            }

        } catch (Exception e){
            // Setup failures, such as a null schema, properties or action, or an unusable close
            // button, all end here. Without a schema there is no code to report.
            if (callback!=null){
                callback.onFail(inApp.getSchema() != null ? inApp.getSchema().getCode() : null,webView, e.getMessage());
            }
        }


    }
}
