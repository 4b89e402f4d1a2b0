/*
 * Factory subclass that sets the context, runs afterInject to load the header titles, and checks
 * that updateData and add are called on the UI thread before passing them on. rebind repeats the
 * setup for a new context.
 */
package com.clockbyte.vkgroupwatcher.activities.adapters;

import android.content.Context;

import com.clockbyte.vkgroupwatcher.model.Group;

import java.util.Collection;

import org.androidannotations.api.BackgroundExecutor;

public final class GroupSimpleAdapter_
        extends GroupSimpleAdapter
{

    private Context context_;

    private GroupSimpleAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static GroupSimpleAdapter_ getInstance_(Context context) {
        return new GroupSimpleAdapter_(context);
    }

    private void init_() {
        Context = context_;
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void updateData(Collection<Group> newGroups) {
        // checkUiThread fails when called off the UI thread, so this subclass never changes the
        // list from another thread.
        BackgroundExecutor.checkUiThread();
        super.updateData(newGroups);
    }

    @Override
    public void add(Collection<Group> newGroups) {
        BackgroundExecutor.checkUiThread();
        super.add(newGroups);
    }

}
