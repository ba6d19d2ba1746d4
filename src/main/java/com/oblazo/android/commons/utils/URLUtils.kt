/*
 * Checks whether text parses as a java.net.URI with a scheme and either a host or a path.
 */
package com.oblazo.android.commons.utils

import java.net.URI
import java.net.URISyntaxException

object URLUtils {

    /**
     * True for a URL with a scheme and a host or path, such as "https://example.com/x" or
     * "market://details?id=app". Null, "example.com" or "tel:123" are not valid.
     */
    @JvmStatic
    fun isValidURL(url: String?): Boolean {
        if (url == null) {
            return false
        }
        return try {
            val uri = URI(url)
            uri.scheme != null && (!uri.host.isNullOrEmpty() || !uri.path.isNullOrEmpty())
        } catch (e: URISyntaxException) {
            false
        }
    }
}
