/*
 * Wraps in-process messaging through LocalBroadcastManager. Most events have a filter getter, a
 * register helper and a send helper that builds an Intent with an action from IntentKeys plus an
 * optional extra. A producer such as the environment receiver calls a send method, and any
 * receiver registered through the matching helper gets the intent on the main thread. These
 * broadcasts never leave the process, and a receiver registered here must later be removed with
 * unregisterReceiver using the same object.
 */
package com.clockbyte.vkgroupwatcher.eventing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.clockbyte.vkgroupwatcher.model.FoundMessage;

import java.util.ArrayList;

public final class Broadcasts {

    /**
     * A new filter is built on each call and holds only the action, so extras play no part in
     * matching.
     */
    public static IntentFilter getLogoutFilter() {
        return new IntentFilter(IntentKeys.ACTION_LOGOUT);
    }

    public static void registerLogoutReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, getLogoutFilter());
    }

    public static void sendLogoutBroadcast(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(IntentKeys.ACTION_LOGOUT));
    }

    /**
     * Matches the action that sendFindedMessagesBroadcast sends.
     */
    public static IntentFilter getWatchingProgressFilter() {
        return new IntentFilter(IntentKeys.ACTION_FINDED_MESSAGES);
    }

    public static void registerWatchingProgressReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, getWatchingProgressFilter());
    }

    /**
     * The list travels as a parcelable array-list extra under IntentKeys.IntentFindedMessage, so
     * FoundMessage must be Parcelable and receivers read it back with getParcelableArrayListExtra.
     */
    public static void sendFindedMessagesBroadcast(Context context, ArrayList<FoundMessage> messages) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(IntentKeys.ACTION_FINDED_MESSAGES)
                .putParcelableArrayListExtra(IntentKeys.IntentFindedMessage, messages));
    }

    public static IntentFilter getWatchingIsStartedFilter() {
        return new IntentFilter(IntentKeys.ACTION_WATCHING_IS_STARTED);
    }

    public static void registerWatchingIsStartedReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, getWatchingIsStartedFilter());
    }

    public static void sendWatchingIsStartedBroadcast(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(IntentKeys.ACTION_WATCHING_IS_STARTED));
    }

    /**
     * Progress is an int extra under IntentKeys.Progress, and only receivers registered for
     * ACTION_WATCHING_PROGRESS get it.
     */
    public static void sendWatchingProgressBrodcast(Context context, int progress) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(IntentKeys.ACTION_WATCHING_PROGRESS)
                .putExtra(IntentKeys.Progress, progress));
    }

    public static IntentFilter getWatchingIsFinishedFilter() {
        return new IntentFilter(IntentKeys.ACTION_WATCHING_IS_FINISHED);
    }

    public static void registerWatchingIsFinishedReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, getWatchingIsFinishedFilter());
    }

    public static void sendWatchingIsFinishedBroadcast(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(IntentKeys.ACTION_WATCHING_IS_FINISHED));
    }

    public static IntentFilter getRefreshWatchersStateFilter() {
        return new IntentFilter(IntentKeys.ACTION_REFRESH_WATCHERS_STATE);
    }

    public static void registerRefreshWatchersStateReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, getRefreshWatchersStateFilter());
    }

    public static void sendRefreshWatchersStateBroadcast(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(IntentKeys.ACTION_REFRESH_WATCHERS_STATE));
    }

    /**
     * Ids go out as long extras, so receivers must read them with getLongExtra; getIntExtra would
     * return its default value.
     */
    public static void sendGroupAccessDeniedBroadcast(Context context, long groupId){
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(IntentKeys.ACTION_GROUP_ACCESS_DENIED).putExtra(IntentKeys.GroupId, groupId));
    }

    public static void sendWatcherIsRemovedBroadcast(Context context, long watcherId){
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(IntentKeys.ACTION_WATCHER_IS_REMOVED).putExtra(IntentKeys.WatcherId, watcherId));
    }

    /**
     * Registers for the connectivity action, whose boolean IsConnected extra is set by
     * sendConnectivityIsChangedBroadcast.
     */
    public static void registerConnectivityIsChangedBroadcast(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(IntentKeys.ACTION_CONNECTIVITY_IS_CHANGED);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public static void sendConnectivityIsChangedBroadcast(Context context, boolean isConnected){
        Intent intent = new Intent(IntentKeys.ACTION_CONNECTIVITY_IS_CHANGED);
        intent.putExtra(IntentKeys.IsConnected, isConnected);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void registerEnvironmentIsChangedBroadcast(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(IntentKeys.ACTION_ENVIRONMENT_IS_CHANGED);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * paramKey names the extra, so one action can carry different settings; for example, key
     * IntentKeys.Wifi with false tells listeners that Wi-Fi was lost.
     */
    public static void sendEnvironmentIsChangedBroadcast(Context context, String paramKey, boolean isEnabled) {
        Intent intent = new Intent(IntentKeys.ACTION_ENVIRONMENT_IS_CHANGED);
        intent.putExtra(paramKey, isEnabled);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static IntentFilter getGroupWatcherIsRemovedFilter() {
        return new IntentFilter(IntentKeys.ACTION_GROUPWATCHER_IS_REMOVED);
    }

    public static void registerGroupWatcherIsRemovedBroadcast(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, getGroupWatcherIsRemovedFilter());
    }

    /**
     * Uses the same extra key as the click broadcast below, so listeners tell the two apart only
     * by action.
     */
    public static void sendGroupWatcherIsRemovedBroadcast(Context context, long groupWatcherId) {
        Intent intent = new Intent(IntentKeys.ACTION_GROUPWATCHER_IS_REMOVED);
        intent.putExtra(IntentKeys.GroupWatcherId, groupWatcherId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendGroupWatcherIsClickedBroadcast(Context context, long groupWatcherId){
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(IntentKeys.ACTION_GROUPWATCHER_IS_CLICKED).putExtra(IntentKeys.GroupWatcherId, groupWatcherId));
    }

    public static void sendMessageIsReadBroadcast(Context context, long messageId){
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(IntentKeys.ACTION_MESSAGE_IS_READ).putExtra(IntentKeys.MessageId, messageId));
    }

    /**
     * Removes the receiver from every action it was registered for in this manager.
     */
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
