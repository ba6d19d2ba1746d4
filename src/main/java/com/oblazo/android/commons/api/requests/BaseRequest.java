/*
 * Holds what one HTTP call needs, and BaseClient reads it once, when the call is sent. The header
 * and path maps are created with the request and never replaced, so callers and subclasses add
 * entries through the getters.
 */
package com.oblazo.android.commons.api.requests;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * What BaseClient sends: headers, path placeholders, the query string and a JSON body.
 */
public class BaseRequest {
    /**
     * Kept so subclasses can read settings, as EventInAppRequest does through getContext to fetch
     * the app key.
     */
    private final Context context;
    private final HashMap<String, String> headers = new HashMap<>();
    /**
     * Placeholder to value, e.g. "{tag}" to "abc"; BaseClient replaces each key in the URL.
     */
    private final HashMap<String, String> path = new HashMap<>();
    /**
     * Query string without the leading '?'; null sends none.
     */
    private String params;
    /**
     * JSON body; null sends none.
     */
    private JSONObject body;

    public BaseRequest(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns the live map, not a copy, so entries put into it are sent.
     */
    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public HashMap<String, String> getPath() {
        return path;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public JSONObject getBody() {
        return body;
    }

    public void setBody(JSONObject body) {
        this.body = body;
    }
}
