/*
 * Text handler set to synchronous mode, so loopj calls back on the thread that sent the request
 * and the caller can read Result as soon as the send returns.
 */
package com.clockbyte.vkgroupwatcher.vk;

import com.loopj.android.http.TextHttpResponseHandler;

/**
 * Response handler working in synchronous mode.
 */

public abstract class VkSyncResponseHandler<TResult> extends TextHttpResponseHandler{

    VkResponse<TResult> Result;

    public VkSyncResponseHandler() {
        setUseSynchronousMode(true);
    }
}
