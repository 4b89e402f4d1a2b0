/*
 * Wires a MessageListViewFullItem to the messagelistview_full_item layout. The constructor loads
 * preferences and localized strings. build() inflates the layout once, and onViewChanged then
 * looks up the child views and attaches click listeners that call the parent's handlers. Indicator
 * and snackbar calls are routed onto the main thread, and sharing runs on BackgroundExecutor, with
 * any throwable handed to the default uncaught-exception handler. The view fields are assigned
 * only after onFinishInflate runs, so build() is the entry point that leaves the item ready to
 * bind.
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

import com.clockbyte.vkgroupwatcher.CommonPref_;
import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.activities.LoadIndicator;
import com.clockbyte.vkgroupwatcher.customcontrols.PictureGridView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("ResourceAsColor") 
public final class MessageListViewFullItem_
    extends MessageListViewFullItem
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards onFinishInflate so that the layout is inflated and the listeners are attached at most
     * once, even though build() calls it explicitly and the framework may call it again.
     */
    private boolean alreadyInflated_ = false;
    /**
     * During init_ this notifier collects this view as a listener, and after inflation it calls
     * back into onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * init_ runs right after the parent constructor, so resources and preferences are ready before
     * inflation; the child views do not exist yet here.
     */
    public MessageListViewFullItem_(Context context) {
        super(context);
        init_();
    }

    /**
     * Constructs the item and forces onFinishInflate, which inflates the layout and fills the view
     * fields; the result is returned typed as the parent class.
     */
    public static MessageListViewFullItem build(Context context) {
        MessageListViewFullItem_ instance = new MessageListViewFullItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // A second call skips inflation, so the children are not added twice and the listeners are
        // not attached again.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.messagelistview_full_item, this);
            // Must follow inflation, because onViewChanged resolves the children by id and that
            // works only once they exist.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Installs this instance's notifier so that the registration below lands on it; the
        // previous notifier is put back at the end, so an enclosing construction keeps its own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        Resources resources_ = this.getContext().getResources();
        // A preferences wrapper is created for each item from the view's context.
        commonPref = new CommonPref_(getContext());
        // Registers this view with the notifier installed above, so notifyViewChanged in
        // onFinishInflate reaches onViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        err_share = resources_.getString(R.string.err_share);
        err_geo = resources_.getString(R.string.err_geo);
        show_all = resources_.getString(R.string.show_all);
        collapse = resources_.getString(R.string.collapse);
        vk_name = resources_.getString(R.string.vk_name);
        // The restore has to come last; without it this notifier would stay active for later,
        // unrelated registrations.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: a wrong type argument fails with ClassCastException at the caller, and
        // an unknown id yields null.
        return ((T) findViewById(id));
    }

    /**
     * Assigns the parent's view fields from the inflated layout and binds the click actions. Each
     * listener is attached only when its view was found, so a layout without one of these ids
     * leaves that action unwired.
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
        picContainer = ((PictureGridView) hasViews.internalFindViewById(R.id.picContainer));
        // The share and go-to buttons are kept only as locals, because only their listeners are
        // needed.
        View view_btnShare = hasViews.internalFindViewById(R.id.btnShare);
        View view_btnGotoVK = hasViews.internalFindViewById(R.id.btnGotoVK);
        if (txtMessage!= null) {
            txtMessage.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    onTextClick();
                }

            }
            );
        }
        // The show-all label leads to the same expand or collapse handler as the message text.
        if (tvShowAll!= null) {
            tvShowAll.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    onTextClick();
                }

            }
            );
        }
        if (imgLocation!= null) {
            imgLocation.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    onGeoClick();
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
     * Calls the parent's indicator display directly on the main thread and otherwise posts it
     * there with no delay, so the background share task can call it directly.
     */
    @Override
    void indicatorShow(final LoadIndicator loadIndicator) {
        // Comparing with the main looper's thread decides between an immediate call and a posted
        // one.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.indicatorShow(loadIndicator);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    MessageListViewFullItem_.super.indicatorShow(loadIndicator);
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
                    MessageListViewFullItem_.super.indicatorHide(loadIndicator);
                }

            }, 0);
        }
    }

    /**
     * Snackbars use the same main-thread routing.
     */
    @Override
    void showSnack(final View view, final String msg, final int snackbarDuration) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showSnack(view, msg, snackbarDuration);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    MessageListViewFullItem_.super.showSnack(view, msg, snackbarDuration);
                }

            }, 0);
        }
    }

    /**
     * Queues the parent's share work on BackgroundExecutor with zero delay; the caller returns at
     * once.
     */
    @Override
    void onShareThread(final int option) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    MessageListViewFullItem_.super.onShareThread(option);
                } catch (Throwable e) {
                    // A throwable from the share work goes to the process-wide default handler
                    // instead of ending silently on the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
