/*
 * Extends ImageViewActivity and wires it to its layout, resources and launch data. In onCreate,
 * string resources, the two helper beans and the Position and ImageURIs extras are loaded before
 * the base onCreate runs. The layout is then set, and each setContentView overload fires the
 * notifier, which calls onViewChanged to bind the pager and toolbar, attach the page listener and
 * call afterViews. Indicator and snackbar calls are moved onto the main thread, and onShareThread
 * runs on a background executor. IntentBuilder_ builds the launching intent with the same extra
 * keys that injectExtras_ reads.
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
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.activities.adapters.FullScreenImageAdapter_;
import com.clockbyte.vkgroupwatcher.customcontrols.ExtendedViewPager;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ImageViewActivity_
    extends ImageViewActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * The value must match the "Position" literal used by injectExtras_ and
     * IntentBuilder_.Position, since both use the literal rather than this constant.
     */
    public static final String POSITION_EXTRA = "Position";
    public static final String IMAGE_UR_IS_EXTRA = "ImageURIs";
    /**
     * Holds the listeners registered while init_ runs; setContentView notifies only this
     * instance's notifier.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this instance's notifier makes the registerOnViewChangedListener call inside
        // init_ register on onViewChangedNotifier_; restoring the previous one afterwards leaves
        // any outer notifier as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // The base onCreate runs after fields and extras are filled, so it can already read
        // Position, ImageURIs and the string fields, but no views are bound yet.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set last, so the view fields and afterViews become available only after the base
        // onCreate has returned.
        setContentView(R.layout.activity_image_view);
    }

    /**
     * The cast is unchecked, so the caller's T decides the type and a mismatch fails with
     * ClassCastException where the result is assigned.
     */
    public<T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    /**
     * Reads getIntent(), so the extras come from the intent that launched the activity.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        Resources resources_ = this.getResources();
        app_name = resources_.getString(R.string.app_name);
        err_share = resources_.getString(R.string.err_share);
        app_requires_write_external_storage = resources_.getString(R.string.app_requires_write_external_storage);
        need_permission_images = resources_.getString(R.string.need_permission_images);
        cancel = resources_.getString(R.string.cancel);
        action_settings = resources_.getString(R.string.action_settings);
        vk_name = resources_.getString(R.string.vk_name);
        show_all = resources_.getString(R.string.show_all);
        activityHelpers = com.clockbyte.vkgroupwatcher.activities.ActivityHelpers_.getInstance_(this);
        FullScreenImageAdapter = FullScreenImageAdapter_.getInstance_(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every overload notifies, so a second setContentView call runs onViewChanged again,
        // adding another page listener and calling afterViews again.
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

    /**
     * Typical use is ImageViewActivity_.intent(context).Position(2).ImageURIs(list).start(), which
     * fills the extras that injectExtras_ later reads.
     */
    public static ImageViewActivity_.IntentBuilder_ intent(Context context) {
        return new ImageViewActivity_.IntentBuilder_(context);
    }

    public static ImageViewActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new ImageViewActivity_.IntentBuilder_(fragment);
    }

    public static ImageViewActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new ImageViewActivity_.IntentBuilder_(supportFragment);
    }

    public void onViewChanged(HasViews hasViews) {
        // An id missing from the layout leaves the field null instead of failing here.
        viewPager = ((ExtendedViewPager) hasViews.internalFindViewById(R.id.pager));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        {
            // The listener is attached only when the pager exists, and it forwards only
            // onPageSelected; scroll callbacks are ignored.
            View view = hasViews.internalFindViewById(R.id.pager);
            if (view!= null) {
                ViewPager view_ = ((ViewPager) view);
                view_.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {


                    @Override
                    public void onPageSelected(int arg0) {
                        ImageViewActivity_.this.onPageSelected(arg0);
                    }

                    @Override
                    public void onPageScrolled(int arg0, float arg1, int arg2) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int arg0) {
                    }

                });
            }
        }
        // Called after the fields and listener are set, so afterViews can use viewPager and
        // toolbar.
        afterViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated before the base call, so the base class sees the inflated items.
        getMenuInflater().inflate(R.menu.image_activity_bar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        // Only keys that are present overwrite fields; a missing key keeps the field's current
        // value, and a null bundle changes nothing.
        if (extras_!= null) {
            if (extras_.containsKey("Position")) {
                Position = extras_.getInt("Position");
            }
            if (extras_.containsKey("ImageURIs")) {
                ImageURIs = extras_.getStringArrayList("ImageURIs");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reading extras makes Position and ImageURIs follow the new intent, but onViewChanged
        // is not rerun, so bound views are not refreshed by this alone.
        injectExtras_();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 160 is passed on, with its result code, to
        // onRequestSettingsScreenResult; other codes go only to the base class.
        switch (requestCode) {
            case  160 :
                onRequestSettingsScreenResult(resultCode);
                break;
        }
    }

    void indicatorShow(final LoadIndicator loadIndicator) {
        // On the main thread the call runs at once; from any other thread it is posted with zero
        // delay, so it returns before the indicator changes.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.indicatorShow(loadIndicator);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    ImageViewActivity_.super.indicatorShow(loadIndicator);
                }

            }
            , 0L);
        }
    }

    void indicatorHide(final LoadIndicator loadIndicator) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.indicatorHide(loadIndicator);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    ImageViewActivity_.super.indicatorHide(loadIndicator);
                }

            }
            , 0L);
        }
    }

    /**
     * Same thread rule as indicatorShow: direct on the main thread, otherwise posted and run
     * later.
     */
    void showSnack(final View vLayout, final String Msg, final int snackbarDuration) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showSnack(vLayout, Msg, snackbarDuration);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    ImageViewActivity_.super.showSnack(vLayout, Msg, snackbarDuration);
                }

            }
            , 0L);
        }
    }

    void showSnack(final View vLayout, final String Msg, final String actionTxt, final View.OnClickListener actionLis) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showSnack(vLayout, Msg, actionTxt, actionLis);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    ImageViewActivity_.super.showSnack(vLayout, Msg, actionTxt, actionLis);
                }

            }
            , 0L);
        }
    }

    void onShareThread(final int position) {
        // Returns at once; the base onShareThread runs on an executor thread, so it must not touch
        // views directly.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ImageViewActivity_.super.onShareThread(position);
                } catch (Throwable e) {
                    // Throwables go to the default uncaught exception handler instead of being
                    // lost inside the executor task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Records whether a platform or support fragment created it, so startForResult can deliver the
     * result to that fragment.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<ImageViewActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ImageViewActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // fragment.getActivity() becomes the context, so the fragment must be attached when
            // the builder is created.
            super(fragment.getActivity(), ImageViewActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ImageViewActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Order of choice: support fragment, then platform fragment, then an Activity context; any
         * other context uses plain startActivity, where requestCode is ignored and no result comes
         * back.
         */
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    // The launch options are passed only on API 16 and up; older versions start
                    // without them.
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

        public ImageViewActivity_.IntentBuilder_ Position(int position) {
            return super.extra("Position", position);
        }

        public ImageViewActivity_.IntentBuilder_ ImageURIs(ArrayList<String> iMAGE_URIs) {
            return super.extra("ImageURIs", iMAGE_URIs);
        }

    }

}
