/*
 * An event that carries one typed value next to its source. ParamEventSource creates it and
 * ParamEventListener reads it.
 */
package com.clockbyte.vkgroupwatcher;

import java.util.EventObject;

public class ParamEvent<T> extends EventObject {

    private T Parameter;

    public T getParameter() {
        return Parameter;
    }

    public ParamEvent(Object source, T parameter) {
        super(source);
        this.Parameter = parameter;
    }
}
