package com.brilalix.elperiodico;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's only screen: Cordova's web view showing the start page named in res/xml/config.xml.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launchUrl is read from config.xml by CordovaActivity.loadConfig
        loadUrl(launchUrl);
    }
}
