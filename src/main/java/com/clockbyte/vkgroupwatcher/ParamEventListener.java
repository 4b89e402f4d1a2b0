/*
 * Lets typed handlers plug into the generic listener interface by casting each incoming event to
 * ParamEvent<T>.
 */
package com.clockbyte.vkgroupwatcher;

import com.clockbyte.vkgroupwatcher.eventing.IEventListener;

import java.util.EventObject;

abstract public class ParamEventListener<T> implements IEventListener {

    @Override
    public void handle(EventObject event) {
        // Any other event type throws ClassCastException here. The T of the parameter is erased,
        // so it is not checked.
        handle((ParamEvent<T>)event);
    }

    abstract public void handle(ParamEvent<T> event);
}
