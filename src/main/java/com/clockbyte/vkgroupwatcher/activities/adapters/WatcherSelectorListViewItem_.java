/*
 * Builds the selector row by inflating its layout into the view and binding the photo, text and
 * container views by id, then applying the strike-through. Construction loads the two strings and
 * the image loader while this instance's view-change notifier is installed, which registers the
 * view as the listener. build then triggers the inflation once, and the notifier calls
 * onViewChanged to bind the views.
 */
package com.clockbyte.vkgroupwatcher.activities.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.io.ImageLoader_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WatcherSelectorListViewItem_
        extends WatcherSelectorListViewItem
        implements HasViews, OnViewChangedListener {

    /**
     * Prevents a second inflation when the framework calls onFinishInflate after build already
     * did.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public WatcherSelectorListViewItem_(Context context) {
        super(context);
        init_();
    }

    /**
     * The view is created in code, so inflation and view binding are started here by calling
     * onFinishInflate directly.
     */
    public static WatcherSelectorListViewItem build(Context context) {
        WatcherSelectorListViewItem_ instance = new WatcherSelectorListViewItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.watcherselectorlistview_item, this);
            // This call reaches onViewChanged below, which fills the view fields.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The instance notifier is swapped in only for the registration and then the previous one
        // is restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        Resources resources_ = getContext().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);

        another = resources_.getString(R.string.another);
        show_all = resources_.getString(R.string.show_all);
        ImageLoader = ImageLoader_.getInstance_(getContext());

        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Only views are bound here; this row registers no click handlers, and afterView is called
     * once the text views exist.
     */
    public void onViewChanged(HasViews hasViews) {
        this.imgTop1 = (ImageView) hasViews.internalFindViewById(R.id.imgTop1);
        this.imgTop2 = (ImageView) hasViews.internalFindViewById(R.id.imgTop2);
        this.imgTop3 = (ImageView) hasViews.internalFindViewById(R.id.imgTop3);
        this.imgTop4 = (ImageView) hasViews.internalFindViewById(R.id.imgTop4);
        this.imgTop5 = (ImageView) hasViews.internalFindViewById(R.id.imgTop5);
        this.txtDescription = (TextView) hasViews.internalFindViewById(R.id.txtDescription);
        this.txtExclude = (TextView) hasViews.internalFindViewById(R.id.txtExclude);
        this.tbAnother = (TextView) hasViews.internalFindViewById(R.id.tbAnother);
        this.imgContainer = (LinearLayout) hasViews.internalFindViewById(R.id.imgContainer);
        afterView();
    }
}
