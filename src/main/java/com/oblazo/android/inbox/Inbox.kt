/*
 * Wraps a paged list of inbox notifications and the calls that change them on the server. The
 * companion starts things: getInbox requests page 1 of 20 for the stored external id, and
 * getMessagesCount asks for the counters. An Inbox built from a reply grows through getNextPage,
 * which reuses its pageSize and tracks page and isRequestingPage. The other methods pass the
 * server's answers straight to their callbacks and leave the loaded list as it is.
 */
package com.oblazo.android.inbox

import android.content.Context
import com.oblazo.android.commons.callbacks.BaseCallback
import com.oblazo.android.commons.models.Error
import com.oblazo.android.commons.models.ErrorCode
import com.oblazo.android.commons.utils.ErrorUtils
import com.oblazo.android.commons.utils.PreferenceUtils
import com.oblazo.android.inbox.api.InboxClient
import com.oblazo.android.inbox.api.request.InboxCountersRequest
import com.oblazo.android.inbox.api.request.InboxPushRequest
import com.oblazo.android.inbox.callbacks.InboxBaseCallback
import com.oblazo.android.inbox.callbacks.InboxCallback
import com.oblazo.android.inbox.callbacks.InboxCountersCallback
import com.oblazo.android.inbox.callbacks.InboxNextPageCallback
import com.oblazo.android.inbox.callbacks.InboxNotificationsCallback
import com.oblazo.android.inbox.models.InboxNotification
import com.oblazo.android.inbox.models.InboxStatus
import org.json.JSONException
import org.json.JSONObject

/**
 * One page of the inbox, built from the inbox JSON. Missing keys leave lastAccess null, the
 * numbers 0 and no notifications. getNextPage appends later pages to the same object.
 */
class Inbox @Throws(JSONException::class) constructor(context: Context, json: JSONObject) {

    private val lastAccessKey = "lastAccess"
    private val countKey = "count"
    private val pageSizeKey = "pageSize"
    private val pageKey = "page"

    /**
     * Date of the last access to the inbox; notifications sent before it are read.
     */
    val lastAccess: String?
    /**
     * Total number of notifications, over all pages.
     */
    val count: Int
    /**
     * Taken from the first reply and reused for every later page, so pages stay aligned.
     */
    val pageSize: Int
    /**
     * Last page loaded.
     */
    var page: Int
        private set
    /**
     * Notifications of every page loaded so far.
     */
    val notifications: ArrayList<InboxNotification> = ArrayList()

    /**
     * True while getNextPage waits for the server, so a second call does not load a page twice.
     */
    private var isRequestingPage = false

    companion object {
        private const val firstPage = 1
        private const val defaultPageSize = 20

        /**
         * Gets the first page of the inbox of the stored external id. Without one, the callback
         * fails at once and nothing is requested.
         */
        fun getInbox(context: Context, callback: InboxCallback) {
            // Checked here, so without an id nothing is sent and the callback fails on the calling
            // thread.
            if (PreferenceUtils.getExternalId(context) == null) {
                callback.onFail(ErrorUtils.inboxError(ErrorCode.INBOX_GET_ERROR.errorId, ErrorUtils.INBOX_EXTERNAL_ID_NO_REGISTERED))
                return
            }
            val request = InboxPushRequest(context)
            // Always starts at page 1 with 20 per page; later pages use the pageSize the server
            // returns.
            request.setPage(firstPage)
            request.setPageSize(defaultPageSize)
            InboxClient().getInbox(request, callback)
        }

        /**
         * Gets the counters (sent, click, deleted, unread) of the inbox.
         */
        fun getMessagesCount(context: Context, callback: InboxCountersCallback) {
            InboxClient().getInboxCounter(InboxCountersRequest(context), callback)
        }
    }

    init {
        // isNull is needed because getString on a JSON null returns the text "null", which would
        // otherwise become the lastAccess date.
        lastAccess = if (json.has(lastAccessKey) && !json.isNull(lastAccessKey)) json.getString(lastAccessKey) else null
        // getInt throws JSONException for a present value that is neither a number nor numeric
        // text, and the whole constructor then fails.
        count = if (json.has(countKey)) json.getInt(countKey) else 0
        pageSize = if (json.has(pageSizeKey)) json.getInt(pageSizeKey) else 0
        page = if (json.has(pageKey)) json.getInt(pageKey) else 0

        if (json.has(InboxNotification.NOTIFICATIONS)) {
            val jsonNotifications = json.getJSONArray(InboxNotification.NOTIFICATIONS)
            for (i in 0 until jsonNotifications.length()) {
                notifications.add(InboxNotification(context, jsonNotifications.getJSONObject(i), lastAccess))
            }
        }
    }

    /**
     * Loads the page after the last one loaded and appends its notifications to this inbox. The
     * callback gets this inbox and the new notifications only. It fails while a page is being
     * requested, and when every notification is already loaded (page * pageSize >= count).
     */
    fun getNextPage(context: Context, callback: InboxNextPageCallback) {
        if (isRequestingPage) {
            callback.onFail(ErrorUtils.inboxError(ErrorCode.INBOX_GENERAL_ERROR.errorId, ErrorUtils.INBOX_IS_REQUESTING_PAGE))
            return
        }
        // Example: with count 45 and pageSize 20, page 1 gives 20 < 45 and page 2 gives 40 < 45,
        // so both load the next page. Page 3 gives 60 >= 45 and fails. A count or pageSize of 0
        // fails at once.
        if (page * pageSize >= count) {
            callback.onFail(ErrorUtils.inboxError(ErrorCode.INBOX_GET_PAGE_ERROR.errorId, ErrorUtils.INBOX_GET_PAGE_ERROR))
            return
        }

        // page advances only after a good reply, so a failed request can be retried for the same
        // page.
        val nextPage = page + 1
        val request = InboxPushRequest(context)
        request.setPage(nextPage)
        request.setPageSize(pageSize)

        // Set before the call and cleared first in both callbacks, including when the reply fails
        // to parse.
        isRequestingPage = true
        InboxClient().getInbox(request, object : BaseCallback() {
            override fun onSuccess(json: JSONObject?) {
                isRequestingPage = false
                // A reply that is not a valid inbox page fails the callback and leaves this inbox
                // as it was.
                val newNotifications = try {
                    // The reply is parsed as a throwaway Inbox just for its notifications. Its
                    // count, page and pageSize are ignored, so count stays the first page's total.
                    // A null reply fails the cast and lands in the catch.
                    Inbox(context, json as JSONObject).notifications
                } catch (e: Exception) {
                    callback.onFail(ErrorUtils.inboxError(ErrorCode.INBOX_GET_PAGE_ERROR.errorId, e.message))
                    return
                }
                // Notifications are added before page moves, and the callback runs last, seeing
                // both.
                notifications.addAll(newNotifications)
                page = nextPage
                // this@Inbox is the outer inbox; a bare this here would be the anonymous callback.
                callback.onSuccess(this@Inbox, newNotifications)
            }

            override fun onFail(error: Error) {
                isRequestingPage = false
                callback.onFail(error)
            }
        })
    }

    /**
     * Sets the same status on every notification in sendingIds.
     */
    fun massiveEditNotifications(context: Context, sendingIds: ArrayList<Int>, status: InboxStatus, callback: InboxBaseCallback) {
        val request = InboxPushRequest(context)
        request.setSendingIds(sendingIds)
        request.setStatus(status.status)
        InboxClient().putInboxPush(request, object : BaseCallback() {
            override fun onSuccess(json: JSONObject?) {
                // The reply body is ignored, and this inbox's loaded notifications are not
                // updated.
                callback.onSuccess()
            }

            override fun onFail(error: Error) {
                callback.onFail(error)
            }
        })
    }

    /**
     * Gets one notification from the server.
     */
    fun getInfoFromNotification(context: Context, sendingId: Int, callback: InboxNotificationsCallback) {
        val request = InboxPushRequest(context)
        request.setSendingId(sendingId)
        // Goes to the server even when the notification is already in the loaded list.
        InboxClient().getInboxPushWithSendingId(request, callback)
    }

    /**
     * Sets the status of one notification; the callback gets the notification the server returns.
     */
    fun modifyStatusFromNotification(context: Context, sendingId: Int, status: InboxStatus, callback: InboxNotificationsCallback) {
        val request = InboxPushRequest(context)
        request.setSendingId(sendingId)
        request.setStatus(status.status)
        // As in massiveEditNotifications, the loaded list is not updated; only the callback sees
        // the server's version.
        InboxClient().putInboxPushWithSendingId(request, callback)
    }
}
