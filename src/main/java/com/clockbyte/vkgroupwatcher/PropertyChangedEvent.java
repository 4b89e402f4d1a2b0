/*
 * An event that carries the source and the name of a changed property. PropertyChangedEventSource
 * creates it and PropertyChangedEventListener casts incoming events back to it.
 */
package com.clockbyte.vkgroupwatcher;

import java.util.EventObject;

public class PropertyChangedEvent extends EventObject {

    private static final long serialVersionUID = 4718498490089257391L;

    private String PropertyName;

    public PropertyChangedEvent(Object source, String propertyName) {
        super(source);
        this.PropertyName = propertyName;
    }

    public String GetPropertyName(){
        return PropertyName;
    }

}
