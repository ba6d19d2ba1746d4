/*
 * Handles the reply to an inbox request. On a 2xx status it reads an optional external code from
 * the data object, saves it in preferences when present, and then passes the data to onSuccess.
 * Other statuses go to onFail as an API error. A JSON error while reading the code is only printed
 * and does not stop the success callback.
 */
package com.oblazo.android.inbox.api.response

import android.content.Context
import com.oblazo.android.commons.api.responses.BaseResponse
import com.oblazo.android.commons.callbacks.BaseCallback
import com.oblazo.android.commons.utils.ErrorUtils
import com.oblazo.android.commons.utils.PreferenceUtils
import com.oblazo.android.inbox.Utils.InboxAuthListener
import org.json.JSONException
import org.json.JSONObject

internal class InboxResponse(context: Context, callback: BaseCallback?): BaseResponse(context, callback) {
    private var authListener: InboxAuthListener? = null
    private val externalCodeKey = "externalCode"

    @Throws(JSONException::class)
    fun getExternalIdFromJson(json: JSONObject) : String? {
        if(json.has(externalCodeKey)){
            return json.getString(externalCodeKey)
        }
        return null
    }
    override fun processData(responseCode: Int, responseMessage: String?, responseJson: JSONObject?) {
        super.processData(responseCode, responseMessage, responseJson)
        if(statusCode in 200..299){
            try {
                val externalId = getExternalIdFromJson(data)
                if(externalId != null){
                    PreferenceUtils.setExternalId(context, externalId)
                }
            }catch (e: JSONException){
                e.printStackTrace()
            }
            // This runs whether or not a code was found or stored.
            callback?.onSuccess(data)
        } else {
            callback?.onFail(ErrorUtils.apiError(statusCode, message))
        }
    }
}
