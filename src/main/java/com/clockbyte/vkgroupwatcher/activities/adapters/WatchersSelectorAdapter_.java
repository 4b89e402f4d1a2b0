/*
 * Supplies the spinner adapter's context and checks the thread of updates. getInstance_ makes a
 * new adapter per call with the given context, rebind swaps that context later, and updateData
 * checks for the UI thread before replacing the list.
 */
package com.clockbyte.vkgroupwatcher.activities.adapters;

import android.content.Context;

import com.clockbyte.vkgroupwatcher.model.Watcher;

import java.util.Collection;

import org.androidannotations.api.BackgroundExecutor;

public final class WatchersSelectorAdapter_
        extends WatchersSelectorAdapter
{

    private Context context_;

    private WatchersSelectorAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static WatchersSelectorAdapter_ getInstance_(Context context) {
        return new WatchersSelectorAdapter_(context);
    }

    private void init_() {
        Context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void updateData(Collection<Watcher> newWatchers) {
        // BackgroundExecutor.checkUiThread throws when called off the main thread, so the list is
        // only ever replaced there.
        BackgroundExecutor.checkUiThread();
        super.updateData(newWatchers);
    }

}
