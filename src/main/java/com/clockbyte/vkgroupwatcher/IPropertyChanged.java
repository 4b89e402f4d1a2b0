/*
 * Lets an object announce that the named property has changed.
 */
package com.clockbyte.vkgroupwatcher;

public interface IPropertyChanged {
    public abstract void raisePropertyChanged (String propertyName);
}
