package com.oblazo.android.inbox.callbacks

import android.content.Context
import com.oblazo.android.commons.callbacks.BaseCallback
import com.oblazo.android.commons.models.Error
import com.oblazo.android.commons.models.ErrorCode
import com.oblazo.android.commons.utils.ErrorUtils
import com.oblazo.android.inbox.models.InboxCounters
import org.json.JSONObject

abstract class InboxCountersCallback(context: Context): BaseCallback() {

    abstract fun onSuccess(inboxCounters: InboxCounters?)

    abstract fun onError(error: Error)

    /**
     * A null json fails the cast. That error, or one from InboxCounters, is sent to onError, so
     * onSuccess here only gets non-null counters.
     */
    override fun onSuccess(json: JSONObject?) {
        try {
            val inboxCounters = InboxCounters(json as JSONObject)
            onSuccess(inboxCounters)
        } catch (e: Exception){
            e.printStackTrace()
            onError(ErrorUtils.inboxError(ErrorCode.INBOX_GENERAL_ERROR.errorId, e.message))
        }
    }
    override fun onFail(error: Error) {
        onError(error)
    }
}
