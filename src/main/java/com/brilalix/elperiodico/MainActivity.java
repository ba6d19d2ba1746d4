/*
 * Starts the Cordova web view, copies the push SDK's app key from config.xml into the SDK's own
 * preferences, then loads the configured start page.
 */
package com.brilalix.elperiodico;

import android.os.Bundle;

import com.oblazo.android.commons.utils.PreferenceUtils;

import org.apache.cordova.CordovaActivity;

/**
 * The app's only screen: Cordova's web view showing the start page named in res/xml/config.xml.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run first, because it fills preferences and launchUrl, which the next two lines
        // read.
        super.onCreate(savedInstanceState);
        // The push SDK's app key, a preference in config.xml
        PreferenceUtils.setAppKey(this, preferences.getString("OblazoAppKey", null));
        // launchUrl is read from config.xml by CordovaActivity.loadConfig
        loadUrl(launchUrl);
    }
}
