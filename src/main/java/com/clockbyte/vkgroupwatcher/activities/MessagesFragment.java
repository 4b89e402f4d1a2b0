/*
 * Shows stored found messages in a list that an AdMob banner wrapper interleaves with ads, and
 * lets the user narrow it by watcher through a spinner and by a name filter held on the host
 * activity. After the views are injected, the fragment builds the ad wrapper, wires
 * pull-to-refresh and scroll handling, loads every message from the repository on a background
 * thread and hands it to the UI thread, then fills the watcher selector. The message adapter's
 * filters and the selected watcher index kept in preferences are the state shared between the
 * selector, the loader and the broadcast receivers. Local broadcasts report newly found messages,
 * read messages and the progress of a watching run.
 */
package com.clockbyte.vkgroupwatcher.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.clockbyte.admobadapter.bannerads.AdmobBannerRecyclerAdapterWrapper;
import com.clockbyte.admobadapter.bannerads.BannerAdViewWrappingStrategyBase;
import com.clockbyte.vkgroupwatcher.CommonPref_;
import com.clockbyte.vkgroupwatcher.PropertyChangedEvent;
import com.clockbyte.vkgroupwatcher.PropertyChangedEventListener;
import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.activities.adapters.MessagesAdapter;
import com.clockbyte.vkgroupwatcher.activities.adapters.WatchersSelectorAdapter;
import com.clockbyte.vkgroupwatcher.common.CbLog;
import com.clockbyte.vkgroupwatcher.database.MessageRepo;
import com.clockbyte.vkgroupwatcher.database.WatcherRepo;
import com.clockbyte.vkgroupwatcher.eventing.IEventListener;
import com.clockbyte.vkgroupwatcher.eventing.IntentKeys;
import com.clockbyte.vkgroupwatcher.model.FoundMessage;
import com.clockbyte.vkgroupwatcher.model.Watcher;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.ColorRes;
import org.androidannotations.annotations.res.DrawableRes;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the swipe-refresh callback and the EasyPermissions callbacks so that storage
 * permission results reach onPermissionsDenied.
 */
@EFragment(R.layout.fragment_messages)
public class MessagesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, EasyPermissions.PermissionCallbacks{
    final String TAG = MessagesFragment.class.getCanonicalName();
    @ViewById RecyclerView rvMessages;
    @ViewById LinearLayout noMessagesContainer;
    @ViewById TextView tvAddGroupsToSearch;
    @ViewById FloatingActionButton fabTop;
    @Bean MessagesAdapter MessageAdapter;
    @Bean WatchersSelectorAdapter WatcherSelectorAdapter;
    @ViewById Spinner watcherSelector;
    @ViewById(R.id.swipe_container) SwipeRefreshLayout swipeContainer;

    @StringRes String app_requires_write_external_storage;
    @StringRes String banner_admob_unit_id;
    @StringRes String need_permission_images;
    @StringRes String testDeviceID;

    /**
     * Tint applied to the spinner background in setupSelector.
     */
    @ColorRes int HoloBlue;

    @DrawableRes Drawable ic_action_email;
    @DrawableRes Drawable ic_arrow;

    @Bean ActivityHelpers activityHelpers;
    @ViewById ProgressBar progressBar;
    @Pref CommonPref_ CommonPref;
    /**
     * Built in afterViews around MessageAdapter and set as the RecyclerView's adapter; released in
     * onDestroy.
     */
    AdmobBannerRecyclerAdapterWrapper MessageAdapterWrapper;

    /**
     * Keeps the list and the empty-state container mutually exclusive whenever the adapter reports
     * a "Count" change. On an empty list it opens a WatcherRepo to decide whether to show the
     * add-groups hint, then closes it.
     */
    final IEventListener msgAdapterCountChanged = new PropertyChangedEventListener() {
        @Override
        public void handle(PropertyChangedEvent args) {
            // Events can arrive before the views are injected; without this guard the visibility
            // calls would throw.
            if(rvMessages==null) return;
            if ("Count".equals(args.GetPropertyName())) {
                if (MessageAdapter.getItemCount() == 0) {
                    rvMessages.setVisibility(View.GONE);
                    noMessagesContainer.setVisibility(View.VISIBLE);
                    WatcherRepo watcherRepo = new WatcherRepo(getActivity(),true);
                    // The hint shows only when no watchers exist: zero watchers gives VISIBLE,
                    // three watchers gives GONE.
                    tvAddGroupsToSearch.setVisibility(watcherRepo.count()>0? View.GONE : View.VISIBLE);
                    watcherRepo.close();
                } else {
                    rvMessages.setVisibility(View.VISIBLE);
                    noMessagesContainer.setVisibility(View.GONE);
                }
            }
        }
    };

    @AfterViews
    void afterViews(){

        // Skips all setup when the host activity is already closing.
        if(getActivity().isFinishing()) return;

        // The scroll-to-top button starts hidden and appears only once the list is scrolled away
        // from the top.
        fabTop.hide();


        AdmobBannerRecyclerAdapterWrapper.Builder builder = AdmobBannerRecyclerAdapterWrapper.builder(getActivity());
        builder.setSingleAdUnitId(banner_admob_unit_id);

        // Wraps MessageAdapter with a limit of 2 ads, a first ad index of 2 and 10 data items
        // between ads, using the custom wrapping strategy below.
        MessageAdapterWrapper = builder
                .setAdapter(MessageAdapter)
                .setLimitOfAds(2)
                .setFirstAdIndex(2)
                .setNoOfDataBetweenAds(10)
                .setViewTypeBiggestSource(1)
                .setAdViewWrappingStrategy(new BannerAdViewWrappingStrategyBase() {
                    @Override
                    protected void addAdViewToWrapper(@NonNull ViewGroup viewWrapper, @NonNull AdView adView) {
                        // Hides the placeholder text and stretches the AdView to fill the
                        // ad_container of the inflated adwrapper layout.
                        ViewGroup adContaner =(ViewGroup) viewWrapper.findViewById(R.id.ad_container);
                        TextView tv = (TextView)adContaner.findViewById(R.id.tvAdPlaceholder);
                        tv.setVisibility(View.GONE);

                        adView.setLayoutParams(new AbsListView.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));

                        adContaner.addView(adView);
                    }

                    // Removes only the first AdView child. The loop breaks right after removing,
                    // because removeViewAt shifts the indexes of the remaining children.
                    @Override
                    protected void recycleAdViewWrapper(@NonNull ViewGroup viewWrapper, @NonNull AdView adView) {
                        ViewGroup adContaner =(ViewGroup) viewWrapper.findViewById(R.id.ad_container);

                        // remove the first AdView found in the container
                        for (int i = 0; i < adContaner.getChildCount(); i++) {
                            if (adContaner.getChildAt(i) instanceof AdView) {
                                adContaner.removeViewAt(i);
                                break;
                            }
                        }

                    }

                    @Override
                    @NonNull
                    protected ViewGroup getAdViewWrapper(ViewGroup parent) {
                        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                        // Inflates without attaching (false) because the RecyclerView attaches the
                        // returned wrapper itself.
                        return (ViewGroup) layoutInflater.inflate(R.layout.adwrapper, parent, false);
                    }
                }).build();


        //SETUP REFRESH-----------------------------------------------------------------------------
        swipeContainer.setOnRefreshListener(this);
        swipeContainer.setColorSchemeResources(
                R.color.Okhra,
                R.color.LightOrange,
                R.color.Okhra,
                R.color.LightOrange);
        // Converts 100 dp to pixels for the refresh spinner offsets. At density 2.0 the start
        // offset is 200 px and the end offset is 400 px.
        float swipeProgressStartOffset = 100 * getResources().getDisplayMetrics().density;
        int swipeProgressEndOffset = (int) (swipeProgressStartOffset * 2);
        swipeContainer.setProgressViewOffset(true, (int) swipeProgressStartOffset, swipeProgressEndOffset);


        // Registered before the manual handle call below, so that later count changes keep the
        // empty state in sync.
        MessageAdapter.OnPropertyChanged.addListener(msgAdapterCountChanged);
        rvMessages.setAdapter(MessageAdapterWrapper);
        rvMessages.setLayoutManager(new LinearLayoutManager(getContext()));
        rvMessages.setHasFixedSize(true);

        // Captured for the scroll listener, which reads the first visible position from it.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) rvMessages.getLayoutManager();

        rvMessages.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Acts only when scrolling stops, so the button does not flicker during a fling.
                // If the first visible position is 5, the button is shown. If it is 0 or 1, the
                // icon is reset to the arrow and the button is hidden.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int first = layoutManager.findFirstVisibleItemPosition();
                    if (first > 1 && !fabTop.isShown()) {
                        fabTop.show();
                    } else if (first <=1 && fabTop.isShown()) {
                        fabTop.setImageDrawable(ic_arrow);
                        fabTop.hide();
                    }
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // Runs on a background thread and returns at once, so the following lines do not wait for
        // the data.
        fetchMessages();
        // Sets the initial list and empty-state visibility from the adapter's current count; later
        // changes arrive through the listener.
        msgAdapterCountChanged.handle(new PropertyChangedEvent(MessageAdapter,"Count"));
        setupSelector();
    }

    private void setupSelector(){
        watcherSelector.getBackground().setColorFilter(HoloBlue, PorterDuff.Mode.SRC_ATOP);
        watcherSelector.setAdapter(WatcherSelectorAdapter);
        // Set before fillSelector restores the saved selection, so the restored index also applies
        // its filter through onItemSelected.
        watcherSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the blank "all groups" Watcher that fillSelector prepends, so it
                // clears the watcher filter.
                if (position <= 0) {
                    activityHelpers.sendAnalyticsAction(getActivity(),"WatcherFilterSelected_show_all");
                    MessageAdapter.setFilterWatcherId(null);
                } else  {
                    activityHelpers.sendAnalyticsAction(getActivity(),"WatcherFilterSelected_show_particular");
                    // Reloads the watcher list because spinner positions are offset by the
                    // prepended entry. Position 3 maps to watchers.get(2).
                    WatcherRepo watcherRepo = new WatcherRepo(getActivity(),true);
                    List<Watcher> watchers = watcherRepo.getAll();
                    watcherRepo.close();
                    // Guards against the watcher list having shrunk since the spinner was filled;
                    // if so, the previous watcher filter stays in place.
                    if(position-1<watchers.size()) {
                        Watcher watcher = watchers.get(position - 1);
                        MessageAdapter.setFilterWatcherId(watcher.getId());
                    }
                }
                // Reapplies the host activity's current name filter after the watcher filter
                // changes. The cast requires the host to be MainContainerActivity.
                if(getActivity()!=null){
                    String nameFilter =((MainContainerActivity)getActivity()).NameFilter;
                    MessageAdapter.setNameFilter(nameFilter);
                    MessageAdapter.getFilter().filter(nameFilter);
                }
                // Persists the chosen index, clamped so that a negative position is saved as 0.
                CommonPref.selectedWatcherIndex().put(Math.max(position,0));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        fillSelector();
    }

    /**
     * Loads all watchers, prepends an empty Watcher as the "all groups" entry, pushes the list to
     * the selector adapter and restores the saved selection (default 0).
     */
    public void fillSelector(){
        if(getActivity()==null) return;
        WatcherRepo watcherRepo = new WatcherRepo(getActivity(),true);
        List<Watcher> watchers = watcherRepo.getAll();
        watcherRepo.close();

        watchers.add(0,new Watcher());//add all groups for fitler
        WatcherSelectorAdapter.updateData(watchers);
        watcherSelector.setSelection(Math.max(CommonPref.selectedWatcherIndex().getOr(0),0));
    }

    /**
     * Reads every stored message off the UI thread and hands the list to fetchMessagesUI. Errors
     * are only logged. The finally block closes the repository and hides the progress bar,
     * including on the early return when the activity is gone.
     */
    @Background
    public void fetchMessages(){
        MessageRepo messageRepo = null;
        try {
            FragmentActivity activity = getActivity();
            if(activity==null) return;
            // showIndicator is annotated @UiThread, so this call is posted to the main thread
            // instead of touching the view here.
            showIndicator(true);
            messageRepo = new MessageRepo(activity, true);
            List<FoundMessage> allMessages = messageRepo.getAll();
            fetchMessagesUI(allMessages);
        }catch(Exception e){
            CbLog.e(TAG,e.getMessage(),e);
        }finally {
            if(messageRepo!=null) messageRepo.close();
            showIndicator(false);
        }
    }

    @UiThread
    protected void fetchMessagesUI(List<FoundMessage> allMessages ){
        // Clears the name filter before replacing the data, so a full refetch shows the messages
        // without any name filtering.
        MessageAdapter.setNameFilter("");
        MessageAdapter.updateData(allMessages);
        CbLog.i(TAG, "fetchMessagesUI: full refetch of messages");
    }

    public void requestPermissionExternalStorage(){
        if(MessageAdapter==null) return;
        if (MessageAdapter.getItemCount() > 0) {
            if (!EasyPermissions.hasPermissions(getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Ask user  permission
                EasyPermissions.requestPermissions(this, app_requires_write_external_storage,
                        150, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    /**
     * Runs once permission 150 is granted and redraws the list.
     */
    @AfterPermissionGranted(150)
    void updateMessages() {
        MessageAdapter.notifyDataSetChanged();
    }

    /**
     * Redraws the list when request 160 returns, whatever the result code.
     */
    @OnActivityResult(160)
    void onRequestSettingsScreenResult(int resultCode) {
        updateMessages();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions  handle the result
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        CbLog.i(TAG,"onPermissionsDenied:" + requestCode + ":" + perms.size());
        // Returns early if the notice was already acknowledged or the tips category is turned off.
        if(!CommonPref.showImagePermissionRequired().getOr(true) || !activityHelpers.getAppStateByCategory(getActivity(), ActivityHelpers.PrefShowTipsCategory,true)) return;

        // Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            activityHelpers.showImagePermissionDeniedPermanentDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // After the dialog is clicked, shows a snackbar and clears the preference so
                    // the dialog is not shown again.
                    showSnack(rvMessages, need_permission_images, Snackbar.LENGTH_LONG);
                    CommonPref.showImagePermissionRequired().put(false);
                }
            });
        }
    }

    /**
     * REUSE runs the body directly when the caller is already on the UI thread, instead of posting
     * it.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void showSnack(View view, String message, int length){
        Snackbar.make(view, message, length).show();
    }

    @UiThread
    protected void showIndicator(boolean isFetch){
        if(getActivity()==null) return;
        // The fetch uses an indeterminate bar; a watching run switches it to determinate progress
        // through the receivers below.
        if(isFetch){
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
            progressBar.setProgress(1);
        }else{
            progressBar.setVisibility(View.GONE);
            progressBar.setIndeterminate(false);
        }

    }

    @Receiver(actions = IntentKeys.ACTION_MESSAGE_IS_READ, local = true)
    protected void MessageIsReadReceiver(@Receiver.Extra(IntentKeys.MessageId) long messageId) {
        // Redraws the list so the message's read state is shown; the id is only logged.
        MessageAdapter.notifyDataSetChanged();
        CbLog.i(TAG, "MessageIsReadReceiver: some post was read id = " + Long.toString(messageId));
    }

    /**
     * Registered only between onResume and onPause, so results broadcast while the fragment is
     * paused are not delivered here.
     */
    @Receiver(actions = IntentKeys.ACTION_FINDED_MESSAGES, local = true, registerAt = Receiver.RegisterAt.OnResumeOnPause)
    protected void MessageFoundReceiver(@Receiver.Extra(IntentKeys.IntentFindedMessage) ArrayList<FoundMessage> foundMessages) {
        if(getActivity() == null || !isAdded()) return;
        // Switches the top button to the mail icon to signal new messages; scrolling back to the
        // top or tapping it restores the arrow.
        if (foundMessages != null && foundMessages.size() > 0) {
            fabTop.show();
            fabTop.setImageDrawable(ic_action_email);
        }

        // Passes the list on even when it is null or empty; only the button update above is
        // skipped in that case.
        MessageAdapter.addNewMessages(foundMessages);

        CbLog.i(TAG, "MessageFoundReceiver: new incoming messages were processed");
        // New messages may bring images, so write permission is requested here once the list is
        // not empty.
        requestPermissionExternalStorage();

    }

    @Receiver(actions = IntentKeys.ACTION_WATCHING_IS_STARTED, local = true)
    @UiThread
    protected void WatchingStartedReceiver(Context context, Intent intent) {
        progressBar.setVisibility(View.VISIBLE);
        // A watching run reports determinate progress, unlike the indeterminate bar used while
        // fetching.
        progressBar.setIndeterminate(false);
    }

    @Receiver(actions = IntentKeys.ACTION_WATCHING_IS_FINISHED, local = true)
    @UiThread
    protected void WatchingFinishedReceiver(Context context, Intent intent) {
        progressBar.setVisibility(View.GONE);
    }

    @Receiver(actions = IntentKeys.ACTION_WATCHING_PROGRESS, local = true)
    @UiThread
    protected void WatchingProgressReceiver(Context context, Intent intent) {
        if (intent.getAction() != null) {
            // Progress defaults to 0 when the extra is absent.
            int progressCurrent = intent.getIntExtra(IntentKeys.Progress,0);
            progressBar.setProgress( progressCurrent );
        }
    }

    @Click(R.id.fabTop)
    void onFabTop(){
        // Jumps back to the first item and resets the button to its hidden arrow state, as the
        // scroll listener does.
        rvMessages.scrollToPosition(0);
        fabTop.hide();
        fabTop.setImageDrawable(ic_arrow);
    }

    @Click(R.id.btnAddGroupsToSearch)
    void onPassToAddGroups(){
        activityHelpers.sendAnalyticsAction(getActivity(),"passToAddGroups");
        // Opens the watcher editor with PassToAddGroups set; this is reached from the empty-state
        // hint.
        WatcherEditActivity_.intent(MessagesFragment.this)
                .PassToAddGroups(true)
                .start();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the ad wrapper; the check covers the case where afterViews returned before
        // building it.
        if(MessageAdapterWrapper !=null) MessageAdapterWrapper.release();
    }

    @Override
    public void onRefresh() {
        // Shows the refresh spinner for 500 ms, then asks the host activity to start its service
        // and hides the spinner. The spinner is hidden even if the activity is gone by then.
        swipeContainer.setRefreshing(true);
        swipeContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(getActivity()!=null) ((MainContainerActivity)getActivity()).tryStartService();
                swipeContainer.setRefreshing(false);
            }
        }, 500);
    }

}
