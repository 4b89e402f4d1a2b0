/*
 * Row subclass that inflates groupslistview_simple_item into itself and binds img and txtName
 * after inflation. The constructor's init_ registers the view with its own notifier and fills
 * AnimationSlideLeft and ImageLoader. build then calls onFinishInflate, which inflates the layout
 * once and fires the notifier, and that runs onViewChanged to look up both views.
 */
package com.clockbyte.vkgroupwatcher.activities.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.io.ImageLoader_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("ResourceAsColor")
public final class GroupListViewItemSimple_
        extends GroupListViewItemSimple
        implements HasViews, OnViewChangedListener
{

    /**
     * Set on the first onFinishInflate, so a second call, from build or from framework inflation,
     * does not inflate the layout again.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public GroupListViewItemSimple_(Context context) {
        super(context);
        init_();
    }

    public static GroupListViewItemSimple build(Context context) {
        GroupListViewItemSimple_ instance = new GroupListViewItemSimple_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.groupslistview_simple_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The notifier swap limits the listener registration to this view's notifier; the previous
        // notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        AnimationSlideLeft = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left);
        ImageLoader = ImageLoader_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Searches this view's own children, which exist once the layout has been inflated into
        // it.
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        img = ((ImageView) hasViews.internalFindViewById(R.id.img));
        txtName = ((TextView) hasViews.internalFindViewById(R.id.txtName));
    }

}
