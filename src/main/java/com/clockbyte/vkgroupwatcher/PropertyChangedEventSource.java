/*
 * Wraps a property name and its source in a PropertyChangedEvent and hands it to the inherited
 * raise while holding this object's lock.
 */
package com.clockbyte.vkgroupwatcher;

import com.clockbyte.vkgroupwatcher.eventing.EventSource;

public class PropertyChangedEventSource extends EventSource {

    public synchronized void raiseEvent(Object source, String propertyName){
        raise(new PropertyChangedEvent(source, propertyName));
    }

}
