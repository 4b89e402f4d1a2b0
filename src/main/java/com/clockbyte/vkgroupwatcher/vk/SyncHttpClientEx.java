/*
 * Runs blocking HTTP requests for the VK client and turns each outcome into a VkResponse. Every
 * request uses a one-off handler whose callbacks store the response in the handler's Result. The
 * method returns that Result once the synchronous call completes. A post is retried once after a
 * socket timeout; a get is not retried.
 */
package com.clockbyte.vkgroupwatcher.vk;

import android.content.Context;

import com.clockbyte.vkgroupwatcher.common.CbLog;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;

import java.net.SocketTimeoutException;
import java.net.URI;

public class SyncHttpClientEx extends SyncHttpClient {
    private final static String TAG = "SyncHttpClientEx";
    private final Context context;

    public SyncHttpClientEx(Context context) {
        this.context = context;
        // The 5000 ms timeout applies to every request from this client, including a retried post.
        setTimeout(5000);
    }

    public VkResponse<String> post(String url, Header[] headers, HttpEntity entity, String contentType) {
        VkSyncResponseHandler<String> responseHandler = new VkSyncResponseHandler<String>() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                this.Result = new VkResponse<>(statusCode, headers, error, this.getRequestURI());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                this.Result = new VkResponse<>(statusCode, headers, responseBody, this.getRequestURI());
            }
        };

        post(this.context, url, headers, entity, contentType, responseHandler);
        // Only a failure whose error is a socket timeout is retried; any other failure is returned
        // at once.
        if (!responseHandler.Result.IsSuccess) {
            if (responseHandler.Result.Error instanceof SocketTimeoutException) {
                CbLog.w(TAG, "post ssl error, try again");
                // Reuses the same handler, so the retry's outcome replaces the first attempt's
                // Result; a second timeout is returned without further tries.
                post(this.context, url, headers, entity, contentType, responseHandler);
            }


        }

        return responseHandler.Result;
    }

    public VkResponse<String> get(String url) {
        return this.get(url, new Header[0], new RequestParams());
    }

    public VkResponse<String> get(String url, Header[] headers, RequestParams params) {

        VkSyncResponseHandler<String> responseHandler = new VkSyncResponseHandler<String>() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                // Unlike post, builds the request URL from the url argument rather than from the
                // handler.
                this.Result = new VkResponse<>(statusCode, headers, error, URI.create(url));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                this.Result = new VkResponse<>(statusCode, headers, responseBody, URI.create(url));
            }
        };

        get(this.context, url, headers, params, responseHandler);
        return responseHandler.Result;
    }

}
