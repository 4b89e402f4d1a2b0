/*
 * Holds one constant equal to the package name of these classes.
 */
package com.clockbyte.vkgroupwatcher;

public class KnownStrings {

    public static final String APP_PNAME = "com.clockbyte.vkgroupwatcher";
}
