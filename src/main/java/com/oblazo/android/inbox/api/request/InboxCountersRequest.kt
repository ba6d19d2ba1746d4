/*
 * Prepares the query and headers for the inbox counters call. Construction reads the stored
 * external id and, in webhook auth mode, a bearer token; getInboxCounters turns the current
 * external id into the query string.
 */
package com.oblazo.android.inbox.api.request

import android.content.Context

import com.oblazo.android.commons.api.requests.BaseRequest
import com.oblazo.android.commons.utils.PreferenceUtils
import com.oblazo.android.inbox.models.InboxAuthMode

class InboxCountersRequest(context: Context?) : BaseRequest(context) {

    /**
     * External identifier of the destinatary.
     */
    private var externalId: String? = PreferenceUtils.getExternalId(context)

    init {
        val externalIdValue = PreferenceUtils.getExternalId(context)
        if (externalIdValue != null) {
            externalId = externalIdValue
        }

        // The Authorization header is added only when the stored auth mode is webhook and a token
        // is stored; otherwise the request goes without one.
        if (PreferenceUtils.getInboxAuthMode(context) == InboxAuthMode.WEBHOOK.mode) {
            val authToken = PreferenceUtils.getAuthToken(context)
            if (authToken != null) {
                headers["Authorization"] = "Bearer $authToken"
            }
        }
    }

    // ── Helper: Query string ─────────────────────────────────────────────────

    private fun buildParams() =
        "externalId=$externalId"

    // ── Public Requests ──────────────────────────────────────────────────────

    fun getInboxCounters(): BaseRequest {
        params = buildParams()
        return this
    }

    fun setExternalId(externalId: String) {
        this.externalId = externalId
    }
}
