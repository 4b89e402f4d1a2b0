/*
 * Response handler base that replaces the raw byte-array callbacks with typed ones. Subclasses
 * implement only the typed callbacks; the raw callbacks throw UnsupportedOperationException if
 * they are ever reached.
 */
package com.clockbyte.vkgroupwatcher.vk;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public abstract class VkApiResponseHandler<TResult> extends AsyncHttpResponseHandler {
    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        throw new UnsupportedOperationException();
    }

    public abstract void onSuccess(TResult result);
    public abstract void onFailure(String message, Throwable error);
}
