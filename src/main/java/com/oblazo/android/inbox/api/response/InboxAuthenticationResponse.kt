/*
 * Handles the reply to an authentication request. After the base class processes the response, a
 * 2xx status stores the token from the data object in preferences and passes the data to
 * onSuccess. Any other status becomes an API error for onFail.
 */
package com.oblazo.android.inbox.api.response

import android.content.Context
import com.oblazo.android.commons.api.responses.BaseResponse
import com.oblazo.android.commons.callbacks.BaseCallback
import com.oblazo.android.commons.utils.ErrorUtils
import com.oblazo.android.commons.utils.PreferenceUtils
import org.json.JSONObject

internal class InboxAuthenticationResponse(context: Context, callback: BaseCallback?): BaseResponse(context, callback) {
    private val tokenKey = "token"

    override fun processData(responseCode: Int, responseMessage: String?, responseJson: JSONObject?) {
        super.processData(responseCode, responseMessage, responseJson)
        if(statusCode in 200..299){
            // If data is null, a null token is still handed to setAuthToken. If the key is absent,
            // getString throws a JSONException, which this method does not catch.
            val token = data?.getString(tokenKey)
            PreferenceUtils.setAuthToken(context, token)
            callback?.onSuccess(data)
        } else {
            callback?.onFail(ErrorUtils.apiError(statusCode, message))
        }
    }
}
