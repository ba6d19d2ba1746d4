/*
 * Campaign fetches use this request. setInAppId stores the id, and getCampaignInAppRequest writes
 * it into the inherited path map, which BaseClient substitutes into the URL. For example, id
 * "summer" turns ".../{tag}" into ".../summer".
 */
package com.oblazo.android.inapp.api.request;

import android.content.Context;

import com.oblazo.android.commons.api.requests.BaseRequest;

/**
 * Request for the campaign endpoint. The campaign id fills the "{tag}" placeholder of the path.
 */
public class CampaignInAppRequest extends BaseRequest {

    /**
     * Must match the placeholder in InAppClient's campaign path.
     */
    private static final String TAG_PLACEHOLDER = "{tag}";

    /**
     * Id (tag) of the campaign to retrieve.
     */
    private String inAppId;

    public CampaignInAppRequest(Context context) {
        super(context);
    }

    public void setInAppId(String inAppId) {
        this.inAppId = inAppId;
    }

    /**
     * Builds the GET campaign request.
     * @return this request, with the campaign id in its path map
     */
    public BaseRequest getCampaignInAppRequest() {
        // Call setInAppId first; the id is read here, not when it is set.
        getPath().put(TAG_PLACEHOLDER, inAppId);
        // Returns itself, so the same object, with its headers and params, goes to the client.
        // Calling again only overwrites the "{tag}" entry.
        return this;
    }
}
