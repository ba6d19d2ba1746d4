/*
 * The app's start on this machine. Android is the host of this app and no device is here, so
 * Robolectric stands in for it: this launches MainActivity as the launcher would, with the SDK
 * pointed at the StubServer (the stand-in for the push, inbox and in-app servers), and prints
 * what the app shows: the page its web view loads, the Cordova plugins it registered and the push
 * app key it stored from config.xml.
 */
package stubs;

import android.content.Context;
import android.webkit.WebView;

import com.brilalix.elperiodico.CordovaHarness;
import com.brilalix.elperiodico.MainActivity;
import com.oblazo.android.commons.utils.PreferenceUtils;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public final class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {

        @Test
        public void launch() throws Exception {
            StubServer server = new StubServer();
            try {
                Context context = RuntimeEnvironment.getApplication();
                PreferenceUtils.setInBoxApiURL(context, server.url());
                PreferenceUtils.setInAppApiURL(context, server.url());
                PreferenceUtils.setPushApiURL(context, server.url());
                System.out.println("Servers (stub): " + server.url());

                MainActivity activity = CordovaHarness.start();
                CordovaWebView appView = CordovaHarness.webView(activity);
                System.out.println("Activity: " + activity.getClass().getName());
                System.out.println("Page loaded: " + Shadows.shadowOf((WebView) appView.getView()).getLastLoadedUrl());
                for (PluginEntry entry : appView.getPluginManager().getPluginEntries()) {
                    System.out.println("Plugin " + entry.service + ": "
                            + appView.getPluginManager().getPlugin(entry.service).getClass().getName());
                }
                System.out.println("App key: " + PreferenceUtils.getAppKey(context));
            } finally {
                server.stop();
            }
        }
    }
}
