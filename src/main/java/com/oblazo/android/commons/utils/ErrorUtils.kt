/*
 * Turns numeric status codes from push, in-app, API and inbox sources into Error values. Each
 * function maps code ranges or exact codes to an ErrorCode. When message is null, it uses a
 * default message named after that source.
 */
package com.oblazo.android.commons.utils

import com.oblazo.android.commons.models.Error
import com.oblazo.android.commons.models.ErrorCode

object ErrorUtils {
    const val INBOX_EXTERNAL_ID_NO_REGISTERED = "External Id not registered"
    const val INBOX_EMPTY = "There are no messages on Inbox"
    const val INBOX_IS_REQUESTING_PAGE = "Wait. Is Requesting new page"
    const val INBOX_GET_PAGE_ERROR = "There are no more messages on Inbox"
    const val INAPP_ERROR_CONTENT_MESSAGE = "InApp error with content"

    fun pushError(statusCode: Int?, message: String?): Error {
        // A null status becomes 1999, which matches no range and gives GENERAL_ERROR. For example,
        // 1250 gives PUSH_RECEPTION_ERROR, and 1750 gives GENERAL_ERROR because the ranges stop at
        // 1699.
        return when (statusCode ?: 1999) {
            in 1000..1199 -> Error(ErrorCode.PUSH_INITIALIZATION_ERROR, message ?: "pushError")
            in 1200..1399 -> Error(ErrorCode.PUSH_RECEPTION_ERROR, message ?: "pushError")
            in 1400..1499 -> Error(ErrorCode.PUSH_TOPICS_ERROR, message ?: "pushError")
            in 1500..1599 -> Error(ErrorCode.PUSH_DEVICE_ERROR, message ?: "pushError")
            in 1600..1699 -> Error(ErrorCode.PUSH_EVENT_ERROR, message ?: "pushError")
            else -> Error(ErrorCode.GENERAL_ERROR, message ?: "pushError")
        }
    }

    fun inappError(statusCode: Int?, message: String?): Error {
        // A null status becomes 2999, which is past 2299, so it returns GENERAL_ERROR. By
        // contrast, 2150 returns INAPP_ERROR.
        return when (statusCode ?: 2999) {
            in 2000..2199 -> Error(ErrorCode.INAPP_ERROR, message ?: "inappError")
            in 2200..2299 -> Error(ErrorCode.INAPP_POPUP_ERROR, message ?: "inappError")
            else -> Error(ErrorCode.GENERAL_ERROR, message ?: "inappError")
        }
    }

    fun apiError(statusCode: Int?, message: String?): Error {
        // A null status becomes 999, which matches nothing and returns GENERAL_ERROR. Any 5xx code
        // maps to API_SERVER_ERROR. A 4xx code other than 400, 401, 403, 404 and 409 (for example
        // 422) also falls to GENERAL_ERROR.
        return when (statusCode ?: 999) {
            in 500..599 -> Error(ErrorCode.API_SERVER_ERROR, message ?: "apiError")
            400 -> Error(ErrorCode.API_PARAMETER_MISSING, message ?: "apiError")
            401 -> Error(ErrorCode.API_APPKEY_NOT_VALID, message ?: "apiError")
            403 -> Error(ErrorCode.API_FORBIDDEN_REQUEST, message ?: "apiError")
            404 -> Error(ErrorCode.API_DEVICE_NOT_FOUND, message ?: "apiError")
            409 -> Error(ErrorCode.API_TOPICS_ARE_INSERTED, message ?: "apiError")
            else -> Error(ErrorCode.GENERAL_ERROR, message ?: "apiError")
        }
    }

    fun inboxError(statusCode: Int?, message: String?): Error{
        // Only 3001 and 3011 are matched exactly. Every other code, including the 3999 used for
        // null, returns INBOX_GENERAL_ERROR rather than GENERAL_ERROR.
        return when (statusCode ?: 3999) {
            3001 -> Error(ErrorCode.INBOX_GET_ERROR, message ?: "inboxError")
            3011 -> Error(ErrorCode.INBOX_GET_PAGE_ERROR, message ?: "inboxError")
            else -> Error(ErrorCode.INBOX_GENERAL_ERROR, message ?: "inboxError")
        }
    }
}
