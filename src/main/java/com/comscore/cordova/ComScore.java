/*
 * Cordova plugin that answers five JavaScript action names with device details packed into JSON
 * objects. execute passes every call to Cordova's thread pool and returns at once, so results
 * reach the script later through the callback's success or error. Each helper reads values from
 * CommonUtils or IdHelperAndroid, puts them into a new JSONObject and reports a JSONException as
 * an error string naming that helper.
 */
package com.comscore.cordova;

import android.graphics.Point;

import com.comscore.android.CommonUtils;
import com.comscore.android.ConnectivityType;
import com.comscore.android.id.CrossPublisherId;
import com.comscore.android.id.DeviceId;
import com.comscore.android.id.IdHelperAndroid;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComScore extends CordovaPlugin {

	@Override
	public void initialize(final CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}

	@Override
	public boolean execute(final String action, final JSONArray args,
			final CallbackContext callbackContext) {
		
		// Dispatch happens on a pool thread, so each helper below runs off the thread that called
		// execute.
		cordova.getThreadPool().execute(new Runnable() {
			
			@Override
			public void run() {
		        
				// Action names are matched exactly and are case-sensitive.
				if (action.equals("getScreenSize")) {
					getScreenSize(callbackContext);
		        } else if (action.equals("isJailBroken")) {
		        	isJailBroken(callbackContext);
		        } else if (action.equals("loadDeviceIds")) {
		        	loadDeviceIds(callbackContext);
		        } else if (action.equals("networkInfo")) {
		        	networkInfo(callbackContext);
		        } else if (action.equals("getSystemInfo")) {
		        	getSystemInfo(callbackContext);
		        } else {
		    		// An unknown action is reported only through the callback, because execute
		    		// still returns true.
		    		callbackContext.error("Does not found");
		        }
				
			}
		});
	        
        // Returning true tells Cordova the action was accepted, even when the callback later
        // reports an error.
        return true;
	}
	
	
	/** METHODS **/
	
	private void loadDeviceIds(final CallbackContext callbackContext) {
		
		// The device id is read on the current pool thread, and the cross-publisher lookup is then
		// queued as a second pool task, which is the one that completes the callback.
		final DeviceId deviceId = IdHelperAndroid.getDeviceId(this.cordova.getActivity());
	    
		cordova.getThreadPool().execute(new Runnable() {
			
			@Override
			public void run() {
				
				CrossPublisherId crossPublisherDeviceId = IdHelperAndroid.getCrossPublisherDeviceId(cordova.getActivity());
				
				JSONObject result = new JSONObject();
				try {
					if (deviceId != null) {
						result.put("visitorID", deviceId.getId());
						// The leading string literal forces concatenation, so a commonness of 1
						// and a persistency of 2 give "12", not 3.
						String persistency = "" + deviceId.getCommonness() + deviceId.getPersistency();
						result.put("suffix", persistency);
					}
					// The cross-publisher fields are added only for a non-null, non-empty id, so
					// if both ids are absent the script receives an empty object.
					if (crossPublisherDeviceId != null && crossPublisherDeviceId.crossPublisherId != null
							&& !crossPublisherDeviceId.crossPublisherId.equals("")) {

						result.put("crossPublisherID", crossPublisherDeviceId.crossPublisherId);
						// alwaysSend is sent as the string "false", not as a JSON boolean.
						result.put("alwaysSend", "false");
					}
					callbackContext.success(result);
				} catch (JSONException e) {
					callbackContext.error("loadDeviceIds error");
				}
			}
		});
		
	}

	
	private void getScreenSize(CallbackContext callbackContext) {
    	
		Point displaySize = CommonUtils.getDisplaySize(this.cordova.getActivity());
		Point applicationSize = CommonUtils.getApplicationSize(this.cordova.getActivity());
		
		JSONObject result = new JSONObject();
		try {
			// width and height come from the full display size, while innerWidth and innerHeight
			// come from the application's size.
			result.put("width", displaySize.x);
			result.put("height", displaySize.y);
			result.put("innerWidth", applicationSize.x);
			result.put("innerHeight", applicationSize.y);
			callbackContext.success(result);
    	} catch (JSONException e){
    		callbackContext.error("getScreenSize error");
    	}
    }
    
    private void networkInfo(CallbackContext callbackContext) {
    	
    	int connType = CommonUtils.getConnectivityType(this.cordova.getActivity());
    	// Any connectivity type other than DISCONNECTED counts as connected, and the raw integer
    	// type is sent alongside it.
    	boolean isConnected = connType != ConnectivityType.DISCONNECTED;
    	
    	JSONObject result = new JSONObject();
    	try {
			result.put("isConnected",  isConnected);
			result.put("connType", connType);
			callbackContext.success(result);
		} catch (JSONException e) {
			callbackContext.error("networkInfo error");
		}
    }
    
    private void isJailBroken(CallbackContext callbackContext) {
    	boolean isDeviceRooted = CommonUtils.isDeviceRooted();
    	try {
    		JSONObject result = new JSONObject();
    		result.put("isRoot", isDeviceRooted);
    		callbackContext.success(result);
    	} catch (JSONException e) {
    		callbackContext.error("isJailBroken error");
    	}
    }
    
    private void getSystemInfo(CallbackContext callbackContext) {
    	
    	String lang = CommonUtils.getLanguage();
    	String packageName = CommonUtils.getPackageName(this.cordova.getActivity());
    	String architecture = CommonUtils.getDeviceArchitecture();
    	String deviceModel = CommonUtils.getDeviceModel();
    	String systemVersion = CommonUtils.getOsVersion();
    	String systemName = CommonUtils.getOsName();
    	
    	try {
    		JSONObject result = new JSONObject();
        	// With org.json, putting a null value removes the key, so any value reported as null
        	// is left out of the result.
        	result.put("lang",  lang);
        	result.put("packageName", packageName);
        	result.put("arch", architecture);
        	result.put("model", deviceModel);
        	result.put("systemVersion", systemVersion);
        	result.put("os", systemName);
        	callbackContext.success(result);
    	} catch (JSONException e) {
    		callbackContext.error("getSystemInfo error");
    	}
    }

}
