// Stand-in for Firebase JobDispatcher's GooglePlayDriver (the library is not served here).
// Own code: instead of Google Play services it hands each job to Android's JobScheduler.
package com.firebase.jobdispatcher;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

public final class GooglePlayDriver implements Driver {

    private static final long INITIAL_BACKOFF_MS = 30 * 1000L;

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public boolean schedule(Job job) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The tag gives the job id, so a job with the same tag replaces the earlier one.
        int jobId = job.getTag().hashCode();
        if (!job.shouldReplaceCurrent() && scheduler.getPendingJob(jobId) != null)
            return true;

        JobInfo.Builder info = new JobInfo.Builder(jobId, new ComponentName(context, job.getService()));
        Trigger trigger = job.getTrigger();
        if (job.isRecurring()) {
            info.setPeriodic(trigger.getWindowEnd() * 1000L,
                    (trigger.getWindowEnd() - trigger.getWindowStart()) * 1000L);
        } else {
            info.setMinimumLatency(trigger.getWindowStart() * 1000L);
            info.setOverrideDeadline(trigger.getWindowEnd() * 1000L);
        }

        int constraints = job.getConstraints();
        if ((constraints & Constraint.ON_UNMETERED_NETWORK) != 0)
            info.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
        else if ((constraints & Constraint.ON_ANY_NETWORK) != 0)
            info.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        // Persisting across reboots needs the RECEIVE_BOOT_COMPLETED permission.
        info.setPersisted(job.getLifetime() == Lifetime.FOREVER);

        if (job.getRetryStrategy() == RetryStrategy.DEFAULT_EXPONENTIAL)
            info.setBackoffCriteria(INITIAL_BACKOFF_MS, JobInfo.BACKOFF_POLICY_EXPONENTIAL);

        return scheduler.schedule(info.build()) == JobScheduler.RESULT_SUCCESS;
    }

    @Override
    public void cancel(String tag) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.cancel(tag.hashCode());
    }
}
