/*
 * Adapts the raw JSON callback of the campaign request to a typed one. The client calls
 * onSuccess(JSONObject), which builds an InApp and forwards it to the abstract onSuccess(InApp)
 * that the caller writes.
 */
package com.oblazo.android.inapp.callbacks;

import android.content.Context;

import com.oblazo.android.commons.callbacks.BaseCallback;
import com.oblazo.android.commons.models.ErrorCode;
import com.oblazo.android.commons.utils.ErrorUtils;
import com.oblazo.android.inapp.models.InApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the campaign JSON into an InApp. onFail stays for the caller to implement.
 */
public abstract class InAppCallback extends BaseCallback {

    /**
     * @param context The Context of the caller; the campaign is parsed without it.
     */
    public InAppCallback(Context context) {
        super();
    }

    /**
     * Receives the campaign parsed by onSuccess(JSONObject) below.
     */
    public abstract void onSuccess(InApp inApp);

    /**
     * A campaign JSON that InApp cannot parse is reported through onFail, not onSuccess.
     */
    @Override
    public void onSuccess(JSONObject json) {
        InApp inApp;
        try {
            inApp = new InApp(json);
        } catch (JSONException e) {
            // The parse exception's own message is dropped, and the caller sees the fixed
            // INAPP_ERROR content message.
            onFail(ErrorUtils.INSTANCE.inappError(ErrorCode.INAPP_ERROR.getErrorId(), ErrorUtils.INAPP_ERROR_CONTENT_MESSAGE));
            return;
        }
        onSuccess(inApp);
    }
}
