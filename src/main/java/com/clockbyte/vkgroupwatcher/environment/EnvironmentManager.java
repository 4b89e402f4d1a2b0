/*
 * Reports whether the device can do network work: Wi-Fi state, general connectivity, and whether a
 * plain HTTP request to the VK site gets a 200 reply. The class is a singleton bean whose
 * preference and system-service fields are filled in by the generated subclass before any method
 * runs. serviceHasWorkPermission combines the Wi-Fi-only preference with the connectivity check,
 * and vkIsReachable runs the connectivity check before it opens any connection.
 */
package com.clockbyte.vkgroupwatcher.environment;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.clockbyte.vkgroupwatcher.CommonPref_;
import com.clockbyte.vkgroupwatcher.vk.VkApiEx;

import java.net.HttpURLConnection;
import java.net.URL;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean(scope = EBean.Scope.Singleton)
public class EnvironmentManager {
    private static final String VK_COM_DOMAIN = "http://vk.com";

    @Pref CommonPref_ CommonPref;

    @SystemService protected WifiManager wifiMgr;
    @SystemService protected ConnectivityManager ConnectivityManager;

    /**
     * Wi-Fi counts as usable only when the radio is on and the connection reports a nonzero
     * address, so Wi-Fi that is enabled but reports address 0 gives false.
     */
    public Boolean getWifiStatus(){
        boolean isWifiEnabled = wifiMgr.isWifiEnabled();
        if (!isWifiEnabled) {
            return false;
        } else {
            WifiInfo connInfo = wifiMgr.getConnectionInfo();
            int ipAddress = 0;

            if (connInfo != null)
                ipAddress = connInfo.getIpAddress();

            return ipAddress != 0;
        }
    }

    /**
     * A missing manager or no active network both yield false; this shares its lock with
     * vkIsReachable, which calls it while holding that lock.
     */
    public synchronized boolean getConnectivityStatus() {
        if (ConnectivityManager == null) {
            return false;
        }
        NetworkInfo ni = ConnectivityManager.getActiveNetworkInfo();
        if (ni != null) {
            return (ni.isAvailable() && ni.isConnected());
        }
        return false;
    }

    public synchronized boolean vkIsReachable(){
        boolean isConnected = this.getConnectivityStatus();
        if(isConnected){
            HttpURLConnection urlc = null;
            try {
                URL url = new URL(VkApiEx.vkUrl(VK_COM_DOMAIN));
                urlc = (HttpURLConnection) url.openConnection();
                // With redirects off, a 3xx reply comes back as is and the check yields false
                // instead of following it.
                urlc.setInstanceFollowRedirects(false);
                urlc.setConnectTimeout(1000); // milliseconds
                urlc.connect();
                if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    return true;
                } else {
                    return false;
                }
            } catch (Throwable t) {
                return false;
            } finally {
                if (urlc != null) urlc.disconnect();
            }
        } else {
            return isConnected;
        }
    }


    /**
     * With the Wi-Fi-only preference off, connectivity alone decides; with it on, Wi-Fi that is
     * enabled but reports address 0 gives false even when another network is connected.
     */
    public boolean serviceHasWorkPermission(){
        boolean IsWifiPermitted = true;
        if(CommonPref.wifiOnly().get()){
            IsWifiPermitted = getWifiStatus();
        }
        boolean IsConnectionPermitted = getConnectivityStatus();
        return IsWifiPermitted && IsConnectionPermitted;
    }


}
