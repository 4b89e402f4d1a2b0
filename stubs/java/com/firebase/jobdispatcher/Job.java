// Stand-in for Firebase JobDispatcher's Job and Job.Builder (the library is not served here).
// Own code: the settings of one job, read by the driver.
package com.firebase.jobdispatcher;

import android.app.job.JobService;

public final class Job {

    private final Class<? extends JobService> service;
    private final String tag;
    private final boolean recurring;
    private final int lifetime;
    private final Trigger trigger;
    private final boolean replaceCurrent;
    private final RetryStrategy retryStrategy;
    private final int constraints;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        recurring = builder.recurring;
        lifetime = builder.lifetime;
        trigger = builder.trigger;
        replaceCurrent = builder.replaceCurrent;
        retryStrategy = builder.retryStrategy;
        constraints = builder.constraints;
    }

    public Class<? extends JobService> getService() {
        return service;
    }

    public String getTag() {
        return tag;
    }

    public boolean isRecurring() {
        return recurring;
    }

    public int getLifetime() {
        return lifetime;
    }

    public Trigger getTrigger() {
        return trigger;
    }

    public boolean shouldReplaceCurrent() {
        return replaceCurrent;
    }

    public RetryStrategy getRetryStrategy() {
        return retryStrategy;
    }

    public int getConstraints() {
        return constraints;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private boolean recurring;
        private int lifetime = Lifetime.UNTIL_NEXT_BOOT;
        private Trigger trigger;
        private boolean replaceCurrent;
        private RetryStrategy retryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;
        private int constraints;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            this.retryStrategy = retryStrategy;
            return this;
        }

        /**
         * Takes Constraint flags; they are combined.
         */
        public Builder setConstraints(int... constraints) {
            int all = 0;
            for (int c : constraints) all |= c;
            this.constraints = all;
            return this;
        }

        /**
         * This stub throws IllegalArgumentException for a missing service, tag or trigger; the
         * library checks the job through the dispatcher's validator and throws its own
         * ValidationException.
         */
        public Job build() {
            if (service == null || tag == null || trigger == null)
                throw new IllegalArgumentException("A job needs a service, a tag and a trigger");
            return new Job(this);
        }
    }
}
