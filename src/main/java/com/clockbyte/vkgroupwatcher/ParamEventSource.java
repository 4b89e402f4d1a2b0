/*
 * Wraps the source and data in a ParamEvent and passes it to the inherited raise, holding this
 * object's lock.
 */
package com.clockbyte.vkgroupwatcher;

import com.clockbyte.vkgroupwatcher.eventing.EventSource;

public class ParamEventSource<T> extends EventSource {

    public synchronized void raiseEvent(Object source, T data){
        raise(new ParamEvent<T>(source, data));
    }
}
