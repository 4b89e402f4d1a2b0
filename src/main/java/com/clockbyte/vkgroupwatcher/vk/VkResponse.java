/*
 * Immutable outcome of one HTTP request. It holds the success flag, status, headers, error or
 * typed result, and the request URL. The success and failure constructors keep Error and Result
 * exclusive. create carries status, headers and error over to a new result type, so a JSON
 * response can be turned into model objects and keep its metadata.
 */
package com.clockbyte.vkgroupwatcher.vk;

import com.clockbyte.vkgroupwatcher.WebExtensions;

import cz.msebera.android.httpclient.Header;

import java.net.URI;

public class VkResponse<TResult> {
    public final boolean IsSuccess;
    public final int StatusCode;
    public final Header[] Headers;
    public final Throwable Error;
    public final TResult Result;
    public final URI RequestUrl;

    private VkResponse(Boolean isSuccess, int statusCode, Header[] headers, Throwable error, TResult result, URI requestUrl) {
        IsSuccess = isSuccess;
        Error = error;
        Result = result;
        StatusCode = statusCode;
        Headers = headers;
        RequestUrl = requestUrl;
    }

    public VkResponse(int statusCode, Header[] headers, Throwable error, URI requestUrl) {
        IsSuccess = false;
        Error = error;
        Result = null;
        StatusCode = statusCode;
        Headers = headers;
        RequestUrl = requestUrl;
    }

    public VkResponse(int statusCode, Header[] headers, TResult result, URI requestUrl) {
        IsSuccess = true;
        Error = null;
        Result = result;
        StatusCode = statusCode;
        Headers = headers;
        RequestUrl = requestUrl;
    }

    public <TNewResult> VkResponse<TNewResult> create(TNewResult newResult) {
        // IsSuccess is copied unchanged, so a failed response stays failed even if newResult is
        // not null.
        return new VkResponse<>(IsSuccess, StatusCode, Headers,Error, newResult, RequestUrl);
    }

    public final Boolean isRedirect() {
        return WebExtensions.isRedirect(StatusCode);
    }

    public String Location() {
        final Header location = find("Location");
        return location != null ? location.getValue() : null;
    }

    /**
     * Header names are compared ignoring case and the first match wins. Headers must be non-null,
     * because the loop reads the array directly.
     */
    private Header find(String name) {
        for (Header header : Headers) {
            if (header.getName().equalsIgnoreCase(name)) {
                return header;
            }
        }
        return null;
    }

}
