/*
 * Subclass of AddGroupsActivity that fills in its fields and sets up its threading before and
 * after the layout exists. onCreate calls init_ before the parent onCreate; init_ loads string
 * resources, preferences and helper singletons, intent extras and saved state. The later
 * setContentView call fires onViewChanged, which binds views, attaches three button click handlers
 * and then calls afterView. The UI overrides are posted to the main thread through
 * UiThreadExecutor, while updateGroupInfo(long) and loadContent run on BackgroundExecutor.
 * savedGroups, Groups and Pattern survive recreation through the instance-state bundle, and
 * IntentBuilder_ starts the activity with the savedGroups extra.
 */
package com.clockbyte.vkgroupwatcher.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.clockbyte.vkgroupwatcher.CommonPref_;
import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.activities.adapters.GroupSimpleAdapter_;
import com.clockbyte.vkgroupwatcher.environment.EnvironmentManager_;
import com.clockbyte.vkgroupwatcher.io.ImageLoader_;
import com.clockbyte.vkgroupwatcher.model.Group;
import com.clockbyte.vkgroupwatcher.model.GroupWatcher;
import com.clockbyte.vkgroupwatcher.model.GroupsHashMap;
import com.clockbyte.vkgroupwatcher.vk.VkApiEx_;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public final class AddGroupsActivity_
    extends AddGroupsActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Key for the savedGroups list. injectExtras_, onSaveInstanceState, restoreSavedInstanceState_
     * and IntentBuilder_ write the same text as a literal, so renaming it means changing every one
     * of them.
     */
    public final static String SAVED_GROUPS_EXTRA = "savedGroups";
    /**
     * Holds this activity as a view listener; each setContentView variant fires it, which is how
     * onViewChanged runs once the views exist.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier is made the current one so that registerOnViewChangedListener inside init_
        // attaches to it. The previous notifier is restored afterwards, so the swap only covers
        // this creation step.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so resources, helpers, extras and restored state are
        // already set if the parent onCreate reads them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflating after creation fires onViewChanged. Had the layout been set before init_
        // registered the listener, no view fields would be bound and afterView would never run.
        setContentView(R.layout.add_groups);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookup used by onViewChanged; findViewById returns null for an id missing from the
        // layout, which is why the button wiring checks for null.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();
        CommonPref = new CommonPref_(this);
        // Registers with whichever notifier is current, which onCreate has just set to
        // onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        CheckedStr = resources_.getString(R.string.checked);
        DeletedStr = resources_.getString(R.string.deleted);
        notifyWaitingForWifi = resources_.getString(R.string.notifyWaitingForWifi);
        notifyWaitingForCharging = resources_.getString(R.string.notifyWaitingForCharging);
        searchGroupByName = resources_.getString(R.string.searchGroupByName);
        searchGroupByNameBody = resources_.getString(R.string.searchGroupByNameBody);
        notifyWaitingForConnection = resources_.getString(R.string.notifyWaitingForConnection);
        save = resources_.getString(R.string.save);
        admin_groups = resources_.getString(R.string.admin_groups);
        other_groups = resources_.getString(R.string.other_groups);
        join_group = resources_.getString(R.string.join_group);
        group_isclosed = resources_.getString(R.string.group_isclosed);
        join = resources_.getString(R.string.join);
        cancel = resources_.getString(R.string.cancel);
        multiple_closed_groups = resources_.getString(R.string.multiple_closed_groups);
        ok = resources_.getString(R.string.ok);
        firststeps_negative2 = resources_.getString(R.string.firststeps_negative2);
        app_requires_write_external_storage = resources_.getString(R.string.app_requires_write_external_storage);
        need_permission_images = resources_.getString(R.string.need_permission_images);
        // Helpers are obtained through their getInstance_ factories with this activity as the
        // context.
        activityHelpers = ActivityHelpers_.getInstance_(this);
        Api = VkApiEx_.getInstance_(this);
        GroupsAdapter = GroupSimpleAdapter_.getInstance_(this);
        ImageLoader = ImageLoader_.getInstance_(this);
        Indicator = LoadIndicator_.getInstance_(this);
        EnvirManager = EnvironmentManager_.getInstance_(this);
        // Extras load before saved state. On recreation the savedGroups value from the bundle
        // therefore replaces the one from the intent.
        injectExtras_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView variant notifies, so replacing the layout rebinds all view fields,
        // reattaches the click listeners and reruns afterView.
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

    public static AddGroupsActivity_ .IntentBuilder_ intent(Context context) {
        return new AddGroupsActivity_ .IntentBuilder_(context);
    }

    public static AddGroupsActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new AddGroupsActivity_ .IntentBuilder_(fragment);
    }

    public static AddGroupsActivity_ .IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new AddGroupsActivity_ .IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup is cast to its expected type; a view of another type under the same id
        // throws ClassCastException here.
        groupsListView = ((StickyListHeadersListView) hasViews.internalFindViewById(R.id.groupsListView));
        swipeContainer = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.swipe_container));
        tvEmpty = ((TextView) hasViews.internalFindViewById(R.id.tvEmpty));
        btnAdd = ((Button) hasViews.internalFindViewById(R.id.btnAdd));
        btnShowAll = ((Button) hasViews.internalFindViewById(R.id.btnShowAll));
        btnShowChecked = ((Button) hasViews.internalFindViewById(R.id.btnShowChecked));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        View view_btnAdd = hasViews.internalFindViewById(R.id.btnAdd);
        // The click listener is attached only when the button exists in the current layout, so a
        // layout without it still loads.
        if (view_btnAdd != null) {
            view_btnAdd.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AddGroupsActivity_ .this.OnAddClick();
                }

            }
            );
        }
        View view_btnShowAll = hasViews.internalFindViewById(R.id.btnShowAll);
        if (view_btnShowAll != null) {
            view_btnShowAll.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AddGroupsActivity_ .this.OnShowAll();
                }

            }
            );
        }
        View view_btnShowChecked = hasViews.internalFindViewById(R.id.btnShowChecked);
        if (view_btnShowChecked != null) {
            view_btnShowChecked.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AddGroupsActivity_ .this.OnShowChecked();
                }

            }
            );
        }
        // afterView runs last, after every view field and click listener has been set.
        afterView();
    }

    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(SAVED_GROUPS_EXTRA)) {
                // savedGroups is overwritten only when the key is present; an intent without it
                // leaves the field unchanged.
                savedGroups = extras_.getParcelableArrayList("savedGroups");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reading the extras keeps savedGroups in step with an intent that is set after
        // creation.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These three keys must match restoreSavedInstanceState_. Groups is stored as a Parcelable
        // and cast back to GroupsHashMap on restore.
        savedInstanceState.putParcelableArrayList("savedGroups", savedGroups);
        savedInstanceState.putParcelable("Groups", Groups);
        savedInstanceState.putString("Pattern", Pattern);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A null bundle means a fresh start, so the fields keep their extra-injected or default
        // values.
        if (savedInstanceState == null) {
            return ;
        }
        savedGroups = savedInstanceState.getParcelableArrayList("savedGroups");
        Groups = ((GroupsHashMap) savedInstanceState.getParcelable("Groups"));
        Pattern = savedInstanceState.getString("Pattern");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 160 is forwarded with its result code to onRequestSettingsScreenResult;
            // other codes only reach the parent.
            case  160 :
                onRequestSettingsScreenResult(resultCode);
                break;
        }
    }

    @Override
    protected void updateGroupInfo(final Group newGroup) {
        // Posts the parent implementation to the main thread with no delay so background work can
        // call it. Unlike the thread-checking overrides below, it is queued even when the caller
        // is already on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AddGroupsActivity_.super.updateGroupInfo(newGroup);
            }

        }, 0L);
    }

    @Override
    void onShowTriggerInvalidateUI(final boolean _bShowAll) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AddGroupsActivity_.super.onShowTriggerInvalidateUI(_bShowAll);
            }

        }, 0L);
    }

    @Override
    void onFirstStepsNegativeChoice() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AddGroupsActivity_.super.onFirstStepsNegativeChoice();
            }

        }, 0L);
    }

    @Override
    void showToast(final String msg) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AddGroupsActivity_.super.showToast(msg);
            }

        }, 0L);
    }

    @Override
    protected void showProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AddGroupsActivity_.super.showProgress();
            }

        }, 0L);
    }

    @Override
    protected void hideProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AddGroupsActivity_.super.hideProgress();
            }

        }, 0L);
    }

    @Override
    protected void processLoadContentExceptions(final Throwable ex) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AddGroupsActivity_.super.processLoadContentExceptions(ex);
            }

        }, 0L);
    }

    @Override
    protected void updateGroupsInfo(final List<Group> loadedgroups) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AddGroupsActivity_.super.updateGroupsInfo(loadedgroups);
            }

        }, 0L);
    }

    @Override
    void requestPermissionExternalStorage() {
        // Runs inline when already on the main thread and is only posted from other threads, so a
        // caller on the UI thread sees the permission request start at once.
        if ((Thread.currentThread() == Looper.getMainLooper().getThread())) {
            super.requestPermissionExternalStorage();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    AddGroupsActivity_.super.requestPermissionExternalStorage();
                }

            }, 0L);
        }
    }

    @Override
    protected void setNotification() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AddGroupsActivity_.super.setNotification();
            }

        }, 0L);
    }

    @Override
    void showSnack(final View view, final String msg, final int snackbarDuration) {
        // Same main-thread check as requestPermissionExternalStorage, so a snackbar requested from
        // the UI thread appears immediately.
        if ((Thread.currentThread() == Looper.getMainLooper().getThread())) {
            super.showSnack(view, msg, snackbarDuration);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    AddGroupsActivity_.super.showSnack(view, msg, snackbarDuration);
                }

            }, 0L);
        }
    }

    @Override
    void showSnack(final View view, final String msg, final String actionText, final View.OnClickListener actionHandler) {
        if ((Thread.currentThread() == Looper.getMainLooper().getThread())) {
            super.showSnack(view, msg, actionText, actionHandler);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    AddGroupsActivity_.super.showSnack(view, msg, actionText, actionHandler);
                }

            }, 0L);
        }
    }

    @Override
    protected void updateGroupInfo(final long groupId) {
        // The parent lookup runs on the background executor and the caller returns at once. A
        // Throwable is handed to the default uncaught-exception handler rather than lost inside
        // the task.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


                    @Override
                    public void execute() {
                        try {
                            AddGroupsActivity_.super.updateGroupInfo(groupId);
                        } catch (Throwable e) {
                            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                        }
                    }

        });
    }

    @Override
    protected void loadContent(final boolean showIndicator) {
        // Loading runs off the main thread, so any change to views it makes has to go through the
        // main-thread overrides above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


                    @Override
                    public void execute() {
                        try {
                            AddGroupsActivity_.super.loadContent(showIndicator);
                        } catch (Throwable e) {
                            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                        }
                    }

        });
    }

    /**
     * Builder for the launch intent. It remembers the fragment it came from so the result returns
     * to that fragment rather than to its host activity.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<AddGroupsActivity_ .IntentBuilder_>
    {

        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, AddGroupsActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), AddGroupsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), AddGroupsActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launch order is support fragment, then platform fragment, then an Activity context.
            // A plain Context cannot receive a result, so startActivity is used there and
            // requestCode is dropped.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    // lastOptions is passed only on API levels from Jelly Bean up, which accept an
                    // options bundle.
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
         * Sets the same savedGroups extra that injectExtras_ reads at creation.
         */
        public AddGroupsActivity_ .IntentBuilder_ savedGroups(ArrayList<GroupWatcher> savedGroups) {
            return super.extra("savedGroups", savedGroups);
        }

    }

}
