/*
 * Extends WatcherService to set up its dependencies and to pin each call to a thread. onCreate
 * fills the service's fields through init_ before the base onCreate runs, then listens on the
 * local broadcast bus for the logout action until onDestroy. Results and toasts are posted to the
 * main thread, and the check task runs on a background executor. startCheck and stopService refuse
 * to run off the main thread.
 */
package com.clockbyte.vkgroupwatcher.service;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.clockbyte.vkgroupwatcher.CommonPref_;
import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.activities.NotificationHelper_;
import com.clockbyte.vkgroupwatcher.common.CancelationToken;
import com.clockbyte.vkgroupwatcher.environment.EnvironmentManager_;
import com.clockbyte.vkgroupwatcher.model.FoundMessage;
import com.clockbyte.vkgroupwatcher.vk.VkApiEx_;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class WatcherService_
    extends WatcherService
{

    /**
     * Holds the single logout action that init_ adds; the receiver below is registered against it
     * in onCreate.
     */
    private final IntentFilter intentFilter1_ = new IntentFilter();
    private final BroadcastReceiver LogOutReceiverReceiver_ = new BroadcastReceiver() {


        public void onReceive(Context context, Intent intent) {
            LogOutReceiver(context, intent);
        }

    }
    ;

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    /**
     * Runs before super.onCreate so that every field is already set when the base onCreate
     * executes; each singleton is fetched with this service as its context.
     */
    private void init_() {
        Resources resources_ = this.getResources();
        CommonPref = new CommonPref_(this);
        errorServiceAuth = resources_.getString(R.string.errorLogin);
        AlarmManager = ((AlarmManager) getSystemService(Context.ALARM_SERVICE));
        EnvironmentManager = EnvironmentManager_.getInstance_(this);
        Api = VkApiEx_.getInstance_(this);
        notificationHelper = NotificationHelper_.getInstance_(this);
        intentFilter1_.addAction("com.clockbyte.vkgroupwatcher.LOGOUT");
    }

    public void onCreate() {
        init_();
        super.onCreate();
        {
            // Because the registration is local, only broadcasts sent inside this app through
            // LocalBroadcastManager reach LogOutReceiver.
            LocalBroadcastManager.getInstance(this).registerReceiver(LogOutReceiverReceiver_, intentFilter1_);
        }
    }

    public void onDestroy() {
        {
            // Unregistered before super.onDestroy so that no logout broadcast reaches a service
            // that is being torn down.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(LogOutReceiverReceiver_);
        }
        super.onDestroy();
    }

    protected void onFinishAll(final ArrayList<FoundMessage> allFoundMessages) {
        // Posts the base handling to the main thread with no delay, so the check running on a
        // background thread can hand over its results.
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                WatcherService_.super.onFinishAll(allFoundMessages);
            }

        }
        , 0L);
    }

    protected void showToast(final String toastText) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                WatcherService_.super.showToast(toastText);
            }

        }
        , 0L);
    }

    protected void startCheckTask(final CancelationToken ct) {
        // Runs the base check on the shared background executor under the id checkTask; any
        // Throwable is handed to the default uncaught-exception handler instead of vanishing
        // inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("checkTask", 0L, "") {


            public void execute() {
                try {
                    WatcherService_.super.startCheckTask(ct);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    protected void stopService(boolean startNextCheckAlarm) {
        // checkUiThread fails unless the caller is on the main thread; startCheck below follows
        // the same rule.
        BackgroundExecutor.checkUiThread();
        super.stopService(startNextCheckAlarm);
    }

    protected void startCheck() {
        BackgroundExecutor.checkUiThread();
        super.startCheck();
    }

    public static class IntentBuilder_
        extends ServiceIntentBuilder<IntentBuilder_>
    {
        public IntentBuilder_(Context context) {
            super(context, WatcherService_.class);
        }
    }
}
