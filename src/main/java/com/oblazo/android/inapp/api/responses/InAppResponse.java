/*
 * Turns a campaign reply into a callback result. After the base class records status, message and
 * data, a 2xx status with a non-empty object reaches onSuccess, and anything else reaches onFail
 * as an API error.
 */
package com.oblazo.android.inapp.api.responses;

import android.content.Context;

import com.oblazo.android.commons.api.responses.BaseResponse;
import com.oblazo.android.commons.callbacks.BaseCallback;
import com.oblazo.android.commons.utils.ErrorUtils;

import org.json.JSONObject;

public class InAppResponse extends BaseResponse {
    /**
     * Response of a call to campaign endpoint.
     *
     * @param context  The Context to get preferences.
     * @param callback The reference of the object to reply the received campaign data.
     */
    public InAppResponse(Context context, BaseCallback callback) {
        super(context, callback);
    }

    @Override
    public void processData(int headerStatusCode, String headerStatusMessage, JSONObject dataResponse) {
        super.processData(headerStatusCode, headerStatusMessage, dataResponse);

        if (statusCode >= 200 && statusCode < 300){
            // A 2xx reply whose data is an empty object is reported as a failure with status 403
            // and a fixed message, so onSuccess is never called without campaign data.
            if (!data.toString().equals("{}")) {
                if (callback != null) {
                    callback.onSuccess(data);
                }
            } else {
                statusCode = 403;
                message = "Campaign doesn't exist with the code";
                if (callback != null) {
                    callback.onFail(ErrorUtils.INSTANCE.apiError(statusCode, message));
                }
            }
        } else {
            if (callback != null) {
                callback.onFail(ErrorUtils.INSTANCE.apiError(statusCode, message));
            }
        }
    }
}
