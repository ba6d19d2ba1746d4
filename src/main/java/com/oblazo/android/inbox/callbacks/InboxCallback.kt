/*
 * Turns a JSON reply into an Inbox for the subclass. onSuccess builds an Inbox from the context
 * and the JSON and passes it on. A failed request is forwarded to onError unchanged.
 */
package com.oblazo.android.inbox.callbacks

import android.content.Context
import com.oblazo.android.commons.callbacks.BaseCallback
import com.oblazo.android.commons.models.Error
import com.oblazo.android.commons.models.ErrorCode
import com.oblazo.android.commons.utils.ErrorUtils
import com.oblazo.android.inbox.Inbox
import org.json.JSONObject

abstract class InboxCallback(val context: Context): BaseCallback() {

    abstract fun onSuccess(inbox: Inbox)

    abstract fun onError(error: Error)

    /**
     * A null json fails the cast. That error, or one from Inbox, is sent to onError.
     */
    override fun onSuccess(json: JSONObject?) {
        try {
            val inbox = Inbox(context, json as JSONObject)
            // This call sits inside the try, so an exception thrown by the subclass's
            // onSuccess(inbox) is also reported as an inbox-get error.
            onSuccess(inbox)
        } catch (e: Exception){
            e.printStackTrace()
            onError(ErrorUtils.inboxError(ErrorCode.INBOX_GET_ERROR.errorId, e.message))
        }
    }
    override fun onFail(error: Error) {
        onError(error)
    }
}
