/*
 * Integer request codes spaced ten apart; each must stay distinct so a handler comparing against
 * them can tell which request a result answers.
 */
package com.clockbyte.vkgroupwatcher.eventing;

public class RequestCodes {
    public static final int LOGIN_REQUEST = 100;
    public static final int PREFERENCES_REQUEST = 110;
    public static final int SOUND_PICKER_REQUEST = 120;
    public static final int WATCHER_EDIT_REQUEST = 130;
    public static final int WATCHER_ADDGROUP_REQUEST = 140;
    public static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 150;
    public static final int REQUEST_PERMISSION_SETTINGS_SCREEN = 160;
}
