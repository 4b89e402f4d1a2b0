/*
 * Shared preference key names. CLEAN_INTERVAL is the same key that IncrementalUpdates changes from
 * a string to an int.
 */
package com.clockbyte.vkgroupwatcher;

public class PreferenceKeys {

    public static final String CLEAN_INTERVAL = "cleanInterval";
    public static final String CHARGE_ONLY = "chargingOnly";
    public static final String WIFI_ONLY = "wifiOnly";

}
