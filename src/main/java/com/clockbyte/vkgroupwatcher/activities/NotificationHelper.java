/*
 * Builds and posts the app's notifications. notifyMessage and notifyLogin feed sendNotification,
 * which trims the text, applies vibration and sound from preferences unless silent mode is on, and
 * sets a tap action that opens MainContainerActivity_ over its parent stack. It then either posts
 * directly or first loads the group photo on a background thread for the large icon. Every message
 * notification uses one id, so a new one replaces the last and cancel removes it. On Android O and
 * later the two channel methods create the channels that the builders name.
 */
package com.clockbyte.vkgroupwatcher.activities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.clockbyte.vkgroupwatcher.CommonPref_;
import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.io.ImageLoader;
import com.clockbyte.vkgroupwatcher.model.FoundMessage;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * Singleton scope gives one shared instance per process, whose annotated fields are filled when
 * that instance is first created.
 */
@EBean(scope = EBean.Scope.Singleton)
public class NotificationHelper {

    private static final String TAG = "NotificationHelper";

    /**
     * Shared by every message notification, so each newly posted one replaces the one before.
     */
    private static final int NOTIFICATION_MESSAGES_ID = 101;
    private static final String NOTIFICATION_MESSAGES_CHANNEL_NAME = "NOTIFICATION_MESSAGES";
    private static final String NOTIFICATION_SERVICE_ACTIVITY_CHANNEL_NAME = "NOTIFICATION_SERVICE_ACTIVITY";

    @RootContext
    Context context;

    @Bean
    ImageLoader imageLoader;

    @SystemService
    NotificationManager notificationManager;

    @Pref
    CommonPref_ commonPref;

    @StringRes
    String app_name;

    @StringRes
    String notifyServiceLoginNeed;

    @StringRes
    String notifyServiceStarts;

    @StringRes
    String notificationChannelServiceActivityDescription;

    @StringRes
    String notificationChannelMessageDescription;


    public void notifyMessage(FoundMessage message) {
        // The message text is passed through fromHtml and flattened to plain text; the group name
        // becomes the title, and the group photo the optional large icon.
        sendNotification(ActivityHelpers_.getInstance_(context).fromHtml(message.getText(), null).toString(),
                message.getGroupName(), message.getGroupPhoto());
    }

    public void notifyLogin() {
        // The login prompt has no photo, so it is posted straight away without a background load.
        sendNotification(notifyServiceLoginNeed, app_name, null);
    }

    public Notification getNotificationServiceForegroundStart() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_SERVICE_ACTIVITY_CHANNEL_NAME)
                .setSmallIcon(R.drawable.ic_watchdog_notify)
                .setContentTitle(app_name)
                .setContentText(notifyServiceStarts)
                .setPriority(NotificationCompat.PRIORITY_MIN);

        // The service category is set only from Lollipop on, on top of the minimum priority set
        // above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            builder.setCategory(NotificationCompat.CATEGORY_SERVICE);

        return builder.build();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public String createChannelServiceActivity() {
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel notificationChannel = new NotificationChannel(
                NOTIFICATION_SERVICE_ACTIVITY_CHANNEL_NAME,
                notificationChannelServiceActivityDescription,
                importance);
        notificationChannel.setDescription(notificationChannelServiceActivityDescription);
        notificationManager.createNotificationChannel(notificationChannel);

        return notificationChannel.getId();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    String createChannelMessage() {
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel notificationChannel = new NotificationChannel(
                NOTIFICATION_MESSAGES_CHANNEL_NAME,
                notificationChannelMessageDescription,
                importance);
        notificationChannel.setDescription(notificationChannelMessageDescription);
        // Sound is cleared first so the channel stays silent unless the sound preference turns it
        // on below.
        notificationChannel.setSound(null, null);

        // Defaults are silentMode false, vibro true and sound true. The pattern {0, 100} means no
        // delay, then 100 ms of vibration.
        if (!commonPref.silentMode().getOr(false)) {
            if(commonPref.vibro().getOr(true)) {
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{0, 100});
            }

            if(commonPref.sound().getOr(true)) {
                Uri sound = null;
                try {
                    // Uses the stored sound URL, or the default notification sound when none is
                    // stored; a NullPointerException here leaves sound null, so the channel gets
                    // no sound.
                    sound = Uri.parse(commonPref.urlSound().getOr(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                notificationChannel.setSound(sound, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build());
            }
        }

        // Once a channel with this id exists, creating it again does not change its sound or
        // vibration, so preference changes do not reach an already existing channel.
        notificationManager.createNotificationChannel(notificationChannel);

        return notificationChannel.getId();
    }

    private void sendNotification(String text, String title, String groupPhoto) {
        // Keeps the first 50 characters, so a 120-character text becomes 50. text must be
        // non-null, since its length is read before the empty check below.
        if(text.length() > 50) text = text.substring(0, 50);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_MESSAGES_CHANNEL_NAME)
                .setSmallIcon(R.drawable.ic_watchdog_notify)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);

        // These builder settings govern devices before O; from O on, the channel's settings apply
        // instead.
        if(!commonPref.silentMode().getOr(false)) {
            if (commonPref.vibro().getOr(true))
                builder.setVibrate(new long[]{0, 100});

            if (commonPref.sound().getOr(true)) {
                Uri uri = null;
                try {
                    uri = Uri.parse(commonPref.urlSound().getOr(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                builder.setSound(uri);
            }
        }

        Intent resultIntent = new Intent(context, MainContainerActivity_.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainContainerActivity_.class);
        stackBuilder.addNextIntent(resultIntent);
        // With request code 0 and FLAG_UPDATE_CURRENT, each notification reuses the same
        // PendingIntent instead of creating a new one.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        // Empty text leaves the content text and ticker unset, so only the big-text style carries
        // it.
        if (!TextUtils.isEmpty(text))
            builder
                    .setContentText(text)
                    .setTicker(text);

        // With a photo, posting waits until the image has loaded in the background; without one it
        // is posted immediately.
        if (!TextUtils.isEmpty(groupPhoto)) {
            fetchImage(groupPhoto, builder);
        } else {
            sendNotification2(builder);
        }
    }

    @Background
    void fetchImage(String groupPhoto, NotificationCompat.Builder builder) {

        // 60 dp converted to pixels, e.g. density 2.0 gives 120 px.
        int iconSize = (int) (60 * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = imageLoader.getImageFromStorage(groupPhoto, iconSize);
        // If no bitmap is found, the notification is still posted, just without a large icon.
        if (bitmap != null)
            builder.setLargeIcon(bitmap);
        sendNotification2(builder);
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void sendNotification2(NotificationCompat.Builder builder) {
        NotificationManagerCompat.from(context).notify(NOTIFICATION_MESSAGES_ID, builder.build());
    }

    public void cancel() {
        // Cancels only the message notification id; notifications posted under other ids are not
        // affected.
        notificationManager.cancel(NOTIFICATION_MESSAGES_ID);
    }

}
