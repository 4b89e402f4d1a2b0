/*
 * Reacts to system broadcasts about boot and network changes by starting or stopping the watcher
 * service and relaying each change to in-app listeners. Boot only tries a conditional start.
 * Connectivity and Wi-Fi changes compute an on/off value, send a local broadcast, log it, and then
 * drive setServiceState. Power events and unknown actions leave the service untouched.
 */
package com.clockbyte.vkgroupwatcher.environment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.clockbyte.vkgroupwatcher.CommonPref_;
import com.clockbyte.vkgroupwatcher.common.CbLog;
import com.clockbyte.vkgroupwatcher.eventing.Broadcasts;
import com.clockbyte.vkgroupwatcher.eventing.IntentKeys;
import com.clockbyte.vkgroupwatcher.service.WatcherServiceHelper;
import com.clockbyte.vkgroupwatcher.service.WatcherService_;
import com.clockbyte.vkgroupwatcher.vk.VkApiEx;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EReceiver;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EReceiver
public class EnvironmentStateReceiver
    extends BroadcastReceiver
{
    private static final String TAG = "EnvironmentStateReceiver";

    @Bean EnvironmentManager EnvManager;
    @Pref CommonPref_ CommonPref;
    @Bean VkApiEx Api;

    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent.getAction() == null)
            return;

        // Stays null for actions that must not start or stop the service, and the check at the end
        // relies on that.
        Boolean isConnected = null; // on/off

        switch (intent.getAction()){

            case Intent.ACTION_BOOT_COMPLETED:
                WatcherServiceHelper.tryStartService(EnvManager, context);
                break;

            case ConnectivityManager.CONNECTIVITY_ACTION:
                isConnected = EnvManager.getConnectivityStatus();
                if(isConnected){
                    // Cookies are refreshed only while the network is up, before listeners are
                    // told about the change.
                    Api.refreshRemixsidCookies();
                }
                Broadcasts.sendConnectivityIsChangedBroadcast(context, isConnected);
                CbLog.i(TAG, isConnected ? "Сеть есть" : "Сети нет!");
                break;

            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                // Wi-Fi counts as connected when the Wi-Fi info extra is present; when it is
                // absent the service is stopped below.
                isConnected = wifiInfo == null ? false : true;
                Broadcasts.sendEnvironmentIsChangedBroadcast(context, IntentKeys.Wifi, isConnected);
                CbLog.i(TAG, isConnected ? "Wi-fi connection established" : "Wi-fi connection lost");
                break;

            // Power events return before any service change.
            case Intent.ACTION_POWER_CONNECTED:
            case Intent.ACTION_POWER_DISCONNECTED:
                return;

        }

        if(isConnected != null)
            setServiceState(context, isConnected);
    }

    /**
     * true starts the watcher service through its generated intent builder, and false stops it.
     */
    private void setServiceState(Context context, boolean isEnabled){
        if(isEnabled){
            WatcherService_.intent(context).start();
        } else {
            WatcherService_.intent(context).stop();
        }
    }
}
