/*
 * Sends inbox API calls. Each public method resolves the base URL from stored preferences and
 * appends a fixed endpoint path. It then has the given request object fill its query, path or body
 * for that operation, and passes the result to BaseClient's GET, POST or PUT. The response goes to
 * a handler that wraps the caller's callback. The two notification paths serve both reads and
 * updates, told apart by HTTP verb and by which builder prepares the request.
 */
package com.oblazo.android.inbox.api

import android.content.Context

import com.oblazo.android.commons.api.BaseClient
import com.oblazo.android.commons.callbacks.BaseCallback
import com.oblazo.android.commons.utils.PreferenceUtils
import com.oblazo.android.inbox.api.request.InboxAuthenticationRequest
import com.oblazo.android.inbox.api.request.InboxCountersRequest
import com.oblazo.android.inbox.api.request.InboxPushRequest
import com.oblazo.android.inbox.api.response.InboxAuthenticationResponse
import com.oblazo.android.inbox.api.response.InboxResponse

import java.io.UnsupportedEncodingException

import org.json.JSONException

class InboxClient : BaseClient() {

    private val logTag = "[IND]InAppApi.Client"

    private val baseUrl = "https://inbox-api.oblazo.com/v1"

    /**
     * Notification endpoints
     */
    private val notificationPath = "/notification"
    /**
     * Keeps the literal {sendingId} placeholder; InboxPushRequest puts the sending id into its
     * path map under this same string, so the two spellings must match.
     */
    private val notificationWithSendingIdPath = "$notificationPath/{sendingId}"

    /**
     * Counters endpoints
     */
    private val countersPath = "/counters"

    /**
     * Auth webhook endpoint
     */
    private val authWebhookPath = "/auth/webhook"

    // ── Helpers ──────────────────────────────────────────────────────────────

    /**
     * Resolves the base URL from persisted preferences, stripping any trailing slash.
     */
    private fun resolveBaseUrl(context: Context): String {
        // A stored URL takes precedence over the built-in default, and one trailing slash is
        // dropped, so a value ending in "/v2/" becomes ".../v2" and the slash-led endpoint paths
        // join without a double slash.
        val url = (PreferenceUtils.getInBoxApiURL(context) ?: baseUrl).let {
            if (it.substring(it.length - 1) == "/") {
                it.substring(0, it.length - 1)
            } else {
                it
            }
        }
        return url
    }

    @Throws(UnsupportedEncodingException::class)
    fun getInbox(pushRequest: InboxPushRequest, callback: BaseCallback?) {
        val resolvedBaseUrl = resolveBaseUrl(pushRequest.context)
        val url = resolvedBaseUrl + notificationPath

        BaseClient.get(
                url,
                pushRequest.getInboxPushRequest(),
                InboxResponse(pushRequest.context, callback)
        )
    }

    fun getInboxCounter(request: InboxCountersRequest, callback: BaseCallback?) {
        val resolvedBaseUrl = resolveBaseUrl(request.context)
        val url = resolvedBaseUrl + countersPath

        BaseClient.get(
                url,
                request.getInboxCounters(),
                InboxResponse(request.context, callback)
        )
    }

    /**
     * Fetches one notification; setSendingId must be called first, or the request's default id of
     * 0 fills the path.
     */
    fun getInboxPushWithSendingId(pushRequest: InboxPushRequest, callback: BaseCallback?) {
        val resolvedBaseUrl = resolveBaseUrl(pushRequest.context)
        val url = resolvedBaseUrl + notificationWithSendingIdPath

        BaseClient.get(
                url,
                pushRequest.getInboxPushRequestWithSendingId(),
                InboxResponse(pushRequest.context, callback)
        )
    }

    fun postInboxAuth(request: InboxAuthenticationRequest, callback: BaseCallback?) {
        val resolvedBaseUrl = resolveBaseUrl(request.context)
        val url = resolvedBaseUrl + authWebhookPath

        // The only POST here, and the only call answered through InboxAuthenticationResponse; the
        // body is whatever JSON was placed in the request's json field.
        BaseClient.post(
                url,
                request.postInboxAuth(),
                InboxAuthenticationResponse(request.context, callback)
        )
    }

    fun putInboxPush(pushRequest: InboxPushRequest, callback: BaseCallback?) {
        val resolvedBaseUrl = resolveBaseUrl(pushRequest.context)
        val url = resolvedBaseUrl + notificationPath

        // Bulk status update: the body carries the status and the sending ids, and the query
        // carries only externalId.
        BaseClient.put(
                url,
                pushRequest.putInboxPushRequest(),
                InboxResponse(pushRequest.context, callback)
        )
    }

    @Throws(JSONException::class)
    fun putInboxPushWithSendingId(pushRequest: InboxPushRequest, callback: BaseCallback?) {
        val resolvedBaseUrl = resolveBaseUrl(pushRequest.context)
        val url = resolvedBaseUrl + notificationWithSendingIdPath

        BaseClient.put(
                url,
                pushRequest.putInboxPushRequestWithSendingId(),
                InboxResponse(pushRequest.context, callback)
        )
    }
}
