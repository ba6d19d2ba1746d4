/*
 * Builds and posts an Android notification from a Push. showNotification reads the app's color and
 * icon resource ids from manifest metadata and prepares the builder, with a high-importance
 * channel on API 26+. It then downloads the large icon and image, wires tap and button intents
 * through getIntent, and picks either a standard style or one of several RemoteViews layouts. The
 * layout helpers and getIntent read context, packageManager, applicationInfo, the icon bitmaps and
 * logger, which only showNotification sets, so it must run first. Most failures are logged and
 * swallowed rather than thrown. When frames are supplied and the push is posted, a background
 * thread cycles them through the shown notification.
 */
package com.oblazo.android.models;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.oblazo.android.HiddenActivity;
import com.oblazo.android.R;
import com.oblazo.android.commons.models.BaseAction;
import com.oblazo.android.commons.models.ErrorCode;
import com.oblazo.android.commons.models.Layout;
import com.oblazo.android.commons.models.LayoutBasic;
import com.oblazo.android.commons.models.Push;
import com.oblazo.android.commons.models.PushAction;
import com.oblazo.android.commons.models.PushButton;
import com.oblazo.android.commons.utils.ErrorUtils;
import com.oblazo.android.commons.utils.Log;
import com.oblazo.android.commons.utils.PreferenceUtils;
import com.oblazo.android.utils.GifDecoder;
import com.oblazo.android.utils.ImageUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Model to display a notification
 */
public class PushNotification {
    /**
     * Tag given to the Log created in showNotification.
     */
    private static final String TAG = "[IND]PushNotification";
    /**
     * Serves as both the id and the user-visible name of the one channel createChannel builds, and
     * is the channel the builder posts to on API 26+.
     */
    private static final String DEFAULT_CHANNEL_ID = "default";

    /**
     * Data of push notification
     */
    private Push push;
    /**
     * Object with utils to manage logs
     */
    private Log logger = null;
    /**
     * Object to manage information about application
     */
    private PackageManager packageManager;
    /**
     * Information about the application
     */
    private ApplicationInfo applicationInfo;
    /**
     * Push notification of Android
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Context to use services of Android
     */
    private Context context;
    /**
     * Icon image value
     */
    private Bitmap smallIconBitmap = null;
    /**
     * Logo image value
     */
    private Bitmap largeIconBitmap = null;
    /**
     * Resource value to colors
     */
    private int colorResId = 0;
    /**
     * Resource value to icons
     */
    private int iconResId = 0;
    private String reservedText = null;
    private String reservedLabel = null;

    /**
     * Constructor of the notification
     *
     * @param push object with all the information to display notification
     */
    public PushNotification(Push push) {
        // Only the payload is stored here; context, logger, package info and icon bitmaps are
        // filled in later by showNotification.
        this.push = push;
    }


    /**
     * Creates the channel for api >= 26
     */
    @TargetApi(Build.VERSION_CODES.O)
    protected NotificationChannel createChannel() {
        // IMPORTANCE_HIGH allows heads-up display on API 26+, where the channel's sound, vibration
        // and light settings replace the per-builder calls that showNotification makes for older
        // versions.
        NotificationChannel notificationChannel = new NotificationChannel(DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.WHITE);
        notificationChannel.enableVibration(true);
        notificationChannel.setShowBadge(true);
        // Pattern alternates off and on durations in milliseconds: wait 100, vibrate 300, the same
        // pattern the pre-26 builder path sets.
        notificationChannel.setVibrationPattern(new long[]{100, 300});
        return notificationChannel;
    }

    /**
     * Create a custom layout with all the fields to the push
     *
     * @param nBuilder         NotificationCompat.Builder object
     * @param primaryColorCode String with the primary color cod
     */
    protected void customBasic(NotificationCompat.Builder nBuilder, String primaryColorCode) {
        try {
            // Collapsed custom layout. Any exception below, such as Color.parseColor rejecting
            // primaryColorCode, aborts the whole method, so the builder keeps its standard content
            // view.
            RemoteViews tempRemoteView = new RemoteViews(context.getPackageName(), R.layout.notification_custom_base);

            if (smallIconBitmap != null) {
                tempRemoteView.setImageViewBitmap(R.id.small_icon, smallIconBitmap);
            }
            // applicationInfo is set in showNotification; the text shown is the app's display
            // label.
            CharSequence appName = packageManager.getApplicationLabel(applicationInfo);
            tempRemoteView.setTextViewText(R.id.app_name, appName);
            tempRemoteView.setTextColor(R.id.app_name, Color.parseColor(primaryColorCode));

            // Above API 23, setBoolean and setLong invoke the named setter methods on R.id.time,
            // so that view must have them. Older versions instead get a fixed HH:mm string in
            // R.id.sendMoment.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

                tempRemoteView.setBoolean(R.id.time, "setShowRelativeTime", true);
                tempRemoteView.setLong(R.id.time, "setTime", System.currentTimeMillis());

            } else {
                // Fallback fixes the time at build moment in 24-hour form using the default
                // locale.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                String currentDateandTime = sdf.format(new Date());
                tempRemoteView.setTextViewText(R.id.sendMoment, currentDateandTime);
            }
            // The arrow drawable is tinted with the primary color, then turned 180 degrees by the
            // Matrix into a new bitmap. The collapsed layouts show it flipped, while
            // setImageComposition places it unrotated.
            Bitmap arrowBitmap = ImageUtils.tintBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_arrow_up), primaryColorCode);
            Matrix matrix = new Matrix();
            matrix.postRotate(180);
            Bitmap rotatedBitmap = Bitmap.createBitmap(arrowBitmap, 0, 0, arrowBitmap.getWidth(), arrowBitmap.getHeight(), matrix, true);
            if (rotatedBitmap != null) {
                tempRemoteView.setImageViewBitmap(R.id.arrow, rotatedBitmap);
            }

            tempRemoteView.setTextViewText(R.id.title, push.getTitle());
            tempRemoteView.setTextViewText(R.id.body, push.getBody());

            // The icon container keeps its layout-defined visibility unless a large icon was
            // downloaded.
            if (largeIconBitmap != null) {
                tempRemoteView.setImageViewBitmap(R.id.large_icon, largeIconBitmap);
                tempRemoteView.setViewVisibility(R.id.icon_content, View.VISIBLE);
            }
            // The same view serves as both the normal and the heads-up content, so a heads-up
            // shows this layout too.
            nBuilder.setCustomContentView(tempRemoteView);
            nBuilder.setCustomHeadsUpContentView(tempRemoteView);
        } catch (Exception ex) {
            logger.e(ErrorUtils.INSTANCE.pushError(ErrorCode.PUSH_RECEPTION_ERROR.getErrorId(), ex.getLocalizedMessage())).writeLog();
        }
    }

    /**
     * Create a custom layout to display a full width image
     *
     * @param nBuilder NotificationCompat.Builder object
     * @param image    image to display in the notification
     */
    protected void customFullWidth(NotificationCompat.Builder nBuilder, Bitmap image) {
        try {
            // Only the image is placed here; this layout gets no app name, time, title or body.
            RemoteViews tempRemoteView = new RemoteViews(context.getPackageName(), R.layout.notification_custom_full_width);
            if (image != null) {
                tempRemoteView.setImageViewBitmap(R.id.image, image);
            }
            nBuilder.setCustomContentView(tempRemoteView);
            nBuilder.setCustomHeadsUpContentView(tempRemoteView);
        } catch (Exception ex) {
            logger.e(ErrorUtils.INSTANCE.pushError(ErrorCode.PUSH_RECEPTION_ERROR.getErrorId(), ex.getLocalizedMessage())).writeLog();
        }
    }

    /**
     * Create a custom layout to display a half width image
     *
     * @param nBuilder         NotificationCompat.Builder object
     * @param primaryColorCode String with the primary color cod
     * @param image            image to display in the notification
     */
    protected void customHalfWidth(NotificationCompat.Builder nBuilder, String primaryColorCode, Bitmap image) {
        try {
            // Same header as customBasic (small icon, app name, time, flipped arrow, title, body),
            // but the pushed image goes into R.id.image instead of a large icon.
            RemoteViews tempRemoteView = new RemoteViews(context.getPackageName(), R.layout.notification_custom_half_width);

            if (smallIconBitmap != null) {
                tempRemoteView.setImageViewBitmap(R.id.small_icon, smallIconBitmap);
            }
            CharSequence appName = packageManager.getApplicationLabel(applicationInfo);
            tempRemoteView.setTextViewText(R.id.app_name, appName);
            tempRemoteView.setTextColor(R.id.app_name, Color.parseColor(primaryColorCode));

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

                tempRemoteView.setBoolean(R.id.time, "setShowRelativeTime", true);
                tempRemoteView.setLong(R.id.time, "setTime", System.currentTimeMillis());

            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                String currentDateandTime = sdf.format(new Date());
                tempRemoteView.setTextViewText(R.id.sendMoment, currentDateandTime);
            }
            Bitmap arrowBitmap = ImageUtils.tintBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_arrow_up), primaryColorCode);
            Matrix matrix = new Matrix();
            matrix.postRotate(180);
            Bitmap rotatedBitmap = Bitmap.createBitmap(arrowBitmap, 0, 0, arrowBitmap.getWidth(), arrowBitmap.getHeight(), matrix, true);
            if (rotatedBitmap != null) {
                tempRemoteView.setImageViewBitmap(R.id.arrow, rotatedBitmap);
            }
            tempRemoteView.setTextViewText(R.id.title, push.getTitle());
            tempRemoteView.setTextViewText(R.id.body, push.getBody());
            if (image != null) {
                tempRemoteView.setImageViewBitmap(R.id.image, image);
            }
            nBuilder.setCustomContentView(tempRemoteView);
            nBuilder.setCustomHeadsUpContentView(tempRemoteView);
        } catch (Exception ex) {
            logger.e(ErrorUtils.INSTANCE.pushError(ErrorCode.PUSH_RECEPTION_ERROR.getErrorId(), ex.getLocalizedMessage())).writeLog();
        }
    }

    /**
     * Decodes gif elements
     *
     * @param url gif url
     * @return decoded frames, empty if the gif could not be opened
     */
    protected Bitmap[] decodeGif(String url) {
        // Opening and decoding sit in separate try blocks. A failed open yields an empty array,
        // while an exception during decoding leaves result null; showNotification treats both as
        // having no frames.
        InputStream in = null;
        Bitmap[] result = null;
        try {
            in = new URL(url).openStream();
        } catch (IOException ex) {
            logger.e(ErrorUtils.INSTANCE.pushError(ErrorCode.PUSH_RECEPTION_ERROR.getErrorId(), ex.getLocalizedMessage())).writeLog();
        }

        try {
            if (in != null) {
                GifDecoder decoder = new GifDecoder();
                decoder.read(in, 0);
                int frameCount = decoder.getFrameCount();
                result = new Bitmap[frameCount];
                // The frame count read after decoding sizes the array, and advance runs before
                // each getNextFrame. For 3 frames the loop stores indexes 0 to 2.
                for (int i = 0; i < frameCount; i++) {
                    decoder.advance();
                    result[i] = Bitmap.createBitmap(decoder.getNextFrame());
                }
            } else {
                result = new Bitmap[0];
            }

        } catch (Exception ex) {
            logger.e(ErrorUtils.INSTANCE.pushError(ErrorCode.PUSH_RECEPTION_ERROR.getErrorId(), ex.getLocalizedMessage())).writeLog();
        }
        return result;
    }

    /**
     * Get gif resources to show in notifications
     *
     * @param gifUrl gif url
     * @return frames of the gif
     */
    protected Bitmap[] getGif(String[] gifUrl) {
        // Returns null for a null or empty array. A single URL containing ".gif" is decoded as an
        // animated file. Otherwise each URL is fetched as one still frame, so ["a.png","b.png"]
        // gives two frames, and a failed download leaves a null slot.
        Bitmap[] result = null;
        try {
            if (gifUrl != null && gifUrl.length > 0) {
                if (gifUrl.length == 1 && gifUrl[0].contains(".gif")) {
                    result = decodeGif(gifUrl[0]);
                } else {
                    result = new Bitmap[gifUrl.length];
                    for (int i = 0; i < gifUrl.length; i++) {
                        result[i] = getImage(gifUrl[i]);
                    }
                }
            }
        } catch (Exception ex) {
            logger.e(ErrorUtils.INSTANCE.pushError(ErrorCode.PUSH_RECEPTION_ERROR.getErrorId(), ex.getLocalizedMessage())).writeLog();
        }
        return result;
    }

    /**
     * Get image resources to show in notifications
     *
     * @param imageUrl image url
     * @return downloaded image, or null
     */
    protected Bitmap getImage(String imageUrl) {
        // Returns null when the URL is null, the download fails, or BitmapFactory cannot decode
        // the data. The download runs on the calling thread, and try-with-resources closes any
        // stream it opened.
        Bitmap image = null;
        if (imageUrl != null) {
            try (InputStream in = new URL(imageUrl).openStream()) {
                image = BitmapFactory.decodeStream(in);
            } catch (Exception ex) {
                logger.e(ErrorUtils.INSTANCE.pushError(ErrorCode.PUSH_RECEPTION_ERROR.getErrorId(), ex.getLocalizedMessage())).writeLog();
            }
        }
        return image;
    }

    /**
     * Obtain the pending intent to add with buttons and push click
     *
     * @param action push action
     * @param index  0 if it is a push click, otherwise the number of the clicked button
     * @return pending intent for the action
     */
    protected PendingIntent getIntent(PushAction action, int index) {
        // Returns null when the action yields no intent or anything throws; callers hand that null
        // straight to the builder.
        try {
            Intent intent = action.getIntent(context);
            if (intent != null) {
                // Only APP-type actions receive the push, serialized with toString, as an extra.
                if (action.getType() == BaseAction.Type.APP) {
                    intent.putExtra(Push.EXTRA_PUSH, push.toString());
                }
                // Each tap is routed through HiddenActivity, which receives the app key, push id,
                // clicked index and the real target intent as extras.
                Intent hiddenActivityIntent = new Intent(context, HiddenActivity.class);
                hiddenActivityIntent.putExtra(HiddenActivity.EXTRA_APP_KEY, PreferenceUtils.getAppKey(context));
                hiddenActivityIntent.putExtra(HiddenActivity.EXTRA_PUSH_ID, push.getId());
                hiddenActivityIntent.putExtra(HiddenActivity.EXTRA_CLICKED_BUTTON, index);
                hiddenActivityIntent.putExtra(HiddenActivity.EXTRA_INTENT_ACTION, intent);

                // The topics extra is added only when the action has at least one topic.
                if (action.getTopics() != null && action.getTopics().length > 0) {
                    hiddenActivityIntent.putExtra(HiddenActivity.EXTRA_ACTION_TOPICS, action.topicsToString());
                }
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addNextIntentWithParentStack(hiddenActivityIntent);
                // The request code is push id * 10 + index, so the tap and the two buttons of one
                // push get distinct PendingIntents; for example, id 7 gives 70, 71 and 72.
                // FLAG_UPDATE_CURRENT replaces the extras of a matching earlier PendingIntent. A
                // mutability flag is required when targeting API 31+. Destroying actions go
                // through a TaskStackBuilder that adds HiddenActivity's parent stack.
                if (action.isDestroy()) {
                    return stackBuilder.getPendingIntent(push.getId() * 10 + index, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    // Actions that do not destroy the notification open HiddenActivity alone,
                    // with the same request code.
                    return PendingIntent.getActivity(context, push.getId() * 10 + index, hiddenActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }
            }
        } catch (Exception ex) {
            logger.e(ErrorUtils.INSTANCE.pushError(ErrorCode.PUSH_RECEPTION_ERROR.getErrorId(), ex.getLocalizedMessage())).writeLog();
        }
        return null;
    }

    /**
     * Push notification layout
     */
    protected void setImageComposition(NotificationCompat.Builder nBuilder, Bitmap imageBp, String primaryColorCode) {
        // Expanded custom layout: the same header as customBasic but with the arrow unrotated,
        // plus the image and up to two buttons. An exception before setCustomBigContentView leaves
        // the expanded view unset. One in the button section leaves the view set but the buttons
        // incomplete.
        try {

            RemoteViews tempRemoteView = new RemoteViews(context.getPackageName(), R.layout.notification_custom_big_content);

            if (smallIconBitmap != null) {
                tempRemoteView.setImageViewBitmap(R.id.small_icon, smallIconBitmap);
            }
            CharSequence appName = packageManager.getApplicationLabel(applicationInfo);
            tempRemoteView.setTextViewText(R.id.app_name, appName);
            tempRemoteView.setTextColor(R.id.app_name, Color.parseColor(primaryColorCode));

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

                tempRemoteView.setBoolean(R.id.time, "setShowRelativeTime", true);
                tempRemoteView.setLong(R.id.time, "setTime", System.currentTimeMillis());

            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                String currentDateandTime = sdf.format(new Date());
                tempRemoteView.setTextViewText(R.id.sendMoment, currentDateandTime);
            }

            Bitmap arrowBitmap = ImageUtils.tintBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_arrow_up), primaryColorCode);
            if (arrowBitmap != null) {
                tempRemoteView.setImageViewBitmap(R.id.arrow, arrowBitmap);
            }
            tempRemoteView.setTextViewText(R.id.title, push.getTitle());
            tempRemoteView.setTextViewText(R.id.body, push.getBody());
            if (largeIconBitmap != null) {
                tempRemoteView.setImageViewBitmap(R.id.large_icon, largeIconBitmap);
                tempRemoteView.setViewVisibility(R.id.icon_content, View.VISIBLE);
            }
            // Callers only reach this with a downloaded image, so imageBp is not null here.
            tempRemoteView.setImageViewBitmap(R.id.image, imageBp);
            nBuilder.setCustomBigContentView(tempRemoteView);

            // Replaces any style set earlier in showNotification, including a BigPictureStyle that
            // carried the image, with one that has no picture.
            nBuilder.setStyle(new NotificationCompat.BigPictureStyle());
            // The builder holds this same RemoteViews object and build() runs later in
            // showNotification, so edits made after setCustomBigContentView still appear. Buttons
            // use request indexes 1 and 2; any beyond the second are ignored. buttons_content and
            // button2 keep their layout visibility unless buttons are present.
            if (push.getButtons() != null && push.getButtons().length > 0) {
                PushButton[] buttons = push.getButtons();
                tempRemoteView.setViewVisibility(R.id.buttons_content, View.VISIBLE);
                tempRemoteView.setViewVisibility(R.id.button1, View.VISIBLE);
                tempRemoteView.setTextViewText(R.id.text_button1, buttons[0].getLabel());
                tempRemoteView.setTextColor(R.id.text_button1, Color.parseColor(primaryColorCode));
                tempRemoteView.setOnClickPendingIntent(R.id.button1, getIntent(buttons[0].getAction(), 1));
                if (buttons.length > 1) {
                    tempRemoteView.setViewVisibility(R.id.button2, View.VISIBLE);
                    tempRemoteView.setTextViewText(R.id.text_button2, buttons[1].getLabel());
                    tempRemoteView.setTextColor(R.id.text_button2, Color.parseColor(primaryColorCode));
                    tempRemoteView.setOnClickPendingIntent(R.id.button2, getIntent(buttons[1].getAction(), 2));
                }
            }
        } catch (Exception ex) {
            logger.e(ErrorUtils.INSTANCE.pushError(ErrorCode.PUSH_RECEPTION_ERROR.getErrorId(), ex.getLocalizedMessage())).writeLog();
        }
    }

    /**
     * Show push notification
     *
     * @param context Context to use services of Android
     */
    @SuppressLint("RestrictedApi")
    public void showNotification(final Context context) {
        // These assignments come first because every helper reads context and logs through logger.
        this.context = context;
        logger = new Log(TAG, this.context);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            packageManager = context.getPackageManager();
            // GET_META_DATA is needed for metaData to be filled. A missing entry makes getInt
            // return 0, and a null metaData bundle throws the NullPointerException caught below;
            // in both cases the defaults are used later.
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle b = applicationInfo.metaData;
            colorResId = b.getInt("oblazo.color");
            iconResId = b.getInt("oblazo.icon");

        } catch (PackageManager.NameNotFoundException ex) {
            logger.e(ErrorUtils.INSTANCE.pushError(ErrorCode.PUSH_RECEPTION_ERROR.getErrorId(), ex.getLocalizedMessage())).writeLog();
        } catch (NullPointerException ex) {
            logger.e(ErrorUtils.INSTANCE.pushError(ErrorCode.PUSH_RECEPTION_ERROR.getErrorId(), ex.getLocalizedMessage())).writeLog();
        }

        // Without the notification service, nothing is built or shown.
        if (notificationManager != null) {
            try {
                // On API 26+ sound, vibration and lights come from the channel, so the builder
                // only sets them for older versions. Creating a channel whose id already exists
                // does not reset the user's settings for it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    //Creating a channel to notify for devices with API >= 26
                    NotificationChannel notificationChannel = createChannel();
                    notificationManager.createNotificationChannel(notificationChannel);
                    notificationBuilder = new NotificationCompat.Builder(context, notificationChannel.getId());
                    notificationBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
                } else {
                    notificationBuilder = new NotificationCompat.Builder(context, (String) null);
                    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    notificationBuilder.setSound(defaultSoundUri);
                    notificationBuilder.setVibrate(new long[]{100, 300});
                    // Green ARGB light, on for 300 ms and off for 100 ms.
                    notificationBuilder.setLights(0xff00ff00, 300, 100);
                }

                // primaryColorCode stays a string for Color.parseColor and tinting in the custom
                // layouts, while setColor takes the resolved int. When the metadata color id is
                // non-zero, both are replaced by it. A Resources.NotFoundException is logged, and
                // any value not yet replaced keeps the default.
                String primaryColorCode = context.getResources().getString(R.color.colorNotificationDefault);
                notificationBuilder.setColor(ContextCompat.getColor(context, R.color.colorNotificationDefault));
                if (colorResId != 0) {
                    try {
                        primaryColorCode = context.getResources().getString(colorResId);
                        notificationBuilder.setColor(ContextCompat.getColor(context, colorResId));
                    } catch (Resources.NotFoundException ex) {
                        logger.e(ErrorUtils.INSTANCE.pushError(ErrorCode.PUSH_RECEPTION_ERROR.getErrorId(), ex.getLocalizedMessage())).writeLog();
                    }
                }
                // The status-bar icon takes the resource id, while a tinted bitmap goes into
                // smallIconBitmap for the custom layouts. With no metadata icon, the launcher
                // foreground mipmap is used.
                if (iconResId != 0) {
                    Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(), iconResId);
                    smallIconBitmap = ImageUtils.tintBitmap(iconBitmap, primaryColorCode);
                    notificationBuilder.setSmallIcon(iconResId);
                } else {
                    Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_foreground);
                    smallIconBitmap = ImageUtils.tintBitmap(iconBitmap, primaryColorCode);
                    notificationBuilder.setSmallIcon(R.mipmap.ic_launcher_foreground);
                }

                // A failed download leaves largeIconBitmap null, so no large icon is set.
                if (push.getIcon() != null) {
                    largeIconBitmap = getImage(push.getIcon());
                }
                if (largeIconBitmap != null) {
                    notificationBuilder.setLargeIcon(largeIconBitmap);
                }
                notificationBuilder.setContentTitle(push.getTitle());
                notificationBuilder.setContentText(push.getBody());
                if (push.getAction() != null) {
                    // Auto cancel follows the action's destroy flag, so a non-destroying action
                    // leaves the notification shown after a tap.
                    notificationBuilder.setAutoCancel(push.getAction().isDestroy());
                    // The tap uses index 0, so its request code is push id * 10.
                    PendingIntent pendingIntent = getIntent(push.getAction(), 0);
                    notificationBuilder.setContentIntent(pendingIntent);
                }
                // Only the first two buttons become actions, with indexes 1 and 2 matching the
                // custom layout's buttons, and icon 0.
                if (push.getButtons() != null && push.getButtons().length > 0) {
                    PushButton[] buttons = push.getButtons();
                    NotificationCompat.Action action = new NotificationCompat.Action.Builder(0, buttons[0].getLabel(), getIntent(buttons[0].getAction(), 1)).build();
                    notificationBuilder.addAction(action);
                    if (buttons.length > 1) {
                        action = new NotificationCompat.Action.Builder(0, buttons[1].getLabel(), getIntent(buttons[1].getAction(), 2)).build();
                        notificationBuilder.addAction(action);
                    }
                }
                // With no image URL or a failed download, the BigTextStyle branch below runs
                // instead of any image layout.
                Bitmap imageBp = null;
                if (push.getImage() != null) {
                    imageBp = getImage(push.getImage());
                }

                if (imageBp != null) {
                    // First the app-wide LayoutBasic picks either customBasic's collapsed view or
                    // a BigPictureStyle carrying the image. Then the push's Layout may override
                    // it: half_width and full_width replace the collapsed view, while custom, or
                    // LayoutBasic custom when neither width is asked for, adds
                    // setImageComposition's expanded view. For example, LayoutBasic custom with
                    // Layout full_width gives the full-width collapsed view and no custom expanded
                    // view.
                    LayoutBasic layoutBasic = PreferenceUtils.getLayoutBasic(context);
                    if (layoutBasic == LayoutBasic.custom) {
                        customBasic(notificationBuilder, primaryColorCode);
                    } else {
                        notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(imageBp).bigLargeIcon(largeIconBitmap));
                    }

                    if (push.getLayout() == Layout.half_width) {
                        customHalfWidth(notificationBuilder, primaryColorCode, imageBp);
                    } else if (push.getLayout() == Layout.full_width) {
                        customFullWidth(notificationBuilder, imageBp);
                    } else if (push.getLayout() == Layout.custom || layoutBasic == LayoutBasic.custom) {
                        setImageComposition(notificationBuilder, imageBp, primaryColorCode);
                    }
                } else {
                    notificationBuilder.setStyle(new NotificationCompat.BigTextStyle());
                }
                // Null or empty when the push has no frame URLs or decoding fails, which skips the
                // animation below.
                final Bitmap[] gifImages = getGif(push.getGif());

                // PRIORITY_MAX decides heads-up behavior before API 26, where there is no channel
                // importance.
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                // A non-disposable push is made ongoing, so the user cannot swipe it away.
                if (!push.isDisposable()) {
                    notificationBuilder.setOngoing(true);
                }

                // Silent pushes are built but never posted. The frame animation needs API 24+ and
                // starts only after the first post, reusing the same id so each frame updates that
                // notification.
                if (!push.isSilent()) {
                    notificationManager.notify(push.getId(), notificationBuilder.build());
                    if (gifImages != null && gifImages.length > 0 && Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        startGif(notificationManager, notificationBuilder, gifImages);
                    }
                }
            } catch (Exception ex) {
                logger.e(ErrorUtils.INSTANCE.pushError(ErrorCode.PUSH_RECEPTION_ERROR.getErrorId(), ex.getLocalizedMessage())).writeLog();
            }
        }
    }

    /**
     * Cycles the gif frames in the notification while it is the first active one
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void startGif(final NotificationManager notificationManager, final NotificationCompat.Builder builder, final Bitmap[] gifImages) {
        // A separate thread is used because the loop sleeps 2000 ms per frame and runs until the
        // notification is no longer first.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int len = gifImages.length;
                    int count = 0;
                    // Muting the shared builder and setting only-alert-once stops each frame
                    // repost from sounding or vibrating again; later builds from this builder stay
                    // muted too.
                    builder.setSound(null);
                    builder.setVibrate(new long[0]);
                    builder.setLights(0, 0, 0);
                    builder.setOnlyAlertOnce(true);

                    do {
                        StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
                        // The loop continues only while the first entry of getActiveNotifications,
                        // which lists this app's notifications, has this push's id. Dismissal, or
                        // another of the app's notifications coming first, ends it for good.
                        if (notifications.length > 0 && notifications[0].getId() == push.getId()) {
                            updateImage(builder, gifImages[count]);
                            notificationManager.notify(push.getId(), builder.build());
                            // count wraps to 0 after the last frame; with 3 frames the order is 0,
                            // 1, 2, 0, 1, and so on.
                            count++;
                            if (count >= len) {
                                count = 0;
                            }
                            // An interrupt is only logged and the loop carries on; it ends only
                            // through the check above or an exception.
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException ex) {
                                logger.d("Gif -> sleep failure").writeLog();
                            }
                        } else {
                            break;
                        }
                    } while (true);


                } catch (Exception ex) {
                    logger.e(ErrorUtils.INSTANCE.pushError(ErrorCode.PUSH_RECEPTION_ERROR.getErrorId(), ex.getLocalizedMessage())).writeLog();
                }
            }
        });

        thread.start();
    }

    /**
     * Swaps one frame in by setting a new BigPictureStyle with the frame and largeIconBitmap. If
     * setImageComposition gave the builder a custom expanded view, the frame also goes into that
     * view's R.id.image. getBigContentView is a restricted library API, which the lint suppression
     * covers.
     */
    @SuppressLint("RestrictedApi")
    protected void updateImage(NotificationCompat.Builder builder, Bitmap image) {
        try {

            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image).bigLargeIcon(largeIconBitmap));
            RemoteViews bigContentView = builder.getBigContentView();
            if (bigContentView != null) {
                bigContentView.setImageViewBitmap(R.id.image, image);
            }

        } catch (Exception ex) {
            logger.e(ErrorUtils.INSTANCE.pushError(ErrorCode.PUSH_RECEPTION_ERROR.getErrorId(), ex.getLocalizedMessage())).writeLog();
        }
    }
}
