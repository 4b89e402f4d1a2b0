/*
 * Holds the string constants used as intent actions and extra keys, so that senders and receivers
 * agree on them. Intents match on the exact string value, not on the constant's name, and several
 * values are worded differently from their names; changing a value stops matching with any code
 * still using the old one. Parameter keys are built from Prefix, except IntentFindedMessage.
 */
package com.clockbyte.vkgroupwatcher.eventing;

public class IntentKeys {
    public static final String Authorize = "com.clockbyte.vkgroupwatcher.Authorize";

    //global android broadcasts
    public static final String ACTION_SERVICE_START_ALL = "com.clockbyte.vkgroupwatcher.ACTION_SERVICE_START_ALL";
    public static final String ACTION_SERVICE_START_IF_NEED = "com.clockbyte.vkgroupwatcher.ACTION_SERVICE_START_IF_NEED";

    //android alarms
    public static final String ACTION_TIME_FOR_CHECKING = "com.clockbyte.vkgroupwatcher.ACTION_TIME_FOR_CHECKING";

    //internal broadcasts
    public static final String ACTION_SERVICE_REMOVE_WATCHER = "com.clockbyte.vkgroupwatcher.ACTION_SERVICE_REMOVE_GROUP_WATCHER";
    public static final String ACTION_SERVICE_ADD_WATCHER = "com.clockbyte.vkgroupwatcher.ACTION_SERVICE_ADD_GROUP_WATCHER";
    public static final String ACTION_REFRESH_WATCHERS_STATE = "com.clockbyte.vkgroupwatcher.ACTION_REFRESH_GROUPS_STATE";
    /**
     * Broadcasts sends this action with a long WatcherId extra, and receivers must register for
     * this same value.
     */
    public static final String ACTION_WATCHER_IS_REMOVED = "com.clockbyte.vkgroupwatcher.GROUP_IS_REMOVED_FROM_CLEANING";
    public static final String ACTION_WATCHER_IS_ADDED = "com.clockbyte.vkgroupwatcher.GROUP_IS_ADDED_TO_CLEANING";
    public static final String ACTION_GROUP_ACCESS_DENIED = "com.clockbyte.vkgroupwatcher.GROUP_ACCESS_DENIED";
    public static final String ACTION_FINDED_MESSAGES = "com.clockbyte.vkgroupwatcher.SERVICE_FINDED_MESSAGES";
    public static final String ACTION_WATCHING_IS_STARTED = "com.clockbyte.vkgroupwatcher.ACTION_WATCHING_IS_STARTED";
    public static final String ACTION_WATCHING_PROGRESS = "com.clockbyte.vkgroupwatcher.ACTION_WATCHING_PROGRESS";
    public static final String ACTION_WATCHING_IS_FINISHED = "com.clockbyte.vkgroupwatcher.SERVICE_CLEANING_IS_FINISHED";
    /**
     * Sent by Broadcasts with a boolean IsConnected extra.
     */
    public static final String ACTION_CONNECTIVITY_IS_CHANGED = "com.clockbyte.vkgroupwatcher.CONNECTIVITY_IS_CHANGED";
    /**
     * Carries one boolean extra whose key names the changed setting, such as Wifi.
     */
    public static final String ACTION_ENVIRONMENT_IS_CHANGED = "com.clockbyte.vkgroupwatcher.ENVIRONMENT_IS_CHANGED";
    public static final String ACTION_SERVICE_UPDATE_NEXT_CHEKING_TIME = "com.clockbyte.vkgroupwatcher.ACTION_SERVICE_UPDATE_NEXT_CHEKING_TIME";
    public static final String ACTION_GROUPWATCHER_IS_REMOVED = "com.clockbyte.vkgroupwatcher.ACTION_GROUPWATCHER_IS_REMOVED";
    public static final String ACTION_GROUPWATCHER_IS_CLICKED = "com.clockbyte.vkgroupwatcher.ACTION_GROUPWATCHER_IS_CLICKED";
    public static final String ACTION_WATCHER_EDIT_IS_REQUESTED = "com.clockbyte.vkgroupwatcher.ACTION_WATCHER_EDIT_IS_REQUESTED";
    public static final String ACTION_MESSAGE_IS_READ = "com.clockbyte.vkgroupwatcher.ACTION_MESSAGE_IS_READ";
    public static final String ACTION_SERVICE_REFRESH_WATCHERS_STATE = "com.clockbyte.vkgroupwatcher.ACTION_SERVICE_REFRESH_GROUPS_STATE";

    public static final String ACTION_LOGOUT = "com.clockbyte.vkgroupwatcher.LOGOUT";
    public static final String ACTION_LICENSE_RESPONSE = "com.clockbyte.vkgroupwatcher.LICENSE_RESPONCE";

    //parameters
    public static final String Prefix = "com.clockbyte.vkgroupwatcher.";
    /**
     * Key made of Prefix followed by GroupId; Broadcasts puts a long under it for the
     * access-denied event.
     */
    public static final String GroupId = Prefix + "GroupId";
    public static final String GroupWatcherId = Prefix + "GroupWatcherId";
    public static final String LastCheckingTime = Prefix + "LastCleaningTime";
    /**
     * Key that the environment receiver uses for the Wi-Fi on/off boolean.
     */
    public static final String Wifi = Prefix + "Wifi";
    public static final String Charge = Prefix + "Charge";
    public static final String IsConnected = Prefix + "IsConnected";
    public static final String WatcherId = Prefix + "WatcherId";
    public static final String MessageId = Prefix + "MessageId";
    public static final String Progress = Prefix + "Progress";
    /**
     * Unlike the other parameter keys this one has no Prefix; Broadcasts uses it for the
     * found-messages list.
     */
    public static final String IntentFindedMessage = "CleanGroupProgress";
    public static final String addGroupWatcherKey = Prefix + "addGroupWatcherKey";
    public static final String addWatcherKey = Prefix + "addWatcherKey";
    public static final String licenseResponceTypeKey = Prefix + "licenseResponceType";
    public static final String licenseResponceErrorTypeKey = Prefix + "licenseResponceErrorTypeKey";
}
