/*
 * Calls the CordovaOblazoInbox plugin's actions through execute with JSON argument arrays, and
 * reads the PluginResult that RecordingCallbackContext captures. setUp gives StubServer a last
 * access for user-1 and points the inbox API and external id at it. Each test then holds
 * notifications for that user and checks the returned JSON and the statuses left on the server.
 * The tests call getInbox before the other actions. The plugin keeps the fetched inbox in its
 * static myInbox field, which the tests read or clear by reflection.
 */
package com.oblazo.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brilalix.elperiodico.CordovaHarness;
import com.brilalix.elperiodico.RecordingCallbackContext;
import com.oblazo.android.commons.utils.ErrorUtils;
import com.oblazo.android.commons.utils.PreferenceUtils;
import com.oblazo.android.inbox.Inbox;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import stubs.StubServer;

/** The inbox actions as Cordova calls them, against the stub inbox server. */
@RunWith(RobolectricTestRunner.class)
public class CordovaOblazoInboxTest {

    private static final String USER = "user-1";
    /**
     * This lies between the two sentAt values the tests use, so one notification falls before the
     * last access and one after.
     */
    private static final String LAST_ACCESS = "2024-01-02T00:00:00Z";

    private StubServer server;
    private CordovaWebView webView;
    private CordovaPlugin plugin;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        server.setLastAccess(USER, LAST_ACCESS);
        Context context = RuntimeEnvironment.getApplication();
        PreferenceUtils.setInBoxApiURL(context, server.url());
        PreferenceUtils.setExternalId(context, USER);
        webView = CordovaHarness.webView(CordovaHarness.start());
        // The plugin is looked up by its registered service name in the harness web view's plugin
        // manager.
        plugin = webView.getPluginManager().getPlugin("CordovaOblazoInbox");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The notification id is n plus the sendingId, and campaignId is always 7; hold(2, ...) gives
     * id n2, as checked for getInfoFromNotificationWithSendingId.
     */
    private void hold(int sendingId, String sentAt, String status) throws Exception {
        server.addNotification(new JSONObject().put("id", "n" + sendingId).put("externalId", USER)
                .put("sentAt", sentAt).put("status", status).put("sendingId", sendingId).put("campaignId", 7));
    }

    private PluginResult call(String action, String args) throws Exception {
        RecordingCallbackContext callback = new RecordingCallbackContext(webView);
        // execute must return true, meaning it knows the action; await then waits for the result
        // sent to the callback.
        assertTrue(plugin.execute(action, new JSONArray(args), callback));
        return callback.await();
    }

    private JSONObject ok(String action, String args) throws Exception {
        PluginResult result = call(action, args);
        // Statuses are compared as ordinals because getStatus gives an int; the message argument
        // shows the result's text when the call fails.
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    private void assertError(String message, PluginResult result) {
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals(message, result.getStrMessage());
    }

    @Test
    public void getInboxGivesTheStoredUsersInboxAndFailsWithoutExternalId() throws Exception {
        hold(1, "2024-01-01T10:00:00Z", "sent");
        hold(2, "2024-01-03T10:00:00Z", "click");
        // The message added to the held notification is expected back in the returned inbox.
        server.notification(1).put("message", new JSONObject().put("title", "Hello"));

        JSONObject inbox = ok("getInbox", "[]");
        assertEquals(LAST_ACCESS, inbox.getString("lastAccess"));
        assertEquals(2, inbox.getInt("count"));
        assertEquals(20, inbox.getInt("pageSize"));
        assertEquals(1, inbox.getInt("numPage"));
        JSONArray notifications = inbox.getJSONArray("notifications");
        assertEquals(2, notifications.length());
        assertEquals("Hello", notifications.getJSONObject(0).getJSONObject("message").getString("title"));
        assertEquals("click", notifications.getJSONObject(1).getString("status"));
        // The one sent before the last access is read
        Field held = CordovaOblazoInbox.class.getDeclaredField("myInbox");
        held.setAccessible(true);
        // myInbox is static, hence get(null).
        Inbox myInbox = (Inbox) held.get(null);
        // Read follows sentAt against the last access, not status. Notification 1, sent before it,
        // is read. Notification 2, sent after it, is unread even though its status is click.
        assertTrue(myInbox.getNotifications().get(0).getRead());
        assertFalse(myInbox.getNotifications().get(1).getRead());

        PreferenceUtils.setExternalId(RuntimeEnvironment.getApplication(), null);
        // Once the stored external id is cleared, getInbox fails with this error.
        assertError(ErrorUtils.INBOX_EXTERNAL_ID_NO_REGISTERED, call("getInbox", "[]"));
    }

    @Test
    public void getMessageCountGivesTheServersCounters() throws Exception {
        hold(1, "2024-01-01T10:00:00Z", "sent");
        hold(2, "2024-01-03T10:00:00Z", "sent");
        hold(3, "2024-01-03T10:00:00Z", "click");

        JSONObject counters = ok("getMessageCount", "[]");
        assertEquals(1, counters.getInt("click"));
        assertEquals(2, counters.getInt("sent"));
        assertEquals(0, counters.getInt("deleted"));
        // Only notification 2 is both sent and later than LAST_ACCESS, which matches the expected
        // count of 1.
        assertEquals(1, counters.getInt("count"));
        assertEquals(LAST_ACCESS, counters.getString("lastAccess"));
    }

    @Test
    public void getNextPageAppendsTheNextPageUntilTheLast() throws Exception {
        // 21 notifications against the page size of 20 leave exactly one for page 2.
        for (int i = 1; i <= 21; i++) {
            hold(i, "2024-01-01T10:00:00Z", "sent");
        }
        Field held = CordovaOblazoInbox.class.getDeclaredField("myInbox");
        held.setAccessible(true);
        // Clearing the static field makes the no-inbox error reachable, whatever an earlier call
        // left there.
        held.set(null, null);
        assertError("No inbox: call getInbox first", call("getNextPage", "[]"));
        ok("getInbox", "[]");

        JSONObject inbox = ok("getNextPage", "[]");
        assertEquals(2, inbox.getInt("numPage"));
        // notifications holds both pages, 20 plus 1, while newNotifications holds only the page
        // just added.
        assertEquals(21, inbox.getJSONArray("notifications").length());
        JSONArray added = inbox.getJSONArray("newNotifications");
        assertEquals(1, added.length());
        assertEquals(21, added.getJSONObject(0).getInt("sendingId"));

        // A third page does not exist, so asking for one fails.
        assertError(ErrorUtils.INBOX_GET_PAGE_ERROR, call("getNextPage", "[]"));
    }

    @Test
    public void massiveEditSetsTheStatusOnTheServerAndNeedsAStatus() throws Exception {
        hold(1, "2024-01-01T10:00:00Z", "sent");
        hold(2, "2024-01-01T10:00:00Z", "sent");
        hold(3, "2024-01-01T10:00:00Z", "sent");
        ok("getInbox", "[]");

        // org.json reads the unquoted keys and single-quoted strings of these arguments.
        PluginResult result = call("massiveEditNotificationsWithSendingIdsList", "[{sendingIdList: [1, 3], status: 'click'}]");
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals("click", server.notification(1).getString("status"));
        assertEquals("sent", server.notification(2).getString("status"));
        assertEquals("click", server.notification(3).getString("status"));

        assertError("No status params", call("massiveEditNotificationsWithSendingIdsList", "[{sendingIdList: [2]}]"));
    }

    @Test
    public void getInfoFromNotificationGivesTheNotification() throws Exception {
        hold(1, "2024-01-01T10:00:00Z", "sent");
        hold(2, "2024-01-03T10:00:00Z", "click");
        ok("getInbox", "[]");

        JSONObject notification = ok("getInfoFromNotificationWithSendingId", "[{sendingId: 2}]");
        assertEquals("n2", notification.getString("id"));
        assertEquals("2024-01-03T10:00:00Z", notification.getString("sentAt"));
        assertEquals("click", notification.getString("status"));
        assertEquals(7, notification.getInt("campaignId"));

        server.notification(1).put("sendingId", "one");
        // The sendingId held on the server is now a string, and the lookup is expected to fail;
        // only the status is checked.
        assertEquals(PluginResult.Status.ERROR.ordinal(), call("getInfoFromNotificationWithSendingId", "[{sendingId: 1}]").getStatus());
    }

    @Test
    public void modifyStatusGivesTheEditedNotification() throws Exception {
        hold(1, "2024-01-01T10:00:00Z", "sent");
        ok("getInbox", "[]");

        JSONObject notification = ok("modifyStatusFromNotificationWithSendingId", "[{sendingId: 1, status: 'deleted'}]");
        assertEquals(1, notification.getInt("sendingId"));
        assertEquals("deleted", notification.getString("status"));
        // The new status is expected both in the returned notification and on the server.
        assertEquals("deleted", server.notification(1).getString("status"));
    }
}
