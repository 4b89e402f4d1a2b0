package com.clockbyte.vkgroupwatcher.common;

/**
 * Set on one thread, read on another.
 */
public class CancelationToken {
    private volatile boolean cancel;

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean getCancel() {
        return cancel;
    }
}
