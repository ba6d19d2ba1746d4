/*
 * Models one in-app campaign built from JSON, with a nested schema (code and size) and nested
 * properties (content URL, action, show time). Each key is read only when present, so missing keys
 * leave the defaults 0, false or null. toJson and toString emit the same keys.
 */
package com.oblazo.android.inapp.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class InApp implements Serializable {
	public static final String EXTRA_INAPP = "com.oblazo.android.EXTRA_INAPP";
    private int inAppId;
    private int lastVersionId;
    private InAppSchema schema;
    private boolean showOnce;
    private String renewalTime;
    private boolean silent;
    private InAppProperties properties;

    /**
     * JSON keys.
     */

    private static final String KEY_IN_APP_ID = "inAppId";
    private static final String KEY_LAST_VERSION_ID = "lastVersionId";
    private static final String KEY_SHOW_ONCE = "showOnce";
    private static final String KEY_RENEWAL_TIME = "renewalTime";
    private static final String KEY_PROPERTIES = "properties";
    private static final String KEY_SCHEMA = "schema";

    /**
     * The string is parsed first, so malformed JSON throws JSONException before any field is set.
     */
    public InApp(String json) throws org.json.JSONException{
        this(new JSONObject(json));
    }

    /**
     * A null object yields an instance with every field at its default. getInt and getBoolean
     * throw JSONException when a present key holds an unconvertible value, so one bad field fails
     * the whole parse.
     */
    public InApp(JSONObject obj) throws JSONException{
        if (obj != null) {
            if (obj.has(KEY_IN_APP_ID)) {
                inAppId = obj.getInt(KEY_IN_APP_ID);
            }
            if (obj.has(KEY_LAST_VERSION_ID)) {
            	lastVersionId = obj.getInt(KEY_LAST_VERSION_ID);
            }
            if (obj.has(KEY_SHOW_ONCE)) {
                showOnce = obj.getBoolean(KEY_SHOW_ONCE);
            }
            if (obj.has(KEY_RENEWAL_TIME)) {
                renewalTime = obj.getString(KEY_RENEWAL_TIME);
            }
            if (obj.has(KEY_SCHEMA)){
                // obj.get returns either a nested object or its string form, and the schema
                // constructor accepts both.
                schema = new InAppSchema(obj.get(KEY_SCHEMA));
            }
            if (obj.has(KEY_PROPERTIES)){
                properties = new InAppProperties(obj.get(KEY_PROPERTIES));
            }
        }
    }

    /**
     * Reads the id without building a full InApp; a missing key gives 0, the same default the
     * constructor leaves.
     */
    public static int getInAppIdFromJson(JSONObject obj) throws JSONException {
        return obj.has(KEY_IN_APP_ID) ? obj.getInt(KEY_IN_APP_ID) : 0;
    }

    /**
     * Returns the content URL nested under properties, or null when either key is absent.
     * getJSONObject throws if properties holds a string rather than an object.
     */
    public static String getPropertiesFromJson (JSONObject obj) throws JSONException{
        return obj.has(KEY_PROPERTIES) ? InAppProperties.getContentUrlFromJson(obj.getJSONObject(KEY_PROPERTIES)) : null;
    }

    public int getInAppId() {
        return inAppId;
    }

    public int getLastVersionId() {
        return lastVersionId;
    }

    public InAppProperties getProperties() {
        return properties;
    }

    public String getRenewalTime() {return renewalTime;}

    public InAppSchema getSchema() { return schema; }

    public boolean isShowOnce() { return showOnce; }

    public boolean isSilent() {
        return silent;
    }

    /**
     * Serializes this inApp to JSON.
     * @return the JSONObject representing the inApp
     */
    public JSONObject toJson (){

        // schema and properties are written as JSON strings, which the constructors read back. A
        // null renewalTime, schema or properties is omitted, because put with null removes the key.
        JSONObject jObject = new JSONObject();

        try {
            jObject.put(KEY_IN_APP_ID, inAppId);
        	jObject.put(KEY_LAST_VERSION_ID, lastVersionId);
            jObject.put(KEY_SHOW_ONCE, showOnce);
            jObject.put(KEY_RENEWAL_TIME, renewalTime);
            jObject.put(KEY_SCHEMA, schema != null ? schema.toString() : null);
            jObject.put(KEY_PROPERTIES, properties != null ? properties.toString() : null);

        } catch (JSONException e){
            e.printStackTrace();
        }

        return jObject;
    }

    @Override
    public String toString(){
        JSONObject jObject = new JSONObject();

        try {
            jObject.put(KEY_IN_APP_ID, inAppId);
            jObject.put(KEY_LAST_VERSION_ID, lastVersionId);
            jObject.put(KEY_SHOW_ONCE, showOnce);
            jObject.put(KEY_RENEWAL_TIME, renewalTime);
            jObject.put(KEY_SCHEMA, schema != null ? schema.toString() : null);
            jObject.put(KEY_PROPERTIES, properties != null ? properties.toString() : null);

        } catch (JSONException e){
            e.printStackTrace();
        }

        return jObject.toString();
    }
}
