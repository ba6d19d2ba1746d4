/*
 * Registers the device's push token with the push server. resolvePushUrl takes the base URL from
 * preferences, or the built-in default when none is stored. registerPushToken posts a JSON body
 * with the app key, the token and the platform to that base plus the device path. The URL is
 * resolved on every call, so a changed preference applies to the next registration.
 */
package com.oblazo.android.utils;

import android.content.Context;

import com.oblazo.android.commons.api.BaseClient;
import com.oblazo.android.commons.api.requests.BaseRequest;
import com.oblazo.android.commons.models.ErrorCode;
import com.oblazo.android.commons.utils.ErrorUtils;
import com.oblazo.android.commons.utils.Log;
import com.oblazo.android.commons.utils.PreferenceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls to the push server: device registration
 */
public class ServiceUtils {
    /**
     * Debug tag Log.
     */
    private static final String TAG = "[IND]ServiceUtils";
    /**
     * Default push Api URL.
     */
    private static final String DEFAULT_API_URL = "https://push-api.example/v1";
    /**
     * Device registration endpoint.
     */
    private static final String DEVICE_PATH = "/device";

    /**
     * Keys of the registration body: with every value present the server receives appKey,
     * pushToken and platform "android".
     */
    private static final String KEY_APP_KEY = "appKey";
    private static final String KEY_PUSH_TOKEN = "pushToken";
    private static final String KEY_PLATFORM = "platform";
    private static final String PLATFORM = "android";

    /**
     * Base URL of the push server, from preferences or the default one, without a trailing slash.
     *
     * @param context Context to read preferences
     * @return base URL to which the endpoint paths are appended
     */
    public static String resolvePushUrl(Context context) {
        // As in InAppClient, the stored URL must be non-empty, and one trailing slash is stripped.
        String baseUrl = PreferenceUtils.getPushApiURL(context) != null ? PreferenceUtils.getPushApiURL(context) : DEFAULT_API_URL;
        // Example: a stored base ending in "v1/" becomes one ending in "v1", so DEVICE_PATH is
        // appended as "v1/device" rather than "v1//device".
        if ("/".equals(baseUrl.substring(baseUrl.length() - 1))) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        return baseUrl;
    }

    /**
     * Registers the push token of this device, with the app key, on the push server
     *
     * @param context   Context to read preferences and send the request
     * @param pushToken token given by the push service
     */
    public static void registerPushToken(Context context, String pushToken) {
        // A null token or app key leaves its key out of the body, because put with null removes
        // the key. The outcome of the post is not reported.
        JSONObject jObject = new JSONObject();
        try {
            jObject.put(KEY_APP_KEY, PreferenceUtils.getAppKey(context));
            jObject.put(KEY_PUSH_TOKEN, pushToken);
            jObject.put(KEY_PLATFORM, PLATFORM);
        } catch (JSONException ex) {
            // The exception is only logged and the method goes on, so the post is still sent with
            // whatever keys were put before the failure.
            new Log(TAG, context).e(ErrorUtils.INSTANCE.pushError(ErrorCode.PUSH_DEVICE_ERROR.getErrorId(), ex.getLocalizedMessage())).writeLog();
        }

        BaseRequest request = new BaseRequest(context);
        request.setBody(jObject);
        BaseClient.post(resolvePushUrl(context) + DEVICE_PATH, request, null);
    }
}
