/*
 * Holds a campaign's code and pixel width and height, read from a JSON object or its string form
 * and written back by toString in the same shape.
 */
package com.oblazo.android.inapp.models;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppSchema {

    private String code;
    private int width, height;

    //Keys for get the attributes in json format
    protected static final String SCHEMA = "schema";
    private static final String KEY_CODE = "code";
    private static final String KEY_WIDTH = "width";
    private static final String KEY_HEIGHT = "height";

    /**
     * An object that is neither a String nor a JSONObject fails the cast with ClassCastException.
     * Absent keys leave code null and the sizes 0, and a zero size gives a zero-sized popup on
     * that side.
     */
    public InAppSchema(Object object) throws JSONException {
        if(object != null) {

            JSONObject obj;

            if(object instanceof String) {

                obj = new JSONObject((String)object);

            } else {

                obj = (JSONObject)object;

            }

            if(obj.has(KEY_CODE)) {

                code = obj.getString(KEY_CODE);

            }

            if(obj.has(KEY_WIDTH)) {

                width = obj.getInt(KEY_WIDTH);

            }

            if(obj.has(KEY_HEIGHT)) {

                height = obj.getInt(KEY_HEIGHT);

            }

        }
    }

    public String getCode() { return code; }

    public int getHeight() { return height; }

    public int getWidth() { return width; }

    /**
     * Serializes this schema to a JSON string.
     * @return the JSON string representing the schema
     */
    @Override
    public String toString(){
        JSONObject jObject = new JSONObject();

        try {

            // put with a null code removes the key, so a schema without a code is written without
            // one.
            jObject.put(KEY_CODE, code);
            jObject.put(KEY_WIDTH, width);
            jObject.put(KEY_HEIGHT, height);

        } catch (JSONException e){
            e.printStackTrace();
        }

        return jObject.toString();
    }
}
