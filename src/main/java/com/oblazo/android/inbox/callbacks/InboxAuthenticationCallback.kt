package com.oblazo.android.inbox.callbacks

import android.content.Context
import com.oblazo.android.commons.callbacks.BaseCallback
import com.oblazo.android.commons.models.Error
import org.json.JSONException
import org.json.JSONObject
import java.io.UnsupportedEncodingException

abstract class InboxAuthenticationCallback(context: Context): BaseCallback() {

    private val tokenKey = "token"

    @Throws(UnsupportedEncodingException::class, JSONException::class)
    abstract fun onSuccess(token: String)

    abstract fun onError(error: Error)

    /**
     * A null json calls nothing. Any exception, including one thrown by onSuccess(token), is
     * printed and not passed to onError.
     */
    override fun onSuccess(json: JSONObject?) {
        if (json != null) {
            try{
                // A missing token key yields an empty string rather than skipping onSuccess.
                val token = if (json.has(tokenKey)) {
                    json.getString(tokenKey)
                } else {
                    ""
                }
                onSuccess(token)
            } catch (e: Exception){
                e.printStackTrace()
            }
        }
    }

    override fun onFail(error: Error) {}
}
