/*
 * Runs InAppOblazo and InAppNotification against a StubServer that serves campaigns and their
 * pages and records in-app events. Each test gets a resumed Activity whose in-app API URL points
 * at that server, and adds campaigns through addCampaign. The tests then check the web views, the
 * popup window, the intents that were started and the Recorder's ordered event strings.
 */
package com.oblazo.android.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.brilalix.elperiodico.Await;
import com.oblazo.android.commons.models.Error;
import com.oblazo.android.commons.utils.PreferenceUtils;
import com.oblazo.android.inapp.callbacks.InAppCallback;
import com.oblazo.android.inapp.callbacks.ShowInAppCallback;
import com.oblazo.android.inapp.models.InApp;
import com.oblazo.android.inapp.models.InAppNotification;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InAppOblazoTest {

    /**
     * Every campaign's action opens this URL, so the tap tests compare the started intent's data
     * with it.
     */
    private static final String OFFER = "https://example.com/offer";

    private StubServer server;
    private Activity activity;
    /**
     * JUnit creates a new test instance for each test, so every test starts with an empty
     * Recorder.
     */
    private final Recorder callback = new Recorder();

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        // setup runs create through resume and makes the activity visible, which the popup tests
        // need for a showing window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceUtils.setInAppApiURL(activity, server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Holds a campaign whose action opens OFFER, and returns its content URL. */
    private String addCampaign(int id, String code, int showTime) throws Exception {
        // The page sits on the server at /<code>.html: code "popup" gives server.url() +
        // "/popup.html", the path that addFile serves later.
        String contentUrl = server.url() + "/" + code + ".html";
        // The schema size is always 300×400. showTime and the url action go under properties, and
        // inAppId is what the click event reports back.
        server.addCampaign(new JSONObject()
                .put("inAppId", id)
                .put("schema", new JSONObject().put("code", code).put("width", 300).put("height", 400))
                .put("properties", new JSONObject().put("contentUrl", contentUrl).put("showTime", showTime)
                        .put("action", new JSONObject().put("type", "url").put("url", OFFER))));
        return contentUrl;
    }

    @Test
    public void createInAppDrawsTheCampaignAndATapOpensTheActionAndSendsTheClick() throws Exception {
        String contentUrl = addCampaign(7, "summer", 0);
        WebView webView = new WebView(activity);

        InAppOblazo.createInApp(activity, webView, "summer", callback);
        // The load comes only after the campaign has been fetched, so the test waits for the web
        // view's first loadUrl.
        Await.until(() -> shadowOf(webView).getLastLoadedUrl() != null);
        assertEquals(contentUrl, shadowOf(webView).getLastLoadedUrl());
        assertEquals(Arrays.asList("load summer"), callback.events);

        // A DOWN and then an UP at the same point make a tap, which is expected to open OFFER and
        // post the event checked below.
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(OFFER, started.getDataString());
        Await.until(() -> !server.inAppEvents().isEmpty());
        JSONObject event = server.inAppEvents().get(0);
        assertEquals(7, event.getInt("inAppId"));
        assertEquals("summer", event.getString("code"));
        assertEquals("url", event.getString("actionType"));
        assertEquals("content", event.getString("eventType"));
    }

    @Test
    public void anUnknownCampaignEndsInOnFail() throws Exception {
        // No campaign was added, so the server has no "nothing" campaign and the SDK answers
        // onFail with the code and its message.
        InAppOblazo.createInApp(activity, new WebView(activity), "nothing", callback);
        Await.until(() -> !callback.events.isEmpty());
        assertEquals(Arrays.asList("fail nothing Campaign doesn't exist with the code"), callback.events);
    }

    @Test
    public void createInAppWithListsDrawsEachCampaignInItsWebViewAndUnevenListsStartNothing() throws Exception {
        String firstUrl = addCampaign(1, "first", 0);
        String secondUrl = addCampaign(2, "second", 0);
        WebView unused = new WebView(activity);
        // Two codes but only one web view: uneven lists start nothing, which the null load on
        // unused checks below.
        InAppOblazo.createInApp(activity, new ArrayList<>(Arrays.asList("first", "second")),
                new ArrayList<>(Arrays.asList(unused)), callback);

        WebView first = new WebView(activity);
        WebView second = new WebView(activity);
        InAppOblazo.createInApp(activity, new ArrayList<>(Arrays.asList("first", "second")),
                new ArrayList<>(Arrays.asList(first, second)), callback);
        // Codes and web views pair by position, so "first" loads in first and "second" loads in
        // second.
        Await.until(() -> shadowOf(first).getLastLoadedUrl() != null && shadowOf(second).getLastLoadedUrl() != null);

        assertEquals(firstUrl, shadowOf(first).getLastLoadedUrl());
        assertEquals(secondUrl, shadowOf(second).getLastLoadedUrl());
        assertNull(shadowOf(unused).getLastLoadedUrl());
        assertEquals(2, callback.events.size());
    }

    @Test
    public void createPopUpShowsTheScaledRewrittenPageAndItsCloseButtonDismissesIt() throws Exception {
        addCampaign(3, "popup", 0);
        // The served page gives its box a fixed size of 300×400 px, which the rewrite checked
        // below replaces.
        server.addFile("/popup.html", "text/html",
                "<!DOCTYPE html>\n<div style=\"width:300px;height:400px\">Offer</div>".getBytes());
        WebView sender = new WebView(activity);
        // The sender is made the activity's content so that the popup has a showing view to open
        // over.
        activity.setContentView(sender);

        InAppOblazo.createPopUp(sender, activity, "popup", null, false, callback);
        // onLoad hands over the popup's own WebView. The page reaches it through
        // loadDataWithBaseURL, not loadUrl, because the SDK rewrites the page first.
        Await.until(() -> callback.webView != null
                && shadowOf(callback.webView).getLastLoadDataWithBaseURL() != null);
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(Arrays.asList("load popup"), callback.events);
        // Both sides are 90% of the schema size: 300 × 0.9 = 270 and 400 × 0.9 = 360.
        assertEquals(270, popup.getWidth());
        assertEquals(360, popup.getHeight());
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
        assertEquals(WindowManager.LayoutParams.FLAG_DIM_BEHIND, window.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        assertEquals(0.5f, window.dimAmount, 0f);
        // The rewrite drops the DOCTYPE line and turns the fixed width:300px;height:400px into
        // 100% for each, so the content fills the scaled popup.
        assertEquals("<div style=\"width:100%;height:100%\">Offer</div>",
                shadowOf(callback.webView).getLastLoadDataWithBaseURL().data);

        // Tapping the close image dismisses the popup and reports didClosed only, not
        // didDismissed.
        popup.getContentView().findViewById(R.id.imageView).performClick();
        assertFalse(popup.isShowing());
        assertEquals(Arrays.asList("load popup", "closed"), callback.events);
    }

    @Test
    public void aPopUpWithShowTimeDismissesItself() throws Exception {
        // With showTime 2, the popup is expected to leave by itself once 2 seconds of main-looper
        // time have passed.
        addCampaign(4, "brief", 2);
        server.addFile("/brief.html", "text/html", "<p>Soon gone</p>".getBytes());
        WebView sender = new WebView(activity);
        activity.setContentView(sender);

        InAppOblazo.createPopUp(sender, activity, "brief", null, true, callback);
        Await.until(() -> !callback.events.isEmpty());
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // idleFor moves the looper clock on by 3 s, past the 2 s showTime, so the timed dismissal
        // runs without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(popup.isShowing());
        // A timed dismissal reports nothing: neither closed nor dismissed is recorded.
        assertEquals(Arrays.asList("load brief"), callback.events);
    }

    @Test
    public void aPopUpWithoutSchemaEndsInOnFail() throws Exception {
        // The lenient JSON, with unquoted keys and single quotes, gives an InApp that has
        // properties but no schema.
        InApp inApp = new InApp("{properties: {contentUrl: '" + server.url() + "/none.html'}}");
        WebView sender = new WebView(activity);
        activity.setContentView(sender);

        InAppNotification.showPopUp(activity, sender, inApp, null, true, callback);
        Await.until(() -> !callback.events.isEmpty());
        // With no schema there is no code, so onFail reports null. The message is not fixed, so it
        // is only shown if the check fails.
        assertTrue(callback.events.get(0), callback.events.get(0).startsWith("fail null "));
    }

    @Test
    public void inAppGetBuildsTheInAppFromTheServersJson() throws Exception {
        String contentUrl = addCampaign(5, "built", 9);
        List<InApp> got = new ArrayList<>();
        InAppOblazo.inAppGet(activity, "built", new InAppCallback(activity) {
            @Override
            public void onSuccess(InApp inApp) {
                got.add(inApp);
            }

            @Override
            public void onFail(Error error) {
                throw new AssertionError(error.getErrorMessage());
            }
        });
        Await.until(() -> !got.isEmpty());
        InApp inApp = got.get(0);
        // Each value comes back from addCampaign's JSON, including showTime 9 and the action URL
        // nested under properties.
        assertEquals(5, inApp.getInAppId());
        assertEquals("built", inApp.getSchema().getCode());
        assertEquals(400, inApp.getSchema().getHeight());
        assertEquals(contentUrl, inApp.getProperties().getContentUrl());
        assertEquals(9, inApp.getProperties().getShowTime());
        assertEquals(OFFER, inApp.getProperties().getAction().getUrl());
        // Keys the constructor lets be missing are left out when serialized
        assertEquals("{\"inAppId\":0,\"lastVersionId\":0,\"showOnce\":false,\"properties\":\"{\\\"showTime\\\":0}\"}",
                new InApp("{properties: {}}").toString());
        // Without a properties key, toJson leaves properties out altogether, whereas the empty
        // properties object above came out as a JSON string holding showTime 0.
        assertEquals("{\"inAppId\":0,\"lastVersionId\":0,\"showOnce\":false}", new InApp("{}").toJson().toString());
    }

    /** Keeps what the SDK reports, in order. */
    private static class Recorder implements ShowInAppCallback {
        /**
         * Callbacks are appended in the order they arrive, so tests can check the exact sequence,
         * such as load followed by closed.
         */
        final List<String> events = new ArrayList<>();
        /**
         * volatile because the SDK may set it on another thread while Await reads it on the test
         * thread.
         */
        volatile WebView webView;

        @Override
        public void onLoad(String code, WebView webView) {
            this.webView = webView;
            events.add("load " + code);
        }

        @Override
        public void onFail(String code, WebView webView, String message) {
            events.add("fail " + code + " " + message);
        }

        @Override
        public void didClicked() {
            events.add("clicked");
        }

        @Override
        public void didClosed() {
            events.add("closed");
        }

        @Override
        public void didDismissed() {
            events.add("dismissed");
        }
    }
}
