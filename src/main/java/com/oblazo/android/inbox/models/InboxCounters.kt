/*
 * Parses an inbox counters JSON object into click, sent and deleted totals plus an optional nested
 * unread block. The outer init reads each key only when present, so absent totals stay 0, and
 * hands the "unread" object to the inner Unread class. Unread in turn reads an optional count and
 * lastAccess string.
 */
package com.oblazo.android.inbox.models

import org.json.JSONException
import org.json.JSONObject

/**
 * Keys that are missing keep their defaults, but a key that is present with a value getInt cannot
 * convert throws JSONException out of the constructor.
 */
class InboxCounters @Throws(JSONException::class) constructor(json: JSONObject) {

    private val clickKey = "click"
    private val sentKey = "sent"
    private val deletedKey = "deleted"
    private val unreadKey = "unread"

    var click: Int = 0
    var sent: Int = 0
    var deleted: Int = 0
    /**
     * Stays null when the JSON has no "unread" key, so callers must handle its absence.
     */
    var unread: Unread? = null
        private set

    init {
        if (json.has(clickKey))
            this.click = json.getInt(clickKey)
        if (json.has(sentKey))
            this.sent = json.getInt(sentKey)
        if (json.has(deletedKey))
            this.deleted = json.getInt(deletedKey)
        if (json.has(unreadKey)) {
            this.unread = Unread(json.getJSONObject(unreadKey))
        }
    }

    /**
     * It is declared inner, so an Unread can only be built through an InboxCounters instance. A
     * non-JSONObject argument fails the cast with ClassCastException.
     */
    inner class Unread @Throws(JSONException::class)
    constructor(obj: Any) {

        private val countKey = "count"
        private val lastAccessKey = "lastAccess"

        /**
         * Unlike the outer totals, an absent count stays null rather than 0, which lets callers
         * tell "missing" apart from "zero unread".
         */
        var count: Int? = null
            private set
        var lastAccess: String? = null

        init {
            val json = obj as JSONObject

            if (json.has(this.countKey))
                this.count = json.getInt(this.countKey)
            if (json.has(this.lastAccessKey))
                this.lastAccess = json.getString(this.lastAccessKey)
        }
    }

}
