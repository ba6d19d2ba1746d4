/*
 * Handles a tap on a push notification or on one of its buttons. onCreate reads the extras the
 * notification intent carries and starts the action's intent. sendClick then posts appKey, pushId
 * and button as JSON to the push server's click endpoint. The activity finishes without ever
 * setting a view. The post runs on BaseClient's own thread with the application context, so it
 * goes on after this activity is gone.
 */
package com.oblazo.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.oblazo.android.commons.api.BaseClient;
import com.oblazo.android.commons.api.requests.BaseRequest;
import com.oblazo.android.commons.models.ErrorCode;
import com.oblazo.android.commons.utils.ErrorUtils;
import com.oblazo.android.commons.utils.Log;
import com.oblazo.android.utils.ServiceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity without a view, started by a tap on a push notification or one of its buttons. It
 * opens the intent of the action, reports the click to the push server and finishes.
 */
public class HiddenActivity extends Activity {
    private static final String TAG = "[IND]HiddenActivity";

    /**
     * Extras put by PushNotification.getIntent
     */
    public static final String EXTRA_APP_KEY = "StatisticService.EXTRA_APP_KEY";
    public static final String EXTRA_PUSH_ID = "StatisticService.EXTRA_PUSH_ID";
    public static final String EXTRA_CLICKED_BUTTON = "StatisticService.EXTRA_CLICKED_BUTTON";
    public static final String EXTRA_INTENT_ACTION = "StatisticService.EXTRA_INTENT_ACTION";
    public static final String EXTRA_ACTION_TOPICS = "StatisticService.EXTRA_ACTION_TOPICS";

    /**
     * Click event endpoint of the push server.
     */
    private static final String EVENT_CLICK_PATH = "/event/click";

    private static final String KEY_APP_KEY = "appKey";
    private static final String KEY_PUSH_ID = "pushId";
    private static final String KEY_BUTTON = "button";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Log holds one message at a time, so each line is built and written in a single chain.
        Log log = new Log(TAG, this);

        Intent intent = getIntent();
        String appKey = intent.getStringExtra(EXTRA_APP_KEY);
        // A missing push id reads as 0 and is reported as push 0.
        int pushId = intent.getIntExtra(EXTRA_PUSH_ID, 0);
        // 0 is a tap on the notification itself, 1 and 2 are its buttons.
        int button = intent.getIntExtra(EXTRA_CLICKED_BUTTON, 0);
        Intent actionIntent = intent.getParcelableExtra(EXTRA_INTENT_ACTION);
        // Present only when the action has topics, as JSON array text.
        String topics = intent.getStringExtra(EXTRA_ACTION_TOPICS);
        log.d("Click on push " + pushId + ", button " + button + (topics != null ? ", topics " + topics : "")).writeLog();

        // A failed launch is only logged; the click is still reported.
        try {
            startActivity(actionIntent);
        } catch (ActivityNotFoundException ex) {
            log.e(ErrorUtils.INSTANCE.pushError(ErrorCode.PUSH_EVENT_ERROR.getErrorId(), ex.getLocalizedMessage())).writeLog();
        }

        sendClick(getApplicationContext(), appKey, pushId, button, log);
        // Finishing inside onCreate sends the activity straight to onDestroy, so it is never
        // drawn.
        finish();
    }

    /**
     * Reports the click to the push server. The outcome of the post is not reported.
     */
    private void sendClick(Context context, String appKey, int pushId, int button, Log log) {
        JSONObject jObject = new JSONObject();
        try {
            // A null app key makes put remove the key, so the body then carries only pushId and
            // button.
            jObject.put(KEY_APP_KEY, appKey);
            jObject.put(KEY_PUSH_ID, pushId);
            // Example: a tap on the first button of push 42 gives a body such as
            // {"appKey":"k","pushId":42,"button":1}.
            jObject.put(KEY_BUTTON, button);
        } catch (JSONException ex) {
            log.e(ErrorUtils.INSTANCE.pushError(ErrorCode.PUSH_EVENT_ERROR.getErrorId(), ex.getLocalizedMessage())).writeLog();
        }

        // The application context outlives this activity, which finishes before the reply.
        BaseRequest request = new BaseRequest(context);
        request.setBody(jObject);
        // The null response tells BaseClient to drop the reply. The URL is the resolved push base
        // URL followed by /event/click.
        BaseClient.post(ServiceUtils.resolvePushUrl(context) + EVENT_CLICK_PATH, request, null);
    }
}
