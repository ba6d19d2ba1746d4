/*
 * Parses one push button, made of a label, an optional action and a topic list, from a JSONObject
 * or its string form, and writes it back to JSON. Push builds one for each element of its buttons
 * array. toString stores topics as a JSON array string, and the constructor re-parses that string
 * because it starts with "[".
 */
package com.oblazo.android.commons.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push button, with a label, an action and topics.
 */
public class PushButton{
    protected static final String BUTTONS = "buttons";
    private String label;
    private PushAction action;
    private String[] topics;
    
    private static final String KEY_LABEL = "label";
    private static final String KEY_ACTION = "action";
    private static final String KEY_TOPICS = "topics";

    /**
     * Builds a button from a JSON object or a JSON string.
     * @param button
     */
    public PushButton(Object button) {
        JSONArray array;
        try {
            if(button!=null) {
                JSONObject jsonButton = null;
                // Any argument that is neither a String nor a JSONObject throws
                // ClassCastException, which the JSONException handler does not catch.
                if (button instanceof String) {
                    jsonButton = new JSONObject((String) button);
                } else {
                    jsonButton = (JSONObject) button;
                }

                if(jsonButton.has(KEY_LABEL))
                    this.label = jsonButton.getString(KEY_LABEL);

                // Unlike Push, no default action is created here, so a button without an action
                // key has a null action.
                if (jsonButton.has(KEY_ACTION))
                    this.action = new PushAction(jsonButton.get(KEY_ACTION));

                if(jsonButton.has(KEY_TOPICS)){
                    Object topicArray = jsonButton.get(KEY_TOPICS);
                    // A string starting with "[" is parsed as an array; any other string, such as
                    // "sports", becomes one topic.
                    if(topicArray instanceof String){
                        String str = (String)topicArray;
                        if(str.startsWith("[")) {
                            array = new JSONArray(str);
                        }else{
                            array = new JSONArray().put(str);
                        }
                    }else{
                        array = (JSONArray)topicArray;
                    }
                    if(array!=null){
                        this.topics=new String[array.length()];
                        for(int i=0;i<array.length();i++){
                            this.topics[i]=array.getString(i);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Rethrows the JSONException unchecked, so the constructor needs no throws clause.
            throw sneakyThrow(e);
        }
    }

    /**
     * Needs topics to be non-null, as toString checks before calling it.
     */
    private String topicsToString(){
        JSONArray jsonArray = new JSONArray();
        for(String topic: this.topics) {
            jsonArray.put(topic);
        }
        return jsonArray.toString();
    }
    
    public PushAction getAction() {
        return this.action;
    }

    public String getLabel() {
        return this.label;
    }

    public String[] getTopics() {
        return topics;
    }

    @Override
    public String toString(){
        JSONObject jsonObject = new JSONObject();
        try{
            // A null label removes the key, because put with a null value removes the mapping.
            jsonObject.put(KEY_LABEL,this.label);
            // A button without an action leaves the key out, as put with null removes it.
            jsonObject.put(KEY_ACTION,this.action != null ? this.action.toString() : null);
            if(this.topics!=null) {
                jsonObject.put(KEY_TOPICS, topicsToString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
