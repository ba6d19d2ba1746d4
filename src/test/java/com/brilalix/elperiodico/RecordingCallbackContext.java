/*
 * Records each PluginResult a plugin sends while still passing it on to Cordova, and lets a test
 * block until the first result arrives.
 */
package com.brilalix.elperiodico;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;

/**
 * The CallbackContext Cordova hands a plugin, keeping the result it sends to JS.
 */
public class RecordingCallbackContext extends CallbackContext {

    /**
     * volatile because the plugin may answer on another thread while Await polls this field on the
     * test thread. A later result overwrites an earlier one.
     */
    public volatile PluginResult result;

    public RecordingCallbackContext(CordovaWebView webView) {
        super("test", webView);
    }

    @Override
    public void sendPluginResult(PluginResult pluginResult) {
        result = pluginResult;
        super.sendPluginResult(pluginResult);
    }

    /** Waits for the plugin's answer. */
    public PluginResult await() throws InterruptedException {
        Await.until(() -> result != null);
        return result;
    }
}
