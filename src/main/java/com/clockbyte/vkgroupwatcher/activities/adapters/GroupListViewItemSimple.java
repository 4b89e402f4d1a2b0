/*
 * Group list row showing a group's name and photo, with a sky-blue background when watching is
 * enabled for the group and white otherwise.
 */
package com.clockbyte.vkgroupwatcher.activities.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.io.ImageLoader;
import com.clockbyte.vkgroupwatcher.model.Group;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.AnimationRes;

@SuppressLint("ResourceAsColor")
@EViewGroup(R.layout.groupslistview_simple_item)
public class GroupListViewItemSimple extends TableLayout {
    @Bean
    ImageLoader ImageLoader;

    final int imgHeight;

    public GroupListViewItemSimple(Context context) {
        super(context);
        // The image target height is 60 dp in pixels, for example 120 at density 2.0. The int cast
        // drops any fraction.
        imgHeight =  (int) (60 * getResources().getDisplayMetrics().density);
    }

    @ViewById
    TextView txtName;

    @ViewById
    ImageView img;

    @AnimationRes(R.anim.slide_left)
    Animation AnimationSlideLeft;

    /**
     * Requires the views and ImageLoader to be set, which happens when the row is created through
     * GroupListViewItemSimple_.build.
     */
    public void bind(Group item)
    {
        txtName.setText(item.getName());
        ImageLoader.DisplayImage(item.getPhoto(), img, imgHeight, true);

        setBackgroundResource((item.getIsWatchingEnabled())?R.color.SkyBlue:R.color.White);

    }

}
