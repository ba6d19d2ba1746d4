/*
 * Follows a url push from start to finish. HMSMessagingService receives the payload and posts
 * notification 8. Sending that notification's content intent starts HiddenActivity, which opens
 * the URL, finishes itself and reports the click. The push API URL points at a StubServer, whose
 * recorded clicks give back the request body.
 */
package com.oblazo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.brilalix.elperiodico.Await;
import com.oblazo.android.commons.utils.PreferenceUtils;
import com.oblazo.android.services.HMSMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HiddenActivityTest {

    @Test
    public void tapOpensTheUrlAndReportsTheClick() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        StubServer server = new StubServer();
        try {
            // The app key matches the payload's appKey "key1", and the same key shows up again in
            // the click body.
            PreferenceUtils.setPushApiURL(app, server.url());
            PreferenceUtils.setAppKey(app, "key1");
            Intent push = new Intent(app, HMSMessagingService.class)
                    .putExtra("data", "{\"appKey\":\"key1\",\"id\":8,\"action\":{\"type\":\"url\",\"url\":\"https://example.com/news\"}}");
            Robolectric.buildService(HMSMessagingService.class, push).create().startCommand(0, 1);
            Await.until(() -> notifications.size() == 1);

            // The notification id is the push's id, 8. send fires the PendingIntent as a tap
            // would.
            notifications.getNotification(8).contentIntent.send();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(HiddenActivity.class.getName(), started.getComponent().getClassName());
            // Only create is run, so opening the URL and finishing both happen in onCreate.
            HiddenActivity activity = Robolectric.buildActivity(HiddenActivity.class, started).create().get();

            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("https://example.com/news", opened.getDataString());
            assertTrue(activity.isFinishing());
            Await.until(() -> server.clicks().size() == 1);
            // pushId is the push's id, and button is 0 for this tap on the notification itself.
            assertEquals("{\"appKey\":\"key1\",\"pushId\":8,\"button\":0}", server.clicks().get(0).toString());
        } finally {
            server.stop();
        }
    }
}
