/*
 * Reports one user event of an inApp campaign. setIntent copies the campaign id and code, the
 * action type and the event type into an EventInAppRequest, then hands the request to InAppClient.
 * The request's EventPostInAppRequest turns those fields, plus the stored app key, into the JSON
 * body.
 */
package com.oblazo.android.inapp.Utils;

import android.content.Context;

import com.oblazo.android.inapp.api.InAppClient;
import com.oblazo.android.inapp.api.request.EventInAppRequest;
import com.oblazo.android.inapp.models.InApp;
import com.oblazo.android.inapp.models.InAppAction;

public class InAppSendStatistics {

    /**
     * Sends the event of an inApp to the event endpoint; e.g. type "content" for a tap on the
     * content that launched action. The outcome of the post is not reported.
     * @param action The action launched, its type is sent
     * @param type The event type
     * @param inApp The campaign the event belongs to
     * @param context The Context to get preferences
     */
    public static void setIntent (InAppAction action, String type, InApp inApp, Context context){
        // Callers only get here after action gave an intent, so its type is set.
        EventInAppRequest request = new EventInAppRequest(context);
        request.setInAppId(inApp.getInAppId());
        request.setCode(inApp.getSchema().getCode());
        request.setActionType(action.getType().toString());
        request.setEventType(type);
        InAppClient.postEventRequest(request);
    }
}
