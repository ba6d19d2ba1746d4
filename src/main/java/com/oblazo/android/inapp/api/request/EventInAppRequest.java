/*
 * Collects one inApp event through setters. EventPostInAppRequest then writes those values, plus
 * the stored app key, into the JSON body BaseClient posts. Nothing is read or checked until that
 * call, so the setters may run in any order but must all come before it.
 */
package com.oblazo.android.inapp.api.request;

import android.content.Context;

import com.oblazo.android.commons.api.requests.BaseRequest;
import com.oblazo.android.commons.utils.PreferenceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for the inApp event endpoint: one event (e.g. a click on the content) of one campaign.
 */
public class EventInAppRequest extends BaseRequest {

    /**
     * Attributes of the event.
     */
    private int inAppId;
    private String code;
    private String actionType;
    private String eventType;

    /**
     * Keys of the JSON body.
     */
    private static final String KEY_APP_KEY = "appKey";
    private static final String KEY_IN_APP_ID = "inAppId";
    private static final String KEY_CODE = "code";
    private static final String KEY_ACTION_TYPE = "actionType";
    private static final String KEY_EVENT_TYPE = "eventType";

    public EventInAppRequest(Context context) {
        super(context);
    }

    public void setInAppId(int inAppId) {
        this.inAppId = inAppId;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    /**
     * Builds the POST event request.
     * @return this request, with the event as its JSON body
     */
    public BaseRequest EventPostInAppRequest() {
        // The app key is read from preferences at build time. A null value leaves its key out,
        // because put with null removes the key.
        JSONObject jObject = new JSONObject();

        try {
            // getContext is the context given to the constructor. A null context reads a null app
            // key, which is then left out.
            jObject.put(KEY_APP_KEY, PreferenceUtils.getAppKey(getContext()));
            // inAppId is an int, so an id that was never set goes out as 0 rather than being left
            // out.
            jObject.put(KEY_IN_APP_ID, inAppId);
            jObject.put(KEY_CODE, code);
            jObject.put(KEY_ACTION_TYPE, actionType);
            jObject.put(KEY_EVENT_TYPE, eventType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Each call rebuilds the body from the current fields and reads the app key again,
        // replacing any earlier body.
        setBody(jObject);
        return this;
    }
}
