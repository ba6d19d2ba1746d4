/*
 * Subclasses such as InAppCallback turn onSuccess into a typed result, while onFail carries an
 * Error.
 */
package com.oblazo.android.commons.callbacks;

import com.oblazo.android.commons.models.Error;

import org.json.JSONObject;

/**
 * Result of an API call: the JSON reply, or the error.
 */
public abstract class BaseCallback {

    public abstract void onSuccess(JSONObject json);

    public abstract void onFail(Error error);
}
