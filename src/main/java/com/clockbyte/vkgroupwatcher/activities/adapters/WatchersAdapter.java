/*
 * Holds the watcher list behind a RecyclerView, building a main list row for each holder and
 * binding the watcher at that position. Two update paths merge new data into the list by id, keep
 * it sorted by the watcher's localized description and then refresh the whole view. A "Count"
 * property event is raised for listeners when the merge adds or removes entries. The update
 * methods are meant to be called only on the UI thread.
 */
package com.clockbyte.vkgroupwatcher.activities.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.clockbyte.vkgroupwatcher.IPropertyChanged;
import com.clockbyte.vkgroupwatcher.PropertyChangedEventSource;
import com.clockbyte.vkgroupwatcher.model.Watcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SupposeUiThread;

@EBean
public class WatchersAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements IPropertyChanged {

    /**
     * The same list object is returned by getItems and changed in place by the update methods.
     */
    private volatile List<Watcher> Watchers = new ArrayList<>();
    @RootContext
    Context Context;

    /**
     * Orders by the description for the current context with String.compareTo, so the order is
     * case-sensitive.
     */
    final Comparator<Watcher> Comparator = new Comparator<Watcher>() {
        public int compare(Watcher left, Watcher right) {
            return left.getDescription(Context).compareTo(right.getDescription(Context));
        }
    };

    /**
     * Listeners are told of changes to the list size through the "Count" property name.
     */
    public final transient PropertyChangedEventSource OnPropertyChanged = new PropertyChangedEventSource();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Each holder wraps a freshly built main list row; the view type is not used, so every row
        // is of one kind.
        return new ViewWrapper<WatcherListViewItem>(WatcherListViewItem_.build(Context));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((WatcherListViewItem) holder.itemView).bind(getItem(position));
    }

    @Override
    public int getItemCount() {
        return Watchers.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when the list is re-sorted or entries are
        // removed.
        return position;
    }

    public Watcher getItem(int position) {
        return Watchers.get(position);
    }

    public List<Watcher> getItems() {
        return Watchers;
    }

    @SupposeUiThread
    public void updateData(Collection<Watcher> coll) {
        updateDataInternal(coll);
    }

    @SupposeUiThread
    protected void updateDataInternal(Collection<Watcher> coll) {
        int i, j;
        Watcher sw;
        boolean isRemoved = false, isAdded = false, isChanged = false, anyAdded = false;

        i = 0;
        // The index only advances when nothing was removed, because a removal shifts the next
        // entry into the current position.
        while (i < getItemCount()) {
            sw = getItem(i);
            isRemoved = true;
            for (Watcher tr : coll) {
                if (sw.getId() == tr.getId()) {
                    isRemoved = false;
                    break;
                }
            }
            if (isRemoved) {
                Watchers.remove(sw);
                isChanged = true;
            }
            else
                ++i;
        }

        for (Watcher tr : coll) {
            isAdded = true;

            for (j = 0; j < getItemCount(); ++j) {
                if (getItem(j).getId() == tr.getId()) {
                    isAdded = false;
                    break;
                }
            }
            if (isAdded) {
                Watchers.add(tr);
                anyAdded = true;
                isChanged = true;
            }
        }

        // Only additions can break the order, since removing entries keeps the rest sorted.
        if (anyAdded)
            Collections.sort(Watchers, Comparator);

        if (isChanged)
            raisePropertyChanged("Count");

        // The whole view is refreshed even when nothing changed.
        notifyDataSetChanged();
    }

    @SupposeUiThread
    public void updateData(Watcher sw) {
        updateDataInternal(sw);
    }

    /**
     * A watcher with a known id is updated in place through updateFrom; otherwise it is appended.
     * "Count" is raised only for an append, since an update leaves the size unchanged.
     */
    @SupposeUiThread
    protected void updateDataInternal(Watcher sw) {
        boolean isAdded = true;

        for (int i = 0; i < getItemCount(); ++i) {
            Watcher t = getItem(i);
            if (t.getId() == sw.getId()) {
                t.updateFrom(sw);
                isAdded = false;
                break;
            }
        }
        if (isAdded)
            Watchers.add(sw);

        // Sorted after an update too, as the description may have changed.
        Collections.sort(Watchers, Comparator);

        if (isAdded)
            raisePropertyChanged("Count");

        notifyDataSetChanged();
    }

    public void raisePropertyChanged(String propertyName) {
        OnPropertyChanged.raiseEvent(this, propertyName);
    }
}
