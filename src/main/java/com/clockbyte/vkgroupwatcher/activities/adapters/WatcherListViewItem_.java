/*
 * Builds the usable row: it inflates the item layout into the view, looks up every child view,
 * wires click and long-click handlers to the row's methods and sends both button-state methods
 * through the UI thread. Construction injects the localized string, the slide animation and the
 * image loader, and build then runs the inflation. Inflation notifies the listener registered at
 * construction, which binds the views and finally applies the strike-through, so the views can be
 * used once build has returned.
 */
package com.clockbyte.vkgroupwatcher.activities.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.io.ImageLoader_;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WatcherListViewItem_
        extends WatcherListViewItem
        implements HasViews, OnViewChangedListener {

    /**
     * Guards against inflating the layout twice, since onFinishInflate is called from build and
     * may be called again by the framework.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public WatcherListViewItem_(Context context) {
        super(context);
        init_();
    }

    /**
     * The row is created in code rather than from XML, so onFinishInflate is called here by hand
     * to inflate the layout and bind the views.
     */
    public static WatcherListViewItem build(Context context) {
        WatcherListViewItem_ instance = new WatcherListViewItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.watcherslistview_item, this);
            // Notifying the notifier calls onViewChanged on this view, which fills the view
            // fields.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // This instance's notifier is installed so that the registration below goes to it, and the
        // previous notifier is put back at the end so other views under construction are not
        // affected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        Resources resources_ = getContext().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);

        // The resources are read here in the constructor, before the layout is inflated, so they
        // are ready when the views are bound.
        another = resources_.getString(R.string.another);
        AnimationSlideLeft = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left);
        ImageLoader = ImageLoader_.getInstance_(getContext());

        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Every child view is looked up by id; a missing button or container just gets no handler
     * because of the null checks. afterView runs last, after the views have been bound.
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
        this.btnRemove = (ImageButton) hasViews.internalFindViewById(R.id.btnRemove);
        this.btnEdit = (ImageButton) hasViews.internalFindViewById(R.id.btnEdit);
        this.imgContainer = (LinearLayout) hasViews.internalFindViewById(R.id.imgContainer);
        View view_container = hasViews.internalFindViewById(R.id.container);
        if (btnRemove != null) {
            btnRemove.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    WatcherListViewItem_.this.onRemoveClick(view);
                }
            });
        }
        if (btnEdit != null) {
            btnEdit.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    WatcherListViewItem_.this.onEditClick(view);
                }
            });
        }
        if (view_container != null) {
            view_container.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    WatcherListViewItem_.this.OnWatcherClick();
                }
            });
            view_container.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    WatcherListViewItem_.this.OnWatchersLongClick();
                    // Returning true consumes the long press, so no ordinary tap is delivered
                    // after it.
                    return true;
                }
            });
        }
        afterView();
    }

    /**
     * The call is posted to the UI thread with no delay, which allows it to be called from the
     * auto-hide timer thread and from property listeners on any thread.
     */
    public void showButtonStop() {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                WatcherListViewItem_.super.showButtonStop();
            }
        }, 0);
    }

    public void hideButtonStop() {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                WatcherListViewItem_.super.hideButtonStop();
            }
        }, 0);
    }
}
