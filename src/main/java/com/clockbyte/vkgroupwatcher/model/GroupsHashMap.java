/*
 * Concurrent map of groups keyed by id that reports adds, removals and clears to listeners through
 * a lazily created CollectionChangedEventSource. The one-argument put and putIfAbsent take the key
 * from the group; the inherited two-argument put raises no event. The map parcels as a list of its
 * values and is rebuilt entry by entry.
 */
package com.clockbyte.vkgroupwatcher.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.clockbyte.vkgroupwatcher.CollectionChangedEvent;
import com.clockbyte.vkgroupwatcher.CollectionChangedEventSource;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class GroupsHashMap extends ConcurrentHashMap<Long, Group> implements Parcelable {

    private static final long serialVersionUID = -5707640098880464820L;

    private CollectionChangedEventSource<Group> CollectionChanged;

    /**
     * Created on first use, so every caller of this instance shares one source; the source is not
     * parceled.
     */
    public CollectionChangedEventSource<Group> OnCollectionChanged() {
        if (CollectionChanged == null)
            CollectionChanged = new CollectionChangedEventSource<>();
        return CollectionChanged;
    }

    public GroupsHashMap() {
    }

    public boolean containsKey(Long key) {
        return super.containsKey(key);
    }

    public Group put(Group value) throws NullPointerException {
        if (value == null)
            throw new NullPointerException();

        // Raises an added event even when the id already had a group; the replaced group is
        // returned but not reported as removed.
        Group res = super.put(value.getId(), value);
        OnCollectionChanged().raiseEvent(this, CollectionChangedEvent.CHANGE_TYPE_ADDED, new Group[]{value}, new Group[0]);
        return res;
    }

    public Group putIfAbsent(Group value) throws NullPointerException {
        if (value == null)
            throw new NullPointerException();

        Group res = super.putIfAbsent(value.getId(), value);
        // Fires only when the id was new; an existing group is returned untouched, which
        // GroupHelper.refreshGroups relies on to update it in place.
        if (res == null)
            OnCollectionChanged().raiseEvent(this, CollectionChangedEvent.CHANGE_TYPE_ADDED, new Group[]{value}, new Group[0]);
        return res;
    }

    @Override
    public void clear() {
        super.clear();
        OnCollectionChanged().raiseEvent(this, CollectionChangedEvent.CHANGE_TYPE_DRAMATICALLY, new Group[0], new Group[0]);
    }

    @Override
    public Group remove(Object key) {
        Group res = super.remove(key);
        // Removing an absent key raises nothing.
        if (res != null)
            OnCollectionChanged().raiseEvent(this, CollectionChangedEvent.CHANGE_TYPE_REMOVED, new Group[0], new Group[]{res});
        return res;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(new ArrayList<>(values()));
    }

    public static final Parcelable.Creator<GroupsHashMap> CREATOR = new Parcelable.Creator<GroupsHashMap>() {
        @Override
        public GroupsHashMap[] newArray(int size) {
            return new GroupsHashMap[size];
        }

        @Override
        public GroupsHashMap createFromParcel(Parcel source) {
            return new GroupsHashMap(source);
        }
    };

    public GroupsHashMap(Parcel source) {
        ArrayList<Group> tempList = new ArrayList<>();
        source.readList(tempList, Group.class.getClassLoader());
        for (Group g : tempList) {
            // Uses the inherited two-argument put, so rebuilding from a parcel raises no events.
            put(g.getId(), g);
        }
    }


    public Group[] toArray() {
        return values().toArray(new Group[0]);
    }
}
