/*
 * Hosts the app's main tabbed screen and drives loading of the signed-in user's profile, starting
 * the watcher service and setting up in-app billing. After view injection, afterView sets up the
 * pager and tabs, then calls tryLoadContent. That method passes the work to the background
 * loadContent, which calls loadUserInfo, which hands off to updateUserInfo or
 * processLoadContentExceptions on the UI thread. The tryLoad flag stops two loads from
 * overlapping. Connectivity broadcasts, the login result and a 12-second reachability poll all
 * feed back into tryLoadContent. Temp image URIs are saved to instance state on pause and destroy
 * and given back to the image loader on resume. Search text is debounced for two seconds before it
 * filters the first tab's messages adapter.
 */
package com.clockbyte.vkgroupwatcher.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.clockbyte.vkgroupwatcher.AppRater;
import com.clockbyte.vkgroupwatcher.CommonPref_;
import com.clockbyte.vkgroupwatcher.ErrorGroups;
import com.clockbyte.vkgroupwatcher.GroupWatcherApplication;
import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.activities.adapters.MainTabsAdapter;
import com.clockbyte.vkgroupwatcher.activities.adapters.MessagesAdapter;
import com.clockbyte.vkgroupwatcher.common.CbLog;
import com.clockbyte.vkgroupwatcher.database.WatcherRepo;
import com.clockbyte.vkgroupwatcher.environment.EnvironmentManager;
import com.clockbyte.vkgroupwatcher.eventing.IntentKeys;
import com.clockbyte.vkgroupwatcher.io.ImageLoader;
import com.clockbyte.vkgroupwatcher.model.User;
import com.clockbyte.vkgroupwatcher.model.Watcher;
import com.clockbyte.vkgroupwatcher.service.SendSchedulingService;
import com.clockbyte.vkgroupwatcher.service.WatcherServiceHelper;
import com.clockbyte.vkgroupwatcher.service.WatcherService_;
import com.clockbyte.vkgroupwatcher.vk.VkApiEx;
import com.clockbyte.vkgroupwatcher.vk.VkException;
import com.clockbyte.vkgroupwatcher.vk.VkResponse;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.PageSelected;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DrawableRes;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * AndroidAnnotations builds a subclass that fills the annotated fields before afterView runs; the
 * billing processor's callbacks come back here through IBillingHandler.
 */
@EActivity(R.layout.main_container)
public class MainContainerActivity  extends AppCompatActivity implements BillingProcessor.IBillingHandler {
    final String TAG = MainContainerActivity.class.getCanonicalName();

    @ViewById
    ViewPager pager;

    @ViewById
    TabLayout tabs;

    @Pref
    CommonPref_ CommonPref;

    @Bean
    VkApiEx Api;

    /**
     * Kept across recreation; updateUserInfo replaces it with the result of merging the old value
     * with each newly loaded user.
     */
    @InstanceState
    protected User UserCache;

    /**
     * Latest search text, written by both the submit and change listeners and read later by
     * setMsgFragSearchFilter.
     */
    @InstanceState
    protected String NameFilter;

    @Bean
    ImageLoader ImageLoader;

    /**
     * Snapshot of the image loader's temp URIs, taken in saveState and handed back to the loader
     * in onResume.
     */
    @InstanceState
    protected ArrayList<Uri> TempImages;

    /**
     * Built in initAppBarTabs; position 0 is cast to MessagesFragment in several methods, so the
     * adapter must keep that fragment first.
     */
    protected MainTabsAdapter MainTabsAdapter;

    @ViewById
    Toolbar toolbar;

    @DrawableRes
    Drawable ic_action_speaker_off;

    @DrawableRes
    Drawable ic_action_speaker_on;

    @InstanceState
    protected boolean PurchaseDlgShown;

    @Bean
    EnvironmentManager EnvirManager;

    @Bean
    LoadIndicator Indicator;

    @StringRes
    protected String notifyWaitingForConnection;

    @StringRes
    protected String notifyWaitingForWifi;

    @StringRes
    protected String notifyWaitingForCharging;

    /**
     * Registered for the whole create-to-destroy lifetime, so a logout arrives even while paused;
     * temp images are saved before the login screen is opened.
     */
    @Receiver(actions = IntentKeys.ACTION_LOGOUT, local = true, registerAt = Receiver.RegisterAt.OnCreateOnDestroy)
    public void onLogOutReceive(){
        saveState();
        ActivityHelpers.login(this);
    }

    /**
     * Only registered while resumed; regaining connectivity forces a reload without the rate
     * dialog, and losing it shows the waiting snackbar.
     */
    @Receiver(actions = IntentKeys.ACTION_CONNECTIVITY_IS_CHANGED, local = true, registerAt = Receiver.RegisterAt.OnResumeOnPause)
    public void onConnectivityIsChangedReceive(@Receiver.Extra boolean connectivity){
        if (connectivity) {
            tryLoadContent(false, true);
        } else setNotification();
    }

    @Receiver(actions = IntentKeys.ACTION_ENVIRONMENT_IS_CHANGED, local = true, registerAt = Receiver.RegisterAt.OnResumeOnPause)
    public void onEnvironmentIsChangedReceive(){
        setNotification();
    }

    /**
     * doNotify is true while this screen is not in the foreground and false from onResume on; both
     * timers are stopped so neither runs in the background.
     */
    @Override
    protected void onPause(){
        super.onPause();
        stopTimer();
        saveState();
        CommonPref.doNotify().put(true);
        if (cleanTempImagesTimer!=null) {
            cleanTempImagesTimer.cancel();
            cleanTempImagesTimer.purge();
        }
    }

    /**
     * Remembers the last request code so checkGoogleServicesAvailability can pass it to the Play
     * services error dialog.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        lastRequestCode = requestCode;
    }

    @Override
    protected void onResume(){
        super.onResume();
        CommonPref.doNotify().put(false);
        checkGoogleServicesAvailability();
        if (this.Api.isAuthorized()) ActivityHelpers.showWhatsNew(this, new Runnable() {
            @Override
            public void run() {
                onWhatsNewPositive();
            }
        });

        // Restores the URIs saved before pause so the loader keeps tracking them for cleanup.
        ImageLoader.setTempImages(TempImages);

        //cleaning timer
        if (cleanTempImagesTimer!=null)
            cleanTempImagesTimer.cancel();
        // 1000 * 60 * 15 = 900000 ms, so the first cleanup runs 15 minutes after resume and then
        // every 15 minutes; the old timer is cancelled first so only one runs.
        cleanTempImagesTimer = new Timer();
        cleanTempImagesTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ImageLoader.cleanupImageFromMediaStore();
            }
        }, 1000 * 60 * 15, 1000 * 60 * 15);
    }

    /**
     * Runs on the UI thread; relies on tab 0 being the MessagesFragment.
     */
    @UiThread
    void onWhatsNewPositive() {
        MessagesFragment fragment = (MessagesFragment)MainTabsAdapter.getItem(0);
        if (fragment!=null)
            fragment.requestPermissionExternalStorage();
    }

    /**
     * Stays 0 until the first startActivityForResult call.
     */
    int lastRequestCode;
    /**
     * Shows the Play services resolution dialog and returns false when services are not ready;
     * onResume does not use the result.
     */
    private boolean checkGoogleServicesAvailability() {
        //check GoogleServices
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            googleAPI.getErrorDialog(this, result, lastRequestCode).show();
            return false;
        }
        return true;
    }

    /**
     * Builds the refresh intent; WatcherServiceHelper decides, using the environment manager,
     * whether to actually start the service.
     */
    public void tryStartService() {
        Intent intent = WatcherService_.intent(this).get();
        intent.setAction(IntentKeys.ACTION_SERVICE_REFRESH_WATCHERS_STATE);
        WatcherServiceHelper.tryStartService(EnvirManager, this, intent);
    }

    /**
     * The new ArrayList copies the loader's current list, so later changes in the loader do not
     * alter the saved state.
     */
    private void saveState() {
        //image cache
        TempImages = new ArrayList(ImageLoader.getTempImages());
    }

    volatile Timer cleanTempImagesTimer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ads are initialized with the app id before view injection and afterView.
        MobileAds.initialize(getApplicationContext(), getString(R.string.admob_app_id));
    }

    /**
     * Order matters: the crash handler is set first, then tabs before loading, because
     * setNotification shows a snackbar on the pager.
     */
    @AfterViews
    void afterView() {
        CbLog.i(TAG, "AfterViews");
        Thread.setDefaultUncaughtExceptionHandler(onRuntimeError);
        // The new policy only permits network on this thread and replaces any earlier thread
        // policy.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
        StrictMode.setThreadPolicy(policy);

        initAppBarTabs();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) //API26
            notificationHelper.createChannelMessage();

        // checkRate is true only here, so the rate dialog can appear only after a successful load
        // started at creation.
        tryLoadContent(true, true);

        //start service
        GroupWatcherApplication application = ((GroupWatcherApplication) this.getApplication());
        // Runs once per application process. A null interval is set to 1. An interval of 0 or less
        // leaves the service off and the flag set, so the next creation checks again.
        if (Api.isAuthorized()
                && application.isRunServiceFirstTime()) {
            if (CommonPref.checkInterval().get() == null)
                CommonPref.checkInterval().put(1);
            if (CommonPref.checkInterval().getOr(1)>0) {
                tryStartService();
                application.setRunServiceFirstTime(false);
            }
        }

        // Scheduled on every creation, whether or not the user is authorized.
        SendSchedulingService.scheduleJob(getApplication());

        initBillingProc();
    }

    /**
     * Icons are set after setupWithViewPager because that call creates one tab per adapter page.
     */
    private void initAppBarTabs() {
        this.MainTabsAdapter = new MainTabsAdapter(getSupportFragmentManager(), this);

        setSupportActionBar(toolbar);

        pager.setAdapter(MainTabsAdapter);
        tabs.setupWithViewPager(pager);

        for (int i=0;i<MainTabsAdapter.getCount();i++)
            tabs.getTabAt(i).setIcon(MainTabsAdapter.getPageIcon(i));
    }

    /**
     * When the billing service is unavailable, topic checking is turned off on every watcher; any
     * exception during setup is only logged.
     */
    private void initBillingProc() {
        // Set before the processor is created so onBillingInitialized sees the product id.
        productIdTopicSearch = inapp_productId_topic_search;
        try {
            if (BillingProcessor.isIabServiceAvailable(this)) {
                bp = BillingProcessor.newBillingProcessor(this, google_play_key, this);
                bp.initialize();
            } else disableAllWatchersDiscussionSearch();
        } catch (Exception ex) {
            CbLog.w(TAG, ex.getMessage());
        }
    }

    /**
     * Loads every watcher, clears topic checking on each, writes it back, then closes the
     * repository.
     */
    private void disableAllWatchersDiscussionSearch() {
        WatcherRepo repo = new WatcherRepo(this, false);
        for (Watcher watcher : repo.getAll()) {
            watcher.checkTopics(false);
            repo.update(watcher);
        }
        repo.close();
    }

    /**
     * Search is collapsed on every page change and shown only on tab 0. Returning to tab 0
     * refreshes its messages and selector. Each selection is reported to analytics under the
     * fragment's simple class name.
     */
    @PageSelected(R.id.pager)
    void onPageSelected(int position) {
        if (searchItem!=null) {
            MenuItemCompat.collapseActionView(searchItem);
            searchItem.setVisible(position == 0);
        }

        Fragment item = MainTabsAdapter.getItem(position);

        if (position==0){
            MessagesFragment frag = (MessagesFragment)MainTabsAdapter.getItem(position);
            frag.fetchMessages();
            frag.fillSelector();
        }

        String screen = item.getClass().getSimpleName();
        CbLog.i(TAG, "Setting screen name: " + screen);
        ActivityHelpers.sendAnalyticsScreen(this, screen);
    }

    @UiThread
    void showToast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * Installed in afterView as the default handler for all threads; any throwable from the helper
     * is only printed, so the handler itself never rethrows.
     */
    private Thread.UncaughtExceptionHandler onRuntimeError = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            try {
                ActivityHelpers.uncaughtException(thread, e, MainContainerActivity.this);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    };

    protected void tryLoadContent(boolean checkRate, boolean force) {
        if (tryLoad.getAndSet(true))
            return;
        CbLog.i(TAG, "Start tryLoadContent");
        try {
            //если авторизовался - подгрузить данные
            if (!this.Api.isAuthorized()){
                tryLoad.set(false);
                CbLog.i(TAG, "Cookies is expired, going on LoginActivity");
                ActivityHelpers.login(this);
                return;
            }
            loadContent(checkRate, force);
            setNotification();
            CbLog.i(TAG, "End tryLoadContent");
        }
        catch (Throwable e)
        {
            tryLoad.set(false);
            CbLog.e(TAG,"error of load content",e);
        }
    }

    /**
     * True from the moment a load is claimed until loadContent's finally; a second tryLoadContent
     * call in that window returns at once.
     */
    private AtomicBoolean tryLoad = new AtomicBoolean(false);

    /**
     * succeed is true only when loadUserInfo returns true. On failure the cache is merged with
     * null. The flag is reset before the rate dialog is considered.
     */
    @Background
    protected void loadContent(boolean checkRate, boolean force) {
        CbLog.i(TAG, "Start loadContent");
        boolean succeed = false;
        try {
            if (!loadUserInfo()){
                updateUserInfo(null);
                succeed = false;
            } else succeed = true;
        }
        catch (Throwable e) {
            CbLog.e(TAG,"Load content error", e);
        }
        finally {
            tryLoad.set(false);
            CbLog.i(TAG, "End loadContent");
        }

        //rate dialog
        if (checkRate && succeed) showAppRate();
    }

    @UiThread
    protected void showAppRate() {
        AppRater.app_launched(this);
    }

    /**
     * Runs on the UI thread when called from the background load. VkException codes 5 and 113 send
     * the user to login; other codes are ignored. Connection and network errors stop the service
     * and start reachability polling if the device still reports connectivity. Every error is
     * logged.
     */
    @UiThread
    protected void processLoadContentExceptions(Throwable e) {
        switch (ErrorGroups.get(e)) {
            case VkException:
                int code = ((VkException) e).error_code;
                switch (code) {
                    case 5:
                    case 113:
                        ActivityHelpers.login(this);
                        break;
                }
                break;
            case InternetConnectionException:
                showToast("Отсутствует соединение с интернетом");
                WatcherService_.intent(this).stop();
                if (EnvirManager.getConnectivityStatus())
                    vkIsntReachable();
                break;
            case NetworkException:
                showToast("Ошибка сети");
                WatcherService_.intent(this).stop();
                if (EnvirManager.getConnectivityStatus())
                    vkIsntReachable();
                break;
            default:
                showToast("Ошибка загрузки контента");
        }
        CbLog.e(TAG,"load content error", e);
    }

    /**
     * Asks for the authorized user's profile. A failed response and a thrown error both go to
     * processLoadContentExceptions, and the method returns the response's IsSuccess, or false when
     * something was thrown.
     */
    private boolean loadUserInfo() {
        try {
            VkResponse<User> user = this.Api.Users.getUser(this.Api.Auth.UserId);

            if (!user.IsSuccess)
                processLoadContentExceptions(user.Error);
            else
                updateUserInfo(user.Result);
            return user.IsSuccess;
        }
        catch (Throwable e) {
            processLoadContentExceptions(e);
            return false;
        }
    }

    /**
     * User.fromUser combines the previous cache with the new value; a failed load passes null
     * here.
     */
    @UiThread
    protected void updateUserInfo(User user) {
        this.UserCache = User.fromUser(this.UserCache, user);
    }

    /**
     * Opens the search view only on tab 0; returning false stops the system search dialog from
     * opening.
     */
    @Override
    public boolean onSearchRequested() {
        if (pager.getCurrentItem()==0)
            if (searchView.isIconified()) {
                searchView.setIconified(false);
            }
        return false;
    }

    /**
     * While search is open, back clears a non-empty query (submitting the empty text, which
     * refilters) and collapses the view; only a collapsed search lets back leave the screen.
     */
    @Override
    public void onBackPressed() {
        if (!searchView.isIconified()) {
            if (!TextUtils.isEmpty(searchView.getQuery()))
                searchView.setQuery("", true);
            searchView.setIconified(true);
            return;
        } else
            super.onBackPressed();
    }

    /**
     * Set in onCreateOptionsMenu and still null before the menu is created.
     */
    MenuItem silentModeItem, searchItem;
    SearchView searchView;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity_bar, menu);

        silentModeItem = menu.findItem(R.id.action_silent);

        // Writing back the getOr default stores the preference; the speaker-off icon marks silent
        // mode as on.
        Boolean val = CommonPref.silentMode().getOr(false);
        CommonPref.silentMode().put(val);
        silentModeItem.setIcon((val)?ic_action_speaker_off:ic_action_speaker_on);
        silentModeItem.setChecked(val);

        searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        if(searchView!= null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    // Submitting applies the filter at once and cancels any pending debounced run.
                    NameFilter = s;

                    if (SearchTimerTask!=null) {
                        SearchTimerTask.cancel();
                    }
                    setMsgFragSearchFilter();

                    return true;
                }

                // The pending debounced filter task for this listener; it is replaced on every
                // text change.
                volatile TimerTask SearchTimerTask;

                @Override
                public boolean onQueryTextChange(String s) {
                    // Each change cancels the pending task and schedules a new one 2000 ms later.
                    // Typing "a" then "ab" within two seconds runs only the "ab" filter.
                    NameFilter = s;

                    if (SearchTimerTask!=null) {
                        SearchTimerTask.cancel();
                    }
                    SearchTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            setMsgFragSearchFilter();
                        }
                    };
                    new Timer().schedule(SearchTimerTask, 2000);
                    return true;
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs on the UI thread because the debounce task calls it from a timer thread. If the
     * fragment's adapter does not exist yet, the query stays only in NameFilter.
     */
    @UiThread
    void setMsgFragSearchFilter() {
        ActivityHelpers.sendAnalyticsAction(this, "SearchMessages");
        MessagesFragment msgFr = (MessagesFragment)MainTabsAdapter.getItem(0);
        if (msgFr.MessageAdapterWrapper!=null && msgFr.MessageAdapterWrapper.getAdapter()!=null) {
            MessagesAdapter ma = (MessagesAdapter)msgFr.MessageAdapterWrapper.getAdapter();
            ma.setNameFilter(NameFilter);
            ma.getFilter().filter(NameFilter);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.action_silent:
                // val is the state before the toggle; the icon and check mark are set to the new
                // state, and the device vibrates for 100 ms only when silent mode turns on.
                boolean val = CommonPref.silentMode().getOr(false);
                silentModeItem.setIcon((val)?ic_action_speaker_on:ic_action_speaker_off);
                silentModeItem.setChecked(!val);
                CommonPref.silentMode().put(!val);
                if (!val) {
                    Vibrator myVib = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
                    myVib.vibrate(100);
                }
                ActivityHelpers.sendAnalyticsAction(this, "silentModeSwitch");
                return true;
            case R.id.action_settings:
                ActivityHelpers.preferences(this);
                return true;
            // Consumed here; the expanding action view handles the search itself.
            case R.id.action_search:
                return true;
            default:
                return false;
        }
    }

    /**
     * Request code 110: on RESULT_OK the connectivity and wifi snackbar is re-evaluated.
     */
    @OnActivityResult(110)
    void onPreferencesResult(int resultCode) {
        CbLog.i(TAG, "Received result from Preferences.ResultCode " + resultCode);
        if (resultCode == RESULT_OK) {
            setNotification();
        }
    }

    /**
     * Request code 100: RESULT_OK forces a reload; any other result finishes this activity.
     */
    @OnActivityResult(100)
    void onLoginResult(int resultCode) {
        CbLog.i(TAG, "Received result from LoginActivity.ResultCode " + resultCode);
        if (resultCode == RESULT_OK) //авторизовался
            tryLoadContent(false, true);
        else {
            CbLog.i(TAG, "LoginResult request code 100 . Going back to LoginActivity");
            finish();
        }
    }

    /**
     * Non-null only while reachability polling is active; guarded by this activity's monitor.
     */
    Timer timer;

    /**
     * Synchronized with stopTimer so at most one poll runs. It checks at once and then every 12000
     * ms. Once VK is reachable, polling stops, content reloads, and the service restarts if the
     * interval is above 0.
     */
    public synchronized void vkIsntReachable() {
        if (timer!=null) return;

        CbLog.i(TAG, "Start vkIsntReachable");

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public synchronized void run() {
                if (EnvirManager.vkIsReachable()) {
                    stopTimer();
                    tryLoadContent(false, true);
                    if (CommonPref.checkInterval().getOr(1)>0)
                        tryStartService();
                }
            }
        }, 0, 12000);
        CbLog.i(TAG, "End vkIsntReachable");
    }

    /**
     * Nulling the timer lets vkIsntReachable start a new poll later; errors while cancelling are
     * only logged.
     */
    private synchronized void stopTimer() {
        try {
            if (timer!=null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }
        catch (Throwable e)
        {
            CbLog.e(TAG, "Timer stop error", e);
        }
    }

    /**
     * The connectivity message takes priority; the wifi message appears only when connected but
     * wifi-only is set and wifi is off. Otherwise no snackbar is shown.
     */
    protected @UiThread
    void setNotification() {
        CbLog.i(TAG, "Start setNotification");

        StringBuilder sb = new StringBuilder();

        if (!EnvirManager.getConnectivityStatus())
            sb.append(notifyWaitingForConnection);
        else if (CommonPref.wifiOnly().get() && !EnvirManager.getWifiStatus())
            sb.append(notifyWaitingForWifi);
        if (sb.length()>0)
            showSnack(pager, sb.toString(), Snackbar.LENGTH_LONG);
        CbLog.i(TAG, "End setNotification");
    }

    /**
     * REUSE runs the call directly when already on the UI thread instead of posting it.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void showSnack(View view, String message, int len) {
        Snackbar.make(view, message, len).show();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void showSnack(View view, String message, String buttonName, View.OnClickListener listener) {
        Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE)
                .setAction(buttonName, listener).show();
    }

    /**
     * Stops polling, cleans the media store right away and saves the snapshot.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        CbLog.i(TAG, "Destroy MainActivity");
        stopTimer();

        ImageLoader.cleanupImageFromMediaStore();
        saveState();
    }

    // Billing Service
    BillingProcessor bp;

    @StringRes
    protected String google_play_key;

    @StringRes
    protected String inapp_productId_topic_search;

    private String productIdTopicSearch;

    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {

    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {

    }

    /**
     * Reloads owned purchases, then turns off topic checking on every watcher unless the topic
     * search subscription is active and auto-renewing.
     */
    @Override
    public void onBillingInitialized() {
        bp.loadOwnedPurchasesFromGoogle();

        TransactionDetails transactionDetails = bp.getSubscriptionTransactionDetails(productIdTopicSearch);
        if (!bp.isSubscribed(productIdTopicSearch) || !transactionDetails.purchaseInfo.purchaseData.autoRenewing){
            disableAllWatchersDiscussionSearch();
        }
    }

    /**
     * Used in afterView to create the message notification channel on API 26 and above.
     */
    @Bean
    NotificationHelper notificationHelper;
}
