/*
 * Constructs and wires the watcher adapter: each instance gets its root context at construction
 * and every update method first checks that it is being called on the UI thread. The checks run
 * before the adapter's own logic, and calling through updateData reaches the overridden internal
 * method as well, so the check runs twice on that path.
 */
package com.clockbyte.vkgroupwatcher.activities.adapters;

import android.content.Context;

import com.clockbyte.vkgroupwatcher.model.Watcher;

import java.util.Collection;

import org.androidannotations.api.BackgroundExecutor;

public final class WatchersAdapter_
        extends WatchersAdapter {

    private Context context_;

    private WatchersAdapter_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * A new adapter is created on each call; nothing is shared between calls.
     */
    public static WatchersAdapter_ getInstance_(Context context) {
        return new WatchersAdapter_(context);
    }

    private void init_() {
        Context = context_;
    }

    /**
     * Replaces the context that the comparator and row creation use, e.g. after the hosting
     * activity has been recreated.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void updateData(Collection<Watcher> coll) {
        // BackgroundExecutor.checkUiThread throws an IllegalStateException when the caller is not
        // on the main thread, so the list is never changed from a background thread.
        BackgroundExecutor.checkUiThread();
        super.updateData(coll);
    }

    @Override
    protected void updateDataInternal(Collection<Watcher> coll) {
        BackgroundExecutor.checkUiThread();
        super.updateDataInternal(coll);
    }

    @Override
    public void updateData(Watcher sw) {
        BackgroundExecutor.checkUiThread();
        super.updateData(sw);
    }

    @Override
    protected void updateDataInternal(Watcher sw) {
        BackgroundExecutor.checkUiThread();
        super.updateDataInternal(sw);
    }
}
