/*
 * Each instance holds one pending line. d, i and e overwrite the level and message, so two of them
 * before a writeLog lose the first. They return the same object, which is what makes one-line
 * chains possible. An Error with a null errorCode prints as "null(null): message".
 */
package com.oblazo.android.commons.utils

import android.content.Context
import com.oblazo.android.commons.models.Error

/**
 * Chainable logger: d, i and e keep a message with its level, and writeLog writes the last one to
 * android.util.Log under the tag, e.g. log.e("failed").writeLog(). The context is not used.
 */
class Log(private val tag: String, context: Context?) {
    private var level = android.util.Log.DEBUG
    private var message: String? = null

    fun d(message: String): Log = keep(android.util.Log.DEBUG, message)

    fun i(message: String): Log = keep(android.util.Log.INFO, message)

    fun e(message: String): Log = keep(android.util.Log.ERROR, message)

    /**
     * Logs the error as "CODE(id): message".
     */
    fun e(error: Error): Log =
        keep(android.util.Log.ERROR, "${error.errorCode}(${error.errorCode?.errorId}): ${error.errorMessage}")

    /**
     * Writes nothing before a message is kept.
     */
    fun writeLog() {
        // Writing does not clear the message, so a second writeLog repeats the last line.
        message?.let { android.util.Log.println(level, tag, it) }
    }

    private fun keep(level: Int, message: String): Log {
        // Level and message are replaced together, so the written line always has the level it was
        // kept with.
        this.level = level
        this.message = message
        return this
    }
}
