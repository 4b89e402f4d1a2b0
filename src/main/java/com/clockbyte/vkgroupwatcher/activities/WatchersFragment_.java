/*
 * Subclass of WatchersFragment wired up through AndroidAnnotations. It loads strings and the
 * adapter into the parent's fields, binds the views and the add button once the layout exists, and
 * passes local broadcasts and edit results to the parent's handlers. onCreate installs this
 * fragment's own view notifier, and init_ registers the listener and fills both intent filters
 * before the two receivers are registered with LocalBroadcastManager. onDestroy unregisters those
 * receivers. After onViewCreated, the notifier calls onViewChanged, which looks up views in
 * contentView_ and finally runs afterView.
 */
package com.clockbyte.vkgroupwatcher.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.activities.adapters.WatchersAdapter_;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WatchersFragment_
        extends WatchersFragment
        implements HasViews, OnViewChangedListener
{

    /**
     * Key read both from the update broadcast and from the result of request code 130. A missing
     * key yields watcher id 0 through Bundle.getLong.
     */
    public final static String COM_CLOCKBYTE_VKGROUPWATCHER_WATCHER_ID_EXTRA = "com.clockbyte.vkgroupwatcher.WatcherId";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    private final IntentFilter intentFilter1_ = new IntentFilter();
    /**
     * Passes every broadcast matching intentFilter1_ (a group added to or removed from cleaning)
     * to WatcherIsAddedOrRemovedReceive.
     */
    private final BroadcastReceiver WatcherIsAddedOrRemovedReceiveReceiver_ = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            WatcherIsAddedOrRemovedReceive(context, intent);
        }

    }
    ;
    private final IntentFilter intentFilter2_ = new IntentFilter();
    private final BroadcastReceiver onUpdateReceiver_ = new BroadcastReceiver() {

        public final static String COM_CLOCKBYTE_VKGROUPWATCHER_WATCHER_ID_EXTRA = "com.clockbyte.vkgroupwatcher.WatcherId";

        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without extras is read from an empty Bundle, so watcherId becomes 0
            // instead of the call throwing.
            Bundle extras = ((intent.getExtras()!= null)?intent.getExtras():(new Bundle()));
            long watcherId = extras.getLong(COM_CLOCKBYTE_VKGROUPWATCHER_WATCHER_ID_EXTRA);
            onUpdate(watcherId);
        }

    }
    ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in before init_ so that registerOnViewChangedListener inside it
        // attaches to this fragment's notifier. The previous notifier is restored at the end so
        // other components keep theirs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Registration must follow init_, because init_ adds the actions to both filters, and a
        // filter with no actions matches nothing.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(WatcherIsAddedOrRemovedReceiveReceiver_, intentFilter1_);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onUpdateReceiver_, intentFilter2_);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so lookups made in those
        // windows yield null fields.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view supplied by the parent wins; fragment_watchers is inflated only when the parent
        // returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_watchers, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the root and the view fields lets the old hierarchy be released while the
        // fragment lives on. onViewChanged sets them again after the next onViewCreated.
        contentView_ = null;
        rvWatchers = null;
        tvNoWatchers = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        Resources resources_ = this.getActivity().getResources();
        this.yes = resources_.getString(android.R.string.yes);
        this.no = resources_.getString(android.R.string.no);
        this.removeWatcherTitle = resources_.getString(R.string.removeWatcherTitle);
        this.removeWatcherBody = resources_.getString(R.string.removeWatcherBody);
        WatchersAdapter = WatchersAdapter_.getInstance_(getActivity());
        intentFilter1_.addAction("com.clockbyte.vkgroupwatcher.GROUP_IS_ADDED_TO_CLEANING");
        intentFilter1_.addAction("com.clockbyte.vkgroupwatcher.GROUP_IS_REMOVED_FROM_CLEANING");
        intentFilter2_.addAction("com.clockbyte.vkgroupwatcher.ACTION_WATCHER_EDIT_IS_REQUESTED");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged with this fragment as the view source, which depends on
        // contentView_ having been set in onCreateView.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static WatchersFragment_.FragmentBuilder_ builder() {
        return new WatchersFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        rvWatchers = ((RecyclerView) hasViews.internalFindViewById(R.id.rvWatchers));
        tvNoWatchers = ((TextView) hasViews.internalFindViewById(R.id.tvNoWatchers));
        // The add button is optional: when the layout lacks fabAdd, no click listener is set.
        View view_fabadd = hasViews.internalFindViewById(R.id.fabAdd);
        if (view_fabadd!= null) {
            view_fabadd.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OnAddWatcher();
                }

            }
            );
        }
        // afterView runs last, so the parent sees rvWatchers and tvNoWatchers already bound.
        afterView();
    }

    @Override
    public void onDestroy() {
        // Mirrors the registrations in onCreate. Both receivers stay registered when the view is
        // recreated and are removed only here.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(WatcherIsAddedOrRemovedReceiveReceiver_);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onUpdateReceiver_);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only request code 130 is handled here; other codes reach only the parent. A null
            // Intent or missing extras gives watcherId 0.
            case 130:
                {
                    Bundle extras = ((data != null)&&(data.getExtras() != null))?data.getExtras():(new Bundle());
                    long watcherId = extras.getLong(COM_CLOCKBYTE_VKGROUPWATCHER_WATCHER_ID_EXTRA);
                    onWatcherEditResult(resultCode, watcherId);
                    break;
                }
        }
    }

    @Override
    protected void saveState() {
        // Hands the parent's saveState to UiThreadExecutor with zero delay, so it runs on the UI
        // thread rather than on the caller's thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WatchersFragment_ .super.saveState();
            }

        }
        , 0L);
    }

    @Override
    void onWatcherEditResult(final int result, final long watcherId) {
        // Same UI-thread hand-off as saveState; the final parameters let the Runnable carry the
        // result code and id.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WatchersFragment_ .super.onWatcherEditResult(result, watcherId);
            }

        }
        , 0L);
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<WatchersFragment_.FragmentBuilder_, WatchersFragment>
    {


        @Override
        public WatchersFragment build() {
            // Builder arguments become the fragment's arguments. The object built is always this
            // subclass, so the wiring above applies to it.
            WatchersFragment_ fragment_ = new WatchersFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
