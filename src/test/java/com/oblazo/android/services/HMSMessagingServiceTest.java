/*
 * Drives HMSMessagingService with intents shaped like the push service's and checks what it posts,
 * through the NotificationManager shadow. A data extra holds the push JSON, and a token extra
 * holds a new push token. Icons, images and gif frames come from files served by StubServer, and
 * token registrations go to it as the push API. Secured data is decrypted with a key pair that
 * AndroidKeyStoreProvider keeps in memory. setUp starts CordovaHarness before reading the app key
 * that intent() puts into each push.
 */
package com.oblazo.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;

import com.brilalix.elperiodico.Await;
import com.brilalix.elperiodico.CordovaHarness;
import com.oblazo.android.HiddenActivity;
import com.oblazo.android.R;
import com.oblazo.android.commons.models.LayoutBasic;
import com.oblazo.android.commons.utils.PreferenceUtils;
import com.oblazo.android.commons.utils.SecretDataUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import stubs.AndroidKeyStoreProvider;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HMSMessagingServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * A shadow view of the same manager, used to find posted notifications by push id and to count
     * them.
     */
    private final ShadowNotificationManager notifications = shadowOf(manager);
    private StubServer server;
    /**
     * The app key, put in place of key1 in every push JSON that intent() builds.
     */
    private String key;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        // Token registrations go to this server, while image URLs are full URLs built by file().
        PreferenceUtils.setPushApiURL(context, server.url());
        CordovaHarness.start();
        key = PreferenceUtils.getAppKey(context); // the app stored config.xml's
    }

    @After
    public void tearDown() {
        manager.cancelAll(); // ends a gif's frame thread
        server.stop();
    }

    /** Starts the service as the push service does; in the extra's value, quotes are ' and the app's key is key1 for short. */
    private HMSMessagingService start(String extra, String value) {
        // Each call builds a new controller, so each push gets a fresh service instance (flags 0,
        // startId 1). get() returns it so that a test can read its state, as getNewPush does.
        return Robolectric.buildService(HMSMessagingService.class, intent(extra, value)).create().startCommand(0, 1).get();
    }

    private Intent intent(String extra, String value) {
        // The from extra is always hms. For example, {'id':1} becomes {"id":1}, and 'key1' becomes
        // the stored app key.
        return new Intent(context, HMSMessagingService.class).putExtra("from", "hms").putExtra(extra, value.replace('\'', '"').replace("key1", key));
    }

    private String file(String path, String format) throws Exception {
        return file(path, format, 3);
    }

    private String file(String path, String format, int width) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Serves a blank width-by-2 RGB image under path with an image/<format> content type. The
        // width lets tests tell images apart, e.g. an icon 5 wide beside a picture 3 wide.
        ImageIO.write(new BufferedImage(width, 2, BufferedImage.TYPE_INT_RGB), format, bytes);
        server.addFile(path, "image/" + format, bytes.toByteArray());
        return server.url() + path;
    }

    @Test
    public void pushOfThisAppIsPostedWithButtonsAndTapIntent() throws Exception {
        String url = "{'type':'url','url':'https://example.com'}";
        // This push carries another app key and the next one is silent; the later size() of 1
        // expects neither of them to be posted.
        start("data", "{'appKey':'other','id':1,'title':'T'}");
        start("data", "{'appKey':'key1','id':2,'title':'T','silent':true}");
        start("data", "{'appKey':'key1','id':3,'title':'T','body':'B','icon':'" + file("/icon.png", "png", 5) + "','image':'" + file("/i.png", "png")
                + "','action':" + url + ",'buttons':[{'label':'b1','action':" + url
                + "},{'label':'b2','action':" + url + "},{'label':'b3','action':" + url + "}]}");
        Await.until(() -> notifications.getNotification(3) != null);

        Notification shown = notifications.getNotification(3);
        assertEquals(1, notifications.size());
        assertEquals("T", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("B", shown.extras.getString(Notification.EXTRA_TEXT));
        // Three buttons were sent, but only two actions are expected, the second being b2.
        assertEquals(2, shown.actions.length);
        assertEquals("b2", shown.actions[1].title);
        assertNotNull(shown.contentIntent);
        // Width 5 comes from /icon.png and width 3 from /i.png, so the icon and the big picture
        // cannot be mistaken for each other.
        assertEquals(5, shown.getLargeIcon().getBitmap().getWidth());
        assertEquals(3, ((Bitmap) shown.extras.get(Notification.EXTRA_PICTURE)).getWidth());
    }

    @Test
    public void actionWithoutTypeNorDestroyAndButtonWithoutActionStillOpenHiddenActivity() throws Exception {
        // The action has neither a type nor a destroy of true, and the button has no action at
        // all.
        start("data", "{'appKey':'key1','id':8,'title':'T','action':{'destroy':false},'buttons':[{'label':'b1'}]}");
        Await.until(() -> notifications.getNotification(8) != null);

        Intent tap = shadowOf(notifications.getNotification(8).contentIntent).getSavedIntent();
        assertEquals(HiddenActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void pushesArrivingTogetherKeepTheirOwnImages() throws Exception {
        // This socket accepts one connection and never answers, so push 1's icon fetch stays
        // blocked until the socket is closed. Port 0 picks a free port, and the 10 s timeout makes
        // accept fail the test instead of hanging if no fetch comes.
        try (ServerSocket icon = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            icon.setSoTimeout(10000);
            ServiceController<HMSMessagingService> service = Robolectric.buildService(HMSMessagingService.class, intent("data",
                    "{'appKey':'key1','id':1,'icon':'http://127.0.0.1:" + icon.getLocalPort() + "/i.png','image':'" + file("/a.png", "png", 3) + "'}")).create().startCommand(0, 1);
            Socket held = icon.accept(); // push 1 has fetched its image and waits for its icon
            // Push 2 reaches the same service instance with startId 2 and its own image, 4 wide,
            // while push 1 is still blocked.
            service.withIntent(intent("data", "{'appKey':'key1','id':2,'image':'" + file("/b.png", "png", 4) + "'}")).startCommand(0, 2);
            // Push 2 must be posted while push 1 is still held, so both pushes are in flight at
            // once.
            Await.until(() -> notifications.getNotification(2) != null);
            // Closing the socket ends push 1's icon fetch without an image; push 1 is still
            // expected to be posted.
            held.close();
        }
        Await.until(() -> notifications.getNotification(1) != null);

        // Width 3 is a.png; a width of 4 would mean push 1 took push 2's image.
        assertEquals(3, ((Bitmap) notifications.getNotification(1).extras.get(Notification.EXTRA_PICTURE)).getWidth());
    }

    @Test
    public void imageLayoutsPutTheirCustomViews() throws Exception {
        String image = ",'image':'" + file("/i.png", "png") + "'}";
        start("data", "{'appKey':'key1','id':1,'layout':'half_width'" + image);
        start("data", "{'appKey':'key1','id':2,'layout':'full_width'" + image);
        start("data", "{'appKey':'key1','id':3,'layout':'custom'" + image);
        // The first three are waited for before the default layout changes, so none of them is
        // built with LayoutBasic.custom.
        Await.until(() -> notifications.size() == 3);
        PreferenceUtils.setLayoutBasic(context, LayoutBasic.custom);
        // Push 4 names no layout, so the expected views come from the stored LayoutBasic.custom.
        start("data", "{'appKey':'key1','id':4" + image);
        Await.until(() -> notifications.size() == 4);

        assertEquals(R.layout.notification_custom_half_width, notifications.getNotification(1).contentView.getLayoutId());
        assertEquals(R.layout.notification_custom_full_width, notifications.getNotification(2).contentView.getLayoutId());
        assertEquals(R.layout.notification_custom_big_content, notifications.getNotification(3).bigContentView.getLayoutId());
        assertEquals(R.layout.notification_custom_base, notifications.getNotification(4).contentView.getLayoutId());
        assertEquals(R.layout.notification_custom_big_content, notifications.getNotification(4).bigContentView.getLayoutId());
    }

    @Test
    public void gifFramesAreShown() throws Exception {
        // gif is an array of frame URLs; here it holds one frame, 3 wide.
        start("data", "{'appKey':'key1','id':5,'gif':['" + file("/a.gif", "gif") + "']}");
        // The wait needs the picture as well as the notification, so a notification posted before
        // a frame is set does not end it.
        Await.until(() -> notifications.size() == 1 && notifications.getNotification(5).extras.get(Notification.EXTRA_PICTURE) != null);

        Bitmap frame = (Bitmap) notifications.getNotification(5).extras.get(Notification.EXTRA_PICTURE);
        assertEquals(3, frame.getWidth());
    }

    @Test
    public void unfetchableIconAndImageLeaveThePushShown() throws Exception {
        // /none.png was never added to the server, so both fetches fail; the push must still be
        // shown, with no large icon.
        start("data", "{'appKey':'key1','id':6,'icon':'" + server.url() + "/none.png','image':'" + server.url() + "/none.png'}");
        Await.until(() -> notifications.size() == 1);

        assertNull(notifications.getNotification(6).getLargeIcon());
    }

    @Test
    public void newTokenIsRegisteredOnceAndStored() throws Exception {
        start("token", "t1");
        Await.until(() -> server.devices().size() == 1);
        // A repeated t1 must not register again. If it did, devices.get(1) would hold t1, and the
        // assertion on t2 would fail.
        start("token", "t1");
        start("token", "t2");
        Await.until(() -> server.devices().size() == 2);

        List<JSONObject> devices = server.devices();
        // The whole registration body is compared, including the order of its fields.
        assertEquals("{\"appKey\":\"" + key + "\",\"pushToken\":\"t1\",\"platform\":\"android\"}", devices.get(0).toString());
        assertEquals("t2", devices.get(1).getString("pushToken"));
        assertEquals("t2", PreferenceUtils.getPushToken(context));
    }

    @Test
    public void securedDataIsDecryptedWithTheDeviceKey() throws Exception {
        // Installed before getDeviceSecuredKeys, so its AndroidKeyStore key store and RSA
        // generator are found.
        AndroidKeyStoreProvider.install();
        // The server's side: it reads the device public key from what the device sent...
        KeyPair serverKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // Going by how the test undoes it, element 1 is an AES key encrypted with the server's RSA
        // public key using OAEP. Element 0 is the device's X.509-encoded public key, encrypted
        // with that AES key.
        List<String> sent = new SecretDataUtils().getDeviceSecuredKeys(context, Base64.encodeToString(serverKeys.getPublic().getEncoded(), Base64.DEFAULT));
        byte[] sentAesKey = crypt("RSA/ECB/OAEPPadding", Cipher.DECRYPT_MODE, serverKeys.getPrivate(), Base64.decode(sent.get(1), Base64.DEFAULT));
        byte[] deviceKey = crypt("AES/ECB/PKCS7Padding", Cipher.DECRYPT_MODE, new SecretKeySpec(sentAesKey, "AES"), Base64.decode(sent.get(0), Base64.DEFAULT));
        PublicKey devicePublicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(deviceKey));
        // ...and locks the push data with a new AES key, itself locked with that public key.
        byte[] aesKey = "0123456789abcdef".getBytes();
        // NO_WRAP keeps the Base64 free of line breaks, which would break the JSON string they are
        // put in.
        String data = encode(crypt("AES/ECB/PKCS7Padding", Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), "secret".getBytes()));
        // This local key hides the field only inside this method; intent() still puts the app key
        // in place of key1.
        String key = encode(crypt("RSA/ECB/OAEPPadding", Cipher.ENCRYPT_MODE, devicePublicKey, aesKey));

        // The push is silent, so nothing is posted and the result is read straight from the
        // returned service.
        HMSMessagingService service = start("data", "{'appKey':'key1','id':7,'silent':true,'securedKey':'" + key + "','securedData':'" + data + "'}");

        assertEquals("secret", service.getNewPush().getSecuredData());
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] crypt(String transformation, int mode, Key key, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, key);
        return cipher.doFinal(input);
    }
}
