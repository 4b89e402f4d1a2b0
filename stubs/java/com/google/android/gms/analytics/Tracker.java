// Stand-in for Google Analytics' Tracker (play-services-analytics is not served here, and the
// analytics service is not rebuilt). Own code: each hit is written to the log, nothing is sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "Analytics";

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Log.i(TAG, trackingId + " screen=" + screenName + " hit=" + params);
    }
}
