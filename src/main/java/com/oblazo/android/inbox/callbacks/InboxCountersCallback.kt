package com.oblazo.android.inbox.callbacks

import android.content.Context
import com.oblazo.android.commons.callbacks.BaseCallback
import com.oblazo.android.commons.models.Error
import com.oblazo.android.inbox.models.InboxCounters
import org.json.JSONObject

abstract class InboxCountersCallback(context: Context): BaseCallback() {

    abstract fun onSuccess(inboxCounters: InboxCounters?)

    abstract fun onError(error: Error)

    /**
     * A null json skips onSuccess entirely. Parse errors from InboxCounters are printed and never
     * reach onError, so onSuccess here only gets non-null counters.
     */
    override fun onSuccess(json: JSONObject?) {
        try {
            if (json != null) {
                val inboxCounters = InboxCounters(json)
                onSuccess(inboxCounters)
            }
        } catch (e: Exception){
            e.printStackTrace()
        }
    }
    override fun onFail(error: Error) {
        onError(error)
    }
}
