/*
 * Holds the parameters for inbox notification calls and turns them into a query string, path value
 * or JSON body, depending on which builder InboxClient invokes. Setters fill the fields first;
 * each builder then writes params, path or body on the inherited request and returns this same
 * object. Construction reads the stored external id and, in webhook auth mode, adds a bearer token
 * header, so every built call carries externalId in its query.
 */
package com.oblazo.android.inbox.api.request

import android.content.Context

import com.oblazo.android.commons.api.requests.BaseRequest
import com.oblazo.android.commons.utils.PreferenceUtils
import com.oblazo.android.inbox.models.InboxAuthMode
import com.oblazo.android.inbox.models.InboxStatus

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class InboxPushRequest(context: Context?) : BaseRequest(context) {

    /**
     * Sending id of the push.
     */
    private var sendingId: Int = 0

    /**
     * Sending ids to update.
     */
    private var sendingIds: ArrayList<Int>? = null

    /**
     * External identifier of the destinatary.
     */
    private var externalId: String? = PreferenceUtils.getExternalId(context)

    private val sendingIdPlaceholder = "{sendingId}"

    /**
     * Extra params
     */
    private var page: Int? = null
    private var pageSize: Int? = null
    private var dateFrom: String? = null
    private var dateTo: String? = null
    /**
     * Statuses to filter by in GET queries; they are sent as one comma-joined status parameter.
     */
    private var allStatus: Array<InboxStatus>? = null

    /**
     * The status of the notification
     */
    private var status: String? = null

    init {
        val externalIdValue = PreferenceUtils.getExternalId(context)
        if (externalIdValue != null) {
            externalId = externalIdValue
        }

        if (PreferenceUtils.getInboxAuthMode(context) == InboxAuthMode.WEBHOOK.mode) {
            val authToken = PreferenceUtils.getAuthToken(context)
            if (authToken != null) {
                headers["Authorization"] = "Bearer $authToken"
            }
        }
    }

    // ── Helper: JSON body for PUT ────────────────────────────────────────────

    private fun buildJsonBody(): JSONObject {
        val json = JSONObject()
        val sendingIdsArray = JSONArray()

        try {
            // If status was never set, org.json drops the key instead of writing null, while
            // sendingIds is always written, as an empty array when no list was given.
            json.put("status", status)

            sendingIds?.let { list ->
                for (i in 0 until list.size) {
                    sendingIdsArray.put(list[i])
                }
            }

            json.put("sendingIds", sendingIdsArray)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return json
    }

    @Throws(JSONException::class)
    private fun buildStatusJson(): JSONObject {
        return JSONObject().put("status", status)
    }

    // ── Helper: Query string ─────────────────────────────────────────────────

    @Throws(UnsupportedEncodingException::class)
    private fun buildQuery(): String {
        // Each optional parameter is appended with a trailing "&" and externalId always comes last
        // without one, so page=2 and pageSize=20 give "page=2&pageSize=20&externalId=…"; dateFrom
        // and dateTo go in as given, without encoding.
        var query = ""

        if (page != null) {
            query += "page=$page&"
        }
        if (pageSize != null) {
            query += "pageSize=$pageSize&"
        }
        if (dateFrom != null) {
            query += "dateFrom=$dateFrom&"
        }
        if (dateTo != null) {
            query += "dateTo=$dateTo&"
        }

        allStatus?.let { statusArray ->
            var statusData = ""
            for (i in 0 until statusArray.size) {
                statusData += statusArray[i].toString()
                if (i != statusArray.size - 1) {
                    statusData += ","
                }
            }
            // Each status's toString() is joined with commas, lowercased in the default locale and
            // URL-encoded, so two statuses whose toString() gives "A" and "B" become
            // "status=a%2Cb".
            query += "status=${URLEncoder.encode(statusData.lowercase(Locale.getDefault()), "utf-8")}&"
        }

        query += buildExternalIdParam()

        return query
    }

    private fun buildExternalIdParam() =
        "externalId=$externalId"

    // ── Public Requests ──────────────────────────────────────────────────────

    @Throws(UnsupportedEncodingException::class)
    fun getInboxPushRequest(): BaseRequest {
        params = buildQuery()
        return this
    }

    fun getInboxPushRequestWithSendingId(): BaseRequest {
        // The sending id is 0 when setSendingId was not called; the placeholder key matches the
        // one in InboxClient's path constant.
        path.put(sendingIdPlaceholder, sendingId.toString())
        params = buildExternalIdParam()
        return this
    }

    fun putInboxPushRequest(): BaseRequest {
        params = buildExternalIdParam()
        // Used for bulk status updates: the status plus the list of sending ids.
        body = buildJsonBody()
        return this
    }

    @Throws(JSONException::class)
    fun putInboxPushRequestWithSendingId(): BaseRequest {
        path.put(sendingIdPlaceholder, sendingId.toString())
        params = buildExternalIdParam()
        // Only the status goes in the body here; the target notification is named by the path.
        body = buildStatusJson()

        return this
    }

    fun setAllStatus(allStatus: Array<InboxStatus>) {
        this.allStatus = allStatus
    }

    fun setDateFrom(dateFrom: String) {
        this.dateFrom = dateFrom
    }

    fun setDateTo(dateTo: String) {
        this.dateTo = dateTo
    }

    fun setExternalId(externalId: String) {
        this.externalId = externalId
    }

    fun setPage(page: Int) {
        this.page = page
    }

    fun setPageSize(pageSize: Int) {
        this.pageSize = pageSize
    }

    fun setSendingId(sendingId: Int) {
        this.sendingId = sendingId
    }

    fun setSendingIds(sendingIds: ArrayList<Int>) {
        this.sendingIds = sendingIds
    }

    fun setStatus(status: String) {
        this.status = status
    }
}
