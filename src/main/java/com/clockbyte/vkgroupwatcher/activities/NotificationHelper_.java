/*
 * Singleton subclass of NotificationHelper: getInstance_ creates one instance bound to the
 * application context, and init_ fills its resource strings, preferences, notification manager,
 * image loader and context. fetchImage is moved onto a background executor and sendNotification2
 * onto the main thread, so a photo load never blocks the caller and posting always happens on the
 * main thread.
 */
package com.clockbyte.vkgroupwatcher.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.clockbyte.vkgroupwatcher.CommonPref_;
import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.io.ImageLoader_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NotificationHelper_
    extends NotificationHelper
{

    private Context context_;
    private static NotificationHelper_ instance_;

    private NotificationHelper_(Context context) {
        context_ = context;
    }

    public static NotificationHelper_ getInstance_(Context context) {
        // Only the first call creates the instance; later calls return it and ignore their context
        // argument.
        if (instance_ == null) {
            // The current view notifier is cleared while init_ runs and restored afterwards, so
            // creating the singleton leaves a caller's notifier untouched.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is used so the long-lived singleton does not hold an
            // Activity.
            instance_ = new NotificationHelper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        Resources resources_ = context_.getResources();
        commonPref = new CommonPref_(context_);
        app_name = resources_.getString(R.string.app_name);
        notifyServiceLoginNeed = resources_.getString(R.string.notifyServiceLoginNeed);
        notifyServiceStarts = resources_.getString(R.string.notifyServiceStarts);
        notificationChannelServiceActivityDescription = resources_.getString(R.string.notificationChannelServiceActivityDescription);
        notificationChannelMessageDescription = resources_.getString(R.string.notificationChannelMessageDescription);
        notificationManager = ((NotificationManager) context_.getSystemService(Context.NOTIFICATION_SERVICE));
        imageLoader = ImageLoader_.getInstance_(context_);
        context = context_;
    }

    @Override
    void sendNotification2(final NotificationCompat.Builder builder) {
        // Runs at once on the main thread and posts otherwise, so a call from fetchImage's
        // background thread is handed to the main thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.sendNotification2(builder);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    NotificationHelper_ .super.sendNotification2(builder);
                }
            }, 0);
        }
    }

    @Override
    void fetchImage(final String groupPhoto, final NotificationCompat.Builder builder) {
        // Returns immediately; the load and post happen on a background thread, and any exception
        // goes to that thread's default uncaught handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    NotificationHelper_.super.fetchImage(groupPhoto, builder);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
