/*
 * Concrete subclass that carries out the wiring PreferencesActivity declares through annotations.
 * init_ fills the string fields, CommonPref and the two shared helpers before the parent onCreate
 * runs, so every listener attached there finds them set. Results with request code 120 are routed
 * to onSoundPickerResult. logoutUI and clearAllUI rerun their parent bodies as tasks given to
 * UiThreadExecutor. IntentBuilder_ builds intents aimed at this class and starts them from a
 * support fragment, a platform fragment or a plain context.
 */
package com.clockbyte.vkgroupwatcher.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;

import com.clockbyte.vkgroupwatcher.CommonPref_;
import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.environment.EnvironmentManager_;
import com.clockbyte.vkgroupwatcher.vk.VkApiEx_;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PreferencesActivity_ extends PreferencesActivity
    implements HasViews
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped for this instance's while init_ and super.onCreate run,
        // then the previous one is restored. View-change listeners registered during creation
        // therefore attach to this activity.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // This runs before super.onCreate because the parent's click handlers and dialogs read
        // these fields.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();
        // CommonPref is created fresh for each activity, while Api and EnvirManager come from
        // their getInstance_ factories.
        CommonPref = new CommonPref_(this);
        selectSound = resources_.getString(R.string.selectSound);
        logout = resources_.getString(R.string.logout);
        logoutWarningBody = resources_.getString(R.string.logoutWarningBody);
        yes = resources_.getString(R.string.yes);
        no = resources_.getString(R.string.no);
        cancel = resources_.getString(R.string.cancel);
        confirm_clear = resources_.getString(R.string.confirm_clear);
        clear_all = resources_.getString(R.string.clear_all);
        shareApp = resources_.getString(R.string.shareApp);
        shareAppText = resources_.getString(R.string.shareAppText);
        installUrl = resources_.getString(R.string.installUrl);
        Api = VkApiEx_.getInstance_(this);
        EnvirManager = EnvironmentManager_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView overload notifies listeners after the layout is set, so lookups
        // through internalFindViewById see the new views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static PreferencesActivity_.IntentBuilder_ intent(Context context) {
        return new PreferencesActivity_.IntentBuilder_(context);
    }

    public static PreferencesActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new PreferencesActivity_.IntentBuilder_(fragment);
    }

    public static PreferencesActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new PreferencesActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first. Only request code 120 gets extra handling, and other codes go to the
        // parent alone.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 120:
                onSoundPickerResult(resultCode, data);
                break;
        }
    }

    @Override
    void logoutUI(final boolean bCleanUpPersonal) {
        // The parent body is wrapped in a Runnable passed to UiThreadExecutor with an empty id and
        // zero delay. The flag is final so the Runnable can capture it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PreferencesActivity_.super.logoutUI(bCleanUpPersonal);
            }
        }, 0L);
    }

    @Override
    void clearAllUI() {
        // Same pattern as logoutUI, so the message deletion runs on the UI thread wherever the
        // call came from.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PreferencesActivity_.super.clearAllUI();
            }
        }, 0L);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<PreferencesActivity_.IntentBuilder_>
    {

        /**
         * At most one of these two is set, depending on the constructor used. The Context
         * constructor leaves both null.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, PreferencesActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's host activity serves as the context, so the fragment must be attached
            // when the builder is created.
            super(fragment.getActivity(), PreferencesActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), PreferencesActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * The start route is chosen in order: support fragment first, then platform fragment, then
         * an Activity context through ActivityCompat. The options bundle goes to the platform
         * fragment only on Jelly Bean or later.
         */
        @Override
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
                        // A context that is not an Activity can only start the activity, so
                        // requestCode is dropped and no result comes back.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            context.startActivity(intent, lastOptions);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            }
            // The returned starter wraps the same context, whichever route started the activity.
            return new PostActivityStarter(context);
        }

    }

}
