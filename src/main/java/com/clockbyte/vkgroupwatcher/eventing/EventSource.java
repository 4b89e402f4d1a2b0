/*
 * Keeps listeners keyed by their hashCode and hands each raised event to every listener in turn on
 * the calling thread. Adding, removing, raising and counting all share the object's lock, so a
 * listener's handler runs while that lock is held.
 */
package com.clockbyte.vkgroupwatcher.eventing;

import java.util.EventObject;
import java.util.concurrent.ConcurrentHashMap;

public class EventSource {
    private ConcurrentHashMap<Integer,IEventListener> _listeners;

    public EventSource() {
        _listeners = new ConcurrentHashMap<>();
    }

    public synchronized void addListener(IEventListener listener) {
        // Adding the same listener twice leaves a single entry.
        _listeners.put(listener.hashCode(), listener);
    }

    public synchronized IEventListener removeListener(IEventListener listener) {
        return _listeners.remove(listener.hashCode());
    }

    public synchronized void raise(EventObject event) {
        if (event == null)
            throw new NullPointerException();

        for (Integer key : _listeners.keySet()) {
            IEventListener listener = _listeners.get(key);
            listener.handle(event);
        }
    }

    public synchronized int listenersCount() {
        return _listeners.size();
    }
}
