/*
 * Starts WatcherService as a foreground service only when the environment manager grants work
 * permission; one overload builds the default intent, the other sends the intent it is given.
 */
package com.clockbyte.vkgroupwatcher.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import com.clockbyte.vkgroupwatcher.environment.EnvironmentManager;

public class WatcherServiceHelper {
    public static void tryStartService(EnvironmentManager environmentManager, Context context) {
        if (environmentManager.serviceHasWorkPermission()) {
            // ContextCompat uses a plain service start below Android 8.
            ContextCompat.startForegroundService(context,WatcherService_.intent(context).get());
        }
    }

    public static void tryStartService(EnvironmentManager environmentManager, Context context, Intent intent) {
        if (environmentManager.serviceHasWorkPermission()) {
            ContextCompat.startForegroundService(context,intent);
        }
    }
}
