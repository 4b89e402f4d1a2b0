/*
 * Renders a watcher as a read-only row for a selection list, with its description, its
 * struck-through excluded words and up to five group photos plus a count of further groups. A
 * watcher whose id equals Watcher.EmptyId shows no photo strip at all. Unlike the main list row it
 * has no buttons, timers or property listeners, and bind only fills the views.
 */
package com.clockbyte.vkgroupwatcher.activities.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.common.StringExtensions;
import com.clockbyte.vkgroupwatcher.io.ImageLoader;
import com.clockbyte.vkgroupwatcher.model.GroupWatcher;
import com.clockbyte.vkgroupwatcher.model.Watcher;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EViewGroup(R.layout.watcherselectorlistview_item)
public class WatcherSelectorListViewItem extends LinearLayout {

    @ViewById
    ImageView imgTop1, imgTop2, imgTop3, imgTop4, imgTop5;
    @ViewById
    TextView txtDescription,
            txtExclude,
            tbAnother;
    @ViewById
    LinearLayout imgContainer;

    @StringRes
    String another;

    @StringRes
    String show_all;

    @Bean
    ImageLoader ImageLoader;

    public WatcherSelectorListViewItem(Context context) {
        super(context);
    }

    /**
     * Device pixels for 30 dp, e.g. 90 at a density of 3.0; the int cast drops any fraction.
     */
    final DisplayMetrics dm = getResources().getDisplayMetrics();
    final int imgHeight = (int) (30 * dm.density);

    @AfterViews
    void afterView() {
        // The paint flags are OR-ed so the existing flags stay set.
        txtExclude.setPaintFlags(txtExclude.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    public void bind(Watcher watcher) {
        // set text
        txtDescription.setText(watcher.getDescription(getContext()));

        // set excluded strings
        final String exc = watcher.getExcludedWords();
        if (!StringExtensions.isNullOrEmpty(exc)) {
            txtExclude.setText(exc);
            txtExclude.setVisibility(View.VISIBLE);
        } else
            txtExclude.setVisibility(View.GONE);

        // the entry with this special id shows no group images
        if (watcher.getId() == Watcher.EmptyId) {
            imgContainer.setVisibility(View.GONE);
            return;
        } else
            imgContainer.setVisibility(View.VISIBLE);

        // setting images
        final ArrayList<GroupWatcher> gws = watcher.getGroupWatchers();
        final int len = gws.size();

        // Slot n shows the photo of group n-1 when that many groups exist, otherwise it gets null
        // and is hidden, e.g. 2 groups fill slots 1 and 2 only.
        setImage(imgTop1, len > 0 ? gws.get(0).getGroupPhoto() : null);
        setImage(imgTop2, len > 1 ? gws.get(1).getGroupPhoto() : null);
        setImage(imgTop3, len > 2 ? gws.get(2).getGroupPhoto() : null);
        setImage(imgTop4, len > 3 ? gws.get(3).getGroupPhoto() : null);
        setImage(imgTop5, len > 4 ? gws.get(4).getGroupPhoto() : null);

        // For more than five groups the label reads the "another" string plus the remainder, e.g.
        // 6 groups gives " 1".
        if (len > 5) {
            tbAnother.setText(this.another +
                    " " + String.valueOf(len - 5));
            tbAnother.setVisibility(View.VISIBLE);
        } else {
            tbAnother.setText("");
            tbAnother.setVisibility(View.GONE);
        }
    }

    /**
     * INVISIBLE keeps the empty slot's space, so the photos shown stay aligned.
     */
    void setImage(ImageView ctrl, String url) {
        if (url != null) {
            ImageLoader.DisplayImage(url, ctrl, imgHeight, false);
            ctrl.setVisibility(View.VISIBLE);
        } else
            ctrl.setVisibility(View.INVISIBLE);
    }
}
