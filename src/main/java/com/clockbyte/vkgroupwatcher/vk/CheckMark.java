/*
 * Records how far a wall check has read: the newest post id and date seen, plus a minimum date
 * fixed when the mark is built. updateIfNewer advances the mark only for a strictly later post,
 * while update moves it unconditionally.
 */
package com.clockbyte.vkgroupwatcher.vk;

import com.clockbyte.vkgroupwatcher.common.DateExtensions;
import com.clockbyte.vkgroupwatcher.model.WallMessage;

import java.text.MessageFormat;

public final class CheckMark {
    private static final MessageFormat toStringFormat = new MessageFormat(
            "Message Id: {0}, Date: {1}, MimimumDate: {2}");
    private long MinimumDate;
    private long LastDate;
    private long LastPostId;

    public CheckMark(long minimumDate, long lastDate, long lastPostId) {
        this.MinimumDate = minimumDate;
        this.LastDate = lastDate;
        this.LastPostId = lastPostId;
    }

    public long getLastDate() {
        return this.LastDate;
    }

    public long getLastPostId() {
        return this.LastPostId;
    }

    long getMinimumDate() {
        return this.MinimumDate;
    }

    /**
     * A post with the same date as LastDate does not count as newer. With LastDate 1000, a post at
     * 1000 returns false, and one at 1001 moves both the id and the date.
     */
    boolean updateIfNewer(WallMessage message) {
        if (message.date > LastDate) {
            update(message);
            return true;
        }

        return false;
    }

    public void update(WallMessage message) {
        this.LastPostId = message.id;
        this.LastDate = message.date;
    }

    @Override
    public String toString() {
        return toStringFormat.format(new Object[]{this.LastPostId, DateExtensions.ToDateString(this.LastDate), DateExtensions.ToDateString(this.MinimumDate)});
    }

}
