package com.clockbyte.vkgroupwatcher.activities.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.clockbyte.vkgroupwatcher.model.Watcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SupposeUiThread;

/**
 * Watchers for the selector spinner of the messages tab. The list keeps the order it is given, so
 * spinner positions match the caller's list.
 */
@EBean
public class WatchersSelectorAdapter extends BaseAdapter {

    @RootContext
    Context Context;

    private volatile List<Watcher> Watchers = new ArrayList<>();

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        WatcherSelectorListViewItem rowView;
        if (view == null) {
            rowView = WatcherSelectorListViewItem_.build(Context);
        } else {
            rowView = (WatcherSelectorListViewItem) view;
        }
        rowView.bind(getItem(i));
        return rowView;
    }

    @Override
    public int getCount() {
        return Watchers.size();
    }

    @Override
    public Watcher getItem(int i) {
        return Watchers.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SupposeUiThread
    public void updateData(Collection<Watcher> newWatchers) {
        // Replaces the list as given, without sorting or merging.
        Watchers = new ArrayList<>(newWatchers);
        this.notifyDataSetChanged();
    }
}
