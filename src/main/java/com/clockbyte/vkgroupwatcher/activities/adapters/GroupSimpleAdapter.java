/*
 * List adapter for groups, split into a member section and an other section, each under a sticky
 * header. lastGroupMemberIdx is recomputed by GroupHelper.LastMyGroupIdx after each change and
 * read as the last index of the member section, with -1 meaning none. The has* methods and
 * getHeaderId derive the sections from that index. updateData replaces the list with a copy in the
 * given order, while add appends and re-sorts. Both then raise a Count property change to
 * OnPropertyChanged subscribers and refresh attached views.
 */
package com.clockbyte.vkgroupwatcher.activities.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.clockbyte.vkgroupwatcher.IPropertyChanged;
import com.clockbyte.vkgroupwatcher.PropertyChangedEventSource;
import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.common.StringExtensions;
import com.clockbyte.vkgroupwatcher.model.Group;
import com.clockbyte.vkgroupwatcher.model.GroupHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SupposeUiThread;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

@EBean
public class GroupSimpleAdapter extends BaseAdapter implements IPropertyChanged, StickyListHeadersAdapter {
    /**
     * Header ids returned by getHeaderId; the sticky list shows one header for each run of equal
     * ids.
     */
    public static final long Header_MemberGroupId = 0;
    public static final long Header_OtherGroupId = 1;
    /**
     * Stays -1 until data arrives; it marks the last position of the member section.
     */
    private int lastGroupMemberIdx = -1;

    public int getLastGroupMemberIdx() {
        return lastGroupMemberIdx;
    }

    @RootContext
    Context Context;
    String member_groups;
    String other_groups;

    @AfterInject
    void afterInject(){
        // Titles are loaded here rather than in field initializers, because Context is injected
        // only before this method runs.
        Resources res = Context.getResources();
        other_groups = res.getString(R.string.other_groups);
        member_groups = res.getString(R.string.admin_groups);
    }

    /**
     * Returns -1 when only the first group is a member, which orders members before non-members.
     * Otherwise groups sort by name, and a pair where either name is null or empty compares as
     * equal.
     */
    final Comparator<Group> Comparator = new Comparator<Group>() {
        @Override
        public int compare(Group group, Group group2) {
            // The member-first order is what add relies on to keep every member group at or before
            // lastGroupMemberIdx.
            boolean member = group.getIsMember();
            if (member != group2.getIsMember())
                return (member)?-1:1;
            if (!StringExtensions.isNullOrEmpty(group.getName()) && !StringExtensions.isNullOrEmpty(group2.getName()))
                return group.getName().compareTo(group2.getName());
            else return 0;
        }
    };

    /**
     * volatile because updateData swaps in a whole new list, whereas add changes the current list
     * in place.
     */
    private volatile List<Group> Groups = new ArrayList<>();

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        GroupListViewItemSimple rowView;
        if (view == null) {
            // inflate a new row view
            rowView = GroupListViewItemSimple_.build(Context);
        } else {
            // reuse the recycled row view
            rowView = (GroupListViewItemSimple) view;
        }
        rowView.bind(getItem(i));
        return rowView;
    }

    @Override
    public int getCount() {
        return Groups.size();
    }

    public boolean hasMemberGroups() { return (lastGroupMemberIdx >= 0); } ;
    /**
     * True when some position lies past the member section. An empty list with an index of -1
     * gives -1 < -1, which is false.
     */
    public boolean hasOtherGroups() { return (lastGroupMemberIdx < Groups.size() - 1); } ;
    public boolean hasBothTypeGroups() { return hasMemberGroups() && hasOtherGroups(); } ;

    @Override
    public Group getItem(int i) {
        return Groups.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position itself is the id, so ids change whenever add re-sorts the list.
        return i;
    }

    @SupposeUiThread
    public void updateData(Collection<Group> newGroups){
        // Copying keeps the adapter independent of later changes to the caller's collection. The
        // order is kept as given, not sorted.
        Groups = new ArrayList<>(newGroups);
        lastGroupMemberIdx = GroupHelper.LastMyGroupIdx(Groups);
        raisePropertyChanged("Count");
        this.notifyDataSetChanged();
    }

    @SupposeUiThread
    public void add(Collection<Group> newGroups){
        Groups.addAll(newGroups);
        // Sorting after appending keeps member groups first, so the recomputed index still splits
        // the two sections correctly.
        Collections.sort(Groups, Comparator);
        lastGroupMemberIdx = GroupHelper.LastMyGroupIdx(Groups);
        raisePropertyChanged("Count");
        this.notifyDataSetChanged();
    }

    public final transient PropertyChangedEventSource OnPropertyChanged = new PropertyChangedEventSource();

    @Override
    public void raisePropertyChanged(String propertyName) {
        OnPropertyChanged.raiseEvent(this, propertyName);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        GroupListViewItemHeader rowView;
        if (convertView == null) {
            // inflate a new header view
            rowView = GroupListViewItemHeader_.build(Context);
        } else {
            // reuse the recycled header view
            rowView = (GroupListViewItemHeader) convertView;
        }
        // Picks the title by section id, so a recycled header view is retitled for its new
        // section.
        rowView.bind(getHeaderId(position) == Header_MemberGroupId?member_groups:other_groups);
        return rowView;
    }

    @Override
    public long getHeaderId(int position) {
        // With both sections, positions up to lastGroupMemberIdx get the member header and later
        // positions get the other header. With one section, every position gets that section's
        // header. Example: an index of 2 among 5 groups gives the member header for positions 0 to
        // 2 and the other header for 3 and 4.
        return hasBothTypeGroups() ?
                (position <= lastGroupMemberIdx)?Header_MemberGroupId:Header_OtherGroupId :
                    (hasMemberGroups())?Header_MemberGroupId:Header_OtherGroupId;
    }
}
