/*
 * Lists the inbox notification statuses with the strings used in the JSON.
 */
package com.oblazo.android.inbox.models

enum class InboxStatus(val status: String) {
    SENT("sent"),
    CLICK("click"),
    DELETED("deleted")
}
