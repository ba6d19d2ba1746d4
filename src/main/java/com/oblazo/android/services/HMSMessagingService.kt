/*
 * Receives Huawei push messages and turns their data into a Push. Only pushes whose appKey matches
 * the stored app key are shown. For those, an IO coroutine first downloads the push image and then
 * shows a PushNotificationHMS. That inner subclass hands back the downloaded bitmap when the
 * notification asks for the push's own image URL, so the image is not fetched a second time. A
 * refreshed token is passed to ServiceUtils.registerPushToken when needed and is then stored.
 * Token errors are logged.
 */
package com.oblazo.android.services

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage
import com.oblazo.android.commons.models.ErrorCode
import com.oblazo.android.commons.models.Push
import com.oblazo.android.commons.utils.ErrorUtils
import com.oblazo.android.commons.utils.Log
import com.oblazo.android.commons.utils.PreferenceUtils
import com.oblazo.android.models.PushNotification
import com.oblazo.android.utils.ServiceUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.net.URL

class HMSMessagingService : HmsMessageService() {

    private val tag = "[IND]HMSMessaging"

    /**
     * Each message overwrites this field. The coroutine below works on the captured push it, not
     * on this field.
     */
    var newPush: Push? = null

    /**
     * Get image to set it on the notification
     *
     * @param url - The url for the image
     * @param log - The logger
     * @return The notification Image
     */
    suspend fun getImage(url: String?, log: Log): Bitmap? {
        // This stays null when url is null, when decodeStream cannot decode the stream, or when
        // any exception occurs; exceptions are logged as PUSH_RECEPTION_ERROR.
        var data: Bitmap? = null
        if (url != null) {
            try {
                val src = URL(url)
                // use closes the stream after decoding, even if decoding throws.
                src.openStream().use { connection ->
                    data = BitmapFactory.decodeStream(connection)
                }
            } catch (ex: Exception) {
                log.e(
                    ErrorUtils.pushError(
                        ErrorCode.PUSH_RECEPTION_ERROR.errorId,
                        ex.localizedMessage
                    )
                ).writeLog()
            }
        }
        return data
    }

    override fun onMessageReceived(newRemoteMessage: RemoteMessage?) {
        val context = applicationContext
        val log = Log(tag, context)
        newRemoteMessage?.let { remote ->
            log.d("From: ${remote.from} To: ${remote.to}").writeLog()
            remote.data?.let { data ->
                val jsonObject = JSONObject(data)
                try {
                    // toString(4) pretty-prints the payload with four-space indentation for the
                    // log.
                    log.i("Data: " + jsonObject.toString(4)).writeLog()
                    newPush = Push(jsonObject)
                    newPush?.let {
                        log.d("appKey: " + it.appKey).writeLog()
                        // A push with no appKey is never shown, and neither is one whose appKey
                        // differs from the stored key.
                        if (it.appKey != null && it.appKey == PreferenceUtils.getAppKey(context)) {
                            GlobalScope.launch(Dispatchers.IO) {
                                // Each push keeps its own bitmap, so pushes arriving together do
                                // not take each other's image.
                                var image: Bitmap? = null
                                val imageUrl = it.image
                                if (imageUrl != null) {
                                    // The download runs in its own coroutine, and the IO coroutine
                                    // waits for it with await before building the notification.
                                    val request = GlobalScope.async {
                                        getImage(imageUrl, log)
                                    }
                                    image = request.await()
                                }
                                val notification = PushNotificationHMS(it, image)
                                notification.showNotification(applicationContext)
                            }
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onNewToken(refreshedToken: String?) {
        android.util.Log.d(tag, "Refreshed Huawei token: $refreshedToken")
        val context = applicationContext
        // Registration happens when no token is stored yet, or when a non-null new token differs
        // from the stored one. For example, stored "a" and refreshed "b" registers the new token,
        // while refreshed null does not.
        if (PreferenceUtils.getPushToken(context) == null || (refreshedToken != null && refreshedToken != PreferenceUtils.getPushToken(context))) {
            ServiceUtils.registerPushToken(context, refreshedToken)
        }
        // The token is stored in every case, including null, so the next comparison uses this
        // value.
        PreferenceUtils.setPushToken(context, refreshedToken)
    }

    inner class PushNotificationHMS(private val push: Push, private val image: Bitmap?) : PushNotification(push) {

        /**
         * Returns the bitmap prefetched in onMessageReceived for the push's own image URL. Any other
         * URL (icon, gif frames), or no prefetched bitmap, falls back to the base implementation.
         */
        override fun getImage(url: String?): Bitmap? {
            // If both url and push.image are null they compare equal, but a null prefetched image
            // still falls through to super.
            if (url == push.image) {
                image?.let {
                    return it
                }
            }
            return super.getImage(url)
        }
    }

    override fun onTokenError(ex: Exception?) {
        super.onTokenError(ex)
        val log = Log(tag, applicationContext)
        // The tag is put directly in front of the error message with no separator, and a null
        // exception logs the text "null".
        log.e("$tag${ex?.localizedMessage}").writeLog()
    }
}
