/*
 * Subclass of MessagesFragment that supplies its wiring and threading. init_ fills resource
 * strings, drawables, a colour, preferences and singleton helpers; onCreateView inflates
 * fragment_messages when the parent returns no view; onViewCreated then triggers onViewChanged,
 * which looks up the views, attaches click handlers and finally calls afterViews. Five local
 * broadcast receivers unpack intent extras and forward them to the parent's handlers: four live
 * from onCreate to onDestroy, and the found-messages receiver is registered only between onResume
 * and onPause. Overrides post UI work to the main thread and run fetchMessages on a background
 * executor.
 */
package com.clockbyte.vkgroupwatcher.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.clockbyte.vkgroupwatcher.CommonPref_;
import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.activities.adapters.MessagesAdapter_;
import com.clockbyte.vkgroupwatcher.activities.adapters.WatchersSelectorAdapter_;
import com.clockbyte.vkgroupwatcher.model.FoundMessage;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MessagesFragment_
    extends MessagesFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects view listeners during init_ and fires them once the view exists. onCreate installs
     * it as the static current notifier so that registerOnViewChangedListener in init_ lands here,
     * then restores the previous notifier.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Each filter matches no action until init_ adds one, so registering a receiver is only
     * meaningful after init_ has run.
     */
    private final IntentFilter intentFilter1_ = new IntentFilter();
    /**
     * Receives the message-is-read action and passes the message id to MessageIsReadReceiver.
     */
    private final BroadcastReceiver MessageIsReadReceiverReceiver_ = new BroadcastReceiver() {
        public final static String COM_CLOCKBYTE_VKGROUPWATCHER_MESSAGE_ID_EXTRA = "com.clockbyte.vkgroupwatcher.MessageId"
        ;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras become an empty Bundle, so the lookup below yields 0 instead of
            // throwing.
            final Bundle extras = ((intent.getExtras() == null)?new Bundle():intent.getExtras());
            long messageId;
            messageId = extras.getLong("com.clockbyte.vkgroupwatcher.MessageId");
            MessagesFragment_.this.MessageIsReadReceiver(messageId);
        }
    }
    ;
    private View contentView_;
    private final IntentFilter intentFilter2_ = new IntentFilter();
    /**
     * Receives the found-messages action and hands the parcelable list stored under
     * "CleanGroupProgress" to MessageFoundReceiver.
     */
    private final BroadcastReceiver MessageFoundReceiverReceiver_ = new BroadcastReceiver() {
        public final static String CLEAN_GROUP_PROGRESS_EXTRA = "CleanGroupProgress"
        ;

        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle extras = ((intent.getExtras() == null)?new Bundle():intent.getExtras());
            ArrayList<FoundMessage> result;
            // If the intent carries no such list, result is null and is passed on as null.
            result = extras.getParcelableArrayList("CleanGroupProgress");
            MessagesFragment_.this.MessageFoundReceiver(result);
        }
    }
    ;
    private final IntentFilter intentFilter3_ = new IntentFilter();
    /**
     * The three watching receivers forward the raw context and intent; the parent-method overrides
     * further down post the actual handling onto the main thread.
     */
    private final BroadcastReceiver WatchingStartedReceiverReceiver_ = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            MessagesFragment_.this.WatchingStartedReceiver(context, intent);
        }
    }
    ;
    private final IntentFilter intentFilter4_ = new IntentFilter();
    private final BroadcastReceiver WatchingFinishedReceiverReceiver_ = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            MessagesFragment_.this.WatchingFinishedReceiver(context, intent);
        }
    }
    ;
    private final IntentFilter intentFilter5_ = new IntentFilter();
    private final BroadcastReceiver WatchingProgressReceiverReceiver_ = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            MessagesFragment_.this.WatchingProgressReceiver(context, intent);
        }
    }
    ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is saved so it can be put back at the end of onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so fields such as CommonPref and the adapters are
        // already set when the parent's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // These four receivers are removed only in onDestroy, so they stay registered across pause
        // and view destruction.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(MessageIsReadReceiverReceiver_, intentFilter1_);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(WatchingStartedReceiverReceiver_, intentFilter3_);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(WatchingFinishedReceiverReceiver_, intentFilter4_);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(WatchingProgressReceiverReceiver_, intentFilter5_);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Returns null until onCreateView sets contentView_, and again after onDestroyView clears it.
     * The cast is unchecked, so a view of the wrong type fails with ClassCastException where the
     * result is used.
     */
    public<T extends View> T internalFindViewById(int id) {
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the parent takes precedence; only a null result falls back to inflating
        // fragment_messages without attaching it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_messages, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping every view reference lets the destroyed hierarchy be released; onViewChanged
        // assigns them again when a new view is created.
        contentView_ = null;
        swipeContainer = null;
        rvMessages = null;
        noMessagesContainer = null;
        tvAddGroupsToSearch = null;
        progressBar = null;
        watcherSelector = null;
        fabTop = null;
    }

    /**
     * Called from onCreate, so getActivity() is the attached activity here.
     */
    private void init_(Bundle savedInstanceState) {
        Resources resources_ = getActivity().getResources();
        CommonPref = new CommonPref_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        banner_admob_unit_id = resources_.getString(R.string.banner_admob_unit_id);
        testDeviceID = resources_.getString(R.string.testDeviceID);
        app_requires_write_external_storage = resources_.getString(R.string.app_requires_write_external_storage);
        need_permission_images = resources_.getString(R.string.need_permission_images);
        ic_arrow = ContextCompat.getDrawable(getActivity() , R.drawable.ic_arrow);
        ic_action_email = ContextCompat.getDrawable(getActivity() , R.drawable.ic_action_email);
        HoloBlue = ContextCompat.getColor(getActivity() , R.color.HoloBlue);
        activityHelpers = ActivityHelpers_.getInstance_(getActivity());
        WatcherSelectorAdapter = WatchersSelectorAdapter_.getInstance_(getActivity());
        MessageAdapter = MessagesAdapter_.getInstance_(getActivity());
        // Each action goes to the filter paired by number with its receiver: 1 read, 2 found
        // messages, 3 started, 4 finished, 5 progress.
        intentFilter1_.addAction("com.clockbyte.vkgroupwatcher.ACTION_MESSAGE_IS_READ");
        intentFilter2_.addAction("com.clockbyte.vkgroupwatcher.SERVICE_FINDED_MESSAGES");
        intentFilter3_.addAction("com.clockbyte.vkgroupwatcher.ACTION_WATCHING_IS_STARTED");
        intentFilter4_.addAction("com.clockbyte.vkgroupwatcher.SERVICE_CLEANING_IS_FINISHED");
        intentFilter5_.addAction("com.clockbyte.vkgroupwatcher.ACTION_WATCHING_PROGRESS");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super so the parent's onViewCreated finishes first; this notification then
        // calls onViewChanged through the listener registered in init_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * The builder's build creates this subclass and hands it the collected arguments.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * Any id missing from the layout leaves its field null and skips its click listener.
     * afterViews runs last, once every field below has been assigned.
     */
    public void onViewChanged(HasViews hasViews) {
        swipeContainer = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.swipe_container));
        rvMessages = ((RecyclerView) hasViews.internalFindViewById(R.id.rvMessages));
        noMessagesContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.noMessagesContainer));
        tvAddGroupsToSearch = ((TextView) hasViews.internalFindViewById(R.id.tvAddGroupsToSearch));
        progressBar = ((ProgressBar) hasViews.internalFindViewById(R.id.progressBar));
        watcherSelector = ((Spinner) hasViews.internalFindViewById(R.id.watcherSelector));
        fabTop = ((FloatingActionButton) hasViews.internalFindViewById(R.id.fabTop));
        {
            View view = hasViews.internalFindViewById(R.id.fabTop);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MessagesFragment_.this.onFabTop();
                    }
                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.tvAddGroupsToSearch);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MessagesFragment_.this.onPassToAddGroups();
                    }
                }
                );
            }
        }
        afterViews();
    }

    @Override
    public void onDestroy() {
        // Removes the four receivers registered in onCreate; the found-messages receiver is
        // removed in onPause.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(MessageIsReadReceiverReceiver_);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(WatchingStartedReceiverReceiver_);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(WatchingFinishedReceiverReceiver_);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(WatchingProgressReceiverReceiver_);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Found-messages broadcasts reach this fragment only while it is resumed; ones sent while
        // it is paused are not delivered to it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(MessageFoundReceiverReceiver_, intentFilter2_);
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(MessageFoundReceiverReceiver_);
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 160 is routed here, to onRequestSettingsScreenResult with the result
        // code; other codes get only the super handling.
        switch (requestCode) {
            case  160 :
                MessagesFragment_.this.onRequestSettingsScreenResult(resultCode);
                break;
            default:
                break;
        }
    }

    @Override
    protected void fetchMessagesUI(final List<FoundMessage> lstRecent) {
        // Always posts to the main thread with zero delay, even when already on it, so the
        // parent's update runs after this call returns.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MessagesFragment_ .super.fetchMessagesUI(lstRecent);
            }
        }, 0);
    }

    @Override
    void showSnack(final View view, final String msg, final int snackbarDuration) {
        // Unlike the other UI wrappers, showSnack runs at once when already on the main thread and
        // only posts when called from another thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showSnack(view, msg, snackbarDuration);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    MessagesFragment_ .super.showSnack(view, msg, snackbarDuration);
                }
            }, 0);
        }
    }

    @Override
    protected void showIndicator(final boolean bShow) {
        // Posted even from the main thread, so the indicator changes only after the current work
        // on that thread finishes.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MessagesFragment_ .super.showIndicator(bShow);
            }
        }, 0);
    }

    @Override
    protected void WatchingStartedReceiver(final Context context, final Intent intent) {
        // Delivery of a local broadcast does not run the handler inline; it is queued on the main
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MessagesFragment_ .super.WatchingStartedReceiver(context, intent);
            }
        }, 0);
    }

    @Override
    protected void WatchingFinishedReceiver(final Context context, final Intent intent) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MessagesFragment_ .super.WatchingFinishedReceiver(context, intent);
            }
        }, 0);
    }

    @Override
    protected void WatchingProgressReceiver(final Context context, final Intent intent) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MessagesFragment_ .super.WatchingProgressReceiver(context, intent);
            }
        }, 0);
    }

    @Override
    public void fetchMessages() {
        // Returns immediately while the parent's fetchMessages runs on a background thread. Any
        // exception goes to the default uncaught handler of that thread, not to the caller.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    MessagesFragment_.super.fetchMessages();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, MessagesFragment>
    {


        @Override
        public MessagesFragment build() {
            // Arguments collected by the builder are attached before the fragment is returned.
            MessagesFragment_ fragment_ = new MessagesFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
