/*
 * Subclass of MainContainerActivity that fills its injected fields, binds its views and broadcast
 * receivers, and sends selected methods to the UI thread or a background thread. onCreate first
 * fills preferences, string and drawable resources, singleton helpers and saved state. After the
 * parent's onCreate it sets the layout, which fires onViewChanged to look up the pager, toolbar
 * and tabs and then call afterView. Three local broadcast receivers forward logout, connectivity
 * and environment events to the parent's handlers; the logout one lives from creation to
 * destruction, the other two only while the activity is resumed. Activity results with request
 * codes 100 and 110 go to the login and preferences handlers, and IntentBuilder_ starts this
 * activity from a context or from either kind of fragment.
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
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.clockbyte.vkgroupwatcher.CommonPref_;
import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.environment.EnvironmentManager_;
import com.clockbyte.vkgroupwatcher.eventing.IntentKeys;
import com.clockbyte.vkgroupwatcher.io.ImageLoader_;
import com.clockbyte.vkgroupwatcher.model.User;
import com.clockbyte.vkgroupwatcher.vk.VkApiEx_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MainContainerActivity_
    extends MainContainerActivity
    implements OnViewChangedListener, HasViews
{

    /**
     * Collects the listeners registered during init_ and tells them once a content view is set; it
     * is the current notifier only while init_ and super.onCreate run.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier the current one so the registerOnViewChangedListener call
        // in init_ lands on it, keeping the previous notifier to put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Injection runs before super.onCreate, so the parent's onCreate already sees preferences,
        // resources, helpers and restored state.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout after super.onCreate triggers onViewChanged, which binds the views
        // and then calls afterView; the view fields stay null until this line runs.
        setContentView(R.layout.main_container);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the type T the caller expects must match the view with this id, or a
        // ClassCastException is thrown where the result is used.
        return ((T) findViewById(id));
    }

    /**
     * Only the logout receiver is registered here, which ties it to onCreate/onDestroy; the other
     * two receivers follow onResume/onPause.
     */
    private void init_(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();
        CommonPref = new CommonPref_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        notifyWaitingForWifi = resources_.getString(R.string.notifyWaitingForWifi);
        notifyWaitingForCharging = resources_.getString(R.string.notifyWaitingForCharging);
        notifyWaitingForConnection = resources_.getString(R.string.notifyWaitingForConnection);
        inapp_productId_topic_search = resources_.getString(R.string.inapp_productId_topic_search);
        google_play_key = resources_.getString(R.string.google_play_key);
        ic_action_speaker_off = ContextCompat.getDrawable(this, R.drawable.ic_action_speaker_off);
        ic_action_speaker_on = ContextCompat.getDrawable(this, R.drawable.ic_action_speaker_on);
        Api = VkApiEx_.getInstance_(this);
        notificationHelper = NotificationHelper_.getInstance_(this);
        ImageLoader = ImageLoader_.getInstance_(this);
        Indicator = LoadIndicator_.getInstance_(this);
        EnvirManager = EnvironmentManager_.getInstance_(this);
        // Restored values overwrite the fields; with no saved bundle they keep what they were
        // given before this point.
        restoreSavedInstanceState_(savedInstanceState);
        // Each filter gets exactly one action, and each filter is paired with one receiver below.
        intentFilter1_.addAction("com.clockbyte.vkgroupwatcher.LOGOUT");
        intentFilter2_.addAction("com.clockbyte.vkgroupwatcher.CONNECTIVITY_IS_CHANGED");
        intentFilter3_.addAction("com.clockbyte.vkgroupwatcher.ENVIRONMENT_IS_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onLogOutReceiveReceiver_, intentFilter1_);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView overload re-reads every view field and calls afterView again, so
        // setting content twice runs afterView twice.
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

    /**
     * Every overload builds an Intent that targets this subclass, so the launched activity gets
     * the injection and wiring done here.
     */
    public static MainContainerActivity_.IntentBuilder_ intent(Context context) {
        return new MainContainerActivity_.IntentBuilder_(context);
    }

    public static MainContainerActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new MainContainerActivity_.IntentBuilder_(fragment);
    }

    public static MainContainerActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new MainContainerActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The pager is looked up twice; the second lookup, held in a local, is used only to attach
        // the page listener when the view exists.
        pager = ((ViewPager) hasViews.internalFindViewById(R.id.pager));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        tabs = ((TabLayout) hasViews.internalFindViewById(R.id.tabs));
        ViewPager viewPager = ((ViewPager) hasViews.internalFindViewById(R.id.pager));
        if (viewPager!= null) {
            // Only page selection is forwarded, to the parent's onPageSelected; the scroll
            // callbacks do nothing.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {


                @Override
                public void onPageSelected(int position) {
                    MainContainerActivity_.this.onPageSelected(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {


                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


                }

            });
        }
        // afterView runs last, after every view field has been assigned, so it can use pager,
        // toolbar and tabs when the layout contains them.
        afterView();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Four fields survive recreation under fixed keys; restoreSavedInstanceState_ reads the
        // same keys, so renaming a key here means renaming it there too.
        savedInstanceState.putParcelable("UserCache", UserCache);
        savedInstanceState.putString("NameFilter", NameFilter);
        savedInstanceState.putBoolean("PurchaseDlgShown", PurchaseDlgShown);
        savedInstanceState.putParcelableArrayList("TempImages", TempImages);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return ;
        }
        // A key that is absent resets its field to null, or to false for the boolean, because
        // these getters return those defaults.
        UserCache = ((User) savedInstanceState.getParcelable("UserCache"));
        NameFilter = savedInstanceState.getString("NameFilter");
        PurchaseDlgShown = savedInstanceState.getBoolean("PurchaseDlgShown");
        TempImages = savedInstanceState.getParcelableArrayList("TempImages");
    }

    /**
     * Forwards any broadcast matching intentFilter1_ to onLogOutReceive and ignores the intent's
     * contents.
     */
    private final BroadcastReceiver onLogOutReceiveReceiver_ = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            MainContainerActivity_.this.onLogOutReceive();
        }

    }
    ;
    private final IntentFilter intentFilter1_ = new IntentFilter();
    private final BroadcastReceiver onConnectivityIsChangedReceiveReceiver_ = new BroadcastReceiver() {

        public final static String IS_CONNECTED_EXTRA = IntentKeys.IsConnected;

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without extras is read from an empty bundle, so a missing connectivity
            // flag counts as not connected.
            Bundle extras = ((intent.getExtras() == null)?new Bundle():intent.getExtras());
            boolean isConnected = extras.getBoolean(IS_CONNECTED_EXTRA);
            MainContainerActivity_.this.onConnectivityIsChangedReceive(isConnected);
        }

    }
    ;
    private final IntentFilter intentFilter2_ = new IntentFilter();
    /**
     * Like the logout receiver, it passes nothing from the intent on to
     * onEnvironmentIsChangedReceive.
     */
    private final BroadcastReceiver onEnvironmentIsChangedReceiveReceiver_ = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            MainContainerActivity_.this.onEnvironmentIsChangedReceive();
        }

    }
    ;
    private final IntentFilter intentFilter3_ = new IntentFilter();

    @Override
    public void onDestroy() {
        // Removes the receiver added in init_; the connectivity and environment receivers are
        // already removed in onPause.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onLogOutReceiveReceiver_);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // These two are added on every resume and removed in onPause, so connectivity and
        // environment events sent while paused are not received.
        LocalBroadcastManager.getInstance(this).registerReceiver(onConnectivityIsChangedReceiveReceiver_, intentFilter2_);
        LocalBroadcastManager.getInstance(this).registerReceiver(onEnvironmentIsChangedReceiveReceiver_, intentFilter3_);
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onConnectivityIsChangedReceiveReceiver_);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onEnvironmentIsChangedReceiveReceiver_);
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 goes to onLoginResult and 110 to onPreferencesResult; any other code is
        // handled only by the parent call above. For example, returning from a screen started with
        // code 110 calls onPreferencesResult(resultCode), and the data intent is not passed on.
        switch (requestCode) {
            case  100 :
                onLoginResult(resultCode);
                break;
            case  110 :
                onPreferencesResult(resultCode);
                break;
            default:
                break;
        }
    }

    @Override
    void onWhatsNewPositive() {
        // The parent implementation is queued on the UI thread with no delay instead of running
        // inside this call, so callers on any thread may use it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MainContainerActivity_.super.onWhatsNewPositive();
            }

        }
        , 0);
    }

    @Override
    void showToast(final String msg) {
        // Same UI-thread hand-off; msg is captured as final for the queued task.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MainContainerActivity_.super.showToast(msg);
            }

        }
        , 0);
    }

    @Override
    protected void showAppRate() {
        // Same UI-thread hand-off, for showing the rating prompt.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MainContainerActivity_.super.showAppRate();
            }

        }
        , 0);
    }

    @Override
    protected void processLoadContentExceptions(final Throwable ex) {
        // The throwable is handed to the parent on the UI thread, so a failure caught on a
        // background thread can be shown in the UI.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MainContainerActivity_.super.processLoadContentExceptions(ex);
            }

        }
        , 0);
    }

    @Override
    protected void updateUserInfo(final User user) {
        // The user object is captured and applied by the parent on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MainContainerActivity_.super.updateUserInfo(user);
            }

        }
        , 0);
    }

    @Override
    void setMsgFragSearchFilter() {
        // Same UI-thread hand-off, for applying the search filter.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MainContainerActivity_.super.setMsgFragSearchFilter();
            }

        }
        , 0);
    }

    @Override
    protected void setNotification() {
        // Same UI-thread hand-off, for setting the notification.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MainContainerActivity_.super.setNotification();
            }

        }
        , 0);
    }

    @Override
    void showSnack(final View view, final String msg, final int snackbarDuration) {
        // Calls the parent directly when already on the main thread and queues it otherwise, so on
        // the main thread the snackbar is shown before this call returns.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showSnack(view, msg, snackbarDuration);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    MainContainerActivity_.super.showSnack(view, msg, snackbarDuration);
                }

            }
            , 0);
        }
    }

    @Override
    void showSnack(final View view, final String msg, final String actionText, final View.OnClickListener actionHandler) {
        // Same thread check as the three-argument overload, for the snackbar that has an action
        // button.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showSnack(view, msg, actionText, actionHandler);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    MainContainerActivity_.super.showSnack(view, msg, actionText, actionHandler);
                }

            }
            , 0);
        }
    }

    @Override
    protected void loadContent(final boolean fromCreate, final boolean showIndicator) {
        // Runs the parent loadContent on a background thread, so this call returns before loading
        // finishes.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, ""){


            @Override
            public void execute() {
                try {
                    MainContainerActivity_.super.loadContent(fromCreate, showIndicator);
                } catch (Throwable e) {
                    // Any throwable is passed to the process's default handler, so failures on the
                    // background thread are reported the same way as other uncaught errors.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builds and starts an Intent for MainContainerActivity_, remembering the fragment it was
     * created from, if any, so that a result goes back to that fragment.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<MainContainerActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, MainContainerActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // fragment.getActivity() supplies the context, so the fragment must be attached when
            // the builder is created.
            super(fragment.getActivity(), MainContainerActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), MainContainerActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Order of choice: support fragment, then platform fragment, then an Activity context.
            // A non-Activity context cannot receive results, so the activity is only started and
            // the request code is dropped. Options are passed only on API 16 and up, and the
            // support-fragment path never passes them.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    if (Build.VERSION.SDK_INT >= 16) {
                        fragment_.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment_.startActivityForResult(intent, requestCode);
                    }
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        if (Build.VERSION.SDK_INT >= 16) {
                            context.startActivity(intent, lastOptions);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
