// Stand-in for Firebase JobDispatcher's SimpleJobService (the library is not served here).
// Own code: a platform JobService that runs onRunJob off the main thread and then finishes the job.
package com.firebase.jobdispatcher;

import android.app.job.JobService;

public abstract class SimpleJobService extends JobService {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAIL_RETRY = 1;

    @Override
    public boolean onStartJob(final android.app.job.JobParameters params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int result = onRunJob(new JobParameters(params));
                jobFinished(params, result == RESULT_FAIL_RETRY);
            }
        }, "SimpleJobService").start();
        return true;
    }

    @Override
    public boolean onStopJob(android.app.job.JobParameters params) {
        return false;
    }

    /**
     * Runs on a background thread; returns RESULT_SUCCESS, or RESULT_FAIL_RETRY to run it again after a back-off.
     */
    public abstract int onRunJob(JobParameters job);
}
