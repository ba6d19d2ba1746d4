/*
 * Builds URLs for the in-app API and sends requests through BaseClient. A campaign GET sends its
 * reply to an InAppResponse, and an event POST is sent with no response handler. The base URL
 * comes from stored preferences when set, otherwise from a built-in default.
 */
package com.oblazo.android.inapp.api;

import android.content.Context;

import androidx.annotation.Nullable;

import com.oblazo.android.commons.api.BaseClient;
import com.oblazo.android.commons.utils.PreferenceUtils;
import com.oblazo.android.inapp.api.request.CampaignInAppRequest;
import com.oblazo.android.inapp.api.request.EventInAppRequest;
import com.oblazo.android.inapp.api.responses.InAppResponse;
import com.oblazo.android.inapp.callbacks.InAppCallback;

public class InAppClient extends BaseClient {
    /**
     * Debug tag Log.
     */
    private static final String LOG_TAG = "[IND]InAppApi.Client";
    /**
     * Default Api URL.
     */
    private static final String DEFAULT_API_URL = "https://inapp-api.example/v1";
    /**
     * Event notification endpoint.
     */
    private static final String EVENT_PATH = "/event/inApp";

    /**
     * Campaign endpoint.
     */
    private static final String CAMPAIGN_PATH = "/campaign/{tag}";

    /**
     * One trailing slash is stripped, so appending a path that starts with a slash does not double
     * it; a stored value ending in "v1/" becomes "v1".
     */
    private static String resolveBaseUrl(Context context) {
        String baseUrl = PreferenceUtils.getInAppApiURL(context) != null ? PreferenceUtils.getInAppApiURL(context) : DEFAULT_API_URL;
        if ("/".equals(baseUrl.substring(baseUrl.length() - 1))) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }

        return baseUrl;
    }

    public static void getInAppCampaign (CampaignInAppRequest request, @Nullable InAppCallback callback){
        BaseClient.get(resolveBaseUrl(request.getContext()) + CAMPAIGN_PATH, request.getCampaignInAppRequest(), new InAppResponse(request.getContext(), callback));
    }

    public static void postEventRequest (EventInAppRequest request) {
        BaseClient.post(resolveBaseUrl(request.getContext()) + EVENT_PATH, request.EventPostInAppRequest(), null);
    }
}
