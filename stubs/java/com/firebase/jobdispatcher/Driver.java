// Stand-in for Firebase JobDispatcher's Driver (the library is not served here).
// Own code: what schedules a built Job.
package com.firebase.jobdispatcher;

public interface Driver {
    /**
     * @return true when the job was scheduled (or an equal job is kept as it is)
     */
    boolean schedule(Job job);

    /**
     * Cancels the job scheduled with this tag, if any.
     */
    void cancel(String tag);
}
