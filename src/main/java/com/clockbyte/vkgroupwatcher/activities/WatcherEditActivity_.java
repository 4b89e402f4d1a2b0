/*
 * Extends WatcherEditActivity to fill its fields and wire its callbacks. onCreate swaps in its own
 * view-change notifier. init_ then loads string and color resources, the groups adapter, the
 * intent extras and any saved WatcherId, calls afterInject, and registers two local broadcast
 * receivers. When content is set, the notifier calls onViewChanged, which looks up the views,
 * attaches click handlers and calls afterView. The receivers are unregistered in onDestroy, and
 * results for request code 140 go to onAddGroupsResult. The nested IntentBuilder_ builds the
 * launching intent with the WatcherId and PassToAddGroups extras.
 */
package com.clockbyte.vkgroupwatcher.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.activities.adapters.GroupsWatcherAdapter_;
import com.clockbyte.vkgroupwatcher.customcontrols.TagsFlowLayout;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WatcherEditActivity_
    extends WatcherEditActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Key under which the add-groups screen returns its parcelable list; onActivityResult reads it
     * for request code 140.
     */
    public final static String COM_CLOCKBYTE_VKGROUPWATCHER_ADD_GROUP_WATCHER_KEY_EXTRA = "com.clockbyte.vkgroupwatcher.addGroupWatcherKey";
    public final static String PASS_TO_ADD_GROUPS_EXTRA = "PassToAddGroups";
    public final static String WATCHER_ID_EXTRA = "WatcherId";
    /**
     * Collects the listeners registered during init_; calling notifyViewChanged on it is what
     * reaches onViewChanged once a content view is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Its action is added in init_ before the receiver below is registered with it.
     */
    private IntentFilter intentFilter1_ = new IntentFilter();
    /**
     * Forwards broadcasts for the watcher-removed action to onGroupWatcherRemovedReceive;
     * registered with LocalBroadcastManager, so only in-process broadcasts arrive.
     */
    private BroadcastReceiver onGroupWatcherRemovedReceiveReceiver_ = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            onGroupWatcherRemovedReceive(context, intent);
        }

    }
    ;
    private IntentFilter intentFilter2_ = new IntentFilter();
    /**
     * Same pattern for the watcher-clicked action, paired with intentFilter2_ and forwarded to
     * onGroupWatcherClickedReceive.
     */
    private BroadcastReceiver onGroupWatcherClickedReceiveReceiver_ = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            onGroupWatcherClickedReceive(context, intent);
        }

    }
    ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this activity's notifier so that registerOnViewChangedListener in init_ adds to
        // it; the previous notifier is put back after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so resources, extras and the saved WatcherId are already set
        // when the parent's onCreate body runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Still reaches onViewChanged after the notifier swap, because the setContentView
        // overrides notify onViewChangedNotifier_ directly.
        setContentView(R.layout.watcher_edit);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        pressWatchOnToSelectGroups = resources_.getString(R.string.pressWatchOnToSelectGroups);
        pressSaveToWatch = resources_.getString(R.string.pressSaveToWatch);
        ok = resources_.getString(R.string.ok);
        howto_keywords_title = resources_.getString(R.string.howto_keywords_title);
        howto_keywords_body = resources_.getString(R.string.howto_keywords_body);
        google_play_key = resources_.getString(R.string.google_play_key);
        purchase_err_service_not_available = resources_.getString(R.string.purchase_err_service_not_available);
        purchaseWanna = resources_.getString(R.string.purchaseWanna);
        price = resources_.getString(R.string.price);
        purchase = resources_.getString(R.string.purchase);
        cancel = resources_.getString(R.string.cancel);
        inapp_productId_topic_search = resources_.getString(R.string.inapp_productId_topic_search);
        purchaseSuccess = resources_.getString(R.string.purchaseSuccess);
        purchaseError100 = resources_.getString(R.string.purchaseError100);
        purchaseError101 = resources_.getString(R.string.purchaseError101);
        purchaseError102 = resources_.getString(R.string.purchaseError102);
        purchaseError103 = resources_.getString(R.string.purchaseError103);
        purchaseError104 = resources_.getString(R.string.purchaseError104);
        purchaseError110 = resources_.getString(R.string.purchaseError110);
        purchaseError111 = resources_.getString(R.string.purchaseError111);
        purchaseError112 = resources_.getString(R.string.purchaseError112);
        purchaseErrorBillingInit = resources_.getString(R.string.purchaseErrorBillingInit);
        // ContextCompat.getColor resolves the color against this context's theme on every API
        // level.
        Okhra = ContextCompat.getColor(this, R.color.Okhra);
        LogoBlue = ContextCompat.getColor(this, R.color.LogoBlue);
        GroupsAdapter = GroupsWatcherAdapter_.getInstance_(this);
        // Extras are read before the saved state, so on recreation the WatcherId from the saved
        // bundle replaces the one from the launching intent.
        injectExtras_();
        restoreSavedInstanceState_(savedInstanceState);
        intentFilter1_.addAction("com.clockbyte.vkgroupwatcher.ACTION_GROUPWATCHER_IS_REMOVED");
        intentFilter2_.addAction("com.clockbyte.vkgroupwatcher.ACTION_GROUPWATCHER_IS_CLICKED");
        // afterInject sees every resource, extra and the adapter already set, but no views yet;
        // those arrive later in onViewChanged.
        afterInject();
        // Receivers are registered last and stay registered until onDestroy unregisters the same
        // two instances.
        LocalBroadcastManager.getInstance(this).registerReceiver(onGroupWatcherRemovedReceiveReceiver_, intentFilter1_);
        LocalBroadcastManager.getInstance(this).registerReceiver(onGroupWatcherClickedReceiveReceiver_, intentFilter2_);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after super.setContentView means the views are already inflated when
        // onViewChanged looks them up.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static WatcherEditActivity_.IntentBuilder_ intent(Context context) {
        return new WatcherEditActivity_.IntentBuilder_(context);
    }

    public static WatcherEditActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new WatcherEditActivity_.IntentBuilder_(fragment);
    }

    public static WatcherEditActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new WatcherEditActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup yields null if the layout lacks that id; the click wiring below checks for
        // null before attaching a listener.
        groupsRecyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.groupsRecyclerView));
        tvNoGroups = ((TextView) hasViews.internalFindViewById(R.id.tvNoGroups));
        tvPurchaseInfo = ((TextView) hasViews.internalFindViewById(R.id.tvPurchaseInfo));
        chbDiscussions = ((CheckBox) hasViews.internalFindViewById(R.id.chbDiscussions));
        chbWall = ((CheckBox) hasViews.internalFindViewById(R.id.chbWall));
        btnHelp = ((ImageButton) hasViews.internalFindViewById(R.id.btnHelp));
        btnPurchaseDiscussions = ((Button) hasViews.internalFindViewById(R.id.btnPurchaseDiscussions));
        keywordsFlow = ((TagsFlowLayout) hasViews.internalFindViewById(R.id.keywordsFlow));
        excludeWordsFlow = ((TagsFlowLayout) hasViews.internalFindViewById(R.id.excludeWordsFlow));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        // These two buttons are only used to attach click handlers and are not stored in fields.
        View view_btnSave = hasViews.internalFindViewById(R.id.btnSave);
        View view_btnAddGroup = hasViews.internalFindViewById(R.id.btnAddGroup);
        if (view_btnSave!= null) {
            view_btnSave.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    WatcherEditActivity_.this.onSave();
                }

            }
            );
        }
        if (view_btnAddGroup!= null) {
            view_btnAddGroup.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    WatcherEditActivity_.this.onAddGroup();
                }

            }
            );
        }
        if (btnHelp!= null) {
            btnHelp.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    WatcherEditActivity_.this.onHelpClick(view);
                }

            }
            );
        }
        if (btnPurchaseDiscussions!= null) {
            btnPurchaseDiscussions.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    WatcherEditActivity_.this.onPurchaseDiscussionsClick();
                }

            }
            );
        }
        // afterView runs only after every view field is bound and every click handler is attached.
        afterView();
    }

    /**
     * With no extras bundle or no matching key, the fields keep their current values. The casts
     * expect a Long and a Boolean, which is how IntentBuilder_ stores them.
     */
    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(WATCHER_ID_EXTRA)) {
                WatcherId = ((Long) extras_.getSerializable(WATCHER_ID_EXTRA));
            }
            if (extras_.containsKey(PASS_TO_ADD_GROUPS_EXTRA)) {
                PassToAddGroups = ((Boolean) extras_.getSerializable(PASS_TO_ADD_GROUPS_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only WatcherId survives recreation through this bundle; PassToAddGroups is read again
        // from the intent extras in init_.
        outState.putSerializable("WatcherId", WatcherId);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return ;
        }
        WatcherId = ((Long) savedInstanceState.getSerializable("WatcherId"));
    }

    @Override
    public void onDestroy() {
        // Unregisters the same receiver instances that init_ registered, so no broadcast reaches
        // this activity after it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onGroupWatcherRemovedReceiveReceiver_);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onGroupWatcherClickedReceiveReceiver_);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case  140 :
                // Missing data or extras become an empty Bundle, so the lookup below returns null
                // instead of throwing. For example, a cancelled result with no data calls
                // onAddGroupsResult(resultCode, null).
                Bundle _extras_ = ((((data == null)||(data.getExtras() == null))?new Bundle(): data.getExtras()));
                onAddGroupsResult(resultCode, _extras_.getParcelableArrayList(COM_CLOCKBYTE_VKGROUPWATCHER_ADD_GROUP_WATCHER_KEY_EXTRA));
                break;
            default:
                break;
        }
    }

    /**
     * Posts the parent's implementation to the main thread after 3000 ms instead of running it
     * immediately.
     */
    void hidePurchaseInfoWithDelay() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                WatcherEditActivity_.super.hidePurchaseInfoWithDelay();
            }
        }
        , 3000);
    }

    /**
     * A zero delay still posts to the main thread, so callers on any thread end up running the
     * parent's showToast there.
     */
    void showToast(final String msg) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                WatcherEditActivity_.super.showToast(msg);
            }
        }
        , 0);
    }

    /**
     * Builds the intent that opens this activity and remembers which fragment, if any, launched
     * it, so the result is delivered there.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<WatcherEditActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, WatcherEditActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), WatcherEditActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), WatcherEditActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Chooses the launcher in order: support fragment, then platform fragment, then the
         * context. A context that is not an Activity can only startActivity, so requestCode is
         * dropped there. lastOptions is passed only on Jelly Bean and later where the API accepts
         * it.
         */
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        fragment_.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment_.startActivityForResult(intent, requestCode);
                    }
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            context.startActivity(intent, lastOptions);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * Stored under WATCHER_ID_EXTRA, the key injectExtras_ reads back as a Long.
         */
        public WatcherEditActivity_.IntentBuilder_ WatcherId(Long WatcherId) {
            return super.extra(WATCHER_ID_EXTRA, WatcherId);
        }

        /**
         * Stored under PASS_TO_ADD_GROUPS_EXTRA and read back by injectExtras_ as a Boolean.
         */
        public WatcherEditActivity_.IntentBuilder_ PassToAddGroups(Boolean PassToAddGroups) {
            return super.extra(PASS_TO_ADD_GROUPS_EXTRA, PassToAddGroups);
        }

    }

}
