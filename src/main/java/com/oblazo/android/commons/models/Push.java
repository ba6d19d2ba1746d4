/*
 * Parses a push payload JSON into notification fields: texts, images, a gif list, a tap action,
 * buttons, a layout, a silent flag and an optional secured data string. It then serializes them
 * back. Fields are read only when the payload carries appKey; without it every field keeps its
 * initializer or Java default. The string constructor delegates to the JSONObject one. The nested
 * action and buttons are handed to PushAction and PushButton, and secured data goes through
 * SecretDataUtils when a key is sent with it. Any exception during parsing is rethrown unchecked.
 */
package com.oblazo.android.commons.models;

import com.oblazo.android.commons.utils.SecretDataUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push
 */
public class Push {
    public static final String EXTRA_PUSH = "com.oblazo.android.EXTRA_PUSH";
    private String appKey;
    private int id;
    private String title;
    private String data;
    private String body;
    private String icon;
    private String image;
    /**
     * Stays true when the payload omits isDisposable or has no appKey.
     */
    private boolean disposable = true;
    private String[] gif;
    private PushAction action;
    private PushButton[] buttons;
    /**
     * Null when the payload has no appKey, because the native default is assigned only inside that
     * branch.
     */
    private Layout layout;
    private boolean silent;
    private String securedData;

    private static final String KEY_APP_KEY = "appKey";
    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_BODY = "body";
    private static final String KEY_ICON = "icon";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_GIF = "gif";
    private static final String KEY_LAYOUT = "layout";
    private static final String KEY_DATA = "data";
    private static final String KEY_SILENT = "silent";
    private static final String KEY_SECURED_DATA = "securedData";
    private static final String KEY_SECURED_KEY = "securedKey";
    private static final String KEY_IS_DISPOSABLE = "isDisposable";
    private static final String KEY_ACTION = "action";
    private static final String KEY_BUTTONS = "buttons";

    

    /**
     * Get the data for the push.
     *
     * @param pushString A json string, with the PUSH.
     * @throws JSONException if the string is not valid JSON
     */
    public Push(String pushString) throws JSONException {
        // A string that is not valid JSON throws JSONException from the JSONObject constructor
        // before the delegated constructor runs.
        this(new JSONObject(pushString));
    }


    /**
     * Get the data for the push.
     *
     * @param pushData A json object, with the PUSH.
     */
    public Push(JSONObject pushData) {
        JSONArray array;
        try {
            if (pushData != null) {

                // The whole payload is ignored without appKey, so an object without it yields a
                // Push whose id is 0 and whose action is null.
                if(pushData.has(KEY_APP_KEY)){
                    this.appKey = pushData.getString(KEY_APP_KEY);

                    if (pushData.has(KEY_ID)) {
                        this.id = pushData.getInt(KEY_ID);
                    }

                    if (pushData.has(KEY_TITLE)) {
                        this.title = pushData.getString(KEY_TITLE);
                    }

                    if (pushData.has(KEY_BODY)) {
                        this.body = pushData.getString(KEY_BODY);
                    }

                    if (pushData.has(KEY_ICON)) {
                        this.icon = pushData.getString(KEY_ICON);
                    }

                    if (pushData.has(KEY_IMAGE)) {
                        this.image = pushData.getString(KEY_IMAGE);
                    }

                    if (pushData.has(KEY_IS_DISPOSABLE)) {
                        this.disposable = pushData.getBoolean(KEY_IS_DISPOSABLE);
                    }

                    if (pushData.has(KEY_GIF)) {
                        Object gifArray = pushData.get(KEY_GIF);
                        // A gif string starting with "[" is parsed as an array; any other string,
                        // such as "a.gif", becomes a one-element list.
                        if (gifArray instanceof String) {
                            String str = (String) gifArray;
                            if (str.startsWith("[")) {
                                array = new JSONArray(str);
                            } else {
                                array = new JSONArray().put(str);
                            }
                        } else {
                            array = (JSONArray) gifArray;
                        }
                        if (array != null) {
                            this.gif = new String[array.length()];
                            for (int i = 0; i < array.length(); i++) {
                                this.gif[i] = array.getString(i);
                            }
                        }
                    }

                    if (pushData.has(KEY_ACTION)) {
                        // The raw value, whether object or string, is passed on; without the key a
                        // PushAction is still built from null, so action is non-null whenever
                        // appKey is present.
                        this.action = new PushAction(pushData.get(KEY_ACTION));
                    } else {
                        //action default.
                        this.action = new PushAction(null);
                    }

                    if (pushData.has(KEY_BUTTONS)) {
                        Object buttonsObj = pushData.get(KEY_BUTTONS);
                        // Unlike gif, a buttons string is parsed whole as array text, so a string
                        // that is not a JSON array throws JSONException, which is rethrown.
                        if (buttonsObj instanceof String) {
                            array = new JSONArray((String) buttonsObj);
                        } else {
                            array = (JSONArray) buttonsObj;
                        }
                        if (array != null) {
                            this.buttons = new PushButton[array.length()];
                            for (int i = 0; i < array.length(); i++) {
                                // Each element may be a JSONObject or its string form, as
                                // PushButton accepts both.
                                this.buttons[i] = new PushButton(array.get(i));
                            }
                        }
                    }

                    // Assigned before the check, so both a missing layout key and an unknown name
                    // end as layout_native.
                    this.layout = Layout.layout_native;
                    if (pushData.has(KEY_LAYOUT)) {
                        this.layout = this.parseLayout(pushData.getString(KEY_LAYOUT));
                    }

                    if (pushData.has(KEY_DATA))
                        this.data = pushData.getString(KEY_DATA);

                    // Only a real JSON boolean counts, so "silent": "true" as a string gives
                    // false.
                    if (pushData.has(KEY_SILENT) && pushData.get(KEY_SILENT) instanceof Boolean )
                        this.silent = pushData.getBoolean(KEY_SILENT);
                    else
                        this.silent = false;

                    if (pushData.has(KEY_SECURED_DATA)) {
                        // With securedKey present, the stored value is what decryptPush returns
                        // for that key and data; without it the securedData string is kept as
                        // sent.
                        if (pushData.has(KEY_SECURED_KEY)) {
                            SecretDataUtils secretUtils=new SecretDataUtils();
                            this.securedData =secretUtils.decryptPush(pushData.getString(KEY_SECURED_KEY),pushData.getString(KEY_SECURED_DATA));
                        }else {
                            this.securedData = pushData.getString(KEY_SECURED_DATA);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    private Layout parseLayout(String layout) {
        // Matching is exact and case-sensitive against the constant names, so "FULL_WIDTH" or null
        // falls through to layout_native.
        if (Layout.half_width.name().equals(layout)) {
            return Layout.half_width;
        }else if (Layout.full_width.name().equals(layout)) {
            return Layout.full_width;
        }else if (Layout.custom.name().equals(layout)) {
            return Layout.custom;
        }else{
            return Layout.layout_native;
        }
    }

    public PushAction getAction() {
        return this.action;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getBody() {
        return this.body;
    }

    public PushButton[] getButtons() {
        return this.buttons;
    }

    public String getData() {
        return this.data;
    }

    public String[] getGif() {
        return this.gif;
    }

    public String getIcon() {
        return this.icon;
    }

    public int getId() {
        return id;
    }

    public String getImage() {
        return this.image;
    }

    public Layout getLayout() {
        return this.layout;
    }

    public String getSecuredData() {
        return this.securedData;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean isDisposable() {
        return this.disposable;
    }

    public boolean isSilent() { return this.silent; }

    @Override
    public String toString(){
        JSONObject jsonObject = new JSONObject();

        try{
            jsonObject.put(KEY_APP_KEY, this.appKey);
            // id is always written, as 0 when it was never set, while a null title or body removes
            // its key.
            jsonObject.put(KEY_ID, this.id);
            jsonObject.put(KEY_TITLE, this.title);
            jsonObject.put(KEY_BODY, this.body);
            jsonObject.put(KEY_IS_DISPOSABLE, this.disposable);

            if(this.icon!=null) {
                jsonObject.put(KEY_ICON, this.icon);
            }

            if(this.image!=null) {
                jsonObject.put(KEY_IMAGE, this.image);
            }

            if(this.gif!=null) {
                JSONArray jsonArrGif=new JSONArray();
                for(int i=0;i<this.gif.length;i++) {
                    jsonArrGif.put(this.gif[i]);
                }
                jsonObject.put(KEY_GIF, jsonArrGif);
            }

            if(this.action!=null) {
                // The action is nested as its string form rather than as a JSON object.
                jsonObject.put(KEY_ACTION, this.action.toString());
            }

            if(this.buttons!=null) {
                JSONArray jsonArrButtons=new JSONArray();
                for(PushButton button:this.buttons) {
                    // Buttons are stored as strings, which the constructor passes to PushButton,
                    // and that class parses string input.
                    jsonArrButtons.put(button.toString());
                }
                jsonObject.put(KEY_BUTTONS, jsonArrButtons);
            }

            // A null layout removes the key, so it reappears only for a Push built with appKey.
            jsonObject.put(KEY_LAYOUT, this.layout);

            if(this.data!=null) {
                jsonObject.put(KEY_DATA, this.data);
            }

            jsonObject.put(KEY_SILENT, this.silent);

            // Writes the decrypted or plain value without securedKey, so parsing this output keeps
            // the string as it is instead of decrypting it again.
            jsonObject.put(KEY_SECURED_DATA, this.securedData);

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
