// Stand-in for Firebase JobDispatcher's RetryStrategy (the library is not served here).
// Own code: the back-off applied when a run asks to be retried.
package com.firebase.jobdispatcher;

public final class RetryStrategy {
    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy();

    private RetryStrategy() {
    }
}
