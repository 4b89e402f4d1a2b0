// Stand-in for Firebase JobDispatcher's Constraint (the library is not served here).
// Own code: network constraint flags handed to Job.Builder.setConstraints.
package com.firebase.jobdispatcher;

public final class Constraint {
    public static final int ON_ANY_NETWORK = 1;
    public static final int ON_UNMETERED_NETWORK = 1 << 1;

    private Constraint() {
    }
}
