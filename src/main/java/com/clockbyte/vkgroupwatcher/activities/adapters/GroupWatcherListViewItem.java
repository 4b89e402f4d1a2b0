/*
 * Shows one watched group as a list row: a square photo or a placeholder, the group name, and a
 * remove icon. bind stores the group id, and the click handlers send that id out as broadcasts.
 */
package com.clockbyte.vkgroupwatcher.activities.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.common.StringExtensions;
import com.clockbyte.vkgroupwatcher.eventing.Broadcasts;
import com.clockbyte.vkgroupwatcher.io.ImageLoader;
import com.clockbyte.vkgroupwatcher.model.GroupWatcher;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.ColorRes;
import org.androidannotations.annotations.res.DrawableRes;

@SuppressLint("ResourceAsColor")
@EViewGroup(R.layout.groupslistview_item)
public class GroupWatcherListViewItem extends TableLayout {
    @DrawableRes(R.drawable.ic_action_add_group)
    Drawable EmptyImg;

    @ColorRes(R.color.VeryLightGray)
    int LightGray;

    @ColorRes(R.color.White)
    int White;

    @Bean
    ImageLoader ImageLoader;

    @ViewById
    ImageView img, imgRemove;

    @ViewById
    TextView tvName;

    /**
     * The photo's target size is 60 dp in pixels; at density 2.0 this gives 120 px, which is
     * passed to ImageLoader as the height.
     */
    final int imgHeight = (int) (60 * getResources().getDisplayMetrics().density);

    private long groupWatcherId;

    public GroupWatcherListViewItem(Context context) {
        super(context);
        // Until bind runs, the item holds the sentinel id EmptyId, the same value bind checks to
        // hide the remove icon.
        groupWatcherId = GroupWatcher.EmptyId;
    }

    public void bind(GroupWatcher gw){
        groupWatcherId = gw.getGroupId();

        // The sentinel item (id EmptyId) has no remove icon, so it can never send a removal
        // broadcast.
        imgRemove.setVisibility((GroupWatcher.EmptyId == groupWatcherId) ? GONE : VISIBLE);

        // A group with no photo URL shows the EmptyImg drawable on a light gray background instead
        // of loading anything.
        if (StringExtensions.isNullOrEmpty(gw.getGroupPhoto())){
            img.setBackgroundColor(LightGray);
            img.setImageDrawable(EmptyImg);
        }
        else{
            img.setBackgroundColor(White);
            ImageLoader.DisplayImage(gw.getGroupPhoto(), img, imgHeight, false);
        }
        tvName.setText(gw.getGroupName());
    }

    @Click(R.id.container)
    void onClick(){
        // Only the sentinel item sends a click broadcast, and the id it sends is always EmptyId;
        // clicks on real groups do nothing here.
        if (GroupWatcher.EmptyId == groupWatcherId)
            Broadcasts.sendGroupWatcherIsClickedBroadcast(getContext(), groupWatcherId);
    }

    @Click(R.id.imgRemove)
    void onRemoveClick(){
        // Sends the id stored by the last bind call, or EmptyId if bind has not yet run.
        Broadcasts.sendGroupWatcherIsRemovedBroadcast(getContext(), groupWatcherId);
    }
}
