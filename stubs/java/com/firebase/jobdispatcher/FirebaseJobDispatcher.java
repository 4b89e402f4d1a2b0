// Stand-in for Firebase JobDispatcher's FirebaseJobDispatcher (the library is not served here).
// Own code written from the app's callers; the jobs go to Android's JobScheduler through the driver.
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {

    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /**
     * Throws when the driver could not schedule the job.
     */
    public void mustSchedule(Job job) {
        if (!driver.schedule(job)) {
            throw new ScheduleFailedException("Failed to schedule the job " + job.getTag());
        }
    }

    /**
     * Cancels the job with this tag; nothing happens when none is scheduled.
     */
    public void cancel(String tag) {
        driver.cancel(tag);
    }

    public static final class ScheduleFailedException extends RuntimeException {
        public ScheduleFailedException(String message) {
            super(message);
        }
    }
}
