/*
 * Subclass that fills in GroupWatcherListViewItem's annotated members. The constructor loads the
 * drawable, colors and ImageLoader. Inflating the layout then triggers onViewChanged, which looks
 * up the views and attaches the click handlers. Code should create rows through build, which runs
 * both steps in order.
 */
package com.clockbyte.vkgroupwatcher.activities.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.io.ImageLoader_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("ResourceAsColor")
public final class GroupWatcherListViewItem_ extends GroupWatcherListViewItem implements HasViews, OnViewChangedListener {
    private boolean alreadyInflated_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public GroupWatcherListViewItem_(Context context) {
        super(context);
        alreadyInflated_ = false;
        init_();
    }

    /**
     * The row is created in code rather than inflated from XML, so build calls onFinishInflate
     * itself to inflate the layout and wire the views.
     */
    public static GroupWatcherListViewItem build(Context context) {
        GroupWatcherListViewItem_ instance = new GroupWatcherListViewItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // onFinishInflate can run more than once, from build and from the framework. The flag
        // makes sure the layout is inflated and the views are wired only the first time.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.groupslistview_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // This instance's notifier is installed while init_ runs, so the listener registration
        // attaches to it. The previous notifier is restored at the end.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        EmptyImg = ContextCompat.getDrawable(getContext(), R.drawable.ic_action_add_group);
        LightGray = ContextCompat.getColor(getContext(), R.color.VeryLightGray);
        White = ContextCompat.getColor(getContext(), R.color.White);
        ImageLoader = ImageLoader_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The views are looked up only after inflation. Each lookup returns null if the layout has
        // no view with that id, hence the null checks below.
        img = (ImageView) hasViews.internalFindViewById(R.id.img);
        imgRemove = (ImageView) hasViews.internalFindViewById(R.id.imgRemove);
        tvName = (TextView) hasViews.internalFindViewById(R.id.tvName);
        View view_container = hasViews.internalFindViewById(R.id.container);
        if (view_container != null) {
            view_container.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    GroupWatcherListViewItem_.this.onClick();
                }
            });
        }
        if (imgRemove != null) {
            imgRemove.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    GroupWatcherListViewItem_.this.onRemoveClick();
                }
            });
        }
    }
}
