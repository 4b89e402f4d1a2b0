/*
 * Holds the single Browser for the process. getInstance_ builds it on the first call from the
 * application context, so no Activity is kept, and returns the same object afterwards. The view
 * notifier is cleared during construction and then restored.
 */
package com.clockbyte.vkgroupwatcher;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class Browser_ extends Browser {
    private static Browser_ instance_;
    private Context context_;

    private Browser_(Context context) {
        super(context);
        context_ = context;
    }

    public static Browser_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new Browser_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
