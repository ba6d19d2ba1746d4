/*
 * Holds an optional error code and an optional message, both nullable.
 */
package com.oblazo.android.commons.models

data class Error(val errorCode: ErrorCode?, val errorMessage: String?)
