/*
 * start runs MainActivity through its whole startup with Robolectric. webView then reads the
 * private appView field that CordovaActivity fills during that startup, so it must be given an
 * activity that came from start.
 */
package com.brilalix.elperiodico;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/**
 * Starts MainActivity as Android does and reaches the Cordova web view it built.
 */
public final class CordovaHarness {

    private CordovaHarness() {
    }

    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static CordovaWebView webView(MainActivity activity) throws ReflectiveOperationException {
        // getDeclaredField sees only the fields declared on the class it is called on, so the
        // lookup names CordovaActivity, where appView is declared, and not MainActivity.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        return (CordovaWebView) appView.get(activity);
    }
}
