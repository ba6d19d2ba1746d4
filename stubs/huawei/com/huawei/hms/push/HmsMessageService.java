/*
 * Plain stand-in for HmsMessageService of Huawei's HMS push SDK (com.huawei.hms:push), which no
 * registry here serves. It replaces only what the project's HMSMessagingService uses, so that the
 * service runs: the push intent the service is started with becomes a call to onMessageReceived,
 * or to onNewToken when the intent carries a token.
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {
    /**
     * Extras of the starting intent
     */
    private static final String EXTRA_FROM = "from";
    private static final String EXTRA_TO = "to";
    private static final String EXTRA_DATA = "data";
    private static final String EXTRA_TOKEN = "token";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This stub only tells a token intent from a message intent, so it never calls
            // onTokenError, while HMS calls it when getting a token fails.
            if (intent.hasExtra(EXTRA_TOKEN)) {
                onNewToken(intent.getStringExtra(EXTRA_TOKEN));
            } else {
                onMessageReceived(new RemoteMessage(intent.getStringExtra(EXTRA_FROM), intent.getStringExtra(EXTRA_TO), intent.getStringExtra(EXTRA_DATA)));
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Called with each push delivered to the app; subclasses override it.
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    /**
     * Called with a new push token; subclasses override it.
     */
    public void onNewToken(String token) {
    }

    /**
     * Called when getting a token failed; subclasses override it.
     */
    public void onTokenError(Exception exception) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
