/*
 * An abstract HTTP response handler with added callbacks: overall success, failure with a message,
 * and progress of an item as a value out of maxValue.
 */
package com.clockbyte.vkgroupwatcher;

import com.loopj.android.http.AsyncHttpResponseHandler;

abstract public class RecursiveResponseHandler<TItem> extends AsyncHttpResponseHandler {

    abstract public void onSuccess();

    abstract public void onFailure(String responseString, Throwable throwable);

    abstract public void onProgress(TItem task, int maxValue, int progress);
}
