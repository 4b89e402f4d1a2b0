package com.clockbyte.vkgroupwatcher.model;

/**
 * An object identified by a long key
 */
public interface IKeyBased {
    /**
     * Used as the map key by ObservableHashMap, so it should stay fixed while the object is
     * stored.
     */
    long getId();
}
