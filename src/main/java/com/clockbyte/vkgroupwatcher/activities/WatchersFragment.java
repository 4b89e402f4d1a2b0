/*
 * Lists the stored watchers in a RecyclerView and swaps to an empty-state text whenever the
 * adapter's count reaches zero. The list is reloaded from WatcherRepo on each resume, and the
 * count listener is attached in afterView and onResume and removed in onPause and onDestroy. Local
 * broadcasts add a watcher to the list or ask to confirm its removal. Both the add button and
 * edit-request broadcasts open WatcherEditActivity_ with request code 130, and an OK result from
 * it refreshes that watcher.
 */
package com.clockbyte.vkgroupwatcher.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.clockbyte.vkgroupwatcher.PropertyChangedEvent;
import com.clockbyte.vkgroupwatcher.PropertyChangedEventListener;
import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.activities.adapters.WatchersAdapter;
import com.clockbyte.vkgroupwatcher.database.WatcherRepo;
import com.clockbyte.vkgroupwatcher.eventing.IEventListener;
import com.clockbyte.vkgroupwatcher.eventing.IntentKeys;
import com.clockbyte.vkgroupwatcher.model.Watcher;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EFragment(R.layout.fragment_watchers)
public class WatchersFragment extends Fragment {
    private static final String TAG = "com.clockbyte.vkgroupwatcher.activities.WatchersFragment";

    @ViewById RecyclerView rvWatchers;
    @ViewById TextView tvNoWatchers;
    @Bean WatchersAdapter WatchersAdapter;
    @StringRes(android.R.string.no) String no;
    @StringRes(android.R.string.yes) String yes;
    @StringRes String removeWatcherBody;
    @StringRes String removeWatcherTitle;

    /**
     * Acts only on "Count" events. For example, a count of 0 hides the list and shows the empty
     * text, while a count of 3 does the opposite.
     */
    final IEventListener watchersAdapterCountChanged = new PropertyChangedEventListener() {
        @Override
        public void handle(PropertyChangedEvent eventArgs) {
            if ("Count".equals(eventArgs.GetPropertyName())) {
                if (WatchersAdapter.getItemCount() == 0) {
                    rvWatchers.setVisibility(View.GONE);
                    tvNoWatchers.setVisibility(View.VISIBLE);
                }
                else {
                    rvWatchers.setVisibility(View.VISIBLE);
                    tvNoWatchers.setVisibility(View.GONE);
                }
            }

        }
    };

    @AfterViews
    public void afterView(){
        // When the host activity is finishing, setup is skipped and the adapter is never attached
        // to the list.
        if (getActivity().isFinishing()) return;
        // Allows network calls on the current thread without StrictMode flagging them.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
        StrictMode.setThreadPolicy(policy);

        rvWatchers.setAdapter(WatchersAdapter);
        rvWatchers.setLayoutManager(new LinearLayoutManager(getContext()));
        WatchersAdapter.OnPropertyChanged.addListener(watchersAdapterCountChanged);
        // Fires the handler once by hand so the initial visibility matches the adapter before any
        // real count change arrives.
        watchersAdapterCountChanged.handle(new PropertyChangedEvent(this,"Count"));


    }

    @UiThread
    protected void saveState() {
    }

    @Override
    public void onDestroy() {
        WatchersAdapter.OnPropertyChanged.removeListener(watchersAdapterCountChanged);
        saveState();
        super.onDestroy();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Removing the listener while paused stops visibility updates until onResume adds it back.
        WatchersAdapter.OnPropertyChanged.removeListener(watchersAdapterCountChanged);
        saveState();
    }

    @Override
    public void onResume() {
        super.onResume();
        WatchersAdapter.OnPropertyChanged.addListener(watchersAdapterCountChanged);

        // The full list is read on every resume, and the repo is closed before the adapter gets
        // the data.
        WatcherRepo wr = new WatcherRepo(getActivity(), true);
        List<Watcher> watchers = wr.getAll();
        wr.close();

        WatchersAdapter.updateData(watchers);
    }

    @Receiver(actions = {
            IntentKeys.ACTION_WATCHER_IS_ADDED,
            IntentKeys.ACTION_WATCHER_IS_REMOVED
    },local = true)
    public void WatcherIsAddedOrRemovedReceive(Context context, Intent intent){
        // Broadcasts can arrive while the fragment is detached; both branches below need
        // getActivity for the repo or the dialog, so they return early.
        if (getActivity()==null || !isAdded()) return;
        String action = intent.getAction();
        if (action!=null) {
            final WatcherRepo wr = new WatcherRepo(getActivity(), false);
            // Defaults to -1 when the broadcast carries no id.
            long id = intent.getLongExtra(IntentKeys.WatcherId, -1);
            if (IntentKeys.ACTION_WATCHER_IS_ADDED.equals(action)){
                Watcher w = wr.get(id);
                wr.close();
                // A lookup that finds no watcher leaves the list unchanged.
                if (w==null)return;
                WatchersAdapter.updateData(w);
            } else if (IntentKeys.ACTION_WATCHER_IS_REMOVED.equals(action)){
                // Removal asks for confirmation. The watcher is deleted and the list reloaded with
                // the repo opened above only when "yes" is pressed; the repo closes with the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setMessage(removeWatcherBody)
                        .setTitle(removeWatcherTitle)
                        .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                wr.delete(wr.get(id));
                                List<Watcher> watchers = wr.getAll();
                                WatchersAdapter.updateData(watchers);
                                wr.close();
                            }
                        })
                        .setNegativeButton(no, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                wr.close();
                            }
                        });
                builder.show();

            }
        }


    };

    /**
     * Passes a null WatcherId, while edit requests pass the id carried by the broadcast.
     */
    @Click(R.id.btnSettings)
    void OnAddWatcher(){
        requestWatcherEditInner("AddNewWatcher", null);
    }

    /**
     * Must match the request code used in requestWatcherEditInner. Only RESULT_OK reloads the
     * single watcher with the returned id and pushes it into the adapter.
     */
    @OnActivityResult(130)
    @UiThread
    void onWatcherEditResult(int result, @OnActivityResult.Extra(IntentKeys.WatcherId) long id) {
        if (result == Activity.RESULT_OK) {
            WatcherRepo wr = new WatcherRepo(getActivity(), true);
            Watcher w = wr.get(id);
            wr.close();
            WatchersAdapter.updateData(w);
        }
    }

    /**
     * Registered for the fragment's create-to-destroy span, so edit requests are still handled
     * while the fragment is paused.
     */
    @Receiver(actions = IntentKeys.ACTION_WATCHER_EDIT_IS_REQUESTED,  registerAt = Receiver.RegisterAt.OnCreateOnDestroy, local = true)
    protected void onUpdate( @Receiver.Extra(IntentKeys.WatcherId) long id){
        requestWatcherEditInner("WatcherEditRequested_ButtonEdit",id);
    }

    /**
     * Records the analytics action before launching the editor.
     */
    void requestWatcherEditInner(String analyticsAction, Long watcherId){
        ActivityHelpers.sendAnalyticsAction(getActivity(), analyticsAction);
        // Started through the fragment, so the result comes back to onWatcherEditResult here.
        WatcherEditActivity_.intent(this).WatcherId(watcherId).startForResult(130);
    }
}
