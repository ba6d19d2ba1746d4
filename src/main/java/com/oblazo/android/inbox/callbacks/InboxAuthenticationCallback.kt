/*
 * Adapts the generic JSON callback into an authentication callback. A successful reply has its
 * token pulled out and passed to the subclass's onSuccess(token). Failures, whether from the
 * request or from handling the reply, all reach onError.
 */
package com.oblazo.android.inbox.callbacks

import android.content.Context
import com.oblazo.android.commons.callbacks.BaseCallback
import com.oblazo.android.commons.models.Error
import com.oblazo.android.commons.models.ErrorCode
import com.oblazo.android.commons.utils.ErrorUtils
import org.json.JSONException
import org.json.JSONObject
import java.io.UnsupportedEncodingException

abstract class InboxAuthenticationCallback(context: Context): BaseCallback() {

    private val tokenKey = "token"

    /**
     * Implementations may throw these. The JSON override below catches them and reports them to
     * onError as a general inbox error.
     */
    @Throws(UnsupportedEncodingException::class, JSONException::class)
    abstract fun onSuccess(token: String)

    abstract fun onError(error: Error)

    /**
     * A null json calls nothing. Any exception, including one thrown by onSuccess(token), is
     * passed to onError, as is a failed request.
     */
    override fun onSuccess(json: JSONObject?) {
        if (json != null) {
            try{
                // A missing key gives an empty token rather than an error, so onSuccess(token) can
                // receive an empty string.
                val token = if (json.has(tokenKey)) {
                    json.getString(tokenKey)
                } else {
                    ""
                }
                onSuccess(token)
            } catch (e: Exception){
                e.printStackTrace()
                onError(ErrorUtils.inboxError(ErrorCode.INBOX_GENERAL_ERROR.errorId, e.message))
            }
        }
    }

    override fun onFail(error: Error) {
        onError(error)
    }
}
