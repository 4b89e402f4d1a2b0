/*
 * Generic form of the observable group map: holds any IKeyBased values keyed by getId and raises
 * added, removed and cleared events through a lazily created source typed to IKeyBased.
 */
package com.clockbyte.vkgroupwatcher.model;

import com.clockbyte.vkgroupwatcher.CollectionChangedEvent;
import com.clockbyte.vkgroupwatcher.CollectionChangedEventSource;

import java.util.concurrent.ConcurrentHashMap;

public class ObservableHashMap<T extends IKeyBased> extends ConcurrentHashMap<Long, T> {

    private static final long serialVersionUID = -5707640098880464820L;

    private CollectionChangedEventSource<IKeyBased> CollectionChanged;

    public CollectionChangedEventSource<IKeyBased> OnCollectionChanged() {
        if (CollectionChanged == null)
            CollectionChanged = new CollectionChangedEventSource<>();
        return CollectionChanged;
    }

    public ObservableHashMap() {
    }

    public boolean containsKey(Long key) {
        return super.containsKey(key);
    }

    public T put(T value) throws NullPointerException {
        if (value == null)
            throw new NullPointerException();

        // Reports the value as added even if it replaces one with the same id; the old value is
        // returned but not reported.
        T res = super.put(value.getId(), value);
        OnCollectionChanged().raiseEvent(this, CollectionChangedEvent.CHANGE_TYPE_ADDED, new IKeyBased[]{value}, new IKeyBased[0]);
        return res;
    }

    public T putIfAbsent(T value) throws NullPointerException {
        if (value == null)
            throw new NullPointerException();

        // Fires only for a new id, so callers can merge into the returned existing value.
        T res = super.putIfAbsent(value.getId(), value);
        if (res == null)
            OnCollectionChanged().raiseEvent(this, CollectionChangedEvent.CHANGE_TYPE_ADDED, new IKeyBased[]{value}, new IKeyBased[0]);
        return res;
    }

    @Override
    public void clear() {
        // The event carries empty arrays, so listeners must reread the whole map.
        super.clear();
        OnCollectionChanged().raiseEvent(this, CollectionChangedEvent.CHANGE_TYPE_DRAMATICALLY, new IKeyBased[0], new IKeyBased[0]);
    }

    @Override
    public T remove(Object key) {
        T res = super.remove(key);
        if (res != null)
            OnCollectionChanged().raiseEvent(this, CollectionChangedEvent.CHANGE_TYPE_REMOVED, new IKeyBased[0], new IKeyBased[]{res});
        return res;
    }

}
