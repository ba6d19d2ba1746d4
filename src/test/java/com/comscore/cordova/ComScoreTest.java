/*
 * Calls the ComScore plugin of the running app the way Cordova does, with an empty argument array
 * and a recording callback, and checks the JSON each action answers. call starts the app on first
 * use and reuses its web view for later calls in the same test. json also requires an OK status
 * and then parses the message. Robolectric shadows of Build, Settings and ConnectivityManager set
 * the device state that each action reads.
 */
package com.comscore.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.brilalix.elperiodico.CordovaHarness;
import com.brilalix.elperiodico.RecordingCallbackContext;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ComScoreTest {

    private CordovaWebView webView;

    /** Runs the action on the plugin of the running app, as Cordova calls it, and returns its answer. */
    private PluginResult call(String action) throws Exception {
        if (webView == null) {
            webView = CordovaHarness.webView(CordovaHarness.start());
        }
        RecordingCallbackContext callback = new RecordingCallbackContext(webView);
        // Each action here is called with no arguments.
        webView.getPluginManager().getPlugin("ComScore").execute(action, new JSONArray(), callback);
        return callback.await();
    }

    private JSONObject json(String action) throws Exception {
        PluginResult result = call(action);
        // getStatus returns the status as an int, so it is compared with the enum's ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void getScreenSizeGivesTheDisplayAndApplicationSizesInPixels() throws Exception {
        // The xxhdpi qualifier gives a density of 3, so 360×640 dp becomes 1080×1920 px. Comparing
        // toString checks the key order as well as the values.
        assertEquals("{\"width\":1080,\"height\":1920,\"innerWidth\":1080,\"innerHeight\":1920}",
                json("getScreenSize").toString());
    }

    @Test
    public void isJailBrokenSeesABuildSignedWithTestKeys() throws Exception {
        // Setting Build.TAGS to test-keys is the state the plugin is expected to report as root.
        ShadowBuild.setTags("test-keys");
        assertTrue(json("isJailBroken").getBoolean("isRoot"));
    }

    @Test
    public void loadDeviceIdsGivesTheDevicesAndroidId() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "3f1c2a9b8e7d6c54");
        // The ANDROID_ID set above comes back as both visitorID and crossPublisherID. The other
        // two values are strings, not a number and a boolean.
        assertEquals("{\"visitorID\":\"3f1c2a9b8e7d6c54\",\"suffix\":\"32\","
                + "\"crossPublisherID\":\"3f1c2a9b8e7d6c54\",\"alwaysSend\":\"false\"}",
                json("loadDeviceIds").toString());
    }

    @Test
    public void networkInfoTellsConnectedFromDown() throws Exception {
        JSONObject up = json("networkInfo");
        assertTrue(up.getBoolean("isConnected"));
        assertEquals(40102, up.getInt("connType"));

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's default active network counts as connected. Clearing it makes the plugin
        // answer isConnected false, with a different connType.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        JSONObject down = json("networkInfo");
        assertFalse(down.getBoolean("isConnected"));
        assertEquals(40001, down.getInt("connType"));
    }

    @Test
    public void getSystemInfoNamesTheAppsPackage() throws Exception {
        JSONObject info = json("getSystemInfo");
        assertEquals("com.brilalix.elperiodico", info.getString("packageName"));
        assertEquals("android", info.getString("os"));
    }

    @Test
    public void anUnknownActionAnswersAnError() throws Exception {
        PluginResult result = call("getBatteryLevel");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        // getStrMessage gives the error text as it was set, without the JSON quoting that
        // getMessage would add.
        assertEquals("Does not found", result.getStrMessage());
    }
}
