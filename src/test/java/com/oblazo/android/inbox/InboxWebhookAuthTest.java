/*
 * Runs webhook-mode inbox authentication against a local StubServer. With the inbox URL, external
 * id and WEBHOOK mode set in preferences, postInboxAuth must deliver the token the server issued
 * and store it as the auth token. After that, Inbox.Companion.getInbox must succeed against a
 * server that answers only with that token as Bearer.
 */
package com.oblazo.android.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brilalix.elperiodico.Await;
import com.oblazo.android.commons.models.Error;
import com.oblazo.android.commons.utils.PreferenceUtils;
import com.oblazo.android.inbox.api.InboxClient;
import com.oblazo.android.inbox.api.request.InboxAuthenticationRequest;
import com.oblazo.android.inbox.callbacks.InboxAuthenticationCallback;
import com.oblazo.android.inbox.callbacks.InboxCallback;
import com.oblazo.android.inbox.models.InboxAuthMode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InboxWebhookAuthTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void issuedTokenIsStoredAndSentAsBearer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceUtils.setInBoxApiURL(context, server.url());
        PreferenceUtils.setExternalId(context, "user-1");
        PreferenceUtils.setInboxAuthMode(context, InboxAuthMode.WEBHOOK.getMode());
        // The held notification has the same externalId as the stored preference, user-1, and
        // sendingId 5, which the last assertion expects back in the fetched inbox.
        server.addNotification(new JSONObject().put("externalId", "user-1").put("sendingId", 5).put("status", "sent"));

        // The callbacks may run off the test thread, so results pass through AtomicReferences that
        // Await.until polls. onError here leaves the token null, so a failed authentication shows
        // as this wait never being met.
        AtomicReference<String> token = new AtomicReference<>();
        new InboxClient().postInboxAuth(new InboxAuthenticationRequest(context), new InboxAuthenticationCallback(context) {
            @Override
            public void onSuccess(String issued) {
                token.set(issued);
            }

            @Override
            public void onError(Error error) {
            }
        });
        Await.until(() -> token.get() != null);
        // The delivered token must be the first one the server issued, and also the one
        // PreferenceUtils now returns.
        assertEquals(server.issuedTokens().get(0), token.get());
        assertEquals(token.get(), PreferenceUtils.getAuthToken(context));

        // The server now answers only with that token as Bearer
        AtomicReference<Object> answer = new AtomicReference<>();
        // Both callbacks set answer, so the wait also ends on an Error; assertTrue then reports
        // that error's string form as its message.
        Inbox.Companion.getInbox(context, new InboxCallback(context) {
            @Override
            public void onSuccess(Inbox inbox) {
                answer.set(inbox);
            }

            @Override
            public void onError(Error error) {
                answer.set(error);
            }
        });
        Await.until(() -> answer.get() != null);
        assertTrue(String.valueOf(answer.get()), answer.get() instanceof Inbox);
        assertEquals(5, ((Inbox) answer.get()).getNotifications().get(0).getSendingId());
    }
}
