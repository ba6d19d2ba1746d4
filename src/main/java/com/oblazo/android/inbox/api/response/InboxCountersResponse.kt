/*
 * Routes the reply to a counters request. After the base class processes the response, a status
 * from 200 to 299 hands the data object to the callback's onSuccess. Any other status becomes an
 * API error for onFail.
 */
package com.oblazo.android.inbox.api.response

import android.content.Context
import com.oblazo.android.commons.api.responses.BaseResponse
import com.oblazo.android.commons.callbacks.BaseCallback
import com.oblazo.android.commons.utils.ErrorUtils
import com.oblazo.android.inbox.Utils.InboxAuthListener
import org.json.JSONObject

internal class InboxCountersResponse(context: Context, callback: BaseCallback?): BaseResponse(context, callback) {
    private var authListener: InboxAuthListener? = null

    override fun processData(responseCode: Int, responseMessage: String?, responseJson: JSONObject?) {
        super.processData(responseCode, responseMessage, responseJson)
        // The range is inclusive at both ends, so 204 succeeds and 300 fails.
        if(statusCode in 200..299){
            callback?.onSuccess(data)
        } else {
            callback?.onFail(ErrorUtils.apiError(statusCode, message))
        }
    }
}
