/*
 * Creates the single ImageLoader lazily on the first getInstance_ call, using the application
 * context. It fills the injected fields and then runs afterInject. The current view-change
 * notifier is set aside during construction and put back afterwards.
 */
package com.clockbyte.vkgroupwatcher.io;

import android.content.Context;

import com.clockbyte.vkgroupwatcher.CommonPref_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ImageLoader_
    extends ImageLoader
{

    private Context context_;
    private static ImageLoader_ instance_;

    private ImageLoader_(Context context) {
        context_ = context;
    }

    public static ImageLoader_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is stored so that the singleton does not hold on to an
            // activity.
            instance_ = new ImageLoader_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        CommonPref = new CommonPref_(context_);
        context = context_;
        afterInject();
    }

}
