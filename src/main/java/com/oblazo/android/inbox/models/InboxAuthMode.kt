/*
 * Lists the inbox authentication modes, each with its lowercase string value.
 */
package com.oblazo.android.inbox.models

enum class InboxAuthMode(val mode: String) {
    NONE("none"),
    WEBHOOK("webhook"),
    DEFAULT("default")
}
