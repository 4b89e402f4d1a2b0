/*
 * Row subclass that inflates groupslistview_text_item into itself and binds tvHeader. The
 * constructor registers this view with its own notifier. build then calls onFinishInflate, which
 * inflates the layout once and fires the notifier, so onViewChanged can look up tvHeader among the
 * new children.
 */
package com.clockbyte.vkgroupwatcher.activities.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.clockbyte.vkgroupwatcher.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GroupListViewItemHeader_
        extends GroupListViewItemHeader
        implements HasViews, OnViewChangedListener
{

    /**
     * Guards against inflating twice when onFinishInflate is reached both from build and from
     * framework inflation.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public GroupListViewItemHeader_(Context context) {
        super(context);
        init_();
    }

    public static GroupListViewItemHeader build(Context context) {
        GroupListViewItemHeader_ instance = new GroupListViewItemHeader_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.groupslistview_text_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swapping the notifier in makes registerOnViewChangedListener attach to this view's own
        // notifier. Restoring the previous one leaves other components unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        tvHeader = ((TextView) hasViews.internalFindViewById(R.id.tvHeader));
    }

}
