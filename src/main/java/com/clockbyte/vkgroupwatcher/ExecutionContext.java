/*
 * Base class for a task's callbacks, taking progress values of type TResult and holding the task's
 * CancelationToken.
 */
package com.clockbyte.vkgroupwatcher;

import com.clockbyte.vkgroupwatcher.common.CancelationToken;

public abstract class ExecutionContext<TResult>{
    public final CancelationToken CancelationToken;

    public ExecutionContext(){
        CancelationToken=new CancelationToken();
    }

    /**
     * Passing one token to several contexts lets them share its cancel state.
     */
    public ExecutionContext(CancelationToken cancelationToken){
        this.CancelationToken=cancelationToken;
    }

    public abstract boolean OnError(Throwable exception, long taskId);

    public abstract void onProgress(TResult message) throws Throwable;

    /**
     * Does nothing unless overridden.
     */
    public void onFinish() throws Throwable{}
}
