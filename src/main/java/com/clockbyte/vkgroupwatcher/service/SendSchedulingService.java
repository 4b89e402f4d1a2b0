/*
 * Keeps one recurring Firebase dispatcher job whose runs ask WatcherServiceHelper to start the
 * watcher service. scheduleJob reads the Wi-Fi and interval preferences, then either cancels the
 * job or builds and schedules it under a fixed tag.
 */
package com.clockbyte.vkgroupwatcher.service;

import android.content.Context;

import com.clockbyte.vkgroupwatcher.CommonPref_;
import com.clockbyte.vkgroupwatcher.common.CbLog;
import com.clockbyte.vkgroupwatcher.environment.EnvironmentManager_;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.SimpleJobService;
import com.firebase.jobdispatcher.Trigger;

public class SendSchedulingService extends SimpleJobService {
    /**
     * A single tag is shared by cancel and schedule, so with setReplaceCurrent a new schedule
     * replaces the earlier job instead of adding another.
     */
    private static final String GroupWatchTag="GroupWatchTag";
    public static final String TAG="SendPostService";

    @Override
    public int onRunJob(JobParameters job) {
        CbLog.i(TAG,"onRunJob");
        // The service starts only when the environment manager grants work permission; otherwise
        // this run does nothing.
        WatcherServiceHelper.tryStartService(EnvironmentManager_.getInstance_(this),this);
        // RESULT_SUCCESS reports the run as successful, so the dispatcher does not apply the retry
        // strategy.
        return RESULT_SUCCESS;
    }

    public static boolean scheduleJob(final Context context) {
        CbLog.i(TAG,"scheduling job...");
        CommonPref_ pref_ = new CommonPref_(context);
        boolean wifiOnly = pref_.wifiOnly().getOr(false);
        // With Wi-Fi only set, the job waits for an unmetered network; by default any connection
        // will do.
        int internetConstraint = wifiOnly ? Constraint.ON_UNMETERED_NETWORK : Constraint.ON_ANY_NETWORK;
        Integer minInterval = pref_.checkInterval().getOr(1);
        // The preference is taken as minutes and converted to seconds for the trigger, e.g. 1
        // gives 60.
        int schedInterval = minInterval * 60;
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        // Zero or negative means the user switched checking off; nothing is scheduled and the
        // existing job is cancelled.
        if(minInterval<=0){
            CbLog.i(TAG,"minInterval is 0 so the search was switched off by user");
            dispatcher.cancel(GroupWatchTag);
            return false;
        }

        // The window runs from one interval to two, e.g. 60 to 120 seconds for the default of 1;
        // the job recurs and lasts across reboots.
        Job scheduledJob = dispatcher.newJobBuilder()
                .setService(SendSchedulingService.class)
                .setTag(GroupWatchTag)
                .setRecurring(true)
                .setLifetime(Lifetime.FOREVER)
                .setTrigger(Trigger.executionWindow(schedInterval, schedInterval * 2))
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(
                        internetConstraint
                )
                .build();

        try {
            // mustSchedule throws on failure, which is logged and reported to the caller as false.
            dispatcher.mustSchedule(scheduledJob);

            return true;
        } catch (FirebaseJobDispatcher.ScheduleFailedException e) {
            CbLog.w(TAG, e.getMessage(), e);
            return false;
        }
    }
}
