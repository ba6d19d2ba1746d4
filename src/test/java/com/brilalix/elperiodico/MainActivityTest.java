/*
 * Checks that the app, once started, has loaded its start page into the Cordova web view,
 * registered the ComScore and CordovaOblazoInbox plugins under those service names, and stored the
 * app key read from config.xml.
 */
package com.brilalix.elperiodico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.comscore.cordova.ComScore;
import com.oblazo.android.commons.utils.PreferenceUtils;
import com.oblazo.cordova.CordovaOblazoInbox;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheStartPageWithBothPlugins() throws Exception {
        MainActivity activity = CordovaHarness.start();
        CordovaWebView appView = CordovaHarness.webView(activity);

        // The engine's view is cast to an Android WebView so that its Robolectric shadow can
        // report the last URL passed to loadUrl.
        assertEquals("https://localhost/index.html", shadowOf((WebView) appView.getView()).getLastLoadedUrl());
        PluginManager plugins = appView.getPluginManager();
        assertTrue(plugins.getPlugin("ComScore") instanceof ComScore);
        assertTrue(plugins.getPlugin("CordovaOblazoInbox") instanceof CordovaOblazoInbox);
        assertEquals("YOUR_OBLAZO_APP_KEY", PreferenceUtils.getAppKey(activity)); // config.xml's
    }
}
