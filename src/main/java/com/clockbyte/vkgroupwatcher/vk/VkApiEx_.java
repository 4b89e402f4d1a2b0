/*
 * Generated singleton wrapper around VkApiEx. getInstance_ builds a single instance from the
 * application context on first use and then injects CommonPref.
 */
package com.clockbyte.vkgroupwatcher.vk;

import android.content.Context;

import com.clockbyte.vkgroupwatcher.CommonPref_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class VkApiEx_
    extends VkApiEx
{

    private Context context;
    private static VkApiEx_ instance;

    public static VkApiEx_ getInstance_(Context context) {
        if (instance == null) {
            // The view-change notifier is detached while the bean is built and restored
            // afterwards, so building this non-view bean does not register with whatever notifier
            // is active.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is used so the long-lived singleton does not keep an
            // Activity alive.
            instance = new VkApiEx_(context.getApplicationContext());
            instance.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    private VkApiEx_(Context context) {
        super(context);
        this.context = context;
    }

    private void init_() {
        // Runs only after the super constructor, so VkApiEx code that runs during construction
        // sees CommonPref as null.
        CommonPref = new CommonPref_(context);
    }

}
