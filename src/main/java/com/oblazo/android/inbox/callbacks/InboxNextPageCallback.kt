/*
 * Abstract callback with a Context. Its success receives an Inbox plus a nullable list of
 * notifications, and its failure receives an Error.
 */
package com.oblazo.android.inbox.callbacks

import android.content.Context
import com.oblazo.android.commons.models.Error
import com.oblazo.android.inbox.Inbox
import com.oblazo.android.inbox.models.InboxNotification

abstract class InboxNextPageCallback(val context: Context){

    abstract fun onSuccess(inbox: Inbox, newNotifications : ArrayList<InboxNotification>?)

    abstract fun onFail(error: Error)
}
