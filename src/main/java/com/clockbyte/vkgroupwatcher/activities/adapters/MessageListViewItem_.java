/*
 * Wires a MessageListViewItem to the messagelistview_item layout. The constructor reads the string
 * resources and gets the ImageLoader instance. build() inflates the layout once and triggers
 * onViewChanged, which fills the view fields and binds clicks to the parent's handlers. UI-bound
 * calls are run on the main thread or posted there, and sharing is pushed to BackgroundExecutor,
 * with failures sent to the default uncaught-exception handler.
 */
package com.clockbyte.vkgroupwatcher.activities.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.activities.LoadIndicator;
import com.clockbyte.vkgroupwatcher.io.ImageLoader_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("ResourceAsColor") 
public final class MessageListViewItem_
    extends MessageListViewItem
    implements HasViews, OnViewChangedListener
{

    /**
     * Ensures inflation and listener wiring happen only on the first onFinishInflate call, whether
     * it comes from build() or from the framework.
     */
    private boolean alreadyInflated_ = false;
    /**
     * Holds this view as its listener so that notifyViewChanged can hand the inflated children to
     * onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Strings and the image loader are set before inflation; the child view fields are still unset
     * here.
     */
    public MessageListViewItem_(Context context) {
        super(context);
        init_();
    }

    /**
     * Factory that constructs the item and forces inflation, so the returned view already has its
     * children and listeners.
     */
    public static MessageListViewItem build(Context context) {
        MessageListViewItem_ instance = new MessageListViewItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // This view is the root, so the layout's children are added directly under it.
            inflate(getContext(), R.layout.messagelistview_item, this);
            // Has to come after inflation, since the lookups in onViewChanged need the children to
            // exist.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The registration below goes to whichever notifier is current, so this one is swapped in
        // and the caller's notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        Resources resources_ = this.getContext().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        err_share = resources_.getString(R.string.err_share);
        err_geo = resources_.getString(R.string.err_geo);
        show_all = resources_.getString(R.string.show_all);
        collapse = resources_.getString(R.string.collapse);
        vk_name = resources_.getString(R.string.vk_name);
        // Gets the ImageLoader instance through ImageLoader_.getInstance_, which bind then uses to
        // load the group photo.
        ImageLoader = ImageLoader_.getInstance_(getContext());
        // Must be the last step, otherwise this notifier would collect later registrations meant
        // for another one.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: a mismatched type fails at the caller with ClassCastException, and a
        // missing id gives null.
        return ((T) findViewById(id));
    }

    /**
     * Runs once after inflation. Listeners are attached only to views that were found, so a
     * missing id leaves that click unhandled without an exception.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        img = ((ImageView) hasViews.internalFindViewById(R.id.img));
        imgVideo = ((ImageView) hasViews.internalFindViewById(R.id.imgVideo));
        imgAudio = ((ImageView) hasViews.internalFindViewById(R.id.imgAudio));
        imgLocation = ((ImageView) hasViews.internalFindViewById(R.id.imgLocation));
        imgPoll = ((ImageView) hasViews.internalFindViewById(R.id.imgPoll));
        imgDoc = ((ImageView) hasViews.internalFindViewById(R.id.imgDoc));
        txtMessage = ((TextView) hasViews.internalFindViewById(R.id.txtMessage));
        txtGroupName = ((TextView) hasViews.internalFindViewById(R.id.txtGroupName));
        txtTimeSince = ((TextView) hasViews.internalFindViewById(R.id.txtTimeSince));
        tvShowAll = ((TextView) hasViews.internalFindViewById(R.id.tvShowAll));
        container = ((ViewGroup) hasViews.internalFindViewById(R.id.container));
        // The share and go-to buttons are held only as locals, since nothing else refers to them.
        View view_btnShare = hasViews.internalFindViewById(R.id.btnShare);
        View view_btnGotoVK = hasViews.internalFindViewById(R.id.btnGotoVK);
        if (imgLocation!= null) {
            imgLocation.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    onGeoClick();
                }

            }
            );
        }
        if (txtMessage!= null) {
            txtMessage.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    onTextClick();
                }

            }
            );
        }
        // The message text and the show-all label both toggle expansion.
        if (tvShowAll!= null) {
            tvShowAll.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    onTextClick();
                }

            }
            );
        }
        if (view_btnShare!= null) {
            view_btnShare.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    onShare();
                }

            }
            );
        }
        if (view_btnGotoVK!= null) {
            view_btnGotoVK.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    onGotoVK();
                }

            }
            );
        }
    }

    /**
     * Called from the background share task; off the main thread, the parent's call is posted
     * there with no delay.
     */
    @Override
    void indicatorShow(final LoadIndicator loadIndicator) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.indicatorShow(loadIndicator);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    MessageListViewItem_.super.indicatorShow(loadIndicator);
                }

            }, 0);
        }
    }

    @Override
    void indicatorHide(final LoadIndicator loadIndicator) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.indicatorHide(loadIndicator);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    MessageListViewItem_.super.indicatorHide(loadIndicator);
                }

            }, 0);
        }
    }

    /**
     * Snackbars go through the same check, running inline on the main thread and posted from any
     * other thread.
     */
    @Override
    void showSnack(final View view, final String msg, final int snackbarDuration) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showSnack(view, msg, snackbarDuration);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    MessageListViewItem_.super.showSnack(view, msg, snackbarDuration);
                }

            }, 0);
        }
    }

    /**
     * Returns immediately after queuing the parent's share work with zero delay, so the dialog
     * callback does not block the UI thread.
     */
    @Override
    void onShareThread(final int option) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    MessageListViewItem_.super.onShareThread(option);
                } catch (Throwable e) {
                    // A throwable from sharing is forwarded to the default handler so it is not
                    // lost on the executor thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
