// Stand-in for Firebase JobDispatcher's JobParameters (the library is not served here).
// Own code: the run handed to SimpleJobService.onRunJob, over the platform's parameters.
package com.firebase.jobdispatcher;

public final class JobParameters {

    private final android.app.job.JobParameters platformParameters;

    JobParameters(android.app.job.JobParameters platformParameters) {
        this.platformParameters = platformParameters;
    }

    android.app.job.JobParameters getPlatformParameters() {
        return platformParameters;
    }
}
