// Stand-in for Firebase JobDispatcher's Trigger (the library is not served here).
// Own code: the window, in seconds from scheduling, in which a job may run.
package com.firebase.jobdispatcher;

public final class Trigger {

    private final int windowStart;
    private final int windowEnd;

    private Trigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger(windowStart, windowEnd);
    }

    public int getWindowStart() {
        return windowStart;
    }

    public int getWindowEnd() {
        return windowEnd;
    }
}
