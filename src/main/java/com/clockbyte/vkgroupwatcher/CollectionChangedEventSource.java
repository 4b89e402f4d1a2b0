/*
 * Packs a change kind and element arrays into a CollectionChangedEvent and passes it to
 * EventSource.raise. The method is synchronized, so raises from one source do not overlap.
 */
package com.clockbyte.vkgroupwatcher;

import com.clockbyte.vkgroupwatcher.eventing.EventSource;

public class CollectionChangedEventSource<T> extends EventSource {
    public synchronized void raiseEvent (Object source,
                                         int changeType,
                                         T[] newElements,
                                         T[] oldElements) {
        super.raise(new CollectionChangedEvent<T>(source, changeType, newElements, oldElements));
    }
}
