/*
 * Parses a JSON action payload, given as a JSONObject or its string form, into a type, one target
 * string per type, a topic list and a destroy flag. It can turn that state back into JSON or into
 * an Android Intent. The constructor fills every field and no method changes them afterwards, so
 * getIntent and toString read a fixed state. getIntent picks a target by type. An APP action with
 * a scheme URL, a MARKET action with a valid URL and a URL action all end in one shared step that
 * builds an open-URL intent. JSON errors raised while parsing surface as unchecked exceptions.
 */
package com.oblazo.android.commons.models;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.oblazo.android.commons.utils.IntentUtils;
import com.oblazo.android.commons.utils.PreferenceUtils;
import com.oblazo.android.commons.utils.URLUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseAction {
	private static final String KEY_DESTROY = "destroy";
	private String app;
	private String url;
	private String call;
	private String market;
	private String share;
	private String no_action;
	private String wallet;
	/**
	 * Never null after construction: it starts as APP and every branch of the constructor's switch
	 * assigns a Type.
	 */
	private Type _type;
	/**
	 * Stays null when the payload has no topics key.
	 */
	private String[] topics;
	private boolean destroy;

	private static final String KEY_TOPICS = "topics";
	private static final String KEY_TYPE = "type";
	private static final String KEY_APP = "app";
	private static final String KEY_URL = "url";
	private static final String KEY_CALL = "call";
	private static final String KEY_MARKET = "market";
	private static final String KEY_SHARE = "share";
	private static final String KEY_NO_ACTION = "no_action";
	private static final String KEY_WALLET = "wallet";


	/**
	 * Each value is the exact string the constructor's switch matches and toString writes back
	 * under "type", so the two must stay in step for a round trip.
	 */
	public enum Type { APP("app"), URL("url"), CALL("call"), MARKET("market"), SHARE("share"), NOACTION("no_action"), WALLET("wallet");

		private final String value;
		private Type(final String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return this.value;
		}
	}


	/**
	 * Builds the action from a JSON object or a JSON string. A null value gives an APP action.
	 * @param obj
	 */
	public BaseAction(Object obj){
		try {
			// Set before parsing, so a payload without a destroy key keeps the default of true, and
			// one without a type key the default APP.
			this.destroy=true;
			this._type = Type.APP;
			if(obj!=null){
				JSONObject jsonObj;
				// Any argument that is neither a String nor a JSONObject throws
				// ClassCastException, which the JSONException handler below does not catch.
				if(obj instanceof String){
					jsonObj = new JSONObject((String)obj);
				}else{
					jsonObj = (JSONObject)obj;
				}
				if(jsonObj.has(KEY_DESTROY)){
					this.destroy=jsonObj.getBoolean(KEY_DESTROY);
				}

				if(jsonObj.has(KEY_TOPICS)){
					JSONArray jsonArray = null;
					Object objArray = jsonObj.get(KEY_TOPICS);
					// A string starting with "[" is parsed as a JSON array, so "[\"a\",\"b\"]"
					// gives two topics, while "news" becomes the single topic "news".
					if(objArray instanceof String){
						String str = (String)objArray;
						if(str.startsWith("[")) {
							jsonArray = new JSONArray(str);
						}else{
							jsonArray = new JSONArray().put(str);
						}
					}else{
						jsonArray = (JSONArray)objArray;
					}
					if(jsonArray!=null){
						this.topics=new String[jsonArray.length()];
						for(int i=0;i<jsonArray.length();i++){
							this.topics[i]=jsonArray.getString(i);
						}
					}
				}
				// Any unrecognised type string falls back to APP.
				if(jsonObj.has(KEY_TYPE)){
					String type=jsonObj.getString(KEY_TYPE);
					switch(type){
						case "url":
							this._type=Type.URL;
							break;
						case "app":
							this._type=Type.APP;
							break;
						case "call":
							this._type=Type.CALL;
							break;
						case "market":
							this._type=Type.MARKET;
							break;
						case "share":
							this._type=Type.SHARE;
							break;
						case "no_action":
							this._type=Type.NOACTION;
							break;
						case "wallet":
							this._type=Type.WALLET;
							break;
						default:
							this._type=Type.APP;
							break;
					}
				}
				// Every target key present is stored whatever the type, but only the one that
				// matches the type is used by getIntent and written by toString.
				if(jsonObj.has(KEY_APP))
					this.app=jsonObj.getString(KEY_APP);

				if(jsonObj.has(KEY_URL))
					this.url=jsonObj.getString(KEY_URL);

				if(jsonObj.has(KEY_CALL)) {
					this.call = jsonObj.getString(KEY_CALL);
				}

				if(jsonObj.has(KEY_MARKET)) {
					this.market = jsonObj.getString(KEY_MARKET);
				}

				if(jsonObj.has(KEY_SHARE)) {
					this.share = jsonObj.getString(KEY_SHARE);
				}

				if(jsonObj.has(KEY_NO_ACTION)) {
					this.no_action = jsonObj.getString(KEY_NO_ACTION);
				}

				if(jsonObj.has(KEY_WALLET)) {
					this.wallet = jsonObj.getString(KEY_WALLET);
				}
			}
		} catch (JSONException e) {
			// sneakyThrow rethrows the JSONException without a throws clause; the throw in front
			// only tells the compiler that the constructor ends here.
			throw sneakyThrow(e);
		}
	}//end constructor.


	public String getApp() {
		return this.app;
	}

	public String getCall() {
		return this.call;
	}

	/**
	 * Return an intent depending on the application configuration.
	 * @param context : The application context. Can't be null.
	 */
	public Intent getIntent(Context context) {
		Intent intent = null;
		String urlType = null;

		// NOACTION has no branch, so for it both intent and urlType stay null and the method
		// returns null.
		switch (this._type) {
			case WALLET:
				intent = IntentUtils.getWalletIntent(context,this.wallet);
				break;
			// type app
			case APP:
				String defaultApp=null;
				// A default activity saved in preferences takes precedence over the manifest
				// meta-data entry oblazo.activity.
				if(PreferenceUtils.getDefaultActivity(context)!=null){
					defaultApp = PreferenceUtils.getDefaultActivity(context);
				}else{
					try {
						// A manifest without meta-data leaves metaData null, so the
						// NullPointerException below is caught and defaultApp stays null.
						ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
						Bundle bundle = app.metaData;
						defaultApp = bundle.getString("oblazo.activity");
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}catch(NullPointerException e){
						e.printStackTrace();
					}
				}
				if (this.app == null || !this.app.matches("^[A-Za-z0-9]*+\\:\\/\\/.*"))
					return IntentUtils.getAppIntent(context, defaultApp);
				else
					urlType = app;
				break;
			// type call
			case CALL:
				// Returns at once, so a CALL action never reaches the shared open-URL step below.
				return IntentUtils.getCallIntent(call);
			// type market (android)
			case MARKET:
				intent = IntentUtils.getMarketIntent(context, market);
				// When market passes URLUtils.isValidURL, the market intent built above is
				// replaced by the open-URL intent below.
				if (URLUtils.isValidURL(market))
					urlType = market;
				break;
			// type share
			case SHARE:
				return IntentUtils.getShareIntent(context, share);
			// open the url (all protocols)
			case URL:
				// An invalid url returns null, because intent has not been assigned on this path.
				if (!URLUtils.isValidURL(url))
					return intent;
				urlType = url;
				break;
		}

		// open the resolved url
		if (urlType!=null)
			intent = IntentUtils.getOpenURLIntent(urlType);



		// May be null for NOACTION, an invalid URL, or whatever the IntentUtils helpers return.
		return intent;
	}

	public String getMarket() {
		return this.market;
	}

	public String getNo_action() {
		return this.no_action;
	}
	
	public String getShare() {
		return this.share;
	}
	

	public String[] getTopics() {
		return topics;
	}

	public Type getType() {
		return this._type;
	}

	public String getUrl() {
		return this.url;
	}

	public boolean isDestroy() {
		return destroy;
	}

	@Override
	public String toString(){
		// Writes destroy, the optional topics and the type, then only the target key of the
		// current type, so targets stored for other types are dropped. A null target removes the
		// key, because JSONObject.put with a null value removes the mapping.
		JSONObject jsonObject = new JSONObject();
		try{
			jsonObject.put(KEY_DESTROY,this.destroy);
			if(this.topics!=null) {
				// Topics are written as the string form of a JSON array, which the constructor
				// re-parses because it starts with "[".
				jsonObject.put(KEY_TOPICS, topicsToString());
			}
			jsonObject.put(KEY_TYPE,this._type.toString());

			String key;
			String value;
			if (this._type == Type.APP) {
				key = KEY_APP;
				value = app;
			} else if (this._type == Type.CALL){
				key = KEY_CALL;
				value = this.call;
			} else if (this._type == Type.MARKET){
				key = KEY_MARKET;
				value = this.market;
			} else if (this._type == Type.SHARE){
				key = KEY_SHARE;
				value = this.share;
			} else if (this._type == Type.URL){
				key = KEY_URL;
				value = this.url;
			} else if (this._type == Type.NOACTION){
				key = KEY_NO_ACTION;
				value = this.no_action;
			} else if (this._type == Type.WALLET){
				key = KEY_WALLET;
				value = this.wallet;
			} else {
				return jsonObject.toString();
			}

			jsonObject.put(key,value);
		} catch (JSONException e) {
			// A failed put is only logged, and the JSON built so far is still returned.
			e.printStackTrace();
		}

		return jsonObject.toString();
	}


	/**
	 * Needs topics to be non-null, as toString checks before calling, because the loop
	 * dereferences it.
	 */
	public String topicsToString(){
		JSONArray jsonArray = new JSONArray();
		for(String topic: this.topics) {
			jsonArray.put(topic);
		}
		return jsonArray.toString();
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so a checked exception is thrown without being
		// declared; the method never returns normally.
		throw (T) thrown;
	}
}
