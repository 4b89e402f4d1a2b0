/*
 * Lazily created singleton that fills the manager's preference and system-service fields on first
 * request. getInstance_ must run before any manager method, because those methods read the fields
 * it sets.
 */
package com.clockbyte.vkgroupwatcher.environment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.clockbyte.vkgroupwatcher.CommonPref_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnvironmentManager_
    extends EnvironmentManager
{

    private static EnvironmentManager_ instance_;
    private Context context_;

    private EnvironmentManager_(Context context) {
        context_ = context;
    }

    /**
     * Only the application context is stored, so the singleton does not hold the caller's own
     * context; the view-change notifier is swapped out during init_ and restored afterwards.
     */
    public static EnvironmentManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new EnvironmentManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        CommonPref = new CommonPref_(context_);
        wifiMgr = ((WifiManager) context_.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        ConnectivityManager = ((ConnectivityManager) context_.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

}
