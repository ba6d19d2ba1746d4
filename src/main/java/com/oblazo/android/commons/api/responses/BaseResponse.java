/*
 * BaseClient calls processData once per request, on the main thread. This base class only stores
 * the three values. The context and callback given to the constructor are there for subclasses to
 * use.
 */
package com.oblazo.android.commons.api.responses;

import android.content.Context;

import com.oblazo.android.commons.callbacks.BaseCallback;

import org.json.JSONObject;

/**
 * Receives the reply of a BaseClient call on the main thread. Subclasses call super.processData
 * first and then read the stored values.
 */
public class BaseResponse {
    protected Context context;
    protected BaseCallback callback;
    protected int statusCode;
    protected String message;
    protected JSONObject data;

    public BaseResponse(Context context, BaseCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Stores the HTTP status code, the status message and the JSON reply.
     */
    public void processData(int statusCode, String message, JSONObject data) {
        // On a failed call these are 500, the exception's message and an empty object.
        this.statusCode = statusCode;
        this.message = message;
        this.data = data;
    }
}
