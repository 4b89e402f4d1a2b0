/*
 * Declares the app's settings as keys with default values, stored in one preference file named
 * after the interface. CommonPref_ provides typed reads and a chained editor over these same keys.
 */
package com.clockbyte.vkgroupwatcher;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.DefaultInt;
import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(value=SharedPref.Scope.UNIQUE)
public interface CommonPref {
    @DefaultInt(0)
    int version();

    @DefaultBoolean(false)
    boolean wifiOnly();

    @DefaultBoolean(true)
    boolean fetchImages();

    @DefaultBoolean(false)
    boolean silentMode();

    @DefaultBoolean(true)
    boolean sound();

    @DefaultBoolean(true)
    boolean vibro();

    /**
     * The check interval and its unit are stored as two separate ints, defaulting to 1 and 0.
     */
    @DefaultInt(1)
    int checkInterval();

    @DefaultInt(0)
    int checkIntervalUnit();

    @DefaultInt(3)
    int keepHistory();

    @DefaultInt(0)
    int selectedWatcherIndex();

    /**
     * Defaults to an empty string, which stands for no stored sound URL.
     */
    @DefaultString("")
    String urlSound();

    @DefaultBoolean(true)
    boolean doNotify();

    @DefaultBoolean(true)
    boolean showImagePermissionRequired();
}
