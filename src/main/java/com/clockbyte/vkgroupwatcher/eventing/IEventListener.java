/*
 * Callback that EventSource.raise calls with each raised event.
 */
package com.clockbyte.vkgroupwatcher.eventing;

import java.util.EventObject;

public interface IEventListener {
    public void handle(EventObject e);
}
