/*
 * Turns a JSON reply into a single InboxNotification for the subclass. onSuccess builds the
 * notification from the context and the JSON, passing null as the third argument. Any exception,
 * including one thrown by the subclass's onSuccess(inboxNotification), is reported to onError as a
 * general inbox error. A failed request goes to onError unchanged.
 */
package com.oblazo.android.inbox.callbacks

import android.content.Context
import com.oblazo.android.commons.callbacks.BaseCallback
import com.oblazo.android.commons.models.Error
import com.oblazo.android.commons.models.ErrorCode
import com.oblazo.android.commons.utils.ErrorUtils
import com.oblazo.android.inbox.models.InboxNotification
import org.json.JSONObject

abstract class InboxNotificationsCallback(val context: Context): BaseCallback() {

    abstract fun onSuccess(inboxNotification: InboxNotification?)

    abstract fun onError(error: Error)

    override fun onSuccess(json: JSONObject?) {
        try {
            // A null json fails the cast. That error, or one from InboxNotification, goes to
            // onError.
            val inboxNotification = InboxNotification(context, json as JSONObject, null)
            // A constructor either returns an object or throws, so this never passes null despite
            // the nullable parameter.
            onSuccess(inboxNotification)
        } catch (e: Exception){
            e.printStackTrace()
            onError(ErrorUtils.inboxError(ErrorCode.INBOX_GENERAL_ERROR.errorId, e.message))
        }
    }
    override fun onFail(error: Error) {
        onError(error)
    }
}
