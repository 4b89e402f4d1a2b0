/*
 * Event that carries a change kind together with copies of the added and removed elements. It is
 * raised through CollectionChangedEventSource.
 */
package com.clockbyte.vkgroupwatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

public class CollectionChangedEvent<T> extends EventObject {

    /**
     * Intended values for changeType; the constructor does not check that one of them is passed.
     */
    public static final int CHANGE_TYPE_NONE=-1;
    public static final int CHANGE_TYPE_ADDED=0;
    public static final int CHANGE_TYPE_REMOVED=1;
    public static final int CHANGE_TYPE_DRAMATICALLY=2;

    private static final long serialVersionUID = 6685918166372324143L;
    private final List<T> NewElements;
    private final List<T> OldElements;

    private int ChangeType;

    /**
     * Both arrays must be non-null, because Arrays.asList throws on a null array; pass an empty
     * array when there are no elements. The elements are copied into ArrayLists, so later writes
     * to the arrays do not show here.
     */
    public CollectionChangedEvent(Object source, int changeType, T[] newElements, T[] oldElements) {
        super(source);
        ChangeType = changeType;
        NewElements = new ArrayList<T>(Arrays.asList(newElements));
        OldElements = new ArrayList<T>(Arrays.asList(oldElements));
    }

    /**
     * Returns the internal list itself, so any change made through it alters the event.
     */
    public List<T> getNewElements() {
        return NewElements;
    }

    public List<T> getOldElements() {
        return OldElements;
    }

    public int getChangeType() {
        return ChangeType;
    }
}
