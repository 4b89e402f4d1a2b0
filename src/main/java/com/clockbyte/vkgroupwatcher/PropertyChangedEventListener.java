/*
 * Lets handlers plug into the generic listener interface by casting each event to
 * PropertyChangedEvent. Any other event type throws ClassCastException before the abstract handler
 * runs.
 */
package com.clockbyte.vkgroupwatcher;

import com.clockbyte.vkgroupwatcher.eventing.IEventListener;

import java.util.EventObject;

abstract public class PropertyChangedEventListener implements IEventListener {

    @Override
    public void handle(EventObject event) {
        handle((PropertyChangedEvent)event);
    }

    abstract public void handle(PropertyChangedEvent event);
}
