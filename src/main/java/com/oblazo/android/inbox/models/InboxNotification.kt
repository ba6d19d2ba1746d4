/*
 * Builds one inbox entry from a JSON object by copying each field that is present and leaving the
 * defaults for any that are absent. A status outside the three InboxStatus values is stored as
 * null. The nested message is given the stored app key before it becomes a Push. The read flag
 * comes from comparing the sentAt string with the lastAccess string the caller passes in.
 */
package com.oblazo.android.inbox.models

import android.content.Context
import com.oblazo.android.commons.models.Push
import com.oblazo.android.commons.utils.PreferenceUtils
import org.json.JSONException
import org.json.JSONObject

class InboxNotification @Throws(JSONException::class)
/**
 * A null obj leaves every field at its default and read false. A non-null obj that is not a
 * JSONObject throws ClassCastException, and a present key with the wrong type throws
 * JSONException.
 */
constructor(context: Context, obj: Any?, lastAccess: String?) {

    private val idKey: String = "id"
    private val externalIdKey: String = "externalId"
    private val sentAtKey: String = "sentAt"
    private val statusKey: String = "status"
    private val sendingIdKey: String = "sendingId"
    private val campaignIdKey: String = "campaignId"
    private val messageKey: String = "message"
    private val replacementsKey: String = "replacements"

    var id: String = ""
    private var externalId: String = ""
    var sentAt: String? = null
    var status: String? = null
    var sendingId: Int = 0
    var campaignId: Int = 0
    var message: Push? = null
    var read: Boolean = false

    companion object {
        private val notificationsKey: String = "notifications"

        /**
         * Exposes the "notifications" key string as a read-only constant.
         */
        val NOTIFICATIONS: String
            get() = notificationsKey

    }

    init {

        if (obj != null) {
            val json = obj as JSONObject

            if (json.has(idKey))
                id = json.getString(idKey)
            if (json.has(externalIdKey))
                externalId = json.getString(externalIdKey)
            if (json.has(sentAtKey))
                sentAt = json.getString(sentAtKey)
            // The status string is mapped onto the InboxStatus constants. For example "click"
            // stays "click", while "opened" becomes null; a missing key also leaves status null.
            if (json.has(statusKey)) {
                val statusStr = json.getString(statusKey)
                status = if (statusStr == InboxStatus.SENT.status) {
                    InboxStatus.SENT.status
                } else if (statusStr == InboxStatus.CLICK.status) {
                    InboxStatus.CLICK.status
                } else if (statusStr == InboxStatus.DELETED.status) {
                    InboxStatus.DELETED.status
                } else {
                    null
                }
            }
            if (json.has(sendingIdKey))
                sendingId = json.getInt(sendingIdKey)
            if (json.has(campaignIdKey))
                campaignId = json.getInt(campaignIdKey)
            if (json.has(messageKey)) {
                // This uses getJSONObject, so a "message" value that is not an object throws
                // JSONException.
                val jsonMessage = json.getJSONObject(messageKey)
                // put writes into the nested object of the caller's JSON, so the added appKey is
                // also visible in obj after construction.
                jsonMessage.put("appKey", PreferenceUtils.getAppKey(context))
                message = Push(jsonMessage)
            }

            // A notification sent before the last inbox access counts as read
            if (sentAt != null && lastAccess != null
                && sentAt!!.compareTo(lastAccess) < 0){
                read = true
            }
        }
    }
}
