package com.oblazo.android.inbox.api.request

import android.content.Context

import com.oblazo.android.commons.api.requests.BaseRequest

import org.json.JSONObject

class InboxAuthenticationRequest(context: Context) : BaseRequest(context) {

    /**
     * Request body for the webhook authentication endpoint.
     */
    var json = JSONObject()

    /**
     * Builds the POST authentication request.
     */
    fun postInboxAuth(): BaseRequest {
        // The json object itself becomes the body, so fill it before this call.
        body = json
        return this
    }
}
