/*
 * Lets the user choose which VK groups to watch and returns that choice to the caller in a result
 * intent. Group lists come from the VK API through loadGroups, findGroups or the cached copy in
 * preferences. Each list passes through updateGroupsInfo, which marks a group as watched when its
 * id is in savedGroups. Clicking a row flips that mark and adds or removes the matching
 * GroupWatcher. State shared across threads includes the Groups cache, savedGroups, bShowAll,
 * Pattern and the tryLoad flag. Broadcast receivers and a reachability timer trigger reloads when
 * the network or environment changes.
 */
package com.clockbyte.vkgroupwatcher.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.clockbyte.vkgroupwatcher.CommonPref_;
import com.clockbyte.vkgroupwatcher.ComplexPreferences;
import com.clockbyte.vkgroupwatcher.ErrorGroups;
import com.clockbyte.vkgroupwatcher.PropertyChangedEvent;
import com.clockbyte.vkgroupwatcher.PropertyChangedEventListener;
import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.activities.adapters.GroupSimpleAdapter;
import com.clockbyte.vkgroupwatcher.common.CbLog;
import com.clockbyte.vkgroupwatcher.common.StringExtensions;
import com.clockbyte.vkgroupwatcher.environment.EnvironmentManager;
import com.clockbyte.vkgroupwatcher.eventing.Broadcasts;
import com.clockbyte.vkgroupwatcher.eventing.IEventListener;
import com.clockbyte.vkgroupwatcher.eventing.IntentKeys;
import com.clockbyte.vkgroupwatcher.io.ImageLoader;
import com.clockbyte.vkgroupwatcher.model.Group;
import com.clockbyte.vkgroupwatcher.model.GroupHelper;
import com.clockbyte.vkgroupwatcher.model.GroupWatcher;
import com.clockbyte.vkgroupwatcher.model.GroupsHashMap;
import com.clockbyte.vkgroupwatcher.vk.VkApiEx;
import com.clockbyte.vkgroupwatcher.vk.VkException;
import com.clockbyte.vkgroupwatcher.vk.VkResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Окно для создания списка групп на наблюдение
 */
@EActivity(R.layout.add_groups)
public class AddGroupsActivity extends AppCompatActivity
        implements SwipeRefreshLayout.OnRefreshListener,
        pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks {
    private static final String TAG = "com.clockbyte.vkgroupwatcherAddGroupsActivity";
    /**
     * Key for the cached Groups array, written by saveState and read back by loadContent when the
     * online load fails.
     */
    private static final String GROUPS_PREF = "com.clockbyte.vkgroupwatcherGroupsPref";
    private static final String ADDGROUPSACTIVITY_STATE_PREF = "com.clockbyte.vkgroupwatcherAddGroupsActivityStatePref";

    /**
     * Группы для сохранения в настройках от сервиса
     */
    @Extra
    @InstanceState
    ArrayList<GroupWatcher> savedGroups = new ArrayList<>();

    /**
     * Группы для отображения в UI
     */
    @InstanceState
    GroupsHashMap Groups;

    /**
     * Serves every VK call here: getById, join, getUserGroups, findGroups, CookiesIsExpired and
     * Auth.UserId.
     */
    @Bean
    VkApiEx Api;

    @Bean
    LoadIndicator Indicator;

    /**
     * Backs the list view; its "Count" property event drives the empty-view switch, and its count
     * gates the storage-permission request.
     */
    @Bean
    GroupSimpleAdapter GroupsAdapter;

    @Pref
    CommonPref_ CommonPref;

    @Bean
    ImageLoader ImageLoader;

    @Bean
    ActivityHelpers activityHelpers;

    @StringRes(R.string.checked)
    String CheckedStr;

    @StringRes(R.string.deleted)
    String DeletedStr;

    @StringRes
    String admin_groups;

    @StringRes
    String other_groups;

    @StringRes
    String multiple_closed_groups;

    @StringRes
    String group_isclosed;

    @StringRes
    String join_group;

    @StringRes
    String join;

    @StringRes
    String cancel;

    @StringRes
    String searchGroupByNameBody;

    @StringRes
    String searchGroupByName;

    @StringRes
    String ok;

    @StringRes
    String firststeps_negative2;

    @StringRes
    String need_permission_images;

    /**
     * True while the first-steps tip dialog is open; requestPermissionExternalStorage returns
     * early while it is set, and both tip callbacks clear it before requesting permission.
     */
    boolean bTipIsShowing;

    /**
     * Выход из аккаунта
     */
    private BroadcastReceiver logOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Empties the cache before saving, so the state written by saveState no longer holds
            // the logged-out account's groups.
            if (Groups != null) Groups.clear();
            saveState();

            AddGroupsActivity.this.finish();
        }
    };

    //region connectivity managers, broadcast receivers
    @Bean
    EnvironmentManager EnvirManager;

    /**
     * Сетевые изменения UI
     */
    private BroadcastReceiver connectivityIsChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // When the connection comes back, content reloads with a progress indicator, and
            // tryLoadContent ignores the call if a load is already running. Otherwise a waiting
            // snackbar is shown.
            if (intent.getBooleanExtra(IntentKeys.IsConnected, false))
                tryLoadContent(true);
            else
                setNotification();
        }
    };

    private BroadcastReceiver environmentIsChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Environment changes only re-evaluate the snackbar message; no reload is started.
            setNotification();
        }
    };

    /**
     * Сервис обновления результатов проверки групп
     */
    private BroadcastReceiver watchingIsFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing watcher id reads as -1, and a missing time falls back to the current time.
            long id = intent.getLongExtra(IntentKeys.WatcherId, -1);
            long lastCleaningTime = intent.getLongExtra(IntentKeys.LastCheckingTime, System.currentTimeMillis());

            if (Groups == null)
                return;

            // Only groups already in the cache are updated; for any other id the else branch just
            // logs.
            Group g = Groups.get(id);

            if (g != null) {
                // Marks the cleaning as finished locally first, then fetches fresh data for the
                // group in the background.
                g.setCurrentCleaningIsFinished(lastCleaningTime);

                updateGroupInfo(id);
            } else {
                CbLog.i(TAG, "Watching is finished. Отсутствует WatchingProgress в закешированных группах, id = " + id);
            }
        }
    };
    //endregion

    /**
     * Загрузка актуальной информации о группе
     */
    @Background
    protected void updateGroupInfo(long groupId) {
        // Runs on a background thread and hands the result to the Group overload, which runs on
        // the UI thread; the two overloads differ only by parameter type (long id versus Group).
        VkResponse<Group> response = Api.Groups.getById(groupId);
        if (response.IsSuccess)
            updateGroupInfo(response.Result);
        else
            processLoadContentExceptions(response.Error);
    }

    /**
     * Updates the cached instance in place and redraws the list; a group that is not in the cache
     * is dropped.
     */
    @UiThread
    protected void updateGroupInfo(Group group) {
        if (group == null)
            return;

        Group cached = Groups.get(group.getId());
        if (cached != null) {
            cached.updateFrom(group);
            GroupsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Ручное обновление UI
     */
    @ViewById(R.id.swipe_container)
    SwipeRefreshLayout swipeContainer;

    @ViewById
    TextView tvEmpty;

    @ViewById
    Toolbar toolbar;

    @ViewById
    Button btnAdd;

    @ViewById
    Button btnShowAll;

    @ViewById
    Button btnShowChecked;

    @ViewById(R.id.groupsListView)
    StickyListHeadersListView groupsListView;

    /**
     * Toggles watching for a clicked row. A closed group that the user has not joined and is not
     * yet watched must be joined first, and it is marked watched only if the join succeeds. The
     * join call runs on the thread handling the dialog click, which the StrictMode policy set in
     * afterView allows to use the network.
     */
    void OnGroupClick(final Group item){
        Boolean bChecked = item.getIsWatchingEnabled();

        // клик по еще закрытой и не отмеченной группе
        if (!bChecked && item.getIsClosed() && !item.getIsMember()){
            new AlertDialog.Builder(this)
                    .setMessage(join_group)
                    .setTitle(group_isclosed)
                    .setNegativeButton(cancel, new DialogInterface.OnClickListener() { // отказ
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .setPositiveButton(join, new DialogInterface.OnClickListener() { // подтверждаем вход
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            VkResponse response = Api.Groups.join(item.getId());
                            if (response.IsSuccess) {
                                setGroupAsWatched(item, true);
                            } else {
                                processLoadContentExceptions(response.Error);
                            }
                        }
                    })
                    .show();
        } else {
            // Covers every other case, including unchecking a closed group; no leave request is
            // sent.
            setGroupAsWatched(item, !bChecked);
        }
    }

    /**
     * The flag must be set before updateSavedGroupIds, which reads it to decide whether to add or
     * remove the watcher.
     */
    void setGroupAsWatched(Group g, boolean bGroupWatched) {
        g.setIsWatchingEnabled(bGroupWatched);
        GroupsAdapter.notifyDataSetChanged();

        updateSavedGroupIds(g);
        updateViewOnSavedGroups();
    }

    /**
     * Finds the group by id with a linear scan. It adds a watcher only if the group is watched and
     * absent, and removes one only if the group is unwatched and present, so repeated calls create
     * no duplicates. Example: with saved ids [10, 20] and group 20 unwatched, schIndex is 1 and
     * the list becomes [10].
     */
    void updateSavedGroupIds(Group g) {

        // проверяем, содержится ли данный ID в списке сохраненных
        int schIndex = -1;
        for (int i = 0; i < savedGroups.size(); i++) {
            if (savedGroups.get(i).getGroupId() == g.getId()) {
                schIndex = i;
                break;
            }
        }

        boolean bGroupWatched = g.getIsWatchingEnabled();

        // клик по еще не отмеченной группе
        if (bGroupWatched && schIndex < 0) {
            savedGroups.add(g.toGroupWatcher());

            //клик по уже отмеченной группе
        } else if (!bGroupWatched && schIndex >= 0) {
            savedGroups.remove(schIndex);
        }
    }

    /**
     * True while the list shows the user's groups or search results, false while it shows only
     * saved groups; onRefresh ignores pulls when it is false.
     */
    boolean bShowAll;

    void updateViewOnSavedGroups() {
        onShowTriggerInvalidateUI(bShowAll);

        // Labels the Add button with the save string and the saved count; for example, three saved
        // watchers give the save text followed by " (3)". A null list shows 0.
        if (savedGroups == null || savedGroups.size() == 0)
            btnAdd.setText(String.format(Locale.getDefault(), "%s (%d)", save, 0));
        else
            btnAdd.setText(String.format(Locale.getDefault(), "%s (%d)", save, savedGroups.size()));
    }

    @StringRes
    String save;

    @Click(R.id.btnAdd)
    void OnAddClick() {
        // Builds, without starting it, an intent carrying savedGroups under addGroupWatcherKey,
        // returns it as the result with RESULT_OK, and closes.
        setResult(RESULT_OK, WatcherEditActivity_.intent(this).extra(IntentKeys.addGroupWatcherKey, savedGroups).get());
        finish();
    }

    @Click(R.id.btnShowAll)
    void OnShowAll() {
        ActivityHelpers.sendAnalyticsAction(this, "showAllGroups");
        bShowAll = true;
        onShowTriggerHelper(true);
    }

    @Click(R.id.btnShowChecked)
    void OnShowChecked() {
        ActivityHelpers.sendAnalyticsAction(this, "showCheckedGroups");
        bShowAll = false;
        onShowTriggerHelper(false);
    }

    /**
     * In show-all mode the user's groups are reloaded in the background, without Pattern.
     * Otherwise Group objects are built from the saved watchers with no network call.
     * updateGroupsInfo then marks every one of them as watched, because each id is in savedGroups.
     */
    void onShowTriggerHelper(boolean showAll) {
        if (showAll)
            loadContent(true);
        else if (savedGroups != null) {
            List<Group> gl = new ArrayList<>();
            for (GroupWatcher item : savedGroups) {
                gl.add(new Group(item));
            }
            updateGroupsInfo(gl);
        }

        onShowTriggerInvalidateUI(showAll);
    }

    @UiThread
    void onShowTriggerInvalidateUI(boolean showAll) {
        // Only one of the two buttons is visible at a time: the one that switches to the other
        // mode.
        if (showAll) {
            btnShowChecked.setVisibility(View.VISIBLE);
            btnShowAll.setVisibility(View.GONE);
        } else {
            btnShowChecked.setVisibility(View.GONE);
            btnShowAll.setVisibility(View.VISIBLE);
        }
    }

    //region saving state
    ComplexPreferences StatePreferences;

    @Override
    protected void onPause() {
        // Undoes what onResume registered, stops the reachability timer and saves the cache. The
        // logout receiver stays registered until onDestroy, so a logout received while paused
        // still closes the activity.
        super.onPause();

        Broadcasts.unregisterReceiver(this, connectivityIsChanged);
        Broadcasts.unregisterReceiver(this, environmentIsChanged);
        Broadcasts.unregisterReceiver(this, watchingIsFinishedReceiver);
        GroupsAdapter.OnPropertyChanged.removeListener(groupsAdapterCountChanged);

        //останавливаем таймер проверки VK.com
        stopTimer();

        //сохраняем состояние
        saveState();
    }

    @Override
    protected void onResume() {
        // Mirrors onPause: it registers the three receivers and the adapter listener, then reports
        // the screen name to analytics.
        super.onResume();

        Broadcasts.registerConnectivityIsChangedBroadcast(this, connectivityIsChanged);
        Broadcasts.registerEnvironmentIsChangedBroadcast(this, environmentIsChanged);
        Broadcasts.registerWatchingIsFinishedReceiver(this, watchingIsFinishedReceiver);
        GroupsAdapter.OnPropertyChanged.addListener(groupsAdapterCountChanged);

        String lastScreenName = this.getClass().getSimpleName();
        CbLog.i(TAG, "Setting screen name: " + lastScreenName);
        ActivityHelpers.sendAnalyticsScreen(this, lastScreenName);
    }

    /**
     * Does nothing in saved-only mode. Otherwise, after 1000 ms, the runnable runs on the main
     * thread and repeats either the user-groups load or the search for Pattern, taking the first
     * 100 results from offset 0. It turns the spinner off once that synchronous call returns.
     */
    @Override
    public void onRefresh() {
        if (!bShowAll)
            return;

        swipeContainer.setRefreshing(true);
        swipeContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (StringExtensions.isNullOrEmpty(Pattern))
                    loadGroups();
                else
                    findGroups(Pattern, 100, 0);

                swipeContainer.setRefreshing(false);
            }
        }, 1000);
    }

    /**
     * The last query text, kept across recreation; null or empty means the user's own groups are
     * shown.
     */
    @InstanceState
    String Pattern;
    //endregion

    private void saveState() {
        // A null cache is saved as an empty array, so a later read by loadContent still finds an
        // array.
        StatePreferences.putObject(GROUPS_PREF, Groups == null ? new Group[0] : Groups.toArray());
        StatePreferences.commit();
    }

    /**
     * The pending debounced search task and its timer, replaced on every keystroke by
     * onQueryTextChange.
     */
    volatile TimerTask SearchTimerTask;
    volatile Timer SearchTimer;

    /**
     * Отображение формы
     */
    @AfterViews
    void afterView() {

        // Runs once the views are injected. StatePreferences must be opened before tryLoadContent,
        // because loadContent's fallback and saveState both use it.
        CbLog.i(TAG, "AfterViews");
        bShowAll = true;

        // Sets the default handler for every thread in the process, not just for this activity.
        Thread.setDefaultUncaughtExceptionHandler(onRuntimeError);

        // Paired with the unregister call in onDestroy rather than in onPause.
        Broadcasts.registerLogoutReceiver(this, logOutReceiver);

        StatePreferences = ComplexPreferences.getComplexPreferences(getApplicationContext(), ADDGROUPSACTIVITY_STATE_PREF, MODE_PRIVATE);

        // Lets this thread make network calls, which the join dialog, onRefresh and
        // onQueryTextSubmit do on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
        StrictMode.setThreadPolicy(policy);

        //инициализация тулбара
        initToolbar();

        // Shows the count of savedGroups, which may arrive as an intent extra.
        updateViewOnSavedGroups();

        groupsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OnGroupClick(GroupsAdapter.getItem(position));
            }
        });
        groupsListView.setAdapter(GroupsAdapter);

        swipeContainer.setOnRefreshListener(this);
        swipeContainer.setColorSchemeResources(
                R.color.Okhra,
                R.color.LightOrange,
                R.color.Okhra,
                R.color.LightOrange
        );

        float density = getResources().getDisplayMetrics().density;
        // Converts dp to pixels; at a density of 2.0 the spinner offsets are 200 px at the start
        // and 400 px at the end.
        swipeContainer.setProgressViewOffset(true, (int) (50.f * 2 * density), (int) (100.f * 2 * density));

        // Keeps empty-view visibility in step with the adapter from the first load on.
        GroupsAdapter.OnPropertyChanged.addListener(groupsAdapterCountChanged);
        tryLoadContent(true);

        // Stores whether the tip is showing; both callbacks clear the flag and then ask for the
        // storage permission that was held back.
        bTipIsShowing = ActivityHelpers.showTipDialog(this, searchGroupByNameBody, searchGroupByName, ok, firststeps_negative2, false,
                new Runnable() { // положительный ответ на согласие
                    @Override
                    public void run() {
                        bTipIsShowing = false;
                        requestPermissionExternalStorage();
                    }
                },
                new Runnable() { // отрицательный ответ
                    @Override
                    public void run() {
                        onFirstStepsNegativeChoice();
                    }
                });
    }

    private void initToolbar() {
        // Sets the toolbar as the action bar with an up arrow; its home item is routed to
        // onBackPressed in onOptionsItemSelected.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @UiThread
    void onFirstStepsNegativeChoice() {
        ActivityHelpers.sendAnalyticsAction(this, "FirstSteps_NegativeChoice");
        // Turns tips off for this category before continuing, just as the positive choice does.
        ActivityHelpers.setAppStateByCategory(this, ActivityHelpers.PrefShowTipsCategory, false);

        bTipIsShowing = false;
        requestPermissionExternalStorage();
    }

    /**
     * Показывается Toast
     *
     * @param msg
     */
    @UiThread
    void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Если пользователь залогинился, грузим контент
     */
    private AtomicBoolean tryLoad = new AtomicBoolean(false);

    /**
     * getAndSet returns the previous value, so a second call made while a load is pending returns
     * at once. Callers include the first view setup, the connectivity receiver and the
     * reachability timer.
     */
    protected void tryLoadContent(boolean showProgress) {
        if (tryLoad.getAndSet(true))
            return;

        CbLog.i(TAG, "Start tryLoadContent");

        try {

            // Expired cookies send the user to login; the flag is reset first, so a later call can
            // load again.
            if (Api.CookiesIsExpired()) {
                tryLoad.set(false);
                CbLog.i(TAG, "Cookies is expired, going on LoginActivity");
                ActivityHelpers.login(this);
                return;
            }

            // loadContent runs in the background and returns at once; tryLoad stays set until its
            // finally block.
            loadContent(showProgress);

            setNotification();

            CbLog.i(TAG, "End tryLoadContent");
        } catch (Throwable th) {
            tryLoad.set(false);
            CbLog.e(TAG, "error of load content", th);
        }
    }

    /**
     * Выбор режима загрузки данных
     */
    @Background
    protected void loadContent(boolean showProgress) {
        // Tries an online load first and falls back to the cached groups in preferences when it
        // fails. Any throw is logged, and the finally block always clears tryLoad and hides the
        // progress indicator if it was shown.
        CbLog.i(TAG, "Start loadContent");
        try {
            if (showProgress)
                showProgress();

            if (!loadGroups())
                updateGroupsInfo(Arrays.asList(StatePreferences.getObject(GROUPS_PREF, Group[].class)));
        } catch (Throwable e) {
            CbLog.e(TAG, "Load content error", e);
        } finally {
            tryLoad.set(false);
            if (showProgress)
                hideProgress();

            CbLog.i(TAG, "End loadContent");
        }
    }

    @UiThread
    protected void showProgress() {
        Indicator.Show(this);
    }

    @UiThread
    protected void hideProgress() {
        Indicator.Hide();
    }

    //region exception handling
    /**
     * Обработка ошибок в фоне
     *
     * @param th
     */
    @UiThread
    protected void processLoadContentExceptions(Throwable th) {
        // Sorts the error through ErrorGroups. For VK errors, only code 5 triggers a new login.
        // For connection or network errors, a toast is shown, and if the device reports
        // connectivity, VK itself is treated as unreachable and polling starts. Anything else gets
        // a generic toast.
        switch (ErrorGroups.get(th)) {
            case VkException:
                if (((VkException) th).error_code == 5) {
                    ActivityHelpers.login(this);
                }
                break;
            case InternetConnectionException:
                showToast("Отсутствует соединение с интернетом");
                if (EnvirManager.getConnectivityStatus())
                    vkIsntReachable();
                break;
            case NetworkException:
                showToast("Ошибка сети");
                if (EnvirManager.getConnectivityStatus())
                    vkIsntReachable();
                break;
            default:
                showToast("Ошибка загрузки контента");
                break;
        }

        CbLog.e(TAG, "load content error", th);
    }
    //endregion

    //region content managment

    /**
     * Загружаем список групп
     *
     * @return
     */
    private boolean loadGroups() {
        // Fetches the current user's groups synchronously on the calling thread and returns true
        // only on success; failures are reported and return false. It is called from loadContent,
        // onRefresh, the search timer and onQueryTextSubmit.
        try {

            VkResponse<List<Group>> response = Api.Groups.getUserGroups(Api.Auth.UserId);

            if (!response.IsSuccess)
                processLoadContentExceptions(response.Error);
            else
                updateGroupsInfo(response.Result);

            return response.IsSuccess;

        } catch (Throwable th) {
            processLoadContentExceptions(th);
        }
        return false;
    }

    /**
     * Searches by name synchronously on the calling thread; every caller here passes a count of
     * 100 and an offset of 0.
     */
    private boolean findGroups(String pattern, int count, int offset) {
        try {

            ActivityHelpers.sendAnalyticsAction(this, "SearchGroups");
            VkResponse<List<Group>> response = Api.Groups.findGroups(pattern, count, offset);

            if (!response.IsSuccess)
                processLoadContentExceptions(response.Error);
            else
                updateGroupsInfo(response.Result);

            return response.IsSuccess;

        } catch (Throwable th) {
            processLoadContentExceptions(th);
        }
        return false;
    }

    /**
     * Creates the cache lazily and merges the incoming list into it. It then recomputes each
     * incoming group's watched flag from savedGroups: reset to false, then set to true on an id
     * match. For example, saved ids [10] and incoming [10, 20] leave 10 watched and 20 not. If
     * savedGroups is null, the flags stay as they arrived, and a null list leaves the cache
     * untouched.
     */
    @UiThread
    protected void updateGroupsInfo(List<Group> groupsInfo) {
        if (Groups == null)
            Groups = new GroupsHashMap();

        if (groupsInfo != null) {
            GroupHelper.refreshGroups(Groups, groupsInfo);

            // если в сохраненных группах есть текущая, устанавливаем ей Watched = true
            if (savedGroups != null)
                for (Group g : groupsInfo) {
                    g.setIsWatchingEnabled(false);

                    for (GroupWatcher gw : savedGroups) {
                        if (gw.getGroupId() == g.getId()) {
                            g.setIsWatchingEnabled(true);
                            break;
                        }
                    }
                }
        }

        // The adapter receives the incoming list itself, after its flags are set. The permission
        // request follows because it depends on the list being non-empty.
        GroupsAdapter.updateData(groupsInfo);
        requestPermissionExternalStorage();
    }

    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 150;

    /**
     * REUSE runs the method directly when it is already on the UI thread, and posts it there
     * otherwise.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void requestPermissionExternalStorage() {
        if (bTipIsShowing) // не будем на нее еще и мешать
            return;

        // Asks only when there is something to show and the permission is still missing.
        if (GroupsAdapter.getCount() > 0
                && !EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(
                    this,
                    app_requires_write_external_storage,
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * EasyPermissions invokes this after request code 150 is granted; it redraws the rows.
     */
    @AfterPermissionGranted(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
    void updateMessages() {
        GroupsAdapter.notifyDataSetChanged();
    }

    final int MY_REQUEST_SETTINGS_SCREEN = 160;

    /**
     * Redraws the list after returning from the screen started with request code 160.
     */
    @OnActivityResult(MY_REQUEST_SETTINGS_SCREEN)
    void onRequestSettingsScreenResult(int resultCode) {
        // перезагружаем экран после возврата из настроек
        updateMessages();
    }

    @StringRes
    String app_requires_write_external_storage;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * A grant is handled by the annotated updateMessages instead.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {}

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        CbLog.i(TAG, "onPermissionsDenied:" + requestCode + ":" + list.size());
        // The preference defaults to true; once it is false, denials are ignored.
        if (!CommonPref.showImagePermissionRequired().getOr(true))
            return;

        // если разрешение отклонено навсегда
        if (EasyPermissions.somePermissionPermanentlyDenied(this, list)){
            // Shows the dialog only for a permanent denial. Its button shows a snackbar and stores
            // false, so the dialog never appears again. A denial that is not permanent does
            // nothing.
            activityHelpers.showImagePermissionDeniedPermanentDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showSnack(groupsListView, need_permission_images, Snackbar.LENGTH_LONG);
                    CommonPref.showImagePermissionRequired().put(false);
                }
            });
            return;
        }
    }
    //endregion

    MenuItem searchItem;
    /**
     * Assigned in onCreateOptionsMenu; onSearchRequested and onBackPressed read it.
     */
    SearchView searchView;

    @Override
    public boolean onSearchRequested() {
        // Expands the toolbar search field instead of starting system search; returning false
        // reports that no search was launched.
        if (searchView.isIconified()) {
            searchView.setIconified(false);
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // The first back press clears any query and collapses the search field; only a press with
        // the field collapsed leaves the activity.
        if (!searchView.isIconified()) {
            if (!TextUtils.isEmpty(searchView.getQuery()))
                searchView.setQuery("", true);

            searchView.setIconified(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity_bar, menu);

        // This screen reuses the main menu but hides its settings and silent items.
        menu.findItem(R.id.action_settings).setVisible(false);
        menu.findItem(R.id.action_silent).setVisible(false);

        searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(getComponentName()));

        if (null != searchView) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
            {

                @Override
                public boolean onQueryTextChange(String newText) {
                    Pattern = newText;
                    // Each keystroke cancels the pending search and schedules a new one 2000 ms
                    // later, so typing quickly sends one request. Every schedule uses a new Timer,
                    // which replaces and cancels the last one, and the task runs on its thread.
                    if (SearchTimerTask != null)
                        SearchTimerTask.cancel();
                    if (SearchTimer != null)
                        SearchTimer.cancel();

                    SearchTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the timer's own thread. The button switch is posted to the
                            // UI thread through @UiThread, while the load runs on this thread and
                            // posts its results back through updateGroupsInfo.
                            bShowAll = true;
                            onShowTriggerInvalidateUI(true);
                            if (StringExtensions.isNullOrEmpty(Pattern))
                                loadGroups();
                            else
                                findGroups(Pattern, 100, 0);
                        }
                    };

                    SearchTimer = new Timer();
                    // Fires once, 2000 ms after the last keystroke.
                    SearchTimer.schedule(SearchTimerTask, 2000);

                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Cancels the pending task but not its timer, then runs the query at once on
                    // the main thread. Returning true marks the submit as handled.
                    Pattern = query;
                    if (SearchTimerTask != null)
                        SearchTimerTask.cancel();

                    if (StringExtensions.isNullOrEmpty(Pattern))
                        loadGroups();
                    else
                        findGroups(Pattern, 100, 0);

                    return true;
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            // Home goes through onBackPressed, so an open search field is collapsed before the
            // activity closes.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_search:
                return true;
            default:
                return false;
        }
    }

    //region timer
    /**
     * Таймер для проверки VK.com в случае, если он недоступен
     */
    Timer timer;

    /**
     * Synchronized so that only one polling timer exists. It checks right away and then every
     * 12000 ms; once VK answers, it stops itself and reloads. It is started from
     * processLoadContentExceptions.
     */
    public synchronized void vkIsntReachable() {
        if (timer != null)
            return;

        CbLog.i(TAG, "Start vkIsntReachable");

        timer = new Timer();
        timer.schedule(
                new TimerTask() {
                    @Override
                    public synchronized void run() {
                        // Runs on the timer thread. run is synchronized on the task object,
                        // whereas stopTimer locks the activity.
                        if (EnvirManager.vkIsReachable()) {
                            stopTimer();
                            // Reloads from the timer thread; tryLoadContent's flag drops this call
                            // if a load is already running.
                            tryLoadContent(true);
                        }
                    }
                },
                0,
                12000);

        CbLog.i(TAG, "End vkIsntReachable");
    }

    /**
     * Cancels and purges the timer, then clears the field so that vkIsntReachable can start a new
     * one. It is called from onPause, onDestroy and the polling task itself.
     */
    private synchronized void stopTimer() {
        try {
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        } catch (Throwable th) {
            CbLog.e(TAG, "Timer stop error", th);
        }
    }//endregion

    //region notification
    @StringRes
    String notifyWaitingForCharging;

    @StringRes
    String notifyWaitingForWifi;

    @StringRes
    String notifyWaitingForConnection;

    @UiThread
    protected void setNotification() {
        CbLog.i(TAG, "Start setNotification");

        StringBuilder sb = new StringBuilder();
        // Missing connectivity takes priority. Only when connected does the wifi-only preference,
        // without wifi, produce a message. Otherwise nothing is shown.
        if (!EnvirManager.getConnectivityStatus()) {
            sb.append(notifyWaitingForConnection);
        } else {
            if (CommonPref.wifiOnly().get() && !EnvirManager.getWifiStatus())
                sb.append(notifyWaitingForWifi);
        }

        if (sb.length() > 0) {
            showSnack(groupsListView, sb.toString(), Snackbar.LENGTH_LONG);
        }

        CbLog.i(TAG, "End setNotification");
    }
    //endregion

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void showSnack(View rootView, String msg, int duration){
        // Safe to call from any thread: REUSE runs it at once on the UI thread and posts it
        // otherwise.
        Snackbar.make(rootView, msg, duration).show();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void showSnack(View rootView, final String msg, final String btnText, final View.OnClickListener listener){
        // Stays visible until dismissed or until its action button is pressed.
        Snackbar.make(rootView, msg, Snackbar.LENGTH_INDEFINITE)
                .setAction(btnText, listener)
                .show();
    }

    //region listeners
    final IEventListener groupsAdapterCountChanged = new PropertyChangedEventListener() {
        @Override
        public void handle(PropertyChangedEvent event) {
            // Reacts only to "Count" changes, showing either the list or the empty text, never
            // both.
            if ("Count".equals(event.GetPropertyName())) {
                if (GroupsAdapter.getCount() == 0) {
                    swipeContainer.setVisibility(View.GONE);
                    groupsListView.setVisibility(View.GONE);
                    tvEmpty.setVisibility(View.VISIBLE);
                } else {
                    swipeContainer.setVisibility(View.VISIBLE);
                    groupsListView.setVisibility(View.VISIBLE);
                    tvEmpty.setVisibility(View.GONE);
                }
            }
        }
    };
    //endregion

    //region error handling
    @Override
    protected void onDestroy() {
        // Releases what afterView set up (timer, adapter listener and logout receiver) and saves
        // the cache once more.
        CbLog.i(TAG, "Destroy AddGroupsActivity");

        stopTimer();

        GroupsAdapter.OnPropertyChanged.removeListener(groupsAdapterCountChanged);

        Broadcasts.unregisterReceiver(this, logOutReceiver);

        saveState();
        super.onDestroy();
    }

    private Thread.UncaughtExceptionHandler onRuntimeError
            = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            try {
                // Delegates to ActivityHelpers; any throw from that call is only printed, so it
                // does not escape the handler.
                ActivityHelpers.uncaughtException(thread, ex, AddGroupsActivity.this);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    };
    //endregion

}
