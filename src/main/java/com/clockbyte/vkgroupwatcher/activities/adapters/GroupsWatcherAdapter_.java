/*
 * Subclass that builds GroupsWatcherAdapter from a Context. It loads the addGroups string, sets
 * the context and calls afterInject, and it checks that the data-update methods run on the UI
 * thread.
 */
package com.clockbyte.vkgroupwatcher.activities.adapters;

import android.content.Context;
import android.content.res.Resources;

import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.model.GroupWatcher;

import java.util.Collection;

import org.androidannotations.api.BackgroundExecutor;

public final class GroupsWatcherAdapter_ extends GroupsWatcherAdapter {
    private Context context_;

    private GroupsWatcherAdapter_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Each call returns a new adapter; no instance is shared.
     */
    public static GroupsWatcherAdapter_ getInstance_(Context context) {
        return new GroupsWatcherAdapter_(context);
    }

    private void init_() {
        Resources resources_ = context_.getResources();
        addGroups = resources_.getString(R.string.addGroups);
        context = context_;
        afterInject();
    }

    /**
     * Re-runs init_, which calls afterInject again and so appends another placeholder item.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void updateData(Collection<GroupWatcher> newDataCollection) {
        // checkUiThread fails if called off the main thread, before any list change happens.
        BackgroundExecutor.checkUiThread();
        super.updateData(newDataCollection);
    }

    @Override
    protected void updateDataInternal(Collection<GroupWatcher> newDataCollection) {
        BackgroundExecutor.checkUiThread();
        super.updateDataInternal(newDataCollection);
    }
}
