// Stand-in for the admobadapter library's BannerAdViewWrappingStrategyBase (not published where it
// can be had). Own code written from MessagesFragment's subclass: how an ad row's view is built.
package com.clockbyte.admobadapter.bannerads;

import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

public abstract class BannerAdViewWrappingStrategyBase {

    /**
     * Puts the ad into the row's view made by getAdViewWrapper.
     */
    protected abstract void addAdViewToWrapper(@NonNull ViewGroup viewWrapper, @NonNull AdView adView);

    /**
     * Takes the ad out of the row's view again.
     */
    protected abstract void recycleAdViewWrapper(@NonNull ViewGroup viewWrapper, @NonNull AdView adView);

    /**
     * Makes the view of an ad row, not attached to the parent.
     */
    @NonNull
    protected abstract ViewGroup getAdViewWrapper(ViewGroup parent);
}
