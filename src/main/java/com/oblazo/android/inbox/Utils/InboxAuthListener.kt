package com.oblazo.android.inbox.Utils

/**
 * Listener for inbox authentication. The responses hold a field of this type but never call it,
 * so it declares no members.
 */
interface InboxAuthListener
