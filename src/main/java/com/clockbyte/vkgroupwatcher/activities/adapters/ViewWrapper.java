package com.clockbyte.vkgroupwatcher.activities.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A view holder that only keeps its item view, typed as the view class the adapter builds.
 */
public class ViewWrapper<V extends View> extends RecyclerView.ViewHolder {

    private V view;

    public ViewWrapper(V itemView) {
        super(itemView);
        view = itemView;
    }

    public V getView() {
        return view;
    }
}
