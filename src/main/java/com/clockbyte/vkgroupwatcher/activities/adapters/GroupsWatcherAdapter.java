/*
 * Backs a RecyclerView of watched groups that always includes a placeholder "add groups" entry.
 * updateData merges a new collection into the list: it drops missing groups, updates matching ones
 * in place, appends new ones, re-adds the placeholder and sorts. A "Count" property-change event
 * is raised when the list's membership changes.
 */
package com.clockbyte.vkgroupwatcher.activities.adapters;

import android.content.Context;
import android.view.ViewGroup;

import com.clockbyte.vkgroupwatcher.IPropertyChanged;
import com.clockbyte.vkgroupwatcher.PropertyChangedEventSource;
import com.clockbyte.vkgroupwatcher.common.StringExtensions;
import com.clockbyte.vkgroupwatcher.model.GroupWatcher;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.res.StringRes;

/**
 * The adapter to show the watched groups.
 */
@EBean
public class GroupsWatcherAdapter extends RecyclerViewAdapterBase<GroupWatcher, GroupWatcherListViewItem> implements IPropertyChanged {
    @RootContext
    Context context;
    @StringRes
    String addGroups;

    /**
     * Sentinel items (id EmptyId) sort first. Two named groups compare by name, and any pair with
     * an empty name counts as equal, so Collections.sort keeps their current order.
     */
    final Comparator<GroupWatcher> Comparator = new Comparator<GroupWatcher>() {
        public int compare(GroupWatcher o1, GroupWatcher o2) {
            if (o1.getGroupId() == GroupWatcher.EmptyId) return -1;
            if (o2.getGroupId() == GroupWatcher.EmptyId) return 1;
            if (!StringExtensions.isNullOrEmpty(o1.getGroupName()) && !StringExtensions.isNullOrEmpty(o2.getGroupName()))
                return o1.getGroupName().compareTo(o2.getGroupName());
            else return 0;
        }
    };

    public final transient PropertyChangedEventSource OnPropertyChanged = new PropertyChangedEventSource();

    /**
     * The placeholder is added once injection finishes, so a new adapter never shows an empty
     * list.
     */
    @AfterInject
    void afterInject() {
        addEmpty();
        notifyDataSetChanged();
    }

    /**
     * Appends a fresh GroupWatcher labeled with the addGroups string. Nothing here prevents
     * duplicates, so callers clear or rebuild the list before adding it again.
     */
    void addEmpty() {
        GroupWatcher fm = new GroupWatcher();
        fm.setGroupName(addGroups);
        items.add(fm);
    }

    @Override
    protected GroupWatcherListViewItem onCreateItemView(ViewGroup parent, int viewType) {
        return GroupWatcherListViewItem_.build(context);
    }

    @Override
    public void onBindViewHolder(ViewWrapper<GroupWatcherListViewItem> viewHolder, int position) {
        GroupWatcherListViewItem view = viewHolder.getView();
        GroupWatcher data = items.get(position);
        view.bind(data);
    }

    /**
     * Finds the first item with a matching id by linear search and removes it, notifying only that
     * position. It returns false when no item matches and raises no Count event.
     */
    public boolean removeById(long id) {
        int index = -1;
        for (int i = 0; i < getCount(); i++) {
            GroupWatcher gw = items.get(i);
            if (gw.getGroupId() == id) {
                index = i;
                break;
            }
        }

        if(index>=0) {
            items.remove(index);
            notifyItemRemoved(index);
            return true;
        }
        else return  false;
    }

    /**
     * The placeholder is re-added after clearing, so the list still shows one entry.
     */
    public void clear(){
        items.clear();
        addEmpty(); //add fake item
        notifyDataSetChanged();
        raisePropertyChanged("Count");
    }

    @SupposeUiThread
    public void updateData(Collection<GroupWatcher> newDataCollection){
        updateDataInternal(newDataCollection);
    }

    @SupposeUiThread
    protected void updateDataInternal(Collection<GroupWatcher> newDataCollection){

        //delete nonexisting groups
        boolean isCountChanged = false;
        // The index advances only when an item is kept, because removing an item shifts the later
        // ones down one slot. The old placeholder is also removed here unless the new collection
        // has an item with the same id.
        for (int i=0;i<getCount();){
            GroupWatcher gw = items.get(i);
            boolean finded = false;
            for(GroupWatcher ngw : newDataCollection){
                if(gw.getGroupId() == ngw.getGroupId()) {
                    finded = true;
                    break;
                }
            }
            if(!finded) {
                // This removes by object, taking out the first element equal to gw.
                items.remove(gw);
                isCountChanged = true;
            }
            else i++;
        }

        //add new groups and update old
        for(GroupWatcher ngw : newDataCollection){
            boolean finded = false;
            for (int i=0;i<getCount();i++){
                GroupWatcher gw = items.get(i);
                if(gw.getGroupId() == ngw.getGroupId()) {
                    gw.updateFrom(ngw);
                    finded = true;
                    break;
                }
            }
            if(!finded) {
                items.add(ngw);
                isCountChanged = true;
            }
        }
        addEmpty(); //add fake group

        // The sort moves the placeholder to the front and orders named groups alphabetically.
        Collections.sort(items, Comparator);

        // Count fires only when items were added or removed. The view is refreshed every time,
        // because updateFrom may have changed existing rows.
        if(isCountChanged)
            raisePropertyChanged("Count");
        notifyDataSetChanged();
    }

    @Override
    public void raisePropertyChanged(String propertyName){
        OnPropertyChanged.raiseEvent(this, propertyName);
    }
}
