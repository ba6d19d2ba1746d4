package com.oblazo.android.inapp.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Properties of an InApp: an action, a content URL and a display time. Missing keys leave null,
 * null and 0.
 */
public class InAppProperties {

    //Attributes of InAppProperties object
    private InAppAction action;
    private String contentUrl;
    private int showTime; //Time in which the inApp should be active (in seconds)

    //Keys for get the attributes in json format
    protected static final String PROPERTIES = "properties";
    private static final String KEY_ACTION = "action";
    private static final String KEY_CONTENT_URL = "contentUrl";
    private static final String KEY_SHOW_TIME = "showTime";

    /**
     * Accepts a JSON string or a JSONObject. Any other type throws ClassCastException. Null leaves
     * every field at its default.
     */
    public InAppProperties (Object object) throws JSONException {
        if(object != null) {

            JSONObject obj;

            if(object instanceof String) {

                obj = new JSONObject((String)object);

            } else {

                obj = (JSONObject)object;

            }

            if(obj.has(KEY_ACTION)) {

                action = new InAppAction(obj.get(KEY_ACTION));

            }

            if (obj.has(KEY_CONTENT_URL)){
                contentUrl = obj.getString(KEY_CONTENT_URL);
            }

            if (obj.has(KEY_SHOW_TIME)){
                // showTime is in seconds; 0 means InAppPopUp starts no auto-dismiss timer.
                showTime = obj.getInt(KEY_SHOW_TIME);
            }

        }

    }

    public static String getContentUrlFromJson (JSONObject obj) throws JSONException {
        // Reads only the URL, and returns null when it is absent.
        return obj.has(KEY_CONTENT_URL) ? obj.getString(KEY_CONTENT_URL) : null;
    }

    public InAppAction getAction() { return action; }

    public String getContentUrl() { return contentUrl; }

    public int getShowTime() { return showTime; }

    /**
     * Serializes these properties to a JSON string.
     * @return the JSON string representing the properties
     */
    @Override
    public String toString(){
        // A null action or contentUrl is omitted, because put with null removes the key.
        JSONObject jObject = new JSONObject();

        try {
            jObject.put(KEY_ACTION, action != null ? action.toString() : null);
            jObject.put(KEY_CONTENT_URL, contentUrl);
            jObject.put(KEY_SHOW_TIME, showTime);

        } catch (JSONException e){
            e.printStackTrace();
        }

        return jObject.toString();
    }

}
