/*
 * Row view types: MSG_TEXT for text-only rows, MSG_FULL for rows with photos.
 */
package com.clockbyte.vkgroupwatcher.activities.adapters;

public final class MessagesAdapterItemTypes {
    public static final int MSG_TEXT = 0;
    public static final int MSG_FULL = 1;
}
