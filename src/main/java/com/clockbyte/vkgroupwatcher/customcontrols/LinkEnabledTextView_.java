/*
 * Subclass that adds AndroidAnnotations view-change notification to LinkEnabledTextView. Only the
 * first onFinishInflate call notifies the listeners of its notifier; later calls run only the
 * parent logic.
 */
package com.clockbyte.vkgroupwatcher.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LinkEnabledTextView_
        extends LinkEnabledTextView
        implements HasViews {

    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public LinkEnabledTextView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    /**
     * For creation in code without XML inflation: it calls onFinishInflate itself so the one-time
     * notification still happens.
     */
    public static LinkEnabledTextView build(Context context, AttributeSet attrs) {
        LinkEnabledTextView_ instance = new LinkEnabledTextView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The notifier is made current and immediately restored; nothing runs between the two
        // swaps, so no listener registers with it here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({ "unchecked", "TypeParameterUnusedInFormals" })
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

}
