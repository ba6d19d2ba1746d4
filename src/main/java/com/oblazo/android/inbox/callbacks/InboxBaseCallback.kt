/*
 * Abstract callback holding a Context, with argument-free success and error-carrying failure.
 */
package com.oblazo.android.inbox.callbacks

import android.content.Context
import com.oblazo.android.commons.models.Error

abstract class InboxBaseCallback(val context: Context) {

    abstract fun onSuccess()

    abstract fun onFail(error: Error)
}
