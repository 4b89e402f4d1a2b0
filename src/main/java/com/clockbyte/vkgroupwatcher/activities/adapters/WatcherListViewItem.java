/*
 * Renders one watcher as a list row that shows its description, its excluded words with a
 * strike-through, up to five group photos and a count of any further groups. The row subscribes to
 * its watcher's property events, and a tap sets the watcher's ShowButtonRemove flag; the listener
 * reacts to that flag by swapping the photo strip for remove and edit buttons, or back again. A
 * timer clears the flag after three seconds, so the buttons hide again through the same listener
 * path. Removal and edit requests leave the row only as local broadcasts carrying the watcher id.
 */
package com.clockbyte.vkgroupwatcher.activities.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.clockbyte.vkgroupwatcher.PropertyChangedEvent;
import com.clockbyte.vkgroupwatcher.PropertyChangedEventListener;
import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.common.StringExtensions;
import com.clockbyte.vkgroupwatcher.eventing.Broadcasts;
import com.clockbyte.vkgroupwatcher.eventing.IntentKeys;
import com.clockbyte.vkgroupwatcher.io.ImageLoader;
import com.clockbyte.vkgroupwatcher.model.GroupWatcher;
import com.clockbyte.vkgroupwatcher.model.Watcher;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.LongClick;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.AnimationRes;
import org.androidannotations.annotations.res.StringRes;

@EViewGroup(R.layout.watcherslistview_item)
public class WatcherListViewItem
        extends FrameLayout {

    @ViewById
    ImageView imgTop1, imgTop2, imgTop3, imgTop4, imgTop5;
    @ViewById
    TextView txtDescription, txtExclude, tbAnother;
    @ViewById
    ImageButton btnRemove, btnEdit;
    @ViewById
    LinearLayout imgContainer;

    @StringRes
    String another;
    @AnimationRes(R.anim.slide_left)
    Animation AnimationSlideLeft;

    @Bean
    ImageLoader ImageLoader;

    /**
     * Photo size is fixed at 30 density-independent pixels converted to device pixels, e.g. a
     * density of 2.0 gives 60 and 1.5 gives 45; the cast truncates any fraction.
     */
    final DisplayMetrics dm = getResources().getDisplayMetrics();
    final int imgHeight = (int) (30 * dm.density);

    /**
     * The task and its timer are kept so that a new tap, or a button press, can cancel a pending
     * auto-hide before it fires.
     */
    TimerTask HideButtonTimerTask;
    Timer HideButtonTimer;

    public WatcherListViewItem(Context context) {
        super(context);

        ViewGroup.LayoutParams params = new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
    }

    private Watcher TheWatcher;

    /**
     * The watcher is replaced and a listener is attached only when none is held yet or when the id
     * or hash code differs, so rebinding the same watcher does not add a second listener to it.
     */
    void setTheWatcher(Watcher value) {
        if (TheWatcher == null ||
                TheWatcher.getId() != value.getId() ||
                TheWatcher.hashCode() != value.hashCode()) {
            TheWatcher = value;
            // listen for changes
            TheWatcher.OnPropertyChanged.addListener(OnGroupPropertyChanged);
        }
    }

    @AfterViews
    void afterView() {
        // The strike-through flag is OR-ed into the existing paint flags so the text's other paint
        // settings are kept.
        txtExclude.setPaintFlags(txtExclude.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    // properties changes listener
    private final PropertyChangedEventListener OnGroupPropertyChanged = new PropertyChangedEventListener() {
        @Override
        public void handle(PropertyChangedEvent ev) {
            // Events from a watcher with another id are ignored, which keeps a row from reacting
            // to a watcher it no longer shows.
            Watcher sw = (Watcher) ev.getSource();
            if (TheWatcher != null &&
                    TheWatcher.getId() != sw.getId())
                return;

            // Only the ShowButtonRemove property matters here; its current value, read from the
            // event's source, chooses whether the buttons are shown or hidden.
            if ("ShowButtonRemove".equals(ev.GetPropertyName())) {
                if (sw.getShowButtonRemove()) {
                    showButtonStop();
                } else {
                    hideButtonStop();
                }
            }
        }
    };

    /**
     * The broadcast only carries the id, and the receiver decides on and performs the deletion.
     * Clearing the flag afterwards hides the buttons through the property listener.
     */
    @Click(R.id.btnRemove)
    public void onRemoveClick(View view) {
        // send notification; the receiver asks and deletes the record
        Broadcasts.sendWatcherIsRemovedBroadcast(getContext(), TheWatcher.getId());

        // The pending auto-hide is cancelled because the flag is cleared right below, so the timer
        // has nothing left to do.
        if (HideButtonTimerTask != null)
            HideButtonTimerTask.cancel();

        TheWatcher.setShowButtonRemove(false);
    }

    @Click(R.id.btnEdit)
    public void onEditClick(View view) {
        editRequest();

        if (HideButtonTimerTask != null)
            HideButtonTimerTask.cancel();

        TheWatcher.setShowButtonRemove(false);
    }

    /**
     * Any receiver registered for the edit action gets the watcher id as an extra; both the edit
     * button and a long press of the row end up here.
     */
    void editRequest() {
        // send notification
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
                new Intent(IntentKeys.ACTION_WATCHER_EDIT_IS_REQUESTED)
                        .putExtra(IntentKeys.WatcherId, TheWatcher.getId()));
    }

    /**
     * A tap only sets the flag, and the listener then shows the buttons; before a watcher is bound
     * the tap does nothing.
     */
    @Click(R.id.container)
    void OnWatcherClick() {
        if (TheWatcher != null) {
            TheWatcher.setShowButtonRemove(true);
        }
    }

    @LongClick(R.id.container)
    void OnWatchersLongClick() {
        editRequest();
    }

    /**
     * The slide animation is reset and the view's current one cleared so that repeated taps
     * restart the slide from its beginning.
     */
    @UiThread
    public void showButtonStop() {
        AnimationSlideLeft.reset();
        clearAnimation();
        startAnimation(AnimationSlideLeft);

        imgContainer.setVisibility(View.GONE);
        btnRemove.setVisibility(View.VISIBLE);
        btnEdit.setVisibility(View.VISIBLE);

        // hide with delay
        if (HideButtonTimerTask != null)
            HideButtonTimerTask.cancel();
        // The previous timer is cancelled as well as its task, so at most one auto-hide is pending
        // per row.
        if (HideButtonTimer != null)
            HideButtonTimer.cancel();

        HideButtonTimerTask = new TimerTask() {
            @Override
            public void run() {
                // This runs on the timer's own thread, so the resulting hideButtonStop call must
                // be handed to the UI thread.
                TheWatcher.setShowButtonRemove(false);
            }
        };
        HideButtonTimer = new Timer();
        HideButtonTimer.schedule(HideButtonTimerTask, 3000);
    }

    @UiThread
    public void hideButtonStop() {
        AnimationSlideLeft.reset();
        clearAnimation();

        btnRemove.setVisibility(View.GONE);
        btnEdit.setVisibility(View.GONE);
        imgContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Binding the watcher first also subscribes the row to it, so its button state follows this
     * watcher from now on.
     */
    public void bind(Watcher watcher) {
        setTheWatcher(watcher);

        // set texts
        txtDescription.setText(watcher.getDescription(getContext()));

        final String exc = watcher.getExcludedWords();
        if (!StringExtensions.isNullOrEmpty(exc)) {
            txtExclude.setText(exc);
            txtExclude.setVisibility(View.VISIBLE);
        } else
            txtExclude.setVisibility(View.GONE);

        // set group photos
        final ArrayList<GroupWatcher> gws = watcher.getGroupWatchers();
        final int len = gws.size();

        // Each of the five photo slots takes the group at its index or null, e.g. with 3 groups
        // slots 4 and 5 get null and are hidden.
        setImage(imgTop1, len > 0 ? gws.get(0).getGroupPhoto() : null);
        setImage(imgTop2, len > 1 ? gws.get(1).getGroupPhoto() : null);
        setImage(imgTop3, len > 2 ? gws.get(2).getGroupPhoto() : null);
        setImage(imgTop4, len > 3 ? gws.get(3).getGroupPhoto() : null);
        setImage(imgTop5, len > 4 ? gws.get(4).getGroupPhoto() : null);

        // Groups beyond the fifth are counted in a label, e.g. 8 groups gives the "another" string
        // followed by " 3".
        if (len > 5) {
            tbAnother.setText(this.another + " " + String.valueOf(len - 5));
            tbAnother.setVisibility(View.VISIBLE);
        } else {
            tbAnother.setText("");
            tbAnother.setVisibility(View.GONE);
        }
    }

    /**
     * A missing URL makes the slot INVISIBLE rather than GONE, so the photos keep their positions
     * in the row.
     */
    void setImage(ImageView ctrl, String url) {
        if (url != null) {
            ImageLoader.DisplayImage(url, ctrl, imgHeight, false);
            ctrl.setVisibility(View.VISIBLE);
        } else {
            ctrl.setVisibility(View.INVISIBLE);
        }
    }
}
