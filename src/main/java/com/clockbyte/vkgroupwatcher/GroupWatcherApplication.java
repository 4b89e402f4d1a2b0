package com.clockbyte.vkgroupwatcher;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.vk.sdk.VKSdk;

/**
 * The application object named in the manifest. It starts the VK SDK, brings stored settings up to
 * the current version, and holds the per-process state the screens share.
 */
public class GroupWatcherApplication extends Application {

    private Tracker mTracker;

    /**
     * True until the watcher service was started once in this process.
     */
    private boolean runServiceFirstTime = true;

    @Override
    public void onCreate() {
        super.onCreate();
        // VKSdk must be initialized here, before any screen calls VKSdk.login.
        VKSdk.initialize(this);
        IncrementalUpdates_.getInstance_(this).Update();
    }

    /**
     * The tracker is made on first use and then shared by every screen.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(getString(R.string.ga_trackingId));
        }
        return mTracker;
    }

    public boolean isRunServiceFirstTime() {
        return runServiceFirstTime;
    }

    public void setRunServiceFirstTime(boolean runServiceFirstTime) {
        this.runServiceFirstTime = runServiceFirstTime;
    }
}
